package unnamed

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerTitleStrip
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.melviria.ingressportalcalc.R

/**
 * Binds the views of R.layout.activity_main.
 */
class ActivityMainBinding private constructor(val root: View) {
    val adCradle: FrameLayout = root.findViewById(R.id.adCradle)
    val viewPager: ViewPager = root.findViewById(R.id.startactivity_pager)
    val pagerTabs: PagerTitleStrip = root.findViewById(R.id.pager_title_strip)
    val floatingButton: FloatingActionButton = root.findViewById(R.id.floating_button)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
