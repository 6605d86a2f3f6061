/*
 * Runs sign-in away from the main thread. A worker thread gets the sign-in page address from
 * Manager, has the UI thread open it in a browser, then polls the session once a second. onDestroy
 * clears a shared flag that ends the polling, and any failure is shown in a dialog.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ProgressBar

/**
 * Signs the user in through the service's sign-in pages: opens the page the service names, then
 * polls the auth session until it hands over a token, which Manager saves, and opens MainActivity.
 */
class LoginActivity : AppCompatActivity() {
    private val logger = Logger()
    @Volatile private var waiting = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(this))
        val manager = GetManager(this)

        Thread(Runnable {
            try {
                val url = manager.getAuthInitUrl()
                runOnUiThread { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                var token = ""
                while (waiting && token == "") {
                    Thread.sleep(1000)
                    token = manager.checkAuthSessionStatus(true)
                }
                // An empty token here means the loop ended because the screen closed, so nothing
                // is opened.
                if (token != "") runOnUiThread {
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                // Every exception in the thread, from the address call, the polling or the sleep,
                // is logged under the tag "login".
                logger.e("login", e.toString())
                runOnUiThread { showFailure() }
            }
        }).start()
    }

    override fun onDestroy() {
        waiting = false
        super.onDestroy()
    }

    private fun showFailure() {
        AlertDialog.Builder(this)
            .setTitle(R.string.reallysorry)
            .setMessage(R.string.nointernetconnection)
            .setCancelable(false)
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }
}
