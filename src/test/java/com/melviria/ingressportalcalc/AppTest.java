package com.melviria.ingressportalcalc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.norlebex.gdprconsent.ConsentStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the tests share: a device whose Play Services answer SUCCESS unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void playServicesThere() {
        ShadowGoogleApiAvailability.answer = ConnectionResult.SUCCESS;
    }

    static Application app() {
        return (Application) org.robolectric.RuntimeEnvironment.getApplication();
    }

    static void storeConsent(ConsentStatus status) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(Activity_Main.consentSource.resultKey, status.name()).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertStarted(Class<?> expected, Activity activity) {
        assertEquals(expected.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /**
     * The view under root whose text is text, or null.
     */
    static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
