/*
 * Robolectric tests of MainActivity, which is reached through view binding and uses the
 * GdprConsent2 consent manager from MyApplication. Each launch sets the manager's result before
 * onCreate runs. The tests then check paging and back, the consent screen flow and banner, the
 * single info dialog, the counters and the delayed ad start, Play Services errors and resolution,
 * and theme recreation.
 */
package com.melviria.ingressportalcalc

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.melviria.ingressportalcalc.fragmentwrapper.GdprConsent2Activity
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings
import com.melviria.ingressportalcalc.settings.Fragment_Settings
import com.norlebex.gdprconsent2.GdprConsent2Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class MainActivityTest : AppTest() {
    /**
     * This is read through a getter each time, so it always reaches the manager that
     * MyApplication.instance gives at that moment.
     */
    private val consent get() = MyApplication.instance.consentManager()

    private fun start(stored: GdprConsent2Result, intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { consent.setConsentResult(stored) }.setup()

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun startShowsThePagesMenuAndBack() {
        val activity = start(GdprConsent2Result.ADS_PRESONALZED,
            Intent(app, MainActivity::class.java).putExtra("keyActualIndex", 4)).get()
        val pager = activity.binding.viewPager
        assertEquals(14, pager.adapter!!.count)
        assertEquals(activity.getString(R.string.accesslevels_title), pager.adapter!!.getPageTitle(4))
        assertEquals(4, pager.currentItem)
        assertEquals(View.GONE, activity.binding.floatingButton.visibility)
        // When starting on page 4 the back item is shown. Back must go to page 0, where the
        // floating button appears and the back item hides, and a second back finishes.
        val back = activity.menu!!.findItem(R.id.menu_action_back)
        assertTrue(back.isVisible)
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertEquals(View.VISIBLE, activity.binding.floatingButton.visibility)
        assertFalse(back.isVisible)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun consentIsAskedAndItsChoiceShowsTheBanner() {
        val controller = start(GdprConsent2Result.UNKNOWN)
        // As soon as the consent screen is launched, before any choice, the manager must report
        // ABORT.
        assertEquals(GdprConsent2Result.ABORT, consent.consentResult())
        val request = nextStarted(controller.get())
        assertEquals(GdprConsent2Activity::class.java.name, request.component!!.className)
        val screen = Robolectric.buildActivity(GdprConsent2Activity::class.java, request).setup().get()
        screen.findText(R.string.gdpr_consent_personalized)!!.performClick()
        assertEquals(GdprConsent2Result.ADS_PRESONALZED, consent.consentResult())
        // The choice takes effect only when the activity comes back through restart and resume,
        // and the banner must then show the personalized placeholder.
        controller.pause().stop().restart().resume()
        assertEquals("Ad (personalized)", (controller.get().binding.adCradle.getChildAt(0) as TextView).text)
    }

    @Test
    fun aRejectedConsentEndsTheAppAndAFreshStartAsksAgain() {
        val controller = start(GdprConsent2Result.UNKNOWN)
        // Coming back without a choice must finish the activity and leave the result UNKNOWN.
        controller.pause().stop().restart()
        assertTrue(controller.get().isFinishing)
        assertEquals(GdprConsent2Result.UNKNOWN, consent.consentResult())

        // BUY_APP is not an ad choice, so a fresh start must open the consent screen again without
        // finishing.
        val fresh = start(GdprConsent2Result.BUY_APP).get()
        assertFalse(fresh.isFinishing)
        assertStarted(GdprConsent2Activity::class.java, fresh)
    }

    @Test
    fun fabOpensOneDialogWhoseOkOpensPrivacySettings() {
        val activity = start(GdprConsent2Result.ADS_NON_PERSONALIZED).get()
        activity.binding.floatingButton.performClick()
        activity.binding.floatingButton.performClick()
        // Two quick clicks must still leave only one dialog shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.gdpr_message), message(dialog))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertStarted(Fragment_PrivacySettings.Activity_PrivacySettings::class.java, activity)
    }

    @Test
    fun startsAreCountedAndAdsStartOneSecondLater() {
        val activity = start(GdprConsent2Result.ADS_NON_PERSONALIZED).get()
        assertEquals(1, counter("appStart"))
        // The ads must wait for one second of main-looper time after start.
        assertTrue(MyApplication.instance.shouldInitialize())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(MyApplication.instance.shouldInitialize())
        shadowOf(activity).clickMenuItem(R.id.menu_action_settings)
        assertEquals(1, counter("settingOpened"))
        assertStarted(Fragment_Settings.Activity_Settings::class.java, activity)
    }

    @Test
    fun playServicesErrorsShowTheErrorDialogOrRelaunchOnceResolved() {
        ShadowGoogleApiAvailability.answer = ConnectionResult.INTERNAL_ERROR
        start(GdprConsent2Result.ADS_PRESONALZED)
        // INTERNAL_ERROR must bring a dialog carrying the error_gps_missing text.
        assertEquals(app.getString(R.string.error_gps_missing), message(ShadowDialog.getLatestDialog()))

        // Each round starts with SERVICE_MISSING, whose resolution dialog appears after idle().
        // The answer is changed before cancel, so the cancel handling sees the new one: still
        // missing must bring the error dialog, and SUCCESS must relaunch MainActivity and finish.
        for (after in intArrayOf(ConnectionResult.SERVICE_MISSING, ConnectionResult.SUCCESS)) {
            ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING
            val activity = start(GdprConsent2Result.ADS_PRESONALZED).get()
            idle()
            val resolution = ShadowDialog.getLatestDialog()
            ShadowGoogleApiAvailability.answer = after
            resolution.cancel()
            idle()
            if (after == ConnectionResult.SUCCESS) {
                assertStarted(MainActivity::class.java, activity)
                assertTrue(activity.isFinishing)
            } else {
                assertEquals(app.getString(R.string.error_gps_missing), message(ShadowDialog.getLatestDialog()))
            }
        }
    }

    @Test
    fun aThemeChangeInSettingsAppliesOnResume() {
        val controller = start(GdprConsent2Result.ADS_PRESONALZED)
        val before = controller.get()
        Fragment_Settings.getDefaultPreferences(app).edit().putBoolean(Fragment_Settings.PREF_THEME_LIGHT, false).commit()
        controller.pause().resume()
        idle()
        // assertNotSame shows that the activity is recreated, not just restyled in place.
        assertNotSame(before, controller.get())
        assertEquals(R.style.AppTheme_dark, controller.get().themeResId)
    }
}
