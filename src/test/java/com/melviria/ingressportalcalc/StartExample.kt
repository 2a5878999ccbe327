/*
 * Builds each main screen with default setup, runs the main looper, prints the texts it shows and
 * the first activity it started, and renders its window to a PNG under target named after the
 * activity. It is run like a test but asserts nothing.
 */
package com.melviria.ingressportalcalc

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

/**
 * Not a test: starts a main screen as the app's host here does, on a device whose Play Services
 * answer SUCCESS, prints the texts that it shows and saves a PNG of it in target/ (see README).
 */
class StartExample : AppTest() {
    private fun texts(view: View): List<String> = when {
        // Views that are not shown or lie wholly outside the visible area are skipped along with
        // their children.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(activity: Activity) {
        idle()
        val root = activity.window.decorView
        println("${activity.localClassName} shows: " + texts(root).joinToString(" | "))
        println("and starts: " + nextStarted(activity)?.component?.className)
        // Bitmap.createBitmap rejects a zero width or height, so this relies on the decor view
        // having been laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, since opening the file does not create missing
        // folders.
        File("target/${activity.localClassName}.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun activityMain() = show(Robolectric.buildActivity(Activity_Main::class.java).setup().get())

    @Test
    fun mainActivity() = show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
}
