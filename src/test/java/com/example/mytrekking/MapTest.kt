/*
 * Robolectric tests of the map screen with Google and osmdroid maps, its settings dialogs, the
 * test-mode and offline-map panels, marker display rules, Compass, Location and dataset status.
 * Every test resets the app and starts the service. The lazy manager signs in and syncs on first
 * use, and open() touches it before building any activity, so screens start with data already
 * stored. ticking advances the main looper in 250 ms steps while it waits.
 */
package com.example.mytrekking

import android.app.Activity
import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Context
import android.graphics.*
import android.hardware.*
import android.location.LocationManager
import android.os.Looper
import android.view.*
import android.view.View.MeasureSpec.*
import android.widget.*
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.osmdroid.util.MapTileIndex
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.URL
import java.time.Duration

/**
 * Seconds become elapsedRealtimeNanos, so tests can space fixes apart and age them in seconds.
 */
internal fun gpsFix(lat: Double, lng: Double, seconds: Long) {
    val l = android.location.Location(LocationManager.GPS_PROVIDER)
    l.latitude = lat; l.longitude = lng; l.elapsedRealtimeNanos = seconds * 1_000_000_000
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(l)
    TestSupport.waitFor { true }
}

@RunWith(RobolectricTestRunner::class)
class MapTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService(); TestSupport.grantPermissions() }
    @After fun tearDown() = TestSupport.stopService()

    private fun welcome() = Robolectric.buildActivity(WelcomeActivity::class.java).create().get()
    /**
     * Initialised only on first access; a failed sync throws AssertionError and fails the test.
     */
    private val manager by lazy {
        GetManager(welcome()).also {
            TestSupport.signIn(it)
            it.syncDataAndCheckConnection(object : Manager.DataSyncResults {
                override fun onSuccess() {}
                override fun onFail(reason: String) = throw AssertionError(reason)
            })
        }
    }
    private fun <A : Activity> open(c: Class<A>, panel: String = ""): A {
        // The bare reference forces the lazy sign-in and sync. The panel string chooses which
        // SettingsActivity panel opens.
        manager; GetTransitionManager().SettingsActivityView = panel
        return Robolectric.buildActivity(c).setup().get()
    }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity.component!!.className
    private fun ticking(condition: () -> Boolean) =
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); condition() }
    /**
     * getMapAsync hands over the map in a callback, so the test waits until it has arrived.
     */
    private fun readyMap(a: MapActivity): GoogleMap {
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map_googlemaps) as SupportMapFragment).getMapAsync { map = it }
        TestSupport.waitFor { map != null }
        return map!!
    }

    @Test
    fun googleMapShowsMarkersInfoWindowFilterAndFollowsUser() {
        val a = open(MapActivity::class.java)
        val v = a.window.decorView
        val map = readyMap(a)
        val markers = map.markerList()
        val (hut, lake, me) = listOf("Zaroslyak hut", "Nesamovyte lake", "You are here").map { t -> markers.single { it.title == t } }
        // Seven directory objects plus the user's own marker.
        assertEquals(8, markers.size)
        // At the starting zoom, a hut icon is 300 pixels wide and a lake icon 80.
        assertEquals(listOf(300, 80), listOf(hut, lake).map { it.iconBitmap()!!.width })

        gpsFix(48.161, 24.51, 10)
        gpsFix(48.162, 24.52, 13)
        // The own marker follows the latest fix, while the camera stays on the first one.
        assertEquals(LatLng(48.162, 24.52), me.position)
        assertEquals(LatLng(48.161, 24.51), map.cameraPosition.target)
        val location = manager.locationObj as Location
        // Moving the last detection back by 240 s, four minutes, and running the signal check on
        // another thread must show waiting_location without an uncaught exception.
        location.lastDetectionTime -= 240
        var crash: Throwable? = null
        Thread(location.signalCheckTimerTask).apply { setUncaughtExceptionHandler { _, e -> crash = e }; start(); join() }
        TestSupport.waitFor { v.shown(R.id.waiting_location) }
        assertNull(crash)

        hut.showInfoWindow()
        // The distance runs from the last fix, 48.162, 24.52, to the hut at 48.162, 24.536. That
        // is 0.016 degrees of longitude at cos 48.16° ≈ 0.667, about 1.19 km.
        assertEquals(listOf("Zaroslyak hut", "Useful building", "1.19 km   1767 m above sea level"),
            listOf(R.id.object_item_title, R.id.object_item_kind, R.id.object_item_distance).map { v.text(it) })
        // The photo arrives later, so the looper is advanced until the image view has a drawable.
        ticking { a.findViewById<ImageView>(R.id.object_item_photo)?.drawable != null }
        v.click(R.id.object_marker_info)
        assertEquals(ObjectActivity::class.java.name, started(a))
        // The marker's snippet is what reaches ObjectActivity as its object.
        assertEquals(hut.snippet, GetTransitionManager().ObjectActivityObject)

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(me.position, 9f))
        // At zoom 9 the hut icon shrinks to 30 pixels, the size that getIconSize gives below zoom
        // 10.
        assertEquals(30, hut.iconBitmap()!!.width)

        // Going by the result, check-all clears every kind and the lake box turns lakes back on,
        // so only the lake and the own marker remain.
        v.click(R.id.map_filter)
        v.click(R.id.cb_checkall)
        v.click(R.id.cb_lake)
        v.click(R.id.objects_filter_apply)
        assertEquals(listOf(lake, me).map { it.title }, map.markerList().map { it.title })

        v.click(R.id.map_plus)
        assertEquals(AddObjectActivity::class.java.name, started(a))
        // Home finishes the map screen.
        v.click(R.id.map_home)
        assertTrue(a.isFinishing)
    }

    @Test
    fun compassTurnsTheMapOrTellsThereIsNoCompass() {
        val a = open(MapActivity::class.java)
        val map = readyMap(a)
        val compass = a.findViewById<View>(R.id.map_compass)
        // With no sensors, the first click shows the no-compass dialog; the dialog is kept so its
        // negative button can be pressed at the end.
        compass.performClick()
        val noSensors = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.your_device_deoesnot_support_compass), shadowOf(noSensors).message)
        compass.performClick()

        val sensors = shadowOf(a.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // Once a rotation-vector sensor exists, a click turns the compass on and shows its image.
        sensors.addSensor(rotation)
        compass.performClick()
        assertEquals(View.VISIBLE, a.compassImage.visibility)
        // The unit quaternion (0, 0, −0.5038, 0.8638) is a turn of about 60.5 degrees about the
        // vertical axis, since 2 × acos 0.8638 ≈ 60.5. The map bearing is expected to be 60, and
        // the compass image turns the opposite way.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, floatArrayOf(0f, 0f, -0.503774f, 0.863836f)).build())
        assertEquals(listOf(60f, -60f), listOf(map.cameraPosition.bearing, a.compassImage.rotation))
        // Another click turns the compass off, hides the image and sets the bearing back to 0.
        compass.performClick()
        assertEquals(View.GONE, a.compassImage.visibility)
        assertEquals(0f, map.cameraPosition.bearing)

        // The dialog's negative button ends the screen.
        noSensors.getButton(BUTTON_NEGATIVE).performClick()
        TestSupport.waitFor { a.isFinishing }
    }

    @Test
    fun infoWindowShowsTheTappedObjectAndOwnPositionOpensNothing() {
        val a = open(MapActivity::class.java)
        val map = readyMap(a)
        val (hut, lake, me) = listOf("Zaroslyak hut", "Nesamovyte lake", "You are here").map { t -> map.markerList().single { it.title == t } }
        // Opening the lake's window and then the hut's leaves the hut's content shown.
        lake.showInfoWindow()
        hut.showInfoWindow()
        assertEquals("Zaroslyak hut", a.window.decorView.text(R.id.object_item_title))
        me.showInfoWindow()
        (a.supportFragmentManager.findFragmentById(R.id.map_googlemaps)!!.view as ViewGroup).getChildAt(0).performClick()
        // Clicking the info window of the user's own position starts no screen.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun switchFromOfflineToGoogleMapIgnoresLocateAndCompassUntilTheMapIsReady() {
        // Stores the service's first map file as map_hoverla.sqlite in the offline maps directory
        // and makes it the map source.
        manager.offlineMapsStorageDirectory.resolve("map_hoverla.sqlite").writeBytes(URL(manager.getMapsList()[0].fileUrl).readBytes())
        manager.setMapSource("hoverla")
        val a = open(MapActivity::class.java)
        a.findViewById<View>(R.id.map_settings).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.click(R.id.radio_map_googlemaps)
        dialog.click(R.id.manage_maps_done)
        // Locate and compass are pressed before the Google map is ready; the map must still come
        // up with all eight markers.
        a.findViewById<View>(R.id.map_point).performClick()
        a.findViewById<View>(R.id.map_compass).performClick()
        assertEquals(8, readyMap(a).markerList().size)
    }

    @Test
    fun mapSettingsSwitchToDownloadedOfflineMap() {
        val a = open(MapActivity::class.java)
        a.findViewById<View>(R.id.map_settings).performClick()
        var dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // While no offline map is downloaded, the osmdroid choice is disabled.
        assertFalse(dialog.findViewById<View>(R.id.radio_map_osmdroid).isEnabled)
        dialog.click(R.id.manage_maps_go_to_settings)
        assertEquals(SettingsActivity::class.java.name, started(a))
        dialog.click(R.id.manage_maps_done)

        manager.offlineMapsStorageDirectory.resolve("map_hoverla.sqlite").writeBytes(URL(manager.getMapsList()[0].fileUrl).readBytes())
        a.findViewById<View>(R.id.map_settings).performClick()
        dialog = ShadowDialog.getLatestDialog().window!!.decorView
        dialog.click(R.id.radio_map_osmdroid)
        dialog.click(R.id.manage_maps_done)
        assertEquals("hoverla", manager.getMapSource())
        val v = a.window.decorView
        assertTrue(v.shown(R.id.map_layout_osmdroid))
        val osm = a.osmMap
        // Tiles load in the background, so the looper is advanced until this zoom-14 tile is in
        // the provider.
        ticking { osm.tileProvider.getMapTile(MapTileIndex.getTileIndex(14, 9307, 5684)) != null }

        // A real measure, layout and draw at 1080 × 1920 gives the projection a size, so marker
        // positions map to pixels.
        v.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY))
        v.layout(0, 0, 1080, 1920)
        v.draw(Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)))
        val spring = osm.overlays.filterIsInstance<MapActivity.OSMMarkerExt>().single { it.title.startsWith("Spring") }
        val p = osm.projection.toPixels(spring.position, null)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Taps 10 pixels above the spring's projected point. ACTION_DOWN is 0 and ACTION_UP is
            // 1, so the down event is at 0 ms and the up event at 50 ms.
            osm.dispatchTouchEvent(MotionEvent.obtain(0, 50L * action, action, p.x.toFloat(), p.y - 10f, 0))
        // The tap opens a new dialog, told apart from the earlier settings dialog.
        ticking { ShadowDialog.getLatestDialog().window!!.decorView != dialog }
        assertEquals(spring.title, ShadowDialog.getLatestDialog().window!!.decorView.text(R.id.object_item_title))

        // A freshly opened map screen keeps the stored osmdroid source.
        assertTrue(open(MapActivity::class.java).window.decorView.shown(R.id.map_layout_osmdroid))
    }

    @Test
    fun settingsTestModeListsLocationsTurnsOnAndOff() {
        val v = open(SettingsActivity::class.java, "testmode").window.decorView
        val list = v.findViewById<ViewGroup>(R.id.testmode_locations_list)
        // The test-mode list has four rows; the row at index 1 chooses the hut.
        assertEquals(4, list.childCount)
        list.getChildAt(1).performClick()
        assertTrue(v.shown(R.id.test_mode_is_off))
        assertEquals("Zaroslyak hut", v.text(R.id.test_mode_location_title))
        var got: LatLng? = null
        manager.locationObj.initLocationListener("test", object : LocationChangedInterface {
            override fun locationChanged(location: LatLng) { got = location }
            override fun noSignalForMinutes(minutes: Int) {}
        })
        gpsFix(48.3, 24.4, 5)
        // With a location chosen, the real fix at 48.3, 24.4 reaches the listener as the hut's
        // point.
        assertEquals(LatLng(48.162, 24.536), got)
        // A click on the third child of test_mode_is_off turns test mode off and swaps the panels,
        // while the list keeps its four rows.
        v.findViewById<ViewGroup>(R.id.test_mode_is_off).getChildAt(2).performClick()
        assertFalse(manager.getTestModeState())
        assertTrue(v.shown(R.id.test_mode_is_on))
        assertEquals(4, list.childCount)
    }

    @Test
    fun settingsOfflineMapsDownloadAndDeleteThenSyncPanelAndBack() {
        val a = open(SettingsActivity::class.java, "offlinemaps")
        val list = a.findViewById<ListView>(R.id.offlinemaps_list)
        val total = a.findViewById<TextView>(R.id.total_size_downloaded)
        // The maps list fills asynchronously; the service offers two maps.
        TestSupport.waitFor { list.childCount == 2 }
        val row = list.getChildAt(0)
        assertEquals(listOf("Hoverla and Zaroslyak", "100 KB"), listOf(R.id.offlinemap_title, R.id.offlinemap_size).map { row.text(it) })
        assertEquals("Total downloaded: 0 B", total.text.toString())
        row.click(R.id.offlinemap_download)
        assertTrue(row.shown(R.id.offlinemap_download_progress))
        TestSupport.waitFor { row.shown(R.id.offlinemap_downloaded) }
        assertEquals("Total downloaded: 102 kB", total.text.toString())

        manager.setMapSource("hoverla")
        TestSupport.waitFor { list.getChildAt(0).shown(R.id.offlinemap_delete) }
        // Deleting the map that is the current source, once confirmed, brings the total back to 0
        // B and clears the source.
        list.getChildAt(0).click(R.id.offlinemap_delete)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        TestSupport.waitFor { total.text.toString() == "Total downloaded: 0 B" }
        assertFalse(manager.getMapsList()[0].downloaded)
        assertEquals("", manager.getMapSource())

        // The sync menu item switches to the sync panel; home then starts MainActivity and
        // finishes this screen.
        shadowOf(a).clickMenuItem(R.id.settings_syncdata)
        assertTrue(a.window.decorView.shown(R.id.layout_settings_syncdata))
        a.findViewById<View>(R.id.settings_home).performClick()
        assertEquals(MainActivity::class.java.name, started(a))
        assertTrue(a.isFinishing)
    }

    @Test
    fun markerTitleByZoomAndKindAndIconSizeByZoom() {
        // Builds a dark-style marker state for one object at the given zoom.
        fun state(kind: String, zoom: Double, alt: Int = 0, title: String = "T") = MapActivity.MarkerState(
            DirectoryObject("1", title).also { it.kind = kind; it.altitude = alt }, MapActivity.MarkerState.STYLE_DARK).also { it.setZoom(zoom) }
        // Expected: hidden for a lake at 14.5, a danger place at 13.9 and a water source at 12.9;
        // shown for a camp place at 15, a useful building at 14 and a rescue post at 13. A 1699 m
        // mount shows from 10, not at 9.9, while a 1700 m mount and the kind "other" show even at
        // zoom 1.
        assertEquals(listOf(false, true, false, true, false, true, false, true, true, true),
            listOf(state("lake", 14.5), state("kampplace", 15.0), state("dangerplace", 13.9), state("usefulbuilding", 14.0),
                state("watersource", 12.9), state("rescuepost", 13.0), state("mount", 9.9, 1699), state("mount", 10.0, 1699),
                state("mount", 1.0, 1700), state("other", 1.0)).map { it.displayTitle() })
        // The size changes right at zoom 10, from 30 to 40, and right at zoom 14, from 70 to 0.
        assertEquals(listOf(30, 40, 50, 60, 70, 0), listOf(9.9, 10.0, 11.5, 12.0, 13.99, 14.0).map { state("lake", it).getIconSize() })
        assertEquals("Rescue post at ", state("rescuepost", 1.0, title = "Rescue post at Zaroslyak").getTitleToDisplay())
    }

    @Test
    fun compassTurnsAccelerometerAndMagnetometerIntoAzimuth() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val compass = Compass(app)
        val got = ArrayList<Any>()
        val listener = object : Compass.CompassListener {
            override fun onAzimuth(azimuth: Int) { got.add(azimuth) }
            override fun onFail(reason: String) { got.add(reason) }
        }
        val (acc, mag) = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).map { ShadowSensor.newInstance(it) }
        sensors.addSensor(acc); sensors.addSensor(mag)
        compass.addListener("a", listener)
        // The device lies flat, with gravity on +z. Crossing the field (−30, 0, −40) with gravity
        // gives an east axis along +y, so the azimuth is atan2(1, 0) = 90. For (1, 2, −40) the
        // east axis is (19.62, −9.81, 0), giving atan2(−0.447, 0.894) ≈ −26.6, reported as 333.
        // The accelerometer event alone yields 0.
        for ((s, v) in listOf(acc to floatArrayOf(0f, 0f, 9.81f), mag to floatArrayOf(-30f, 0f, -40f), mag to floatArrayOf(1f, 2f, -40f)))
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, v).build())
        compass.removeListener("a")
        // Removing the only listener also unregisters the compass from the sensor manager.
        assertFalse(sensors.hasListener(compass))
        assertEquals(listOf<Any>(0, 90, 333), got)
    }

    @Test
    fun locationDropsMovesUnderFiveMetresAndTellsMinutesWithoutSignal() {
        val location = GetManager(welcome()).locationObj as Location
        val got = ArrayList<Any>()
        val listener = object : LocationChangedInterface {
            override fun locationChanged(location: LatLng) { got.add(location) }
            override fun noSignalForMinutes(minutes: Int) { got.add(minutes) }
        }
        // Registering reports −1 minutes at once, before any fix has come.
        location.initLocationListener("a", listener)
        gpsFix(48.16, 24.5, 10)
        // 0.00003 degrees of latitude is about 3.3 m, under five metres from the last reported
        // fix, so this fix is dropped. The next one, 48.16006, is about 6.7 m away and is
        // reported.
        gpsFix(48.16003, 24.5, 13)
        gpsFix(48.16006, 24.5, 16)
        location.lastDetectionTime -= 600
        // With the last fix made 600 s older, the second registration reports that location and 10
        // minutes without signal.
        location.initLocationListener("b", listener)
        gpsFix(48.16008, 24.5, 19) // under 5 m, but the previous fix is ten minutes old
        // The last fix reaches both registrations, a and b, hence two location-and-0 pairs.
        assertEquals(listOf<Any>(-1, LatLng(48.16, 24.5), 0, LatLng(48.16006, 24.5), 0, LatLng(48.16006, 24.5), 10)
            + List(2) { listOf(LatLng(48.16008, 24.5), 0) }.flatten(), got)
    }

    @Test
    fun datasetStatusAndMapsListFromStoredFiles() {
        val welcome = welcome()
        val data = DataProvider(welcome, welcome.getPreferences(Context.MODE_PRIVATE), welcome.filesDir)
        val manager = GetManager(welcome)
        fun status() = listOf("serviceoptions", "mapslist", "photos").map { manager.getDatasetStatus(it, "") }
        assertEquals(listOf(2, 2, 3), status())
        // A six-day-old service-options entry gives status 0, and a map list just over a day old
        // (86401 s) gives 1, while photos stay at 3.
        data.setItemUpdated("serviceoptions", GetCurrentTime() - 6 * 86400)
        data.setItemUpdated("mapslist", GetCurrentTime() - 86401)
        assertEquals(listOf(0, 1, 3), status())

        data.setKeyValue("mapslist", MapDescription.arrayToString(arrayOf(MapDescription("a"), MapDescription("b"))))
        assertFalse(manager.areAnyOfflineMaps())
        manager.offlineMapsStorageDirectory.resolve("map_b.sqlite").writeBytes(ByteArray(123))
        // A 123-byte map_b.sqlite marks map b as downloaded with that real size; map a has no
        // file.
        assertEquals(listOf(false to 0L, true to 123L), manager.getMapsList().map { it.downloaded to it.realSize })
        assertTrue(manager.areAnyOfflineMaps())
        manager.offlineMapsStorageDirectory.resolve("map_old.sqlite").writeBytes(ByteArray(1))
        // Cleaning with the IDs a and b removes map_old, which is not in that list, and keeps map
        // b.
        data.cleanExpiredOfflineMap(arrayOf("a", "b"))
        assertEquals(listOf(true, false), listOf("b", "old").map { data.checkOfflineMapFileExists(it) })
    }
}
