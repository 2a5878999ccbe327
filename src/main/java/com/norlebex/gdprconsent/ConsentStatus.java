package com.norlebex.gdprconsent;

/**
 * The stored consent choice. Only the two ad choices let the app run; buying the app or leaving
 * the consent screen asks again on the next start.
 */
public enum ConsentStatus {
    UNKNOWN, PERSONALIZED, NON_PERSONALIZED, BUY_APP, ABORT;

    public boolean canShowAds() {
        return this == PERSONALIZED || this == NON_PERSONALIZED;
    }

    public boolean needsConsent() {
        return !canShowAds();
    }

    /**
     * Whether ads may be personalized.
     */
    public boolean getAdConsent() {
        return this == PERSONALIZED;
    }
}
