package unnamed

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.melviria.ingressportalcalc.R

/**
 * Page 0: a button for each other page of the pager that hosts it, labelled with its title.
 */
class ButtonsFragment : Fragment(R.layout.fragment_page) {
    companion object {
        @JvmStatic
        fun create() = ButtonsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val items = view.findViewById<LinearLayout>(R.id.page_items)
        val pager = requireActivity().findViewById<ViewPager>(R.id.startactivity_pager)
        val adapter = pager.adapter ?: return
        for (page in 1 until adapter.count) {
            items.addView(Button(context).apply {
                text = adapter.getPageTitle(page)
                setOnClickListener { pager.setCurrentItem(page, false) }
            })
        }
    }
}

/**
 * A number field: its label (formatted with number) and its range.
 */
class Field(val label: Int, val min: Long, val max: Long = 999_999_999L, val number: Int = 0)

/**
 * A calculator page: its fields and one result under them that follows the input as it is typed.
 */
abstract class CalcFragment(private vararg val fields: Field) : Fragment(R.layout.fragment_page) {
    /**
     * The result for values, each within its field's range.
     */
    abstract fun compute(values: LongArray): String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val items = view.findViewById<LinearLayout>(R.id.page_items)
        val result = view.findViewById<TextView>(R.id.page_result)
        val inputs = fields.map { field ->
            items.addView(TextView(context).apply { text = getString(field.label, field.number) })
            EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                items.addView(this)
            }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                result.text = evaluate(inputs.map { it.text.toString() })
            }
        }
        inputs.forEach { it.addTextChangedListener(watcher) }
        watcher.afterTextChanged(null)
    }

    private fun evaluate(texts: List<String>): String {
        if (texts.any { it.isEmpty() }) return getString(R.string.calc_empty)
        val values = LongArray(fields.size)
        fields.forEachIndexed { i, field ->
            val value = texts[i].toLongOrNull()
            if (value == null || value < field.min || value > field.max) {
                return getString(R.string.calc_out_of_range, getString(field.label, field.number), field.min, field.max)
            }
            values[i] = value
        }
        return compute(values)
    }
}

// Game figures, indexed by level - 1.
private val RESONATOR_CAPACITY = longArrayOf(1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000)
private val RESONATORS_PER_AGENT = intArrayOf(8, 4, 4, 4, 2, 2, 1, 1)
private val XMP_DAMAGE = longArrayOf(150, 300, 500, 900, 1200, 1500, 1800, 2700)
private val XMP_RANGE = longArrayOf(42, 48, 58, 72, 90, 112, 138, 168)
private val AGENT_LEVEL_AP = longArrayOf(
    0, 2_500, 20_000, 70_000, 150_000, 300_000, 600_000, 1_200_000,
    2_400_000, 4_000_000, 6_000_000, 8_400_000, 12_000_000, 17_000_000, 24_000_000, 40_000_000
)

/**
 * The level of a portal whose 8 slots agents of agentLevel fill with the highest resonators
 * that they may deploy: the sum of the 8 divided by 8, rounded down, at least 1.
 */
private fun portalLevel(agentLevel: Int, agents: Int): Int {
    var slots = 8
    var sum = 0
    for (level in minOf(agentLevel, 8) downTo 1) {
        val count = minOf(slots, RESONATORS_PER_AGENT[level - 1] * agents)
        sum += count * level
        slots -= count
    }
    return maxOf(1, sum / 8)
}

class PortalCalcFragment : CalcFragment(*Array(8) { Field(R.string.label_slot, 0, 8, it + 1) }) {
    companion object {
        @JvmStatic
        fun create() = PortalCalcFragment()
    }

    override fun compute(values: LongArray) = getString(R.string.result_portal_level, maxOf(1L, values.sum() / 8))
}

class BursterCalcFragment : CalcFragment(Field(R.string.label_resonator_level, 1, 8), Field(R.string.label_xmp_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = BursterCalcFragment()
    }

    override fun compute(values: LongArray): String {
        val capacity = RESONATOR_CAPACITY[values[0].toInt() - 1]
        val damage = XMP_DAMAGE[values[1].toInt() - 1]
        return getString(R.string.result_bursters, (capacity + damage - 1) / damage)
    }
}

