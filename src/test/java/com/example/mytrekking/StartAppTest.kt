/*
 * Builds WelcomeActivity, lays its window out at 1080x1920 and collects the texts of visible views
 * in tree order. It then draws the window into a bitmap saved as PNG and checks that the login
 * button is visible with its label among those texts.
 */
package com.example.mytrekking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher does: WelcomeActivity under Robolectric. Prints the texts on the
 * screen and writes a screenshot to target/welcome.png (the README's start command runs this).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun welcomeScreenShowsLoginButton() {
        // The global flag is cleared before the activity is built.
        AccessManagerInited = false
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val root = activity.window.decorView
        // Exact measure specs give the decor view a size without a real window, which layout and
        // drawing need.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)

        val texts = ArrayList<String>()
        fun collect(v: View) {
            // Returning at a hidden view skips its whole subtree, so text under a hidden parent is
            // left out too.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        collect(root)
        texts.forEach { println("screen: $it") }

        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        // Real pixels come from the NATIVE graphics mode set on the class.
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; if target does not exist, opening the
        // stream throws.
        File("target/welcome.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val login = activity.findViewById<Button>(R.id.buttonLogin)
        assertEquals(View.VISIBLE, login.visibility)
        assertTrue(texts.contains(login.text.toString()))
    }
}
