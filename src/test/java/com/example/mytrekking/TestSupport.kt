package com.example.mytrekking

import android.Manifest
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * Test helpers: the trekking service stand-in (stubs/trekking_service.py) started fresh on the
 * port that the app's api_end_point string names, a clean app state, and waiting while the app's
 * background threads post to the main looper.
 */
object TestSupport {
    private var server: Process? = null

    val port: Int
        get() = URL(RuntimeEnvironment.getApplication().getString(R.string.api_end_point)).port

    /** A fresh stand-in service with only its own seed data. */
    fun startService() {
        stopService()
        val p = ProcessBuilder("python3", "stubs/trekking_service.py", "--port", port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/trekking_service.log")).start()
        server = p
        val deadline = System.currentTimeMillis() + 10000
        while (!portOpen()) {
            check(p.isAlive && System.currentTimeMillis() < deadline) { "stand-in service did not start" }
            Thread.sleep(50)
        }
    }

    fun stopService() {
        server?.let { it.destroy(); it.waitFor() }
        server = null
        while (portOpen()) Thread.sleep(50)
    }

    private fun portOpen() = try { Socket("127.0.0.1", port).close(); true } catch (e: Exception) { false }

    /** The app as a fresh install: no manager built yet, no transitions, Picasso's provider present. */
    fun resetApp() {
        AccessManagerInited = false
        TransitionManager = null
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.example.mytrekking.com.squareup.picasso")
    }

    fun grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA)
    }

    /** Opens a page as the user's browser would. */
    fun openPage(url: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        check(c.responseCode == 200) { "page $url answered ${c.responseCode}" }
        c.inputStream.readBytes()
    }

    /** Signs in through the manager as LoginActivity does, the sign-in page opened by the test. */
    fun signIn(manager: Manager) {
        openPage(manager.getAuthInitUrl())
        check(manager.checkAuthSessionStatus(true) != "")
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }
}
