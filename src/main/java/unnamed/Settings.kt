package unnamed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import java.util.function.Consumer

/**
 * A screen that shows getTitle(this) and hosts getFragmentClass().
 */
abstract class BaseSettingsActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, activityClass: Class<out BaseSettingsActivity>) = Intent(context, activityClass)
    }

    abstract fun getTitle(context: Context): CharSequence?

    abstract fun getFragmentClass(): Class<out BaseSettingsFragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getTitle(this)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, getFragmentClass().getDeclaredConstructor().newInstance())
                .commit()
        }
    }
}

abstract class BaseSettingsFragment : PreferenceFragmentCompat()

object PreferenceUtils {
    /**
     * Runs action on the preference when there is one.
     */
    @JvmStatic
    fun bind(preference: Preference?, action: Consumer<Preference>) {
        if (preference != null) action.accept(preference)
    }
}

object AppVersion {
    /**
     * That package's versionName, null when unknown.
     */
    @JvmStatic
    fun getVersionName(context: Context, packageName: String): String? = try {
        context.packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
