// Stand-in for the ads SDK's MobileAds (com.google.android.gms.ads is not served here): nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, unlike the SDK, which starts initializing ads.
     */
    public static void initialize(Context context) {
    }
}
