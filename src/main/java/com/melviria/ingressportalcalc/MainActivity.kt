/*
 * Runs a tabbed ViewPager screen whose theme, ads and back navigation follow the saved settings
 * and the stored GDPR consent result. onCreate picks the light or dark theme before inflating,
 * adjusts the consent state on a fresh start, wires up the pager and schedules a delayed app
 * initialization. onStart then passes the consent result to updateAdFragment, which opens the
 * consent screen, starts ads, or finishes the activity. onResume recreates the screen when the
 * theme setting has changed and checks Google Play services, while the back menu item and the back
 * key both return to page 0.
 */
package com.melviria.ingressportalcalc

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.norlebex.gdprconsent2.GdprConsent2Result
import com.melviria.ingressportalcalc.fragmentwrapper.GdprConsent2Activity
import com.melviria.ingressportalcalc.settings.Fragment_Settings
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import unnamed.ActivityNavigator
import unnamed.ActivityMainBinding
import unnamed.ActivityUtils
import unnamed.AdHelper
import unnamed.ConsentUtils
import unnamed.DialogHelper
import unnamed.GooglePlayServices
import unnamed.GooglePlayServices.Availability
import unnamed.PrivacyForm
import unnamed.SettingsNavigator
import unnamed.ViewDebouncer
import unnamed.log

class MainActivity : AppCompatActivity() {
    /**
     * Stays null until onCreateOptionsMenu runs, so page changes that come earlier leave the back
     * item untouched.
     */
    var menu: Menu? = null
    lateinit var binding: ActivityMainBinding
    lateinit var adMobBannerHelper: AdHelper
    /**
     * Read and set under initAds' lock, so MobileAds.initialize runs at most once per activity
     * instance.
     */
    @Volatile
    private var adsInitialized = false
    /**
     * Theme in effect when the activity was created; onResume compares it with the current
     * setting.
     */
    private var darkTheme = false

    /**
     * The back item is hidden on page 0 and shown on other pages, where it jumps back to page 0. If
     * the menu is not created yet, this does nothing.
     */
    private fun updateMenuVisibility(position: Int) {
        val menuBack = menu?.findItem(R.id.menu_action_back)
        menuBack?.isVisible = position != 0
    }


    @Synchronized
    private fun initAds() {
        if (adsInitialized) return

        // The flag is set before the initialize call, so a second caller returns at once.
        adsInitialized = true
        MobileAds.initialize(this)
    }

    private fun isDarkTheme() = !Fragment_Settings.isLightTheme(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and the inflation so the views pick up the
        // chosen style.
        darkTheme = isDarkTheme()
        setTheme(if (darkTheme) R.style.AppTheme_dark else R.style.AppTheme_light)
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Skipped when the activity is recreated from saved state. BUY_APP or ABORT left over from
        // an earlier run become UNKNOWN, so onStart shows the consent screen again instead of
        // finishing.
        if (savedInstanceState == null) {
            val consentResult = MyApplication.instance.consentManager().consentResult()
            when(consentResult){
                GdprConsent2Result.BUY_APP, GdprConsent2Result.ABORT  ->
                    MyApplication.instance.consentManager().setConsentResult(GdprConsent2Result.UNKNOWN)
                else -> ConsentUtils.reset()
            }
            log {"----- onCreate GdprConsentResult - value: $consentResult" }

        }

        MyApplication.instance.incrementCounter("appStart", "MainActivity.onCreate") { it + 1 }

        // The callback hides the banner and runs the consent routing again; it uses
        // adMobBannerHelper, which is already assigned by the time the callback can run.
        adMobBannerHelper = AdHelper(
            this,
            localClassName,
            { binding.adCradle },
            {
                adMobBannerHelper.hideAds()
                updateAdFragment()
            }
        )

        supportActionBar?.elevation = 0f
        binding.viewPager.adapter = Activity_Main.SectionsPagerAdapter(supportFragmentManager, this)
        binding.pagerTabs.setTextColor(Color.WHITE)
        binding.pagerTabs.setNonPrimaryAlpha(0.5f)
        binding.viewPager.pageMargin =
            resources.getDimensionPixelSize(R.dimen.viewpager_page_separator_width)
        binding.viewPager.setPageMarginDrawable(R.color.viewpager_separator)

        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // do nothing
            }

            // The floating button is shown only on page 0 and hidden on every other page.
            override fun onPageSelected(position: Int) {
                updateMenuVisibility(position)
                if (position == 0)
                    binding.floatingButton.show()
                else
                    binding.floatingButton.hide()
            }

