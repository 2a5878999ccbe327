/*
 * Robolectric tests of the settings and privacy settings screens and of the library screens they
 * open: more apps, open source licences, the privacy policy browser and consent withdrawal, plus a
 * standalone test of EditTextIntegerPreference. Preferences are reached through the
 * PreferenceFragmentCompat that the activity puts in android.R.id.content. click builds a screen
 * to resumed, clicks one preference by key and returns the activity, so a test can read what it
 * started.
 */
package com.melviria.ingressportalcalc

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings.Activity_PrivacySettings
import com.melviria.ingressportalcalc.settings.Fragment_Settings
import com.melviria.ingressportalcalc.settings.Fragment_Settings.Activity_Settings
import com.norlebex.baseutils.apputils.showlicenses.ButtonInfo
import com.norlebex.baseutils.apputils.showlicenses.LicenseInfo
import com.norlebex.baseutils.apputils.showlicenses.ShowLicensesActivity
import com.norlebex.gdprconsent.ConsentStatus
import com.norlebex.gdprconsent.GdprConsentActivity
import com.norlebex.moreapps.MoreAppsActivity
import com.norlebex.preferences.EditTextIntegerPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    /**
     * The casts and !! make a wrong screen or an unknown key fail the test at once instead of
     * yielding null.
     */
    private fun Activity.preference(key: String): Preference = ((this as FragmentActivity).supportFragmentManager
        .findFragmentById(android.R.id.content) as PreferenceFragmentCompat).findPreference(key)!!

    private fun click(screen: Class<out Activity>, key: String) =
        Robolectric.buildActivity(screen).setup().get().also { it.preference(key).performClick() }

    @Test
    fun settingsShowTheirSummariesAndSwitchTheTheme() {
        val controller = Robolectric.buildActivity(Activity_Settings::class.java).setup()
        val activity = controller.get()
        assertEquals(activity.getString(R.string.menu_settings), activity.title)
        assertEquals("© 2026, all rights reserved", activity.preference("key_copyright").summary)
        assertEquals("Version 1.0", activity.preference("key_app_version").summary)
        val theme = activity.preference(Fragment_Settings.PREF_THEME_LIGHT) as SwitchPreferenceCompat
        // The light theme is on by default. Switching it must take effect after idle(), on the
        // activity the controller then holds.
        assertTrue(theme.isChecked)
        assertEquals(R.style.AppTheme_light, activity.themeResId)

        theme.performClick()
        idle()
        assertFalse(Fragment_Settings.isLightTheme(app))
        assertEquals(R.style.AppTheme_dark, controller.get().themeResId)
    }

    @Test
    fun privacySettingsReplaceSettings() {
        val settings = click(Activity_Settings::class.java, "key_privacy_settings")
        // The privacy screen must replace settings: it is started and the settings screen
        // finishes.
        assertStarted(Activity_PrivacySettings::class.java, settings)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun moreAppsListsTheEntriesInTheGivenOrder() {
        val intent = nextStarted(click(Activity_Settings::class.java, "key_moreapps"))
        val content = Robolectric.buildActivity(MoreAppsActivity::class.java, intent).setup().get()
            .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val shown = (0 until content.childCount).map { (content.getChildAt(it) as TextView).text.toString() }
        // The entries must appear in exactly this unsorted order, so the screen must not reorder
        // them.
        assertEquals(listOf(9, 7, 5, 8, 2, 6, 1, 3, 0).map { "App $it" }, shown)
    }

    @Test
    fun licencesShowEachLicenceAndTheButtonOnlyWhereItsActivityExists() {
        val intent = nextStarted(click(Activity_Settings::class.java, "key_opensourcelicenses"))
        var licences = Robolectric.buildActivity(ShowLicensesActivity::class.java, intent).setup().get()
        assertEquals(licences.getString(R.string.str_pref_opensource_title), licences.title)
        assertNotNull(licences.findText(R.string.str_license_gson_title))
        assertNotNull(licences.findText(R.string.str_license_toastcompat_body))
        // The settings licence list has no extra button, so its text must be absent.
        assertNull(licences.findText(R.string.str_pref_opensource_more))

        val own = ShowLicensesActivity.createIntent(app, null, null, R.string.str_pref_opensource_title, R.style.AppTheme_dark,
            ButtonInfo(R.string.str_pref_opensource_more, Activity_Main::class.java.name),
            arrayOf(LicenseInfo(R.string.str_license1_title, R.string.str_license1_body)))
        licences = Robolectric.buildActivity(ShowLicensesActivity::class.java, own).setup().get()
        // A ButtonInfo that names Activity_Main adds the button, and clicking it must start that
        // activity.
        licences.findText(R.string.str_pref_opensource_more)!!.performClick()
        assertStarted(Activity_Main::class.java, licences)
        // An empty licence array must make createIntent return null.
        assertNull(ShowLicensesActivity.createIntent(app, null, null, 0, 0, null, arrayOf()))
    }

    @Test
    fun privacyPolicyOpensABrowserOrSaysThereIsNone() {
        val privacy = click(Activity_PrivacySettings::class.java, Fragment_Settings.KEY_SHOW_PRIVACY_POLICY)
        val browser = nextStarted(privacy)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(app.getString(R.string.privacy_policy_url), browser.dataString)

        // checkActivities(true) makes Robolectric fail a start whose intent no activity resolves,
        // so the second click must fall back to the error_browser_missing toast.
        shadowOf(app).checkActivities(true)
        click(Activity_PrivacySettings::class.java, Fragment_Settings.KEY_SHOW_PRIVACY_POLICY)
        assertEquals(app.getString(R.string.error_browser_missing), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withdrawingConsentAsksAgain() {
        storeConsent(ConsentStatus.PERSONALIZED)
        val privacy = click(Activity_PrivacySettings::class.java, Fragment_Settings.KEY_WITHDRAW_CONSENT)
        // Withdrawing must reset the stored status to UNKNOWN, start the consent screen and close
        // privacy settings.
        assertEquals(ConsentStatus.UNKNOWN, GdprConsentActivity.getConsentStatus(app, Activity_Main.consentSource))
        assertStarted(GdprConsentActivity::class.java, privacy)
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun integerPreferenceKeepsIntegersAndTellsDependentsOfFlipsOnly() {
        val manager = PreferenceManager(app)
        val screen = manager.createPreferenceScreen(app)
        // The screen is set on the manager so that the preferences added to it store through that
        // manager and can find each other by key for dependencies.
        manager.setPreferences(screen)
        val number = EditTextIntegerPreference(app, null)
        number.key = "number"
        screen.addPreference(number)
        var told = 0
        val dependent = object : Preference(app) {
            override fun onDependencyChanged(dependency: Preference, disableDependent: Boolean) {
                told++
                super.onDependencyChanged(dependency, disableDependent)
            }
        }
        screen.addPreference(dependent)
        dependent.dependency = "number"
        // Registering the dependency already calls onDependencyChanged once, so the count is reset
        // to see only later calls.
        told = 0

        number.text = "42"
        assertEquals(42, number.value)
        // A valid integer is both the value and the stored string.
        assertEquals("42", manager.sharedPreferences.getString("number", null))
        assertTrue(dependent.isEnabled)
        number.text = "43"
        // Only the change from no value to 42 counted; 42 to 43 keeps the dependent enabled and
        // must not notify again.
        assertEquals(1, told)
        number.text = "forty"
        // Text that is not an integer gives a null value, which disables the dependent, the second
        // flip.
        assertNull(number.value)
        assertFalse(dependent.isEnabled)
        assertEquals(2, told)
    }
}
