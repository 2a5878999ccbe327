package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.melviria.ingressportalcalc.MyApplication
import com.melviria.ingressportalcalc.R
import com.melviria.ingressportalcalc.settings.Fragment_PrivacySettings

fun log(message: () -> String) = Log.d("MainActivity", message())

object NetworkChecker {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true
}

object DelayedTask {
    /**
     * Runs task on the main thread after ms, only if the activity is still alive then.
     */
    @JvmStatic
    fun postDelayed(activity: Activity, ms: Long, task: Runnable) {
        Handler(Looper.getMainLooper()).postDelayed({ if (ActivityUtils.isAlive(activity)) task.run() }, ms)
    }
}

object DialogHelper {
    /**
     * An AlertDialog with the given title and message. 0 for the icon or a button text means none
     * or the default (OK, Cancel); OK runs okClick.
     */
    @JvmStatic
    @JvmOverloads
    fun show(
        context: Context, title: Int, message: Int, icon: Int = 0, okText: Int = 0, cancelText: Int = 0,
        neutralText: Int = 0, okClick: () -> Unit
    ) {
        val builder = AlertDialog.Builder(context).setTitle(title).setMessage(message)
            .setPositiveButton(if (okText != 0) okText else android.R.string.ok) { _, _ -> okClick() }
            .setNegativeButton(if (cancelText != 0) cancelText else android.R.string.cancel, null)
        if (icon != 0) builder.setIcon(icon)
        if (neutralText != 0) builder.setNeutralButton(neutralText, null)
        builder.show()
    }
}

object ActivityNavigator {
    /**
     * Starts cls afresh and finishes activity.
     */
    @JvmStatic
    fun relaunch(activity: Activity, cls: Class<out Activity>) {
        activity.startActivity(Intent(activity, cls))
        activity.finish()
    }

    /**
     * Closes the app: finishes the whole task.
     */
    @JvmStatic
    fun close(activity: Activity) {
        activity.finishAndRemoveTask()
    }
}

object SettingsNavigator {
    @JvmStatic
    fun open(activity: Activity, intent: Intent) {
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.my_fade_in, R.anim.my_fade_out)
    }
}

object PrivacyForm {
    @JvmStatic
    fun show(activity: Activity) {
        SettingsNavigator.open(activity, Fragment_PrivacySettings.createIntent(activity))
    }

    /**
     * Recreates the activity, so that a new theme applies.
     */
    @JvmStatic
    fun recreate(activity: Activity, fragment: Fragment?) {
        activity.recreate()
    }

    @JvmStatic
    fun update(activity: Activity, fragment: Fragment?) {
        recreate(activity, fragment)
    }
}

object ActivityUtils {
    /**
     * The activity is there and usable: not null, not finishing or destroyed.
     */
    @JvmStatic
    fun isAlive(activity: Activity?): Boolean =
        activity != null && !activity.isFinishing && !activity.isDestroyed

    fun findActivity(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
}

object ViewDebouncer {
    private const val INTERVAL_MS = 500L

    /**
     * A second click within INTERVAL_MS of the last one taken is ignored.
     */
    fun setOnClickListener(view: View, listener: (View) -> Unit) {
        var last = -INTERVAL_MS
        view.setOnClickListener { v ->
            val now = SystemClock.elapsedRealtime()
            if (now - last >= INTERVAL_MS) {
                last = now
                listener(v)
            }
        }
    }
}

object ConsentUtils {
    /**
     * Drops the consent result cached in memory.
     */
    fun reset() {
        MyApplication.instance.consentManager().reset()
    }
}
