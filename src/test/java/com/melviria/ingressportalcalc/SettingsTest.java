package com.melviria.ingressportalcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings;
import com.melviria.ingressportalcalc.settings.Fragment_Settings;
import com.norlebex.baseutils.apputils.showlicenses.ButtonInfo;
import com.norlebex.baseutils.apputils.showlicenses.LicenseInfo;
import com.norlebex.baseutils.apputils.showlicenses.ShowLicensesActivity;
import com.norlebex.gdprconsent.ConsentStatus;
import com.norlebex.gdprconsent.GdprConsentActivity;
import com.norlebex.moreapps.MoreAppsActivity;
import com.norlebex.preferences.EditTextIntegerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsTest extends AppTest {
    private static Preference preference(Activity activity, String key) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((androidx.fragment.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    private static Activity click(Class<? extends Activity> screen, String key) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        preference(activity, key).performClick();
        return activity;
    }

    @Test
    public void settingsShowTheirSummariesAndSwitchTheTheme() {
        ActivityController<Fragment_Settings.Activity_Settings> controller =
                Robolectric.buildActivity(Fragment_Settings.Activity_Settings.class).setup();
        Fragment_Settings.Activity_Settings activity = controller.get();
        assertEquals(activity.getString(R.string.menu_settings), activity.getTitle().toString());
        assertEquals("© 2026, all rights reserved", preference(activity, "key_copyright").getSummary().toString());
        assertEquals("Version 1.0", preference(activity, "key_app_version").getSummary().toString());
        SwitchPreferenceCompat theme = (SwitchPreferenceCompat) preference(activity, Fragment_Settings.PREF_THEME_LIGHT);
        assertTrue(theme.isChecked());
        assertEquals(R.style.AppTheme_light, activity.getThemeResId());

        theme.performClick();
        idle();
        assertFalse(Fragment_Settings.isLightTheme(activity));
        assertEquals(R.style.AppTheme_dark, controller.get().getThemeResId());
    }

    @Test
    public void privacySettingsReplaceSettings() {
        Activity settings = click(Fragment_Settings.Activity_Settings.class, "key_privacy_settings");
        assertStarted(Fragment_PrivacySettings.Activity_PrivacySettings.class, settings);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void moreAppsListsTheEntriesInTheGivenOrder() {
        Intent intent = nextStarted(click(Fragment_Settings.Activity_Settings.class, "key_moreapps"));
        LinearLayout list = (LinearLayout) ((android.view.ViewGroup) Robolectric.buildActivity(MoreAppsActivity.class, intent)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        int[] ordering = {9, 7, 5, 8, 2, 6, 1, 3, 0};
        assertEquals(ordering.length, list.getChildCount());
        for (int i = 0; i < ordering.length; i++) {
            assertEquals("App " + ordering[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void licencesShowEachLicenceAndTheButtonOnlyWhereItsActivityExists() {
        Intent intent = nextStarted(click(Fragment_Settings.Activity_Settings.class, "key_opensourcelicenses"));
        ShowLicensesActivity licences = Robolectric.buildActivity(ShowLicensesActivity.class, intent).setup().get();
        assertEquals(licences.getString(R.string.str_pref_opensource_title), licences.getTitle().toString());
        android.view.View root = licences.getWindow().getDecorView();
        assertNotNull(findText(root, licences.getString(R.string.str_license_gson_title)));
        assertNotNull(findText(root, licences.getString(R.string.str_license_toastcompat_body)));
        assertNull(findText(root, licences.getString(R.string.str_pref_opensource_more)));

        intent = ShowLicensesActivity.createIntent(app(), null, null, R.string.str_pref_opensource_title, R.style.AppTheme_dark,
                new ButtonInfo(R.string.str_pref_opensource_more, Activity_Main.class.getName()),
                new LicenseInfo[]{new LicenseInfo(R.string.str_license1_title, R.string.str_license1_body)});
        licences = Robolectric.buildActivity(ShowLicensesActivity.class, intent).setup().get();
        findText(licences.getWindow().getDecorView(), licences.getString(R.string.str_pref_opensource_more)).performClick();
        assertStarted(Activity_Main.class, licences);
        assertNull(ShowLicensesActivity.createIntent(app(), null, null, 0, 0, null, new LicenseInfo[0]));
    }

    @Test
    public void privacyPolicyOpensABrowserOrSaysThereIsNone() {
        Activity privacy = click(Fragment_PrivacySettings.Activity_PrivacySettings.class, Fragment_Settings.KEY_SHOW_PRIVACY_POLICY);
        Intent browser = nextStarted(privacy);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(privacy.getString(R.string.privacy_policy_url), browser.getDataString());

        shadowOf(app()).checkActivities(true);
        click(Fragment_PrivacySettings.Activity_PrivacySettings.class, Fragment_Settings.KEY_SHOW_PRIVACY_POLICY);
        assertEquals(app().getString(R.string.error_browser_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawingConsentAsksAgain() {
        storeConsent(ConsentStatus.PERSONALIZED);
        Activity privacy = click(Fragment_PrivacySettings.Activity_PrivacySettings.class, Fragment_Settings.KEY_WITHDRAW_CONSENT);
        assertEquals(ConsentStatus.UNKNOWN, GdprConsentActivity.getConsentStatus(app(), Activity_Main.consentSource));
        assertStarted(GdprConsentActivity.class, privacy);
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void integerPreferenceKeepsIntegersAndTellsDependentsOfFlipsOnly() {
        PreferenceManager manager = new PreferenceManager(app());
        PreferenceScreen screen = manager.createPreferenceScreen(app());
        manager.setPreferences(screen);
        EditTextIntegerPreference number = new EditTextIntegerPreference(app(), null);
        number.setKey("number");
        screen.addPreference(number);
        int[] told = {0};
        Preference dependent = new Preference(app()) {
            @Override
            public void onDependencyChanged(Preference dependency, boolean disableDependent) {
                told[0]++;
                super.onDependencyChanged(dependency, disableDependent);
            }
        };
        screen.addPreference(dependent);
        dependent.setDependency("number");
        told[0] = 0;

        number.setText("42");
        assertEquals(Integer.valueOf(42), number.value);
        assertEquals("42", manager.getSharedPreferences().getString("number", null));
        assertTrue(dependent.isEnabled());
        number.setText("43");
        assertEquals(1, told[0]);
        number.setText("forty");
        assertNull(number.value);
        assertFalse(dependent.isEnabled());
        assertEquals(2, told[0]);
    }
}
