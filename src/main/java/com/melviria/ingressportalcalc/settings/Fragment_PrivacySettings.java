/*
 * Shows the privacy preference screen from preferences_privacy and wires its two click actions:
 * one opens the privacy policy URL, the other starts the consent activity and closes this settings
 * activity. The nested Activity_PrivacySettings hosts the fragment, picking the light or dark
 * theme from Fragment_Settings.isLightTheme before its own creation and using a fade when
 * finishing. Preference keys come from Fragment_Settings constants, so both classes and the XML
 * must agree on them. The fragment listens for shared-preference changes only between onResume and
 * onPause.
 */
package com.melviria.ingressportalcalc.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.norlebex.gdprconsent.GdprConsentActivity;
import com.melviria.ingressportalcalc.Activity_Main;
import com.melviria.ingressportalcalc.R;

import unnamed.ActivityUtils;
import unnamed.BaseSettingsActivity;
import unnamed.BaseSettingsFragment;

public class Fragment_PrivacySettings extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        // Builds the launch intent through BaseSettingsActivity.createIntent; Fragment_Settings
        // passes it to SettingsNavigator.open when its privacy entry is clicked.
        return BaseSettingsActivity.createIntent(context, Activity_PrivacySettings.class);
    }

    public static class Activity_PrivacySettings extends BaseSettingsActivity {
        @Override
        @Nullable
        public CharSequence getTitle(@NonNull Context context) {
            return context.getText(R.string.str_pref_privacy_settings_title);
        }

        @Override
        @NonNull
        public Class<? extends BaseSettingsFragment> getFragmentClass() {
            return Fragment_PrivacySettings.class;
        }

        @Override
        public void finish() {
            super.finish();

            // Set custom animation.
            overridePendingTransition(R.anim.my_fade_in, R.anim.my_fade_out);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // Android needs setTheme before any views are created, so the choice comes before
            // super.onCreate; an unset flag means light.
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
        setPreferencesFromResource(R.xml.preferences_privacy, rootKey);
        // Must run after setPreferencesFromResource, because the preferences only exist to be
        // found once the XML is inflated.
        setupClickListeners();
    }

    public final void setupClickListeners() {
        Preference pref;

        // Each lookup is null-checked, so a key missing from preferences_privacy only skips that
        // one listener instead of failing.
        pref = findPreference(Fragment_Settings.KEY_SHOW_PRIVACY_POLICY);
        if (pref != null) {
            pref.setOnPreferenceClickListener(this::onPrivacyPolicyClick);
        }

        pref = findPreference(Fragment_Settings.KEY_WITHDRAW_CONSENT);
        if (pref != null) {
            pref.setOnPreferenceClickListener(this::onWithdrawConsentClick);
        }

    }


    /**
     * Opens the privacy policy URL in a browser only while the activity is alive. A device with no
     * browser gets a toast instead of a crash. Returning true marks the click as handled.
     */
    private boolean onPrivacyPolicyClick(Preference preference) {
        FragmentActivity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.error_browser_missing, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    /**
     * Only acts when ActivityUtils.isAlive accepts the activity; it starts the consent activity
     * with Activity_Main.consentSource and then finishes this settings activity, so it is not left
     * on the back stack behind the consent screen. Returning true consumes the click.
     */
    private boolean onWithdrawConsentClick(Preference preference) {
        Activity activity = getActivity();
        if (ActivityUtils.isAlive(activity)) {
            GdprConsentActivity.start(activity, Activity_Main.consentSource);
            activity.finish();
        }
        return true;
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
     * Runs only while the fragment is resumed, since registration is limited to the onResume to
     * onPause window.
     */
    @Override
    public void onSharedPreferenceChanged(@NonNull SharedPreferences sharedPreferences, @NonNull String key) {
        FragmentActivity activity = getActivity();
        boolean isActivityAlive = ActivityUtils.isAlive(activity);

    }

}
