/*
 * A base test class and top-level helpers that the test classes share: the Robolectric runner, a
 * reset of the Play Services answer before each test, and small functions that store consent, run
 * the main looper, read started activities and counters, and search a view tree for text.
 */
package com.melviria.ingressportalcalc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.common.ConnectionResult
import com.norlebex.gdprconsent.ConsentStatus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: a device whose Play Services answer SUCCESS unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun playServicesThere() {
        // answer is static, so without this reset a value one test sets would carry into the next.
        ShadowGoogleApiAvailability.answer = ConnectionResult.SUCCESS
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun storeConsent(status: ConsentStatus) {
    // commit() writes synchronously, so the status is stored before the next activity is built.
    // The key is the one Activity_Main.consentSource names.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Activity_Main.consentSource.resultKey, status.name).commit()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity

fun assertStarted(expected: Class<*>, activity: Activity) = assertEquals(expected.name, nextStarted(activity).component!!.className)

/**
 * Counts are longs in the counters preferences, and a missing one reads as 0.
 */
fun counter(name: String) = app.getSharedPreferences("counters", 0).getLong(name, 0)

/**
 * The view under root whose text is text, or null.
 */
fun findText(root: View, text: CharSequence): TextView? = when {
    root is TextView && root.text.toString() == text.toString() -> root
    // Depth-first, returning the first match in child order. Texts are compared as strings, so
    // styled text still matches.
    root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { findText(root.getChildAt(it), text) }
    else -> null
}

fun Activity.findText(text: Int) = findText(window.decorView, getString(text))
