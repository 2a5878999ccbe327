package com.norlebex.gdprconsent2

/**
 * The consent choice as the consent manager keeps it.
 */
enum class GdprConsent2Result {
    UNKNOWN, ADS_NON_PERSONALIZED, ADS_PRESONALZED, BUY_APP, ABORT;

    fun personalizedAds() = this == ADS_PRESONALZED
}