class AgentCalcFragment : CalcFragment(Field(R.string.label_ap, 0)) {
    companion object {
        @JvmStatic
        fun create() = AgentCalcFragment()
    }

    override fun compute(values: LongArray): String {
        val level = AGENT_LEVEL_AP.count { it <= values[0] }
        return if (level == AGENT_LEVEL_AP.size) getString(R.string.result_agent_max, level)
        else getString(R.string.result_agent, level, AGENT_LEVEL_AP[level] - values[0])
    }
}

class AccessLevelsFragment : CalcFragment(Field(R.string.label_agent_level, 1, 16)) {
    companion object {
        @JvmStatic
        fun create() = AccessLevelsFragment()
    }

    override fun compute(values: LongArray) = (1..minOf(values[0].toInt(), 8))
        .joinToString("\n") { getString(R.string.result_access, it, RESONATORS_PER_AGENT[it - 1]) }
}

class ApAmountFragment : CalcFragment(
    Field(R.string.label_resonators, 0), Field(R.string.label_links, 0), Field(R.string.label_fields, 0)
) {
    companion object {
        @JvmStatic
        fun create() = ApAmountFragment()
    }

    override fun compute(values: LongArray) =
        getString(R.string.result_ap, 125 * values[0] + 313 * values[1] + 1250 * values[2])
}

class ResonatorsNumberFragment : CalcFragment(Field(R.string.label_portal_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = ResonatorsNumberFragment()
    }

    override fun compute(values: LongArray) =
        getString(R.string.result_agents, (1..8).first { portalLevel(8, it) >= values[0] })
}

class SingleAgentFragment : CalcFragment(Field(R.string.label_agent_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = SingleAgentFragment()
    }

    override fun compute(values: LongArray) = getString(R.string.result_portal_level, portalLevel(values[0].toInt(), 1))
}

class ResonatorCapacityFragment : CalcFragment(Field(R.string.label_resonator_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = ResonatorCapacityFragment()
    }

    override fun compute(values: LongArray): String {
        val capacity = RESONATOR_CAPACITY[values[0].toInt() - 1]
        return getString(R.string.result_capacity, capacity, 8 * capacity)
    }
}

class XmpBusterLevelsFragment : CalcFragment(Field(R.string.label_xmp_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = XmpBusterLevelsFragment()
    }

    override fun compute(values: LongArray) =
        getString(R.string.result_xmp, XMP_DAMAGE[values[0].toInt() - 1], XMP_RANGE[values[0].toInt() - 1])
}

class EnemyPortalHackFragment : CalcFragment(Field(R.string.label_portal_level, 1, 8), Field(R.string.label_hacks, 0)) {
    companion object {
        @JvmStatic
        fun create() = EnemyPortalHackFragment()
    }

    override fun compute(values: LongArray) = getString(R.string.result_hack, 50 * values[0] * values[1], 100 * values[1])
}

class XmCostsFragment : CalcFragment(Field(R.string.label_item_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = XmCostsFragment()
    }

    override fun compute(values: LongArray) = getString(R.string.result_xm_costs, 50 * values[0], 10 * values[0])
}

class RecycleItemsFragment : CalcFragment(Field(R.string.label_item_level, 1, 8), Field(R.string.label_items, 0)) {
    companion object {
        @JvmStatic
        fun create() = RecycleItemsFragment()
    }

    override fun compute(values: LongArray) = getString(R.string.result_recycle, 20 * values[0] * values[1])
}

class PortalAttackRangeFragment : CalcFragment(Field(R.string.label_portal_level, 1, 8)) {
    companion object {
        @JvmStatic
        fun create() = PortalAttackRangeFragment()
    }

    override fun compute(values: LongArray): String {
        val level = values[0]
        val metres = 160 * level * level * level * level
        return if (metres < 1000) getString(R.string.result_range_m, metres)
        else getString(R.string.result_range_km, (metres / 1000.0).toString())
    }
}
