package com.melviria.ingressportalcalc

import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.MobileAds
import com.norlebex.gdprconsent.GdprConsentActivity
import com.norlebex.gdprconsent2.GdprConsent2Result

class MyApplication : Application() {
    companion object {
        @JvmStatic
        lateinit var instance: MyApplication
            private set
    }

    @Volatile
    private var adsInitialized = false
    private val consentManager by lazy { ConsentManager(PreferenceManager.getDefaultSharedPreferences(this)) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * A counter kept in SharedPreferences: update maps the stored value (0 at first) to the new one.
     */
    fun incrementCounter(name: String, source: String, update: (Long) -> Long) {
        val counters = getSharedPreferences("counters", MODE_PRIVATE)
        val value = update(counters.getLong(name, 0L))
        counters.edit().putLong(name, value).apply()
        Log.d("MyApplication", "$name = $value ($source)")
    }

    /**
     * True while a stored consent lets ads show and they are not initialised yet.
     */
    fun shouldInitialize(): Boolean = !adsInitialized &&
            (GdprConsentActivity.getConsentStatus(this, Activity_Main.consentSource).canShowAds() ||
                    consentManager.consentResult().let { it == GdprConsent2Result.ADS_PRESONALZED || it == GdprConsent2Result.ADS_NON_PERSONALIZED })

    @Synchronized
    fun initialize(activity: Activity, listener: Runnable?) {
        if (adsInitialized) return
        adsInitialized = true
        MobileAds.initialize(activity)
        listener?.run()
    }

    /**
     * Forgets the initialisation, so that the next activity initialises again.
     */
    fun release() {
        adsInitialized = false
    }

    fun consentManager() = consentManager
}

/**
 * Keeps the consent choice of GdprConsent2Activity in SharedPreferences, cached in memory.
 */
class ConsentManager(private val preferences: SharedPreferences) {
    private var result: GdprConsent2Result? = null

    fun consentResult(): GdprConsent2Result = result
        ?: GdprConsent2Result.valueOf(preferences.getString(KEY, null) ?: GdprConsent2Result.UNKNOWN.name).also { result = it }

    fun setConsentResult(consentResult: GdprConsent2Result) {
        result = consentResult
        preferences.edit().putString(KEY, consentResult.name).apply()
    }

    /**
     * Drops the cached result, so that the next read takes the stored one.
     */
    fun reset() {
        result = null
    }

    private companion object {
        const val KEY = "KEY_CONSENT2_RESULT"
    }
}
