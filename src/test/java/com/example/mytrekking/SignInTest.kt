/*
 * Covers the welcome screen and the sign-in flow against the local test service. It tests the
 * about screen and web-site links, the permission request before login, and the apology when the
 * service is down. It also tests sign-in through a browser page to the main screen, the token
 * check on each new start, logout, and leaving the app with two backs. The helpers find views by
 * their string text, wait for the next started activity, and restart the app from scratch.
 */
package com.example.mytrekking

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.support.design.widget.NavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService() }
    @After fun tearDown() = TestSupport.stopService()

    /**
     * setup() takes the activity all the way to resumed and visible.
     */
    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).setup()

    private fun started(a: Activity): Intent {
        var next: Intent? = null
        // Polls because the next activity may be started only after background work finishes.
        TestSupport.waitFor { next = shadowOf(a).nextStartedActivity; next != null }
        return next!!
    }

    private fun withText(a: Activity, res: Int): View {
        // Searches the view tree depth first; the first TextView whose text equals the string
        // wins, and !! fails the test when none does.
        fun find(v: View): View? = if (v is TextView && v.text == a.getString(res)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!
    }

    /** Starts the app anew and lets its token check finish; returns the screen it opened, if any. */
    private fun restart(): Intent? {
        TestSupport.resetApp()
        val w = welcome().get()
        // The status layout turning invisible marks the end of the token check.
        TestSupport.waitFor { w.findViewById<View>(R.id.linearLayoutStatus).visibility == View.INVISIBLE }
        return shadowOf(w).nextStartedActivity
    }

    @Test
    fun aboutShowsItsTextAndBothScreensOpenTheWebSite() {
        val w = welcome().get()
        withText(w, R.string.welcome_about).performClick()
        val about = Robolectric.buildActivity(AboutActivity::class.java, started(w)).setup().get()
        assertTrue(withText(about, R.string.about_text).isShown)
        for (a in listOf(w, about)) {
            // Both screens must open app_url with ACTION_VIEW.
            withText(a, R.string.open_web_site).performClick()
            val view = started(a)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(a.getString(R.string.app_url), view.dataString)
        }
    }

    @Test
    fun loginAsksForPermissionsAndGoesOnOnceGranted() {
        val w = welcome().get()
        w.findViewById<Button>(R.id.buttonLogin).performClick()
        val explanation = ShadowDialog.getLatestDialog()
        assertTrue(explanation.isShowing)
        // Login first shows an explanation dialog, and only its done button leads to the
        // permission request.
        explanation.findViewById<Button>(R.id.manage_maps_done).performClick()
        val request = shadowOf(w).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA), request.requestedPermissions.toSet())
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(w).nextStartedActivity.action)
        TestSupport.grantPermissions()
        // A result array of zeros means PERMISSION_GRANTED for all five.
        w.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(5))
        assertEquals(LoginActivity::class.java.name, started(w).component!!.className)
    }

    @Test
    fun loginWithServiceUnreachableApologisesAndStays() {
        TestSupport.stopService()
        TestSupport.grantPermissions()
        val w = welcome().get()
        w.findViewById<Button>(R.id.buttonLogin).performClick()
        TestSupport.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(w.getString(R.string.reallysorry), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // With the service down, the alert titled reallysorry appears and no screen is started.
        assertNull(shadowOf(w).nextStartedActivity)
    }

    @Test
    fun loginOpensSignInPageThenMainScreenWithUserName() {
        TestSupport.grantPermissions()
        val welcome = welcome().get()
        // Asking for the session status before login has started must throw with this message.
        val early = assertThrows(Exception::class.java) { welcome.manager.checkAuthSessionStatus(true) }
        assertEquals("Auth session was not started", early.message)
        welcome.clickLogin(null)
        val next = started(welcome)
        assertEquals(LoginActivity::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // LoginActivity opens the sign-in page in a browser, and once the page is opened it goes
        // on to MainActivity.
        val page = started(login)
        assertEquals(Intent.ACTION_VIEW, page.action)
        TestSupport.openPage(page.dataString!!)
        val main = started(login)
        assertEquals(MainActivity::class.java.name, main.component!!.className)

        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        val name = mainActivity.findViewById<TextView>(R.id.userprofilename)
        // The user name arrives after the main screen starts, so the test polls for it.
        TestSupport.waitFor { name.text.toString() == "Demo Hiker" }
    }

    @Test
    fun returningUserGoesInUnlessTheServiceRefusesTheToken() {
        TestSupport.signIn(welcome().get().manager)
        assertEquals(MainActivity::class.java.name, restart()!!.component!!.className)
        TestSupport.stopService()
        // An unreachable service keeps the saved sign-in; only a service that rejects the token
        // sends the user back, with no screen opened.
        assertEquals(MainActivity::class.java.name, restart()!!.component!!.className)
        TestSupport.startService() // a fresh service no longer knows the token
        assertNull(restart())
    }

    @Test
    fun logoutClearsTheTokenAndANewStartNeedsSignIn() {
        val manager = welcome().get().manager
        TestSupport.signIn(manager)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_logout, 0)
        assertTrue(main.isFinishing)
        // Logout finishes the screen, forgets the sign-in and leaves verifyLoginIsStillValid at 3,
        // as before any sign-in, so a new start stays on the welcome screen.
        assertFalse(manager.checkLoginWasMade())
        assertEquals(3, manager.verifyLoginIsStillValid())
        assertNull(restart())
    }

    @Test
    fun twoBacksOnHomeAndYesCloseEveryScreenThenWelcomeEndsTheApp() {
        val w = welcome()
        TestSupport.signIn(w.get().manager)
        // The welcome screen is put in the background, as it is under the other screens.
        w.pause().stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        main.onBackPressed()
        // The first back shows no dialog; the second asks, and yes must finish both open screens
        // and set CloseApp.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        main.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { main.isFinishing && settings.isFinishing }
        assertTrue(GetTransitionManager().CloseApp)

        val previous = System.getSecurityManager()
        // Turns System.exit into a SecurityException, so the welcome screen's expected exit on
        // return, now that CloseApp is set, shows up as a thrown exception instead of stopping the
        // test JVM; every other check is allowed.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            assertThrows(SecurityException::class.java) { w.restart().resume() }
        } finally {
            // The previous manager is restored even when the assertion fails.
            System.setSecurityManager(previous)
        }
        assertTrue(w.get().isFinishing)
    }
}
