/*
 * Hosts a swipeable set of fourteen calculator pages and manages the ads, consent and Google Play
 * Services checks around them. onCreate applies the light or dark theme from settings, builds the
 * ViewPager with SectionsPagerAdapter, and keeps the floating button and the back menu item in
 * step with the selected page. Every onStart calls updateAdFragment, which reads the stored GDPR
 * consent and either starts ads once and shows them, or hides them and asks for consent with
 * request code 3765. Every onResume checks Play Services with request code 3762, and
 * onActivityResult handles the results for both codes. The menu field stays null until
 * onCreateOptionsMenu runs, so back-button updates before that do nothing.
 */
package com.melviria.ingressportalcalc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import com.norlebex.gdprconsent.ConsentStatus;
import com.norlebex.gdprconsent.GdprConsentActivity;
import com.norlebex.gdprconsent.GdprConsentSource;
import com.melviria.ingressportalcalc.settings.Fragment_Settings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.Unit;

import unnamed.ActivityNavigator;
import unnamed.AccessLevelsFragment;
import unnamed.AdHelper;
import unnamed.AgentCalcFragment;
import unnamed.ApAmountFragment;
import unnamed.BursterCalcFragment;
import unnamed.ButtonsFragment;
import unnamed.DelayedTask;
import unnamed.DialogHelper;
import unnamed.EnemyPortalHackFragment;
import unnamed.NetworkChecker;
import unnamed.PortalAttackRangeFragment;
import unnamed.PortalCalcFragment;
import unnamed.PrivacyForm;
import unnamed.RecycleItemsFragment;
import unnamed.ResonatorCapacityFragment;
import unnamed.ResonatorsNumberFragment;
import unnamed.SettingsNavigator;
import unnamed.SingleAgentFragment;
import unnamed.XmCostsFragment;
import unnamed.XmpBusterLevelsFragment;

public class Activity_Main extends AppCompatActivity {
    public static final String TAG = "Activity_Main";

    /**
     * Shared by every consent lookup in this class and passed to the consent activity, so all of
     * them read and write the result under the same key.
     */
    public final static GdprConsentSource consentSource =
            GdprConsentSource.builder
                    .resultKey("KEY_CONSENT_ADMOB_RESULT_2_00")
                    .privacyPolicyUrl(R.string.privacy_policy_url);
    /**
     * The theme in effect when the activity was created; onResume compares it with the current
     * setting to detect a change made in settings.
     */
    public boolean lightTheme;
    public ViewPager viewPager;
    @NonNull
    public AdHelper adHelper;
    /**
     * Null until onCreateOptionsMenu stores it; updateBackButton returns early while it is null.
     */
    @Nullable
    public Menu menu;
    /**
     * Together with the synchronized initMobileAds, this makes MobileAds.initialize run at most
     * once per activity instance, even when updateAdFragment runs on every start.
     */
    public volatile boolean adsInitialized = false;

    /**
     * Returns true only when availability is SUCCESS. Otherwise it returns false, and only with
     * forceDialog does it also act: it shows the resolution dialog for a user-resolvable error,
     * whose result comes back to onActivityResult under requestCode, or it shows a toast and
     * finishes the activity.
     */
    public static boolean checkPlayServices(@NonNull final Activity activity, boolean forceDialog, int requestCode) {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI == null) {
            return false;
        }

