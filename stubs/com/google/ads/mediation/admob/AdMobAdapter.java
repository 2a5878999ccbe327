// Stand-in for the ads SDK's AdMob adapter: names the network extras of a request.
package com.google.ads.mediation.admob;

/**
 * Empty here, unlike the SDK's adapter class.
 */
public class AdMobAdapter {
}
