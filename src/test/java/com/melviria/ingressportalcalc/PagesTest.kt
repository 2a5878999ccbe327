/*
 * Drives the calculator pages of Activity_Main's pager. compute selects a page, finds the fragment
 * the pager attached for it, types values into the EditText children of page_items and reads
 * page_result. All calls in one test share a single activity through the lazy property, which is
 * created with PERSONALIZED consent stored.
 */
package com.melviria.ingressportalcalc

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.norlebex.gdprconsent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The pages as the pager of Activity_Main builds them, typed into.
 */
class PagesTest : AppTest() {
    private val activity by lazy {
        storeConsent(ConsentStatus.PERSONALIZED)
        Robolectric.buildActivity(Activity_Main::class.java).setup().get()
    }

    private fun page(position: Int): View {
        activity.selectPage(position)
        idle()
        // FragmentPagerAdapter tags its fragments as android:switcher:<pager id>:<position>;
        // idle() before this lets the selected fragment be attached.
        return activity.supportFragmentManager
            .findFragmentByTag("android:switcher:${R.id.startactivity_pager}:$position")!!.requireView()
    }

    /**
     * Types values into the fields of the page and gives its result.
     */
    private fun compute(position: Int, vararg values: Any): String {
        val page = page(position)
        val items = page.findViewById<LinearLayout>(R.id.page_items)
        // Only EditText children count, in layout order. The number of values must equal the
        // number of fields, so a list that is too short or too long fails before any typing.
        val fields = (0 until items.childCount).map { items.getChildAt(it) }.filterIsInstance<EditText>()
        assertEquals(values.size, fields.size)
        // The result is read right after typing with no idle(), so a page must recompute on each
        // text change.
        fields.forEachIndexed { i, field -> field.setText(values[i].toString()) }
        return page.findViewById<TextView>(R.id.page_result).text.toString()
    }

    @Test
    fun buttonsShowTheirPages() {
        val buttons = page(0).findViewById<LinearLayout>(R.id.page_items)
        // Page 0 holds 13 buttons, one for each of pages 1 to 13, and the last one must lead to
        // page 13.
        assertEquals(13, buttons.childCount)
        val last = buttons.getChildAt(12) as TextView
        assertEquals(activity.getString(R.string.portalatackrange_title), last.text)
        last.performClick()
        assertEquals(13, activity.viewPager.currentItem)
    }

    @Test
    fun calculatorsComputeFromTypedInput() {
        // The expected levels match the sum of the eight resonators divided by 8, rounded down but
        // at least 1: 52/8 gives 6, and 1/8 gives 1.
        assertEquals("Portal level: 6", compute(1, 8, 8, 7, 7, 6, 6, 5, 5))
        assertEquals("Portal level: 1", compute(1, 1, 0, 0, 0, 0, 0, 0, 0))
        assertEquals("XMP bursters needed: 40", compute(2, 8, 1))
        assertEquals("XMP bursters needed: 2", compute(2, 5, 8))
        assertEquals("Agent level: 2\nAP to the next level: 17500", compute(3, 2500))
        assertEquals("Agent level: 16", compute(3, 40000000))
        assertEquals("L1 resonators: 8\nL2 resonators: 4\nL3 resonators: 4", compute(4, 3))
        assertEquals(8, compute(4, 16).lines().size)
        assertEquals("AP: 1813", compute(5, 2, 1, 1))
        val agents = listOf(1, 1, 1, 1, 1, 2, 3, 8)
        val portals = listOf(1, 1, 2, 3, 4, 4, 5, 5)
        // Both tables are indexed by level - 1, so agents[7] = 8 is the answer for level 8.
        for (level in 1..8) {
            assertEquals("Level 8 agents needed: ${agents[level - 1]}", compute(6, level))
            assertEquals("Portal level: ${portals[level - 1]}", compute(7, level))
        }
        // The portal total is eight times the per-resonator capacity: 8 × 6000 = 48000.
        assertEquals("XM capacity: 6000\nPortal with 8: 48000", compute(8, 8))
        assertEquals("Damage: 2700\nRange: 168 m", compute(9, 8))
        assertEquals("XM cost: 1200\nAP: 300", compute(10, 8, 3))
        assertEquals("Deploy a resonator: 250 XM\nFire an XMP burster: 50 XM", compute(11, 5))
        assertEquals("XM recovered: 800", compute(12, 4, 10))
        assertEquals("Range: 160 m", compute(13, 1))
        // Both ranges match 160 m times the level to the fourth power: 160 × 1 = 160 m, and 160 ×
        // 4096 = 655,360 m, shown as 655.36 km.
        assertEquals("Range: 655.36 km", compute(13, 8))
    }

    @Test
    fun emptyOrOutOfRangeFieldsShowAMessage() {
        // An empty field gives calc_empty, and an out-of-range value names its field and allowed
        // range, as with resonator 3 set to 9.
        assertEquals(activity.getString(R.string.calc_empty), compute(2, 8, ""))
        assertEquals("XMP burster level must be 1 to 8.", compute(2, 8, 9))
        assertEquals("Resonator 3 level (0 = empty) must be 0 to 8.", compute(1, 8, 8, 9, 7, 6, 6, 5, 5))
    }
}
