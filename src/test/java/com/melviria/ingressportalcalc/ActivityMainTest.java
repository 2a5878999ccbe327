package com.melviria.ingressportalcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings;
import com.melviria.ingressportalcalc.settings.Fragment_Settings;
import com.norlebex.gdprconsent.ConsentStatus;
import com.norlebex.gdprconsent.GdprConsentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class ActivityMainTest extends AppTest {
    private static ActivityController<Activity_Main> start() {
        return Robolectric.buildActivity(Activity_Main.class).setup();
    }

    private static long counter(String name) {
        return app().getSharedPreferences("counters", 0).getLong(name, 0);
    }

    private static TextView banner(Activity activity) {
        FrameLayout frame = activity.findViewById(R.id.adCradle);
        return frame.getVisibility() == View.VISIBLE ? (TextView) frame.getChildAt(0) : null;
    }

    @Test
    public void startShowsFourteenPagesAndTheFabOnPageZeroOnly() {
        storeConsent(ConsentStatus.PERSONALIZED);
        Activity_Main activity = Robolectric.buildActivity(Activity_Main.class,
                new Intent(app(), Activity_Main.class).putExtra("keyActualIndex", 5)).setup().get();
        ViewPager pager = activity.findViewById(R.id.startactivity_pager);
        assertEquals(14, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.portalatackrange_title), pager.getAdapter().getPageTitle(13));
        assertEquals(5, pager.getCurrentItem());
        View fab = activity.findViewById(R.id.floating_button);
        assertEquals(View.GONE, fab.getVisibility());
        activity.selectPage(0);
        assertEquals(View.VISIBLE, fab.getVisibility());
    }

    @Test
    public void onlyTheTwoAdChoicesShowAds() {
        for (ConsentStatus status : ConsentStatus.values()) {
            boolean ads = status == ConsentStatus.PERSONALIZED || status == ConsentStatus.NON_PERSONALIZED;
            assertEquals(ads, status.canShowAds());
            assertEquals(!ads, status.needsConsent());
        }
    }

    @Test
    public void aChoiceOnTheConsentScreenShowsTheBanner() {
        Activity_Main activity = start().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3765, request.requestCode);
        assertNull(banner(activity));

        GdprConsentActivity consent = Robolectric.buildActivity(GdprConsentActivity.class, request.intent).setup().get();
        findText(consent.getWindow().getDecorView(), consent.getString(R.string.gdpr_consent_non_personalized)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Ad (non-personalized)", banner(activity).getText().toString());
        assertTrue(activity.adsInitialized);
    }

    @Test
    public void backOrBuyingOnTheConsentScreenClosesTheAppAndTheNextStartAsksAgain() {
        for (boolean buy : new boolean[]{false, true}) {
            Activity_Main activity = start().get();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            GdprConsentActivity consent = Robolectric.buildActivity(GdprConsentActivity.class, request.intent).setup().get();
            if (buy) {
                findText(consent.getWindow().getDecorView(), consent.getString(R.string.gdpr_consent_buy)).performClick();
                assertEquals("market://details?id=" + app().getPackageName(), nextStarted(consent).getDataString());
            } else {
                consent.onBackPressed();
            }
            assertEquals(buy ? ConsentStatus.BUY_APP : ConsentStatus.ABORT, GdprConsentActivity.getConsentStatus(app(), Activity_Main.consentSource));
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
            assertTrue(activity.isFinishing());
            assertNull(banner(activity));

            Activity_Main next = start().get();
            assertEquals(3765, shadowOf(next).getNextStartedActivityForResult().requestCode);
        }
    }

    @Test
    public void adsStartOneSecondAfterCreateWhenOnline() {
        storeConsent(ConsentStatus.PERSONALIZED);
        start();
        assertTrue(MyApplication.getInstance().shouldInitialize());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(MyApplication.getInstance().shouldInitialize());
    }

    @Test
    public void adsWaitWhenOffline() {
        storeConsent(ConsentStatus.PERSONALIZED);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(MyApplication.getInstance().shouldInitialize());
    }

    @Test
    public void startsAndSettingsOpeningsAreCounted() {
        storeConsent(ConsentStatus.PERSONALIZED);
        start();
        Activity_Main activity = start().get();
        assertEquals(2, counter("appStart"));
        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        assertEquals(1, counter("settingOpened"));
        assertStarted(Fragment_Settings.Activity_Settings.class, activity);
        assertEquals(R.anim.my_fade_in, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void playServicesErrorsEndTheApp() {
        storeConsent(ConsentStatus.PERSONALIZED);
        assertFalse(start().get().isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING;
        Activity_Main resolvable = start().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        idle();
        assertTrue(resolvable.isFinishing());

        ShadowGoogleApiAvailability.answer = ConnectionResult.INTERNAL_ERROR;
        assertTrue(start().get().isFinishing());
        assertEquals(app().getString(R.string.error_gps_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playServicesResultRelaunchesWhenThere() {
        storeConsent(ConsentStatus.PERSONALIZED);
        Activity_Main activity = start().get();
        activity.onActivityResult(3762, Activity.RESULT_OK, null);
        assertStarted(Activity_Main.class, activity);
        assertTrue(activity.isFinishing());

        ShadowGoogleApiAvailability.answer = ConnectionResult.SERVICE_MISSING;
        Activity_Main failed = start().get();
        failed.onActivityResult(3762, Activity.RESULT_CANCELED, null);
        assertTrue(failed.isFinishing());
        assertNull(nextStarted(failed));
    }

    @Test
    public void fabShowsTheInfoDialogWhoseOkOpensPrivacySettings() {
        storeConsent(ConsentStatus.PERSONALIZED);
        Activity_Main activity = start().get();
        activity.findViewById(R.id.floating_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.info_email_title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.info_email_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertStarted(Fragment_PrivacySettings.Activity_PrivacySettings.class, activity);
    }

    @Test
    public void backReturnsToPageZeroThenLeaves() {
        storeConsent(ConsentStatus.PERSONALIZED);
        Activity_Main activity = start().get();
        ViewPager pager = activity.findViewById(R.id.startactivity_pager);
        assertFalse(activity.menu.findItem(R.id.menu_action_back).isVisible());
        activity.selectPage(3);
        assertTrue(activity.menu.findItem(R.id.menu_action_back).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_action_back);
        assertEquals(0, pager.getCurrentItem());
        activity.selectPage(3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aThemeChangeInSettingsRecreatesWithTheOtherTheme() {
        storeConsent(ConsentStatus.PERSONALIZED);
        ActivityController<Activity_Main> controller = start();
        assertTrue(controller.get().lightTheme);
        Fragment_Settings.getDefaultPreferences(app()).edit().putBoolean(Fragment_Settings.PREF_THEME_LIGHT, false).commit();
        controller.pause().resume();
        idle();
        assertFalse(controller.get().lightTheme);
    }
}
