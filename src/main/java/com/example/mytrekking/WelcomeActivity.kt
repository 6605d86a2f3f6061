/*
 * Welcome screen that either sends a user with an earlier login straight to MainActivity or lets
 * them start a new login. On every resume it may end the whole process, resets the login controls,
 * and, if a login was made before, checks the token on a worker thread while a status layout is
 * shown. The login button first makes sure five permissions are granted, using an explanatory
 * dialog and then the system request, before checking readiness on a worker thread and opening
 * LoginActivity or an error dialog. The manager field is set in onCreate and then used by onResume
 * and clickLogin.
 */
package com.example.mytrekking

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import kotlin.system.exitProcess

class WelcomeActivity : AppCompatActivity() {
    lateinit var manager: Manager
    private var logger = Logger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Assigned here because onResume, which always follows onCreate, reads the lateinit field
        // straight away.
        manager = GetManager(this)
    }

    override fun onResume() {
        super.onResume()

        // When CloseApp is set, finish is followed by exitProcess(-1), so the process ends and
        // nothing below runs.
        if (GetTransitionManager().CloseApp) {
            finish()
            exitProcess(-1)
        }

        // Reset progress bar, if this is the second app loading
        val progress: ProgressBar = findViewById(R.id.loginstart)
        // startLogin shows this bar and disables the button before leaving, so coming back here
        // puts both back to their idle state.
        progress.visibility = View.GONE
        val loginButton = findViewById(R.id.buttonLogin) as Button
        loginButton.isClickable = true

        if (manager.checkLoginWasMade()) {
            showHideLoading(true)
            // We run the verification on a background thread.
            // If a login is not necessary, we move to the first "main" activity.
            Thread(Runnable {
                // Runs on the worker thread, and the result is only used inside runOnUiThread,
                // because views may only be changed on the UI thread.
                val tokenStatus = manager.verifyLoginIsStillValid()
                runOnUiThread {
                    showHideLoading(false)

                    // Only statuses 2 and 0 lead on to MainActivity; any other value leaves the
                    // user here to log in again.
                    if (tokenStatus == 2 ||
                        tokenStatus == 0) {
                        val intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                }
            }).start()
        } else {
            // No earlier login, so the status layout stays hidden and the login button is the way
            // forward.
            showHideLoading(false)
        }
    }

    fun showHideLoading(display: Boolean) {
        if(display) {
            val linearLayout: LinearLayout = findViewById(R.id.linearLayoutStatus)
            linearLayout.visibility = View.VISIBLE
        } else {
            val linearLayout: LinearLayout = findViewById(R.id.linearLayoutStatus)
            // INVISIBLE keeps the layout's space, so the screen does not shift when it is shown
            // again.
            linearLayout.visibility = View.INVISIBLE
        }
    }

    fun showAbout(view: View) {
        val intent = Intent(this, AboutActivity::class.java)
        startActivity(intent)
    }

    fun startLogin() {
        val progress: ProgressBar = findViewById(R.id.loginstart)
        progress.visibility = View.VISIBLE
        val loginButton = findViewById(R.id.buttonLogin) as Button
        // Blocks further taps from starting a second LoginActivity; onResume re-enables the
        // button.
        loginButton.isClickable = false

        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    fun canNotStartLogin() {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setMessage(R.string.nointernetconnection)
            .setCancelable(true)
            .setNegativeButton("OK") { dialog: DialogInterface, id: Int ->
                dialog.cancel()
            }
        val alert = dialogBuilder.create()
        alert.setTitle(R.string.reallysorry)
        alert.show()
    }

    /**
     * The view is nullable because onRequestPermissionsResult calls this with null as well as the
     * button click.
     */
    fun clickLogin(view: View?) {

        if (!checkAllPermissionsAreAllowed()) {
            startPermissionsRequest()
            return
        }

        // The readiness check runs off the UI thread, and its answer is acted on back on it.
        Thread(Runnable {
            val canStartLogin = manager.isReadyToStartLogin()
            runOnUiThread {
                if (canStartLogin) {
                    startLogin()
                } else {
                    canNotStartLogin()
                }
            }
        }).start()
    }

    fun showHomeWebSite(view: View) {
        val uris = Uri.parse(this.getString(R.string.app_url))
        val intents = Intent(Intent.ACTION_VIEW, uris)
        val b = Bundle()
        b.putBoolean("new_window", true)
        intents.putExtras(b)
        startActivity(intents)
    }

    private fun checkAllPermissionsAreAllowed(): Boolean {
        val permissionLocationFine =
            ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionLocationCoarse =
            ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION)
        val permissionReadExternal =
            ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionWriteExternal =
            ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val permissionCamera =
            ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)

        // All five must be granted; a single denial makes clickLogin show the permission dialog
        // again.
        return permissionLocationFine == PERMISSION_GRANTED &&
                permissionLocationCoarse == PERMISSION_GRANTED &&
                permissionReadExternal == PERMISSION_GRANTED &&
                permissionWriteExternal == PERMISSION_GRANTED &&
                permissionCamera == PERMISSION_GRANTED
    }

    fun startPermissionsRequest() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.permissions_description_dialog)

        val doneBtn = dialog.findViewById(R.id.manage_maps_done) as Button
        doneBtn.setOnClickListener {
            val permissions = arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )

            // The request code 0 is never checked; onRequestPermissionsResult simply checks the
            // real permission state again.
            ActivityCompat.requestPermissions(this@WelcomeActivity, permissions, 0)

            dialog.dismiss()
        }
        dialog.show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // If everything is now granted, login continues without another tap; otherwise nothing
        // happens until the user taps again.
        if (checkAllPermissionsAreAllowed()) {
            clickLogin(null)
        }
    }
}
