/*
 * Drives the object screens end to end under Robolectric against the local test service, which
 * TestSupport starts before each test and stops after it, with permissions granted. The first
 * screen built through open() takes the Manager, signs in and syncs. Every later screen and helper
 * then works through that same Manager m. fix() feeds GPS positions through the shadow
 * LocationManager, galleryPick and the camera stubs feed images hinted at 400x300, and
 * servicePhoto reads back the thumbnail the service holds, so checks cover both the screens and
 * what was posted. Posting finishes off the main thread, so many checks poll with
 * TestSupport.waitFor.
 */
package com.example.mytrekking

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.*
import android.content.pm.*
import android.graphics.BitmapFactory
import android.hardware.*
import android.hardware.camera2.*
import android.location.LocationManager
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.*
import com.google.android.gms.maps.model.LatLng
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ObjectsTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService(); TestSupport.grantPermissions() }
    @After fun tearDown() = TestSupport.stopService()

    private lateinit var m: Manager
    private var fixes = 0L

    /** Builds a screen; the first one signs in and syncs, then [before] runs ahead of its resume. */
    private fun <T : Activity> open(c: Class<T>, intent: Intent? = null, before: () -> Unit = {}): T {
        // Only created here; start and resume come after before(), so whatever before() adds or
        // sets exists by the time the screen starts.
        val ctl = Robolectric.buildActivity(c, intent).create()
        // Only the first call signs in and syncs; the check on m keeps later screens from doing it
        // again.
        if (!::m.isInitialized) { m = GetManager(ctl.get() as AppCompatActivityIn); TestSupport.signIn(m); sync() }
        before()
        return ctl.start().resume().get()
    }
    private fun openObject(title: String) = open(ObjectActivity::class.java) {
        // The first object whose filter matches the title becomes the object the next
        // ObjectActivity shows.
        GetTransitionManager().ObjectActivityObject = m.directoryObj.getObjects(filter = title)[0].ID
    }
    private fun sync() = m.syncDataAndCheckConnection(object : Manager.DataSyncResults {
        override fun onSuccess() {}
        // A failed sync fails the test with the reason as its message.
        override fun onFail(reason: String) = error(reason)
    })
    private fun fix(lat: Double, lng: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(android.location.Location("gps").apply {
            // fixes is bumped before use, so the first fix is stamped 5 seconds after now, the
            // second 10 seconds, and every fix is later than the one before.
            latitude = lat; longitude = lng; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + ++fixes * 5_000_000_000
        })
        // Runs the queued main-thread work so location listeners have seen the fix before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun galleryPick(a: Activity, button: Int) {
        a.click(button)
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        val uri = Uri.parse("content://media/external/images/media/5")
        // Decoding this uri then yields a 400x300 bitmap.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 400, 300)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
    }
    private fun servicePhoto(id: String) = try {
        // HttpURLConnection throws FileNotFoundException on a 404, which becomes null so a deleted
        // photo can be waited for as null.
        BitmapFactory.decodeStream(URL("http://127.0.0.1:${TestSupport.port}/api/map/v/photo/$id/?thumb=").openStream())
    } catch (e: java.io.FileNotFoundException) { null }
    private fun confirm() = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun Any.v(id: Int): View = when (this) {
        is Activity -> findViewById(id); is Dialog -> findViewById(id); else -> (this as View).findViewById(id)
    }
    private fun Any.click(id: Int) = v(id).performClick()
    private fun Any.text(id: Int) = (v(id) as TextView).text.toString()
    private fun Any.type(id: Int, s: String) = (v(id) as EditText).setText(s)
    private fun Any.shown(id: Int) = v(id).visibility == View.VISIBLE
    /**
     * Takes the next started intent and fails unless it targets class c.
     */
    private fun Activity.next(c: Class<*>) = shadowOf(this).nextStartedActivity.also { assertEquals(c.name, it.component!!.className) }
    private fun ListView.item(i: Int) = adapter.getItem(i)
    private fun ListView.row(i: Int) = adapter.getView(i, null, this)
    /**
     * The tests treat an all-digit id as the sign that an item has been posted.
     */
    private fun digits(id: String) = id.all { it.isDigit() }
    /** Opens the direction tab with the phone turned to heading 120.5 degrees; the arrow's rotation. */
    private fun arrowAtHeading120(a: Activity): Float {
        val sm = a.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        a.click(R.id.tab_direction)
        // A rotation vector's z value is the sine of half the turn about the vertical axis, so
        // sin(-60.25 degrees) describes a turn of -120.5 degrees; x and y stay 0, so the phone
        // lies flat.
        val z = Math.sin(Math.toRadians(-60.25)).toFloat()
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)).setValues(floatArrayOf(0f, 0f, z)).build())
        return a.v(R.id.img_direction).rotation
    }

    @Test
    fun objectsListPagesFiltersRefreshesAndOpens() {
        val a = open(ObjectsActivity::class.java) {
            // Five cairns from 48.171 to 48.175 north are added before the screen starts.
            for (i in 1..5) m.directoryObj.addObject("Cairn $i", "", "mount", "1", LatLng(48.17 + i / 1000.0, 24.5))
        }
        fix(48.1601, 24.5001)
        val list = a.v(R.id.objects_list) as ListView
        fun titles() = (0 until list.adapter.count).map { (list.item(it) as DirectoryObject).title }
        // With the fix in, the list must open on the first of two pages.
        assertEquals("Hoverla summit", titles()[0])
        assertEquals("Page 1 of 2", a.text(R.id.objects_pagination_state))
        a.click(R.id.objects_pagination_last)
        // The last page holds just two objects.
        assertEquals(listOf("Rescue post at Zaroslyak", "Nesamovyte lake"), titles())

        val nav = a.v(R.id.nav_view) as BottomNavigationView
        nav.selectedItemId = R.id.objects_filter
        // Unticking check-all leaves no kind selected; applying from page 2 must give an empty
        // list and reset to page 1 of 1.
        a.click(R.id.cb_checkall) // no kind at all, from page 2
        a.click(R.id.objects_filter_apply)
        assertEquals(0 to "Page 1 of 1", list.adapter.count to a.text(R.id.objects_pagination_state))
        a.click(R.id.cb_checkall)
        a.type(R.id.objects_filter_text, "no such place")
        a.click(R.id.objects_filter_apply)
        // Text that matches nothing shows the empty view.
        assertTrue(a.shown(R.id.objects_empty))
        a.type(R.id.objects_filter_text, "hut")
        a.click(R.id.objects_filter_apply)
        assertEquals(listOf("Zaroslyak hut"), titles())
        a.click(R.id.objects_filter_clear)
        // Clearing the filter brings back a full page of ten.
        assertEquals(10, titles().size)
        (a.v(R.id.filter_order_spinner) as Spinner).setSelection(0)
        a.click(R.id.objects_filter_apply)
        // Order position 0 puts Cairn 1 first.
        assertEquals("Cairn 1", titles()[0])
        a.click(R.id.objects_filter_cancel)
        assertFalse(a.shown(R.id.objects_filter_outer))

        val hut = m.directoryObj.getObjects(filter = "Zaroslyak hut")[0].ID
        // The delete event removes the hut from the local store only; the refresh below must bring
        // it back from the service.
        m.directoryObj.processChangesItem(ChangesItem(hut).apply { kind = "object"; eventType = "delete" })
        a.click(R.id.objects_pagination_last)
        nav.selectedItemId = R.id.objects_refresh
        // Waits up to ten seconds for the refresh to post work to the main looper before reading
        // the list.
        val until = System.currentTimeMillis() + 10000 // until the refresh is handed back to the UI thread
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < until) Thread.sleep(20)
        list.layout(0, 0, 480, 800) // the list lays out only the rows it was told of
        TestSupport.waitFor { (list.adapter as ObjectsAdapter).getAllItems().any { it.ID == hut } }
        // Clicking the first row must open ObjectActivity with that row's object id handed over.
        list.performItemClick(null, 0, 0)
        a.next(ObjectActivity::class.java)
        assertEquals((list.item(0) as DirectoryObject).ID, GetTransitionManager().ObjectActivityObject)
        nav.selectedItemId = R.id.objects_map
        a.next(MapActivity::class.java)
        // The map screen must receive the list's own adapter instance.
        assertSame(list.adapter, GetTransitionManager().MapActivityAdapter)
    }

    @Test
    fun objectDetailsCommentsAndDirection() {
        val a = openObject("Zaroslyak hut")
        fix(48.160, 24.500)
        // The four fields must show the hut's title, its kind name, the text 2.69 km for the fix
        // just given, and its description.
        assertEquals(listOf("Zaroslyak hut", "Useful building", "2.69 km", "Year-round hut with beds and a canteen."),
            listOf(R.id.object_title, R.id.object_item_kind, R.id.object_item_altitude, R.id.object_item_description).map { a.text(it) })
        assertFalse(a.shown(R.id.controls))

        a.click(R.id.tab_comments)
        val list = a.v(R.id.object_comments_list) as ListView
        fun author(i: Int) = list.row(i).text(R.id.comment_author)
        assertEquals("Olena Guide", author(0))
        // The first comment belongs to another author, so its row has no edit button.
        assertFalse(list.row(0).shown(R.id.edit_comment))
        a.click(R.id.add_comment)
        dialog().type(R.id.comment_edit, "Nice place")
        dialog().click(R.id.save_comment)
        // The new comment shows at once, before it is posted.
        assertEquals(2, list.adapter.count)
        // Waits for the posted comment to get its all-digit id.
        TestSupport.waitFor { digits((list.item(1) as Comment).ID) }
        val id = (list.item(1) as Comment).ID
        assertEquals("Demo Hiker", author(1))
        list.row(1).click(R.id.edit_comment)
        assertEquals("Nice place", dialog().text(R.id.comment_edit))
        dialog().type(R.id.comment_edit, "Cold water")
        dialog().click(R.id.save_comment)
        // Editing must keep the same id, end with pending false and carry the new text.
        TestSupport.waitFor { (list.item(1) as Comment).let { it.ID == id && !it.pending && it.text == "Cold water" } }

        // Expected rotation 85 - 120 = -35 degrees; the 1 degree tolerance also covers the 0.5
        // degree left over from heading 120.5.
        assertEquals(85 - 120f, arrowAtHeading120(a), 1f) // bearing to the hut: 85
    }

    @Test
    fun objectOfAKindWithoutItsOwnNameShowsTheKind() {
        val a = open(ObjectActivity::class.java) {
            // addObject returns the new object's id, which is handed straight to the screen.
            GetTransitionManager().ObjectActivityObject = m.directoryObj.addObject("Old cairn", "", "cairn", "1", LatLng(48.17, 24.5))
        }
        // Kind "cairn" must appear as is, on the details screen and in a list row alike.
        assertEquals("Old cairn" to "cairn", a.text(R.id.object_title) to a.text(R.id.object_item_kind))
        // The adapter is built and loaded directly, with no list screen around it.
        val list = ObjectsAdapter(a, m.directoryObj).apply { setFilter("Old cairn"); loadData() }
        assertEquals("cairn", list.getView(0, null, FrameLayout(a)).text(R.id.object_item_kind))
    }

    @Test
    fun objectPhotosFromGalleryAndCameraEditedAndDeleted() {
        val a = openObject("Zaroslyak hut")
        val list = a.v(R.id.object_photos_list) as ListView
        fun ids() = (0 until list.adapter.count).map { (list.item(it) as Photo).ID }
        galleryPick(a, R.id.photo_from_gallery)
        // The pick yields a 400x300 image, which is rotated once, given a comment and saved.
        dialog().click(R.id.rotate_image)
        dialog().type(R.id.photo_comment_edit, "West side")
        dialog().click(R.id.save_photo)
        // The hut already has one photo from the service; waits until there are two, both posted.
        TestSupport.waitFor { ids().size == 2 && ids().all(::digits) }
        val gallery = ids()[1]
        // The service copy must be 300 wide, the square crop of 400x300.
        assertEquals(300, servicePhoto(gallery)!!.width)

        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        shadowOf(a.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0",
            ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.SENSOR_ORIENTATION, 90) })
        a.click(R.id.photo_from_camera)
        val capture = shadowOf(a).nextStartedActivityForResult.intent
        // The capture writes to the uri given in EXTRA_OUTPUT, so the size hint goes on that uri
        // and the result carries no data.
        ShadowBitmapFactory.provideWidthAndHeightHints(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT), 400, 300)
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null)
        dialog().click(R.id.save_photo)
        TestSupport.waitFor { ids().size == 3 && ids().all(::digits) }
        // The camera photo must also be stored as a 300-wide square.
        assertEquals(300, servicePhoto(ids()[2])!!.width)

        sync()
        // After the sync, row 0 is the service's photo and shows no delete button; row 1 is the
        // gallery photo.
        assertFalse(list.row(0).shown(R.id.delete_photo))
        val own = list.row(1)
        own.click(R.id.edit_photo_comment)
        assertEquals("West side", dialog().text(R.id.photo_comment_edit))
        dialog().type(R.id.photo_comment_edit, "Hut from the west")
        dialog().click(R.id.save_photo)
        sync()
        val p = m.directoryObj.getPhotos((list.item(1) as Photo).objectID).first { it.ID == gallery }
        // After the second sync the edited comment must be in the local store with pending false.
        assertEquals("Hut from the west" to false, p.comment to p.pending)
        own.click(R.id.delete_photo)
        confirm()
        // Deleting must drop the photo from the list and make the service answer 404 for it.
        TestSupport.waitFor { gallery !in ids() && servicePhoto(gallery) == null }
    }

    @Test
    fun addEditAndDeleteOwnObject() {
        val a = open(AddObjectActivity::class.java)
        fun save(): String? {
            a.click(R.id.save_photo)
            // Returns the message of the alert this save raised, or null if none, and resets the
            // record so the next save sees only its own alert.
            return ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }.also { ShadowAlertDialog.reset() }
        }
        // With no fix yet the save must complain about the location; next, with a fix but no
        // title, about the title; then, with a fix at 50.45, 30.52, about the region.
        assertEquals(a.getString(R.string.cannot_detect_your_location), save())
        fix(48.17, 24.52)
        assertEquals(a.getString(R.string.object_title_required), save())
        a.type(R.id.object_title, "Stone well")
        fix(50.45, 30.52)
        assertEquals(a.getString(R.string.you_are_not_in_region_can_not_add), save())
        fix(48.171, 24.521)
        // With a title and a fix near the others, save raises no alert and opens the new object.
        assertNull(save())
        a.next(ObjectActivity::class.java)

        val b = open(AddObjectActivity::class.java)
        b.type(R.id.object_title, "Shelter")
        (b.v(R.id.object_area) as Spinner).setSelection(2)
        galleryPick(b, R.id.add_photo_from_gallery)
        b.click(R.id.save_photo)
        fix(48.172, 24.523) // the user walks on before the new object has been posted
        val o = open(ObjectActivity::class.java, b.next(ObjectActivity::class.java))
        assertEquals("Shelter", o.text(R.id.object_title))
        val list = o.v(R.id.object_photos_list) as ListView
        // Waits until the photo and the object it belongs to both have all-digit ids, that is,
        // until both were posted.
        TestSupport.waitFor { list.adapter.count == 1 && (list.item(0) as Photo).let { digits(it.ID) && digits(it.objectID) } }
        // -126 is the bearing from the later fix at 48.172, 24.523 toward the earlier one at
        // 48.171, 24.521, to the south-west; with heading 120 the arrow should turn -246 degrees.
        assertEquals(-126 - 120f, arrowAtHeading120(o), 1f) // bearing from the user to the object: -126
        val id = (list.item(0) as Photo).objectID
        // By now the first object must be posted too.
        assertFalse(m.directoryObj.getObjects(filter = "Stone well").single().pending)

        o.click(R.id.edit_object)
        val e = open(AddObjectActivity::class.java, o.next(AddObjectActivity::class.java))
        assertEquals("Shelter", e.text(R.id.object_title))
        // The edit screen must restore area position 2 and kind position 0.
        assertEquals(listOf(2, 0), listOf(R.id.object_area, R.id.object_kind_spinner).map { (e.v(it) as Spinner).selectedItemPosition })
        e.type(R.id.object_title, "New hut")
        (e.v(R.id.object_kind_spinner) as Spinner).setSelection(1)
        e.click(R.id.save_photo)
        val d = open(ObjectActivity::class.java, e.next(ObjectActivity::class.java))
        // Kind position 1 must read Rescue post.
        assertEquals("New hut" to "Rescue post", d.text(R.id.object_title) to d.text(R.id.object_item_kind))
        sync()
        // After a sync the edited object must no longer be pending.
        assertFalse(m.directoryObj.getObject(id)!!.pending)
        d.click(R.id.delete_object)
        confirm()
        TestSupport.waitFor { d.isFinishing }
        // Confirming the delete finishes the screen and removes the object from the local store.
        assertNull(m.directoryObj.getObject(id))
        // Keeps refreshing until the service's data no longer holds the object either.
        TestSupport.waitFor { m.refreshAllData(); m.directoryObj.getObject(id) == null }
    }
}
