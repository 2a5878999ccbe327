package com.melviria.ingressportalcalc.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.norlebex.baseutils.apputils.showlicenses.ButtonInfo;
import com.norlebex.baseutils.apputils.showlicenses.LicenseInfo;
import com.norlebex.baseutils.apputils.showlicenses.ShowLicensesActivity;
import com.norlebex.moreapps.MoreAppsActivity;
import com.melviria.ingressportalcalc.R;

import unnamed.ActivityUtils;
import unnamed.AppVersion;
import unnamed.BaseSettingsActivity;
import unnamed.BaseSettingsFragment;
import unnamed.PreferenceUtils;
import unnamed.PrivacyForm;
import unnamed.SettingsNavigator;

public class Fragment_Settings extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String KEY_COPYRIGHT = "key_copyright";
    private static final String KEY_APP_VERSION = "key_app_version";
    private static final String KEY_MORE_APPS = "key_moreapps";
    private static final String KEY_PRIVACY_SETTINGS = "key_privacy_settings";
    private static final String KEY_OPENSOURCE_LICENSES = "key_opensourcelicenses";

    /**
     * Public because Fragment_PrivacySettings finds its two preferences by these keys, so they
     * must match preferences_privacy.
     */
    public static final String KEY_SHOW_PRIVACY_POLICY = "key_show_privacy_policy";
    public static final String KEY_WITHDRAW_CONSENT = "key_withdraw_consent";

    /**
     * Boolean key read by isLightTheme and watched in onSharedPreferenceChanged.
     */
    public static final String PREF_THEME_LIGHT = "pref_theme_light";

    /**
     * Assigned in initPreferences, so it stays null until onCreatePreferences has run.
     */
    public SharedPreferences preferences = null;

    /**
     * Used by both hosting activities and by showLicenses; when the key is absent the default true
     * selects the light theme.
     */
    public static boolean isLightTheme(@NonNull Context context) {
        return Fragment_Settings.getDefaultPreferences(context).getBoolean(Fragment_Settings.PREF_THEME_LIGHT, true);
    }

    @NonNull
    public static SharedPreferences getDefaultPreferences(@NonNull Context context) {
        // The same store that setDefaultValues fills in onCreatePreferences.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        return BaseSettingsActivity.createIntent(context, Activity_Settings.class);
    }

    public static class Activity_Settings extends BaseSettingsActivity {
        @Override
        @Nullable
        public CharSequence getTitle(@NonNull Context context) {
            return context.getText(R.string.menu_settings);
        }

        @Override
        @NonNull
        public Class<? extends BaseSettingsFragment> getFragmentClass() {
            return Fragment_Settings.class;
        }

        @Override
        public void finish() {
            super.finish();

            // Set custom animation.
            overridePendingTransition(R.anim.my_fade_in, R.anim.my_fade_out);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // The theme must be set before super.onCreate creates any views.
            if (Fragment_Settings.isLightTheme(this)) {
                super.setTheme(R.style.AppTheme_light);
            } else {
                super.setTheme(R.style.AppTheme_dark);
            }

            super.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @NonNull String rootKey) {
        Context context = getPreferenceManager().getContext();
        // With readAgain false, the XML defaults are written only on the first run, so values the
        // user has already changed are kept.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        // Inflates the whole XML and ignores rootKey, unlike the privacy fragment.
        addPreferencesFromResource(R.xml.preferences);
        initPreferences(context);
    }

    public void initPreferences(@NonNull Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The lambda captures this context, so setCopyrightSummary formats the summary with the
        // same context that was passed in here.
        PreferenceUtils.bind(findPreference(KEY_COPYRIGHT), preference -> setCopyrightSummary(context, preference));
        updateVersionSummary();
        // These lookups are not null-checked, so each key must exist in R.xml.preferences or a
        // NullPointerException is thrown during creation.
        findPreference(Fragment_Settings.KEY_MORE_APPS).setOnPreferenceClickListener(this::onMoreAppsClick);
        findPreference(Fragment_Settings.KEY_PRIVACY_SETTINGS).setOnPreferenceClickListener(this::onPrivacySettingsClick);
        findPreference(Fragment_Settings.KEY_OPENSOURCE_LICENSES).setOnPreferenceClickListener(this::onOpenSourceLicensesClick);
    }

    public static void setCopyrightSummary(Context context, Preference preference) {
        preference.setSummary(context.getString(R.string.str_pref_copyright_summary, context.getString(R.string.baseutils_current_year)));
    }

    /**
     * Builds a fresh ordering array on every click and passes it, together with true, to
     * MoreAppsActivity.start, but only when the activity is alive.
     */
    private boolean onMoreAppsClick(Preference preference) {
        int[] ordering = new int[]{9, 7, 5, 8, 2, 6, 1, 3, 0};
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            MoreAppsActivity.start(activity, true, ordering);
        }
        return true;
    }

    private boolean onPrivacySettingsClick(Preference preference) {
        Activity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            // The privacy screen is opened first and this activity is finished afterwards, so it
            // is no longer on the back stack beneath the privacy screen.
            SettingsNavigator.open(activity, Fragment_PrivacySettings.createIntent(activity));
            activity.finish();
        }
        return true;
    }

    private boolean onOpenSourceLicensesClick(Preference preference) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            showLicenses(activity);
        }
        return true;
    }

    /**
     * Static, so any live Activity can call it; it lists six bundled licenses plus a button
     * carrying the class name of the Google Play services OSS licenses menu activity.
     */
    public static void showLicenses(@NonNull Activity activity) {
        LicenseInfo[] licenses = new LicenseInfo[]{
                new LicenseInfo(R.string.str_license1_title, R.string.str_license1_body),
                new LicenseInfo(R.string.str_license2_title, R.string.str_license2_body),
                new LicenseInfo(R.string.str_license3_title, R.string.str_license3_body),
                new LicenseInfo(R.string.str_license_materialdesignicons_title, R.string.str_license_materialdesignicons_body),
                new LicenseInfo(R.string.str_license_toastcompat_title, R.string.str_license_toastcompat_body),
                new LicenseInfo(R.string.str_license_gson_title, R.string.str_license_gson_body),
        };
        ButtonInfo button = new ButtonInfo(R.string.str_pref_opensource_more, "com.google.android.gms.oss.licenses.OssLicensesMenuActivity");
        // The theme resource follows isLightTheme, so the license screen matches the settings
        // theme; when createIntent returns null nothing is opened.
        Intent intent = ShowLicensesActivity.createIntent(activity, null, null, R.string.str_pref_opensource_title, Fragment_Settings.isLightTheme(activity) ? R.style.AppTheme_light : R.style.AppTheme_dark, button, licenses);
        if (intent != null) {
            SettingsNavigator.open(activity, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Stop listening for preference changes while paused
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * Every changed key is forwarded to onPreferenceKeyChanged; only a change to the theme key
     * calls PrivacyForm.update, and only while the fragment still has an activity.
     */
    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        onPreferenceKeyChanged(key);
        if (key.equals(PREF_THEME_LIGHT)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                PrivacyForm.update(activity, this);
            }
        }
    }

    public final void onPreferenceKeyChanged(String key) {

    }

    /**
     * Returns early when the fragment is detached. When AppVersion returns no version name, the
     * summary keeps its value from the XML; otherwise, for a version name such as 1.2, the summary
     * becomes the str_pref_version_summary text followed directly by 1.2, with no separator added.
     * The KEY_APP_VERSION preference must exist in the XML, because the lookup is not
     * null-checked.
     */
    public final void updateVersionSummary() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        String versionName = AppVersion.getVersionName(context, context.getPackageName());

        if (versionName != null) {
            Preference preference = findPreference(KEY_APP_VERSION);
            preference.setSummary(getString(R.string.str_pref_version_summary) + versionName);
        }
    }

}
