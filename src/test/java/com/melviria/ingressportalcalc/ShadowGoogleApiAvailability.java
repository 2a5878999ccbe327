/*
 * A Robolectric shadow that makes GoogleApiAvailability's availability checks return the static
 * answer. A test picks the result the app sees by assigning it, and AppTest sets it back to
 * SUCCESS before each test.
 */
package com.melviria.ingressportalcalc;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's Play Services, which Robolectric's device lacks: answers what a run sets.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * It is static, so all instances share it, and both overloads return it whatever the context
     * or minimum version.
     */
    public static int answer = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return answer;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return answer;
    }
}
