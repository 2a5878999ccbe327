package unnamed

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Shows a banner in the frame that adFrame gives; when the banner fails to load, onRefresh is called.
 */
class AdHelper(
    private val activity: Activity,
    private val name: String,
    private val adFrame: () -> FrameLayout,
    private val onRefresh: () -> Unit
) {
    fun showAds(personalized: Boolean) {
        Log.d("AdHelper", "$name: showAds personalized=$personalized")
        val frame = adFrame()
        frame.removeAllViews()
        val adView = AdView(activity)
        adView.setAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                onRefresh()
            }
        })
        frame.addView(adView)
        frame.visibility = View.VISIBLE
        val request = AdRequest.Builder()
        if (!personalized) {
            request.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
        }
        adView.loadAd(request.build())
    }

    fun hideAds() {
        val frame = adFrame()
        frame.removeAllViews()
        frame.visibility = View.GONE
    }
}

object GooglePlayServices {
    enum class Availability { AVAILABLE, USER_RESOLVABLE_ERROR, NOT_USER_RESOLVABLE_ERROR }

    fun checkAvailability(activity: Activity): Availability {
        val api = GoogleApiAvailability.getInstance()
        val result = api.isGooglePlayServicesAvailable(activity)
        return when {
            result == ConnectionResult.SUCCESS -> Availability.AVAILABLE
            api.isUserResolvableError(result) -> Availability.USER_RESOLVABLE_ERROR
            else -> Availability.NOT_USER_RESOLVABLE_ERROR
        }
    }

    /**
     * The app cannot run without Play Services: OK finishes the activity.
     */
    fun showErrorDialog(activity: Activity, message: String) {
        AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
            .setPositiveButton(android.R.string.ok) { _, _ -> activity.finish() }
            .show()
    }

    /**
     * Lets Play Services resolve its error with the user, then tells the availability.
     */
    suspend fun ensureAvailable(activity: Activity): Availability = suspendCancellableCoroutine { continuation ->
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(activity)
            .addOnCompleteListener { if (continuation.isActive) continuation.resume(checkAvailability(activity)) }
    }
}