            override fun onPageScrollStateChanged(state: Int) {
                // do nothing
            }
        })

        // With no extras or no key, the pager opens on page 0, without animation.
        val actualPageIdx: Int = intent.extras?.getInt("keyActualIndex", 0) ?: 0
        binding.viewPager.setCurrentItem(actualPageIdx, false)

        //start FloatingActionButton init
        ViewDebouncer.setOnClickListener(binding.floatingButton) { v ->
            DialogHelper.show(
                v.context, R.string.gdpr_title, R.string.gdpr_message, 0, 0, 0, 0,
                okClick = {
                    PrivacyForm.show(this)
                })
        }
        // Waits one second on the main thread; lifecycleScope cancels the wait if the activity is
        // destroyed, and a null activity ends the coroutine.
        lifecycleScope.launch(Dispatchers.Main) {
            delay(1000)
            val activity = ActivityUtils.findActivity(this@MainActivity) ?: return@launch
            if (MyApplication.instance.shouldInitialize()) {
                MyApplication.instance.initialize(activity, null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.activity_start, menu)
        // The menu is kept so later page selections can toggle the back item. It is applied right
        // away because the pager may already be off page 0, for example after opening at
        // keyActualIndex 2.
        this.menu = menu
        updateMenuVisibility(binding.viewPager.currentItem)
        return true
    }

    override fun onDestroy() {
        // Releases the application's resources before the framework tears the activity down.
        MyApplication.instance.release()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_settings -> {
                SettingsNavigator.open(this, Fragment_Settings.createIntent(this))
                MyApplication.instance.incrementCounter(
                    "settingOpened",
                    "MainActivity.onOptionsItemSelected"
                ) { it + 1 }
                true
            }
            R.id.menu_action_back -> {
                setCurrentPage(0)
                true
            }
            else -> {
                // The action was not recognized.
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the theme was changed in settings while this screen was in the background, the
        // activity is recreated so onCreate applies the new style.
        if (darkTheme != isDarkTheme())
            PrivacyForm.recreate(this, null)
        updateMenuVisibility(binding.viewPager.currentItem)
        checkGooglePlayServices()
    }

    override fun onStart() {
        super.onStart()
        updateAdFragment()
    }

    private fun setCurrentPage(index: Int) {
        binding.viewPager.setCurrentItem(index, false)
    }

    override fun onBackPressed() {
        // The back key first returns to page 0; only on page 0 does it fall through to the default
        // behaviour.
        if (binding.viewPager.currentItem != 0) {
            setCurrentPage(0)
            return
        }

        super.onBackPressed()
    }

    private fun checkGooglePlayServices() {
        when (GooglePlayServices.checkAvailability(this)) {
            // An error the user cannot fix only gets an error dialog; nothing else runs.
            Availability.NOT_USER_RESOLVABLE_ERROR -> {
                GooglePlayServices.showErrorDialog(this, getString(R.string.error_gps_missing))
                return
            }

            // The coroutine waits for the user to resolve the problem. ensureActive throws if the
            // activity was destroyed in the meantime, so no relaunch or dialog targets a dead
            // activity.
            Availability.USER_RESOLVABLE_ERROR -> {
                lifecycleScope.launch(Dispatchers.Main) {
                    val availability =
                        GooglePlayServices.ensureAvailable(this@MainActivity)
                    ensureActive()
                    when (availability) {
                        Availability.AVAILABLE -> {
                            // Starts a fresh instance once services are available.
                            ActivityNavigator.relaunch(this@MainActivity, MainActivity::class.java)
                        }

                        else -> {
                            GooglePlayServices.showErrorDialog(
                                this@MainActivity,
                                getString(R.string.error_gps_missing)
                            )
                        }
                    }
                }
            }

            else -> {
                // do nothing
            }
        }
    }


    /**
     * Moves through the consent states. UNKNOWN is stored as ABORT before the consent screen
     * opens. If the user comes back without choosing, the next onStart sees ABORT, resets it to
     * UNKNOWN and finishes. Both ads results start MobileAds once and pass the personalization
     * flag to the banner.
     */
    fun updateAdFragment() {
        val consentResult = MyApplication.instance.consentManager().consentResult()
        log {"----- updateAdFragment GdprConsentResult - value: $consentResult" }
        when (consentResult) {
            GdprConsent2Result.UNKNOWN -> {
                adMobBannerHelper.hideAds()
                MyApplication.instance.consentManager().setConsentResult(GdprConsent2Result.ABORT)
                GdprConsent2Activity.start(this)
            }
            GdprConsent2Result.ADS_NON_PERSONALIZED, GdprConsent2Result.ADS_PRESONALZED -> {
                initAds()
                adMobBannerHelper.showAds(consentResult.personalizedAds())
            }
            GdprConsent2Result.BUY_APP, GdprConsent2Result.ABORT  -> {
                adMobBannerHelper.hideAds()
                MyApplication.instance.consentManager().setConsentResult(GdprConsent2Result.UNKNOWN)
                // Resetting to UNKNOWN first means the next launch asks for consent again.
                finish()
            }
            else -> { }
        }
    }
}
