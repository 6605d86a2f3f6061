package com.example.mytrekking

import android.content.Intent
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService() }
    @After fun tearDown() = TestSupport.stopService()

    @Test
    fun loginOpensSignInPageThenMainScreenWithUserName() {
        TestSupport.grantPermissions()
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        welcome.clickLogin(null)
        var next: Intent? = null
        TestSupport.waitFor { next = shadowOf(welcome).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        var page: Intent? = null
        TestSupport.waitFor { page = shadowOf(login).nextStartedActivity; page != null }
        assertEquals(Intent.ACTION_VIEW, page!!.action)
        TestSupport.openPage(page!!.dataString!!)
        var main: Intent? = null
        TestSupport.waitFor { main = shadowOf(login).nextStartedActivity; main != null }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)

        val mainActivity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        val name = mainActivity.findViewById<TextView>(R.id.userprofilename)
        TestSupport.waitFor { name.text.toString() == "Demo Hiker" }
    }
}
