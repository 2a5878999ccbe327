package com.melviria.ingressportalcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.melviria.ingressportalcalc.fragmentwrapper.GdprConsent2Activity;
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings;
import com.melviria.ingressportalcalc.settings.Fragment_Settings;
import com.norlebex.gdprconsent2.GdprConsent2Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTest {
    private static ConsentManager consent() {
        return MyApplication.getInstance().consentManager();
    }

    private static ActivityController<MainActivity> start(GdprConsent2Result stored) {
        consent().setConsentResult(stored);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsThePagesMenuAndBack() {
        consent().setConsentResult(GdprConsent2Result.ADS_PRESONALZED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("keyActualIndex", 4)).setup().get();
        ViewPager pager = activity.binding.getViewPager();
        assertEquals(14, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.accesslevels_title), pager.getAdapter().getPageTitle(4));
        assertEquals(4, pager.getCurrentItem());
        assertEquals(View.GONE, activity.binding.getFloatingButton().getVisibility());
        assertTrue(activity.getMenu().findItem(R.id.menu_action_back).isVisible());
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.binding.getFloatingButton().getVisibility());
        assertFalse(activity.getMenu().findItem(R.id.menu_action_back).isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentIsAskedAndItsChoiceShowsTheBanner() {
        ActivityController<MainActivity> controller = start(GdprConsent2Result.UNKNOWN);
        assertEquals(GdprConsent2Result.ABORT, consent().consentResult());
        Intent request = nextStarted(controller.get());
        assertEquals(GdprConsent2Activity.class.getName(), request.getComponent().getClassName());
        GdprConsent2Activity screen = Robolectric.buildActivity(GdprConsent2Activity.class, request).setup().get();
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.gdpr_consent_personalized)).performClick();
        assertEquals(GdprConsent2Result.ADS_PRESONALZED, consent().consentResult());
        controller.pause().stop().restart().resume();
        FrameLayout cradle = controller.get().binding.getAdCradle();
        assertEquals("Ad (personalized)", ((TextView) cradle.getChildAt(0)).getText().toString());
    }

    @Test
    public void aRejectedConsentEndsTheAppAndAFreshStartAsksAgain() {
        ActivityController<MainActivity> controller = start(GdprConsent2Result.UNKNOWN);
        controller.pause().stop().restart();
        assertTrue(controller.get().isFinishing());
        assertEquals(GdprConsent2Result.UNKNOWN, consent().consentResult());

        MainActivity fresh = start(GdprConsent2Result.BUY_APP).get();
        assertFalse(fresh.isFinishing());
        assertStarted(GdprConsent2Activity.class, fresh);
    }

    @Test
    public void fabOpensOneDialogWhoseOkOpensPrivacySettings() {
        MainActivity activity = start(GdprConsent2Result.ADS_NON_PERSONALIZED).get();
        activity.binding.getFloatingButton().performClick();
        activity.binding.getFloatingButton().performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.gdpr_message), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(Fragment_PrivacySettings.Activity_PrivacySettings.class, activity);
    }

    @Test
    public void startsAreCountedAndAdsStartOneSecondLater() {
        MainActivity activity = start(GdprConsent2Result.ADS_NON_PERSONALIZED).get();
        assertEquals(1, app().getSharedPreferences("counters", 0).getLong("appStart", 0));
        assertTrue(MyApplication.getInstance().shouldInitialize());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(MyApplication.getInstance().shouldInitialize());
        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        assertEquals(1, app().getSharedPreferences("counters", 0).getLong("settingOpened", 0));
        assertStarted(Fragment_Settings.Activity_Settings.class, activity);
    }

    @Test
    public void playServicesErrorsShowTheErrorDialogOrRelaunchOnceResolved() {
        ShadowGoogleApiAvailability.answer = ConnectionResult.INTERNAL_ERROR;
        start(GdprConsent2Result.ADS_PRESONALZED);
        assertEquals(app().getString(R.string.error_gps_missing), message(ShadowDialog.getLatestDialog()));

        for (int after : new int[]{ConnectionResult.SERVICE_MISSING, ConnectionResult.SUCCESS}) {
            ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING;
            MainActivity activity = start(GdprConsent2Result.ADS_PRESONALZED).get();
            idle();
            Dialog resolution = ShadowDialog.getLatestDialog();
            ShadowGoogleApiAvailability.answer = after;
            resolution.cancel();
            idle();
            if (after == ConnectionResult.SUCCESS) {
                assertStarted(MainActivity.class, activity);
                assertTrue(activity.isFinishing());
            } else {
                assertEquals(app().getString(R.string.error_gps_missing), message(ShadowDialog.getLatestDialog()));
            }
        }
    }

    @Test
    public void aThemeChangeInSettingsAppliesOnResume() {
        ActivityController<MainActivity> controller = start(GdprConsent2Result.ADS_PRESONALZED);
        MainActivity before = controller.get();
        Fragment_Settings.getDefaultPreferences(app()).edit().putBoolean(Fragment_Settings.PREF_THEME_LIGHT, false).commit();
        controller.pause().resume();
        idle();
        assertNotSame(before, controller.get());
        assertEquals(R.style.AppTheme_dark, controller.get().getThemeResId());
    }
}
