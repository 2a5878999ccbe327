package com.melviria.ingressportalcalc.fragmentwrapper

import android.app.Activity
import com.melviria.ingressportalcalc.Activity_Main
import com.melviria.ingressportalcalc.MyApplication
import com.norlebex.gdprconsent.ConsentStatus
import com.norlebex.gdprconsent.GdprConsentActivity
import com.norlebex.gdprconsent2.GdprConsent2Result

/**
 * The consent screen, storing its choice as a GdprConsent2Result through the consent manager.
 */
class GdprConsent2Activity : GdprConsentActivity() {
    companion object {
        @JvmStatic
        fun start(activity: Activity) {
            activity.startActivity(createIntent(activity, GdprConsent2Activity::class.java, Activity_Main.consentSource))
        }
    }

    override fun store(status: ConsentStatus) {
        MyApplication.instance.consentManager().setConsentResult(
            when (status) {
                ConsentStatus.UNKNOWN -> GdprConsent2Result.UNKNOWN
                ConsentStatus.PERSONALIZED -> GdprConsent2Result.ADS_PRESONALZED
                ConsentStatus.NON_PERSONALIZED -> GdprConsent2Result.ADS_NON_PERSONALIZED
                ConsentStatus.BUY_APP -> GdprConsent2Result.BUY_APP
                ConsentStatus.ABORT -> GdprConsent2Result.ABORT
            }
        )
    }
}
