/*
 * Robolectric tests of Activity_Main that store a consent status in the default preferences before
 * each launch and then check the pager, the ad banner, the consent request, Play Services
 * handling, the menu, back and theme switching. Most tests launch through start, while the consent
 * tests go through choose, which drives the GdprConsentActivity screen and feeds its result back
 * to the waiting main activity. Play Services answers come from
 * ShadowGoogleApiAvailability.answer, which AppTest sets to SUCCESS before every test, so a change
 * made inside a test affects only the starts that follow it in that test.
 */
package com.melviria.ingressportalcalc

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings
import com.melviria.ingressportalcalc.settings.Fragment_Settings
import com.norlebex.gdprconsent.ConsentStatus
import com.norlebex.gdprconsent.GdprConsentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class ActivityMainTest : AppTest() {
    /**
     * The consent is stored first because setup() takes the activity through create, start and
     * resume, and the tests expect it to act on the stored status during that; for example,
     * UNKNOWN must already have started the consent screen when setup() returns.
     */
    private fun start(stored: ConsentStatus): Activity_Main {
        storeConsent(stored)
        return Robolectric.buildActivity(Activity_Main::class.java).setup().get()
    }

    /**
     * Returns null while adCradle is not VISIBLE; otherwise its first child is cast to TextView,
     * which works because the AdView stub extends TextView.
     */
    private fun banner(activity: Activity): String? {
        val frame = activity.findViewById<FrameLayout>(R.id.adCradle)
        return if (frame.visibility == View.VISIBLE) (frame.getChildAt(0) as TextView).text.toString() else null
    }

    @Test
    fun startShowsFourteenPagesAndTheFabOnPageZeroOnly() {
        storeConsent(ConsentStatus.PERSONALIZED)
        // The keyActualIndex extra picks the starting page, so 5 here must come back as
        // currentItem.
        val activity = Robolectric.buildActivity(Activity_Main::class.java,
            Intent(app, Activity_Main::class.java).putExtra("keyActualIndex", 5)).setup().get()
        val adapter = activity.viewPager.adapter!!
        assertEquals(14, adapter.count)
        // With 14 pages the last index is 13, expected to carry the portal attack range title.
        assertEquals(activity.getString(R.string.portalatackrange_title), adapter.getPageTitle(13))
        assertEquals(5, activity.viewPager.currentItem)
        val fab = activity.findViewById<View>(R.id.floating_button)
        // Hidden on page 5 and visible after selectPage(0), so the floating button belongs to page
        // 0 alone.
        assertEquals(View.GONE, fab.visibility)
        activity.selectPage(0)
        assertEquals(View.VISIBLE, fab.visibility)
    }

    @Test
    fun onlyTheTwoAdChoicesShowAds() {
        // Walks every enum value, so a status added later is checked too: exactly the two ad
        // statuses may show ads, and every other status must need consent.
        for (status in ConsentStatus.values()) {
            val ads = status == ConsentStatus.PERSONALIZED || status == ConsentStatus.NON_PERSONALIZED
            assertEquals(ads, status.canShowAds())
            assertEquals(!ads, status.needsConsent())
        }
    }

    /**
     * Starts with nothing stored, makes the choice on the consent screen (0: back) and returns there.
     */
    private fun choose(choice: Int): Activity_Main {
        val activity = start(ConsentStatus.UNKNOWN)
        val request = shadowOf(activity).nextStartedActivityForResult
        // The consent screen must be started for a result with request code 3765.
        assertEquals(3765, request.requestCode)
        val consent = Robolectric.buildActivity(GdprConsentActivity::class.java, request.intent).setup().get()
        // Choice 0 means pressing back; any other value is a string resource whose text is found
        // on the consent screen and clicked.
        if (choice == 0) consent.onBackPressed() else consent.findText(choice)!!.performClick()
        if (choice == R.string.gdpr_consent_buy) {
            assertEquals("market://details?id=" + app.packageName, nextStarted(consent).dataString)
        }
        // Every choice sends the same RESULT_OK with no data, so the outcomes the tests check
        // differ only by the status the consent screen stored.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        return activity
    }

    @Test
    fun anAdChoiceShowsTheBanner() {
        val activity = choose(R.string.gdpr_consent_non_personalized)
        assertEquals("Ad (non-personalized)", banner(activity))
        assertTrue(activity.adsInitialized)
    }

    @Test
    fun backOrBuyingOnTheConsentScreenClosesTheAppAndTheNextStartAsksAgain() {
        // Both ways of leaving without an ad choice must store their status, finish the app
        // without a banner, and make a fresh launch ask again, since ABORT and BUY_APP both need
        // consent.
        for ((choice, stored) in listOf(0 to ConsentStatus.ABORT, R.string.gdpr_consent_buy to ConsentStatus.BUY_APP)) {
            val activity = choose(choice)
            assertEquals(stored, GdprConsentActivity.getConsentStatus(app, Activity_Main.consentSource))
            assertTrue(activity.isFinishing)
            assertNull(banner(activity))
            val next = Robolectric.buildActivity(Activity_Main::class.java).setup().get()
            assertEquals(3765, shadowOf(next).nextStartedActivityForResult.requestCode)
        }
    }

    @Test
    fun adsStartOneSecondAfterCreateWhenOnline() {
        start(ConsentStatus.PERSONALIZED)
        assertTrue(MyApplication.instance.shouldInitialize())
        // Right after setup the ads are not yet initialized; one second of main-looper time must
        // start them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(MyApplication.instance.shouldInitialize())

        // After release() and with the active network removed, the same second must pass without
        // initializing the ads.
        MyApplication.instance.release()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        start(ConsentStatus.PERSONALIZED)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(MyApplication.instance.shouldInitialize())
    }

    @Test
    fun startsAndSettingsOpeningsAreCounted() {
        start(ConsentStatus.PERSONALIZED)
        val activity = start(ConsentStatus.PERSONALIZED)
        shadowOf(activity).clickMenuItem(R.id.menu_action_settings)
        // Two starts must give appStart 2, and one settings click must give settingOpened 1.
        assertEquals(2, counter("appStart"))
        assertEquals(1, counter("settingOpened"))
        assertStarted(Fragment_Settings.Activity_Settings::class.java, activity)
        assertEquals(R.anim.my_fade_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun playServicesErrorsEndTheApp() {
        assertFalse(start(ConsentStatus.PERSONALIZED).isFinishing)
        assertNull(ShadowDialog.getLatestDialog())

        // With SERVICE_MISSING a dialog must appear, and cancelling it must finish the activity
        // once the looper has run.
        ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING
        val resolvable = start(ConsentStatus.PERSONALIZED)
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertTrue(resolvable.isFinishing)

        // With INTERNAL_ERROR the activity must already be finishing after setup and show the
        // error_gps_missing toast.
        ShadowGoogleApiAvailability.answer = ConnectionResult.INTERNAL_ERROR
        assertTrue(start(ConsentStatus.PERSONALIZED).isFinishing)
        assertEquals(app.getString(R.string.error_gps_missing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun playServicesResultRelaunchesWhenThere() {
        for (answer in intArrayOf(ConnectionResult.SUCCESS, ConnectionResult.SERVICE_MISSING)) {
            val activity = start(ConsentStatus.PERSONALIZED)
            ShadowGoogleApiAvailability.answer = answer
            // 3762 is the request code the activity must handle as the Play Services result.
            // Because the answer is changed after start, it only affects this check: the activity
            // always finishes and relaunches itself only on SUCCESS.
            activity.onActivityResult(3762, Activity.RESULT_OK, null)
            assertTrue(activity.isFinishing)
            assertEquals(answer == ConnectionResult.SUCCESS, nextStarted(activity) != null)
        }
    }

    @Test
    fun fabShowsTheInfoDialogWhoseOkOpensPrivacySettings() {
        val activity = start(ConsentStatus.PERSONALIZED)
        activity.findViewById<View>(R.id.floating_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.info_email_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(activity.getString(R.string.info_email_text), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The privacy settings screen is expected only after the main looper runs, hence idle().
        idle()
        assertStarted(Fragment_PrivacySettings.Activity_PrivacySettings::class.java, activity)
    }

    @Test
    fun backReturnsToPageZeroThenLeaves() {
        val activity = start(ConsentStatus.PERSONALIZED)
        val back = activity.menu!!.findItem(R.id.menu_action_back)
        assertFalse(back.isVisible)
        // The back menu item is hidden on page 0 and shown elsewhere; the menu item and the back
        // key both return to page 0 first, and only back on page 0 finishes.
        activity.selectPage(3)
        assertTrue(back.isVisible)
        shadowOf(activity).clickMenuItem(R.id.menu_action_back)
        assertEquals(0, activity.viewPager.currentItem)
        activity.selectPage(3)
        activity.onBackPressed()
        assertEquals(0, activity.viewPager.currentItem)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aThemeChangeInSettingsRecreatesWithTheOtherTheme() {
        storeConsent(ConsentStatus.PERSONALIZED)
        val controller = Robolectric.buildActivity(Activity_Main::class.java).setup()
        Fragment_Settings.getDefaultPreferences(app).edit().putBoolean(Fragment_Settings.PREF_THEME_LIGHT, false).commit()
        // The preference is changed while the activity runs; pause and resume must notice it, and
        // after idle() the controller must hold an activity with the dark theme.
        controller.pause().resume()
        idle()
        assertFalse(controller.get().lightTheme)
        assertEquals(R.style.AppTheme_dark, controller.get().themeResId)
    }
}