        final int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }

        if (forceDialog) {
            if (googleAPI.isUserResolvableError(result)) {
                // Cancelling the dialog without resolving the problem finishes the activity, since
                // ads cannot run without the services.
                final Dialog errorDialog = googleAPI.getErrorDialog(activity, result, requestCode,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Toast.makeText(activity, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                                activity.finish();
                            }
                        }
                );
                // When no dialog is returned, nothing is shown and the method still returns false
                // without finishing.
                if (errorDialog != null) {
                    errorDialog.show();
                }
            } else {
                // No Google Play Services, so we cannot display necessary Ad stuff.
                // Application cannot be used.

                Toast.makeText(activity, activity.getString(R.string.error_gps_missing), Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }

        return false;
    }

    @NonNull
    private FrameLayout getAdFrame() {
        return findViewById(R.id.adCradle);
    }

    /**
     * Used as a callback by AdHelper. Hides the current ads, then rebuilds them from the stored
     * consent. The Unit return is always null.
     */
    @Nullable
    private Unit refreshAdsOnly() {
        // Calling updateAdFragment may relaunch the consent screen if consent is still needed, not
        // only redisplay ads.
        adHelper.hideAds();
        updateAdFragment();
        return null;
    }

    @Nullable
    private Unit showPrivacyForm() {
        PrivacyForm.show(this);
        return null;
    }

    private void onInfoEmailClick(@NonNull final View v) {
        // The last argument hands showPrivacyForm to the dialog as its callback.
        DialogHelper.show(this, R.string.info_email_title, R.string.info_email_text, 0, 0, 0, () -> showPrivacyForm());
    }

    private void initAds() {
        // Both conditions must hold; offline devices skip application initialization until a later
        // call.
        if (NetworkChecker.isOnline(this) && MyApplication.getInstance().shouldInitialize()) {
            MyApplication.getInstance().initialize(this, null);
        }
    }

    public final void updateAdFragment() {
        Log.d(TAG, "updateAdFragment");

        final ConsentStatus consentStatus = GdprConsentActivity.getConsentStatus(this, consentSource);
        // Ads are started and shown only when the stored consent allows it; otherwise they are
        // hidden, and the consent screen opens only if consent is still missing.
        if (consentStatus.canShowAds()) {
            // The SDK is initialized before showAds; repeated calls return at once because of the
            // adsInitialized flag.
            initMobileAds();
            adHelper.showAds(consentStatus.getAdConsent());
        } else {
            adHelper.hideAds();
            if (consentStatus.needsConsent()) {
                // 3765 matches the consent branch in onActivityResult.
                GdprConsentActivity.startForResult(this, 3765, consentSource);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.d(TAG, "onActivityResult - requestCode=" + requestCode + ", resultCode=" + resultCode);

        // 3762: Google Play Services resolution, 3765: GDPR consent for AdMob
        if (requestCode == 3762) {
            // No dialog is forced on this recheck. Success relaunches this activity so its setup
            // runs again with the services present; failure shows a toast and ends it.
            if (checkPlayServices(this, /* forceDialog= */ false, requestCode)) {
                ActivityNavigator.relaunch(this, Activity_Main.class);
            } else {
                Toast.makeText(this, "Google Play Services must be installed.", Toast.LENGTH_SHORT).show();
                finish();
            }
            // Returning here skips the superclass call for the Play Services result.
            return;
        } else if (requestCode == 3765) {
            Log.d(TAG, "onActivityResult - REQUEST_CODE_GDPR_CONSENT_ADMOB");
            final ConsentStatus consentStatus = GdprConsentActivity.getConsentStatus(this, consentSource);
            // If the user came back from the consent screen without giving consent, the screen is
            // closed instead of asking again in a loop.
            if (consentStatus.needsConsent()) {
                ActivityNavigator.close(this);
            } else {
                updateAdFragment();
            }
        }

        // Reached for the consent result and for any other request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back from any calculator page first returns to page 0; only on page 0 does it leave the
        // activity.
        if (viewPager.getCurrentItem() != 0) {
            selectPage(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the views are inflated
        // with it.
        lightTheme = Fragment_Settings.isLightTheme(this);
        if (lightTheme) {
            super.setTheme(R.style.AppTheme_light);
        } else {
            super.setTheme(R.style.AppTheme_dark);
        }

        super.onCreate(savedInstanceState);

        {
            final ConsentStatus consentStatus = GdprConsentActivity.getConsentStatus(this, consentSource);
            // A stored ABORT or BUY_APP status is handed to handleRejectedConsent; setup below
            // still continues in this method.
            if (
                    (ConsentStatus.ABORT == consentStatus)
                            || (ConsentStatus.BUY_APP == consentStatus)
            ) {
                GdprConsentActivity.handleRejectedConsent(this, consentSource);
            }
        }

        // The lambda receives the current count and returns it plus one.
        MyApplication.getInstance().incrementCounter(
                "appStart",
                "MainActivity.onCreate",
                value -> (value + 1L)
        );

        // The start page comes from the intent extra keyActualIndex and falls back to 0 when there
        // are no extras or no such key; for example, a value of 3 opens the agent calculator page.
        final int viewPagerIndex;
        {
            final Intent intent = getIntent();
            int startPage = 0;

            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                startPage = bundle.getInt("keyActualIndex", 0);
            }
            viewPagerIndex = startPage;
        }

        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager(), this);

        setContentView(R.layout.activity_main);

        // Suppliers let AdHelper look up the ad frame when it needs it and call back into
        // refreshAdsOnly.
        adHelper = new AdHelper(this, getLocalClassName(), () -> getAdFrame(), () -> refreshAdsOnly());

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0);
        }

        FloatingActionButton fab = findViewById(R.id.floating_button);

        viewPager = findViewById(R.id.startactivity_pager);
        viewPager.setAdapter(adapter);

        final PagerTitleStrip pagerTitleStrip = findViewById(R.id.pager_title_strip);
        pagerTitleStrip.setTextColor(Color.WHITE);
        pagerTitleStrip.setNonPrimaryAlpha(0.5f);

        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.viewpager_page_separator_width));
        viewPager.setPageMarginDrawable(R.color.viewpager_separator);

        // Registered before setCurrentItem, so a non-zero start page already hides the floating
        // button; the back item is synced later in onCreateOptionsMenu because menu is still null
        // here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateBackButton(position);
                if (position == 0) {
                    fab.show();
                } else {
                    fab.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        viewPager.setCurrentItem(viewPagerIndex, false);

        // Set click listener to show email to send
        fab.setOnClickListener(v -> onInfoEmailClick(v));

        // Deferred ad start-up
        DelayedTask.postDelayed(this, 1000L, () -> initAds());
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_start, menu);
        // The menu is stored first so updateBackButton can reach it, then the back item is matched
        // to the page already shown.
        this.menu = menu;

        final int currentPage = viewPager.getCurrentItem();
        updateBackButton(currentPage);

        return true;
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, including the recreation that follows a theme change.
        MyApplication.getInstance().release();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();

        // Handle single-choice action_items here.
        if (id == R.id.menu_action_settings) {
            SettingsNavigator.open(this, Fragment_Settings.createIntent(this));

            // Counts each opening of settings in the same way as app starts.
            MyApplication.getInstance().incrementCounter(
                    "settingOpened",
                    "MainActivity.onOptionsItemSelected",
                    value -> (value + 1L)
            );

            return true;
        }
        // The back action item jumps straight to page 0 without animation.
        if (id == R.id.menu_action_back) {
            selectPage(0);
            return true;
        }

        // Returning false lets other handlers process unknown items.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A theme changed in settings while this activity was paused causes it to be recreated.
        if (lightTheme != Fragment_Settings.isLightTheme(this)) {
            PrivacyForm.recreate(this, null);
        }

        final int currentPage = viewPager.getCurrentItem();
        // Any non-zero page maps to 1, because updateBackButton only tells page 0 apart from all
        // others.
        if (currentPage == 0) {
            updateBackButton(0);
        } else {
            updateBackButton(1);
        }

        // Forcing the dialog here means missing services are reported on every resume.
        checkPlayServices(this, true, 3762);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Consent is read again on every start, so changes made on other screens take effect when
        // returning here.
        updateAdFragment();
    }

    /**
     * Synchronized with the volatile flag so two concurrent callers cannot both reach
     * MobileAds.initialize.
     */
    public final synchronized void initMobileAds() {
        if (adsInitialized) {
            return;
        }
        adsInitialized = true;

        MobileAds.initialize(this);
    }

    /**
     * Update back button, to show/hide it.
     */
    public void updateBackButton(int position) {
        // Reads the field once into a local, so the null check and the use see the same value.
        final Menu m = menu;
        if (m == null) return;
        // The back item is hidden on page 0 and shown on any other page.
        MenuItem menuItem = m.findItem(R.id.menu_action_back);
        if (position == 0) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }
    }

    public void selectPage(int position) {
        // Jumps without animation, both for the back key and for the back menu item.
        viewPager.setCurrentItem(position, false);
    }

    /**
     * Supplies the fourteen pages in a fixed order; getItem, getPageTitle and getCount must stay
     * in agreement, so adding a page means adding a case to both switches and raising the count.
     */
    public static class SectionsPagerAdapter extends FragmentPagerAdapter {
        public final Context mContext;

        public SectionsPagerAdapter(@NonNull FragmentManager fm, @NonNull Context context) {
            // With this behaviour only the visible page's fragment is resumed; the others are kept
            // no further than started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            mContext = context;
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            // Each call builds a new fragment; FragmentPagerAdapter asks for one only when it has
            // none stored for that position.
            switch (position) {
                case 0:
                    return ButtonsFragment.create();
                case 1:
                    return PortalCalcFragment.create();
                case 2:
                    return BursterCalcFragment.create();
                case 3:
                    return AgentCalcFragment.create();
                case 4:
                    return AccessLevelsFragment.create();
                case 5:
                    return ApAmountFragment.create();
                case 6:
                    return ResonatorsNumberFragment.create();
                case 7:
                    return SingleAgentFragment.create();
                case 8:
                    return ResonatorCapacityFragment.create();
                case 9:
                    return XmpBusterLevelsFragment.create();
                case 10:
                    return EnemyPortalHackFragment.create();
                case 11:
                    return XmCostsFragment.create();
                case 12:
                    return RecycleItemsFragment.create();
                case 13:
                    return PortalAttackRangeFragment.create();
                // Any position outside 0 to 13 falls back to the buttons page.
                default:
                    return ButtonsFragment.create();
            }
        }

        @Override
        public int getCount() {
            // Show 14 total pages.
            return 14;
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return mContext.getString(R.string.fragmentbuttons_title);
                case 1:
                    return mContext.getString(R.string.portalcalc_title);
                case 2:
                    return mContext.getString(R.string.burstercalc_title);
                case 3:
                    return mContext.getString(R.string.agentcalc_title);
                case 4:
                    return mContext.getString(R.string.accesslevels_title);
                case 5:
                    return mContext.getString(R.string.apamount_title);
                case 6:
                    return mContext.getString(R.string.resonatorsnumber_title);
                case 7:
                    return mContext.getString(R.string.singleagent_title);
                case 8:
                    return mContext.getString(R.string.resonatorcapacity_title);
                case 9:
                    return mContext.getString(R.string.xmpbusterlevels_title);
                case 10:
                    return mContext.getString(R.string.enemyportalhack_title);
                case 11:
                    return mContext.getString(R.string.xmcosts_title);
                case 12:
                    return mContext.getString(R.string.recycleitems_title);
                case 13:
                    return mContext.getString(R.string.portalatackrange_title);
                // Positions outside 0 to 13 have no title.
                default:
                    return null;
            }
        }
    }
}
