package com.example.mytrekking

import android.content.Context
import android.location.LocationManager
import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObjectsTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService(); TestSupport.grantPermissions() }
    @After fun tearDown() = TestSupport.stopService()

    private var fixes = 0L
    private fun fix(lat: Double, lng: Double) {
        val lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + (++fixes) * 5_000_000_000L
        })
    }

    private fun sync(m: Manager) = m.syncDataAndCheckConnection(object : Manager.DataSyncResults {
        override fun onSuccess() {}
        override fun onFail(reason: String) = error(reason)
    })

    @Test
    fun objectsListPagesFiltersRefreshesAndOpens() {
        val ctl = Robolectric.buildActivity(ObjectsActivity::class.java).create()
        val a = ctl.get()
        val m = GetManager(a)
        TestSupport.signIn(m)
        sync(m)
        for (i in 1..5) m.directoryObj.addObject("Cairn $i", "", "mount", "1", LatLng(48.17 + i * 0.001, 24.5))
        ctl.start().resume()
        fix(48.1601, 24.5001)
        val list = a.findViewById<ListView>(R.id.objects_list)
        val state = a.findViewById<TextView>(R.id.objects_pagination_state)
        fun titles() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as DirectoryObject).title }
        TestSupport.waitFor { titles().firstOrNull() == "Hoverla summit" }
        assertEquals(10, list.adapter.count)
        assertEquals("Page 1 of 2", state.text.toString())
        a.findViewById<View>(R.id.objects_pagination_next).performClick()
        assertEquals(listOf("Rescue post at Zaroslyak", "Nesamovyte lake"), titles())
        a.findViewById<View>(R.id.objects_pagination_first).performClick()
        assertEquals("Page 1 of 2", state.text.toString())

        val nav = a.findViewById<BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.objects_filter
        a.findViewById<EditText>(R.id.objects_filter_text).setText("no such place")
        a.findViewById<View>(R.id.objects_filter_apply).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.objects_empty).visibility)
        a.findViewById<EditText>(R.id.objects_filter_text).setText("hut")
        a.findViewById<View>(R.id.objects_filter_apply).performClick()
        assertEquals(listOf("Zaroslyak hut"), titles())
        a.findViewById<View>(R.id.objects_filter_clear).performClick()
        assertEquals(10, list.adapter.count)
        a.findViewById<Spinner>(R.id.filter_order_spinner).setSelection(0)
        a.findViewById<View>(R.id.objects_filter_apply).performClick()
        assertEquals("Cairn 1", titles().first())
        a.findViewById<View>(R.id.objects_filter_cancel).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.objects_filter_outer).visibility)

        val hutId = m.directoryObj.getObjects(filter = "Zaroslyak hut")[0].ID
        m.directoryObj.processChangesItem(ChangesItem(hutId).apply { kind = "object"; eventType = "delete" })
        nav.selectedItemId = R.id.objects_refresh
        TestSupport.waitFor { (list.adapter as ObjectsAdapter).getAllItems().any { it.ID == hutId } }

        list.performItemClick(null, 0, 0)
        assertEquals(ObjectActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals((list.adapter.getItem(0) as DirectoryObject).ID, GetTransitionManager().ObjectActivityObject)
        a.findViewById<EditText>(R.id.objects_filter_text).setText("cairn")
        a.findViewById<View>(R.id.objects_filter_apply).performClick()
        nav.selectedItemId = R.id.objects_map
        assertEquals(MapActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("cairn", GetTransitionManager().MapActivityAdapter!!.getTextFilter())
    }
}
