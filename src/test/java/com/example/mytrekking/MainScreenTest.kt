/*
 * Robolectric tests of MainActivity against the service that TestSupport starts. setUp signs in
 * through a Manager built from WelcomeActivity before MainActivity starts, and waits until the
 * screen reports Online. It then cancels the screen's connection timer task, so a sync happens
 * only where a test calls sync.run(). Location fixes are injected through the shadow
 * LocationManager, and started screens are read back with nextStartedActivity.
 */
package com.example.mytrekking

import android.graphics.Bitmap
import android.location.*
import android.view.View
import android.widget.*
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import java.net.*
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var manager: Manager
    private lateinit var ctl: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var api: String
    /**
     * Each fix adds five seconds to elapsedRealtimeNanos, so every simulated location is newer
     * than the one before.
     */
    private var fixTime = 0L

    @Before fun setUp() {
        TestSupport.resetApp(); TestSupport.startService(); TestSupport.grantPermissions()
        manager = GetManager(Robolectric.buildActivity(WelcomeActivity::class.java).setup().get())
        TestSupport.signIn(manager)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = ctl.get()
        api = main.getString(R.string.api_end_point)
        TestSupport.waitFor { text(R.id.interentconnection) == "Online" }
        sync.cancel()
    }
    @After fun tearDown() = TestSupport.stopService()

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = main.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Reads the private TimerTask field by reflection. run() still executes after cancel(),
     * because cancel only stops the scheduled runs.
     */
    private val sync get() = MainActivity::class.java.getDeclaredField("internetAccessChecker")
        .apply { isAccessible = true }.get(main) as TimerTask
    private fun fix(lat: Double, lng: Double) {
        fixTime += 5_000_000_000
        shadowOf(main.getSystemService(LocationManager::class.java)).simulateLocation(
            Location("gps").apply { latitude = lat; longitude = lng; time = 1; elapsedRealtimeNanos = fixTime })
        TestSupport.waitFor { true }
    }

    @Test
    fun syncStoresServiceDataPostsPendingThenShowsOffline() {
        assertEquals("Demo Hiker", text(R.id.userprofilename))
        val dir = manager.directoryObj
        // Counts as loaded from the service: seven objects, three areas and two offline maps.
        assertEquals(listOf(7, 3, 2), listOf(dir.getObjects().size, dir.getAreas().size, manager.getMapsList().size))
        val hut = dir.getObjects(filter = "Zaroslyak hut")[0].ID
        // The hut's first photo must already be stored as a file named after the photo ID with the
        // _300 suffix.
        assertTrue(File(main.filesDir, "MyTrekking/${dir.getPhotos(hut)[0].ID}_300.jpg").length() > 0)
        val newId = dir.addObject("Shelter", "", "usefulbuilding", "1", LatLng(48.15, 24.52))
        dir.postComment(hut, "Nice")
        dir.postPhoto(Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888), hut, "Door")
        sync.run()
        // After the sync, the object no longer answers to the ID that addObject returned, so the
        // next line finds it by title.
        assertNull(dir.getObject(newId))
        dir.deleteObject(dir.getObjects(filter = "Shelter")[0].ID)
        sync.run()
        // Reads the service's change log from position 0 and keeps the events whose userid is 7,
        // expected in the order they were made.
        val events = JSONObject(URL("${api}browse/v/changes/0/").readText()).getJSONObject("response")
            .getJSONObject("changes").getJSONArray("list").let { l -> (0 until l.length()).map { l.getJSONObject(it) } }
        assertEquals(listOf("userprofile create", "object create", "comment create", "photo create", "object delete"),
            events.filter { it.getInt("userid") == 7 }.map { it.getString("kind") + " " + it.getString("eventtype") })
        // With the service stopped, a sync turns the label to Offline while the cached profile
        // name stays.
        TestSupport.stopService()
        sync.run()
        TestSupport.waitFor { text(R.id.interentconnection) == "Offline" }
        assertEquals("Demo Hiker", text(R.id.userprofilename))
    }

    @Test
    fun syncTimerEndsWithTheScreen() {
        // Counts the live threads named InternetAccessCheck; destroying the screen must end
        // exactly one of them.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name == "InternetAccessCheck" }
        val before = timers()
        ctl.pause().stop().destroy()
        TestSupport.waitFor { timers() == before - 1 }
    }

    @Test
    fun regionBannersFollowLocationAndTestMode() {
        fun banners() = listOf(R.id.main_not_in_area, R.id.test_mode_turn_on, R.id.test_mode_turn_off,
            R.id.main_in_area_but_test).map { shown(it) }
        // 48.16, 24.52 lies in a region and 50.45, 30.52 does not. With test mode on, the turn-off
        // banner replaces the turn-on one, and a real fix inside a region also shows
        // main_in_area_but_test.
        fix(48.16, 24.52); assertEquals(listOf(false, true, false, false), banners())
        fix(50.45, 30.52); assertEquals(listOf(true, true, false, false), banners())
        manager.enableTestMode(manager.getTestLocations()[0])
        fix(50.46, 30.52); assertEquals(listOf(true, false, true, false), banners())
        fix(48.16, 24.52); assertEquals(listOf(false, false, true, true), banners())
    }

    @Test
    fun whereAmIDescribesNearbyObjects() {
        shadowOf(main).clickMenuItem(R.id.action_locateme)
        assertTrue(shown(R.id.location_loader))
        fix(48.16, 24.50)
        // The expected text uses String.format in the default locale, with four decimals for each
        // coordinate.
        assertEquals(String.format("%.4f, %.4f", 48.16, 24.5), text(R.id.geo_coordinates))
        // Sections are split at blank lines; the final empty piece means the text ends with a
        // separator.
        assertEquals(listOf("You are on top: Mountain \"Hoverla summit\".", "2.7 km to the east: Useful building \"Zaroslyak hut\".",
            "2.9 km to the east: Rescue post \"Rescue post at Zaroslyak\".", ""),
            text(R.id.location_description).split("\n\n").map { it.trim() })
        // This point is about 13 m from the hut's point, 48.162, 24.536, which MapTest's test-mode
        // check gets for the hut.
        fix(48.1621, 24.5361)
        assertTrue(text(R.id.location_description).startsWith("  Very close: Useful building"))
        fix(50.45, 30.52)
        // Far from all objects, the text names a 10 km search radius.
        assertEquals(String.format("No objects within %.1f km.", 10.0), text(R.id.location_description))
    }

    @Test
    fun quickFindsAndSearchOpenFilteredObjectsList() {
        fix(48.16, 24.50)
        main.findWater(null)
        assertEquals(listOf("Spring on the western trail"), openedList())
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_search))
        main.findViewById<EditText>(R.id.objects_filter_text).setText("Zaroslyak")
        // Three areas are stored, and the spinner holds four entries.
        main.findViewById<Spinner>(R.id.filter_area_spinner).apply { assertEquals(4, count) }.setSelection(1)
        main.findViewById<CheckBox>(R.id.cb_checkall).performClick()
        main.findViewById<Button>(R.id.objects_filter_apply).performClick()
        assertEquals(listOf("Zaroslyak hut", "Rescue post at Zaroslyak"), openedList())

        manager.directoryObj.processChangesItem(ChangesItem("areas").apply {
            kind = "areas"; eventType = "create"; Object = arrayListOf(Area("12", "Marmarosy")) })
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_search))
        // Position 4 is the area just added, the one with ID 12.
        val areas = main.findViewById<Spinner>(R.id.filter_area_spinner).apply { setSelection(4) }
        main.findViewById<Button>(R.id.objects_filter_apply).performClick()
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_search))
        assertEquals(4, areas.selectedItemPosition) // the applied area, ID 12, again
    }

    /**
     * Builds the ObjectsActivity that the last click started, from its intent, and reads the
     * titles in its list.
     */
    private fun openedList() = Robolectric.buildActivity(ObjectsActivity::class.java, shadowOf(main).nextStartedActivity)
        .setup().get().findViewById<ListView>(R.id.objects_list).adapter
        .let { a -> (0 until a.count).map { (a.getItem(it) as DirectoryObject).title } }

    @Test
    fun drawerAndMenuOpenTheirScreens() {
        fun opens(screen: String, click: () -> Unit) {
            // nextStartedActivity consumes the intent, so each check sees only the screen that its
            // own click started.
            click(); assertEquals(".${screen}Activity", shadowOf(main).nextStartedActivity.component!!.shortClassName)
        }
        for ((id, s) in listOf(R.id.nav_weather to "Weather", R.id.nav_map to "Map", R.id.nav_objects to "Objects",
                R.id.nav_settings to "Settings")) opens(s) { main.onNavigationItemSelected(RoboMenuItem(id)) }
        opens("Map") { shadowOf(main).clickMenuItem(R.id.action_showmap) }
        opens("AddObject") { shadowOf(main).clickMenuItem(R.id.action_addobject) }
        opens("Map") { main.findViewById<View>(R.id.fab_main_map).performClick() }
        // Logging out finishes the screen and clears the stored sign-in.
        main.onNavigationItemSelected(RoboMenuItem(R.id.nav_logout))
        assertTrue(main.isFinishing && !manager.checkLoginWasMade())
    }
}
