/*
 * Robolectric unit tests of GeoUtils' area, direction and distance-text helpers, and of Directory
 * applying change items. ObjectsAdapter then orders, filters and pages the stored objects by
 * distance.
 */
package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainRulesTest {
    @Test
    fun regionDirectionsAndDistanceText() {
        // A one-degree square: the point at latitude 48.5 lies inside it and the one at 49.5 lies
        // north of it, while an empty polygon contains nothing.
        val region = arrayOf(48.0 to 24.0, 48.0 to 25.0, 49.0 to 25.0, 49.0 to 24.0)
        assertEquals(listOf(true, false), listOf(48.5, 49.5).map { GeoUtils.checkLocationInArea(LatLng(it, 24.5), region) })
        assertFalse(GeoUtils.checkLocationInArea(LatLng(48.5, 24.5), arrayOf()))
        // At latitude 48, a degree of longitude is about cos 48° ≈ 0.67 of a degree of latitude.
        // So 0.015 east spans about the same distance as 0.01 north, and the diagonal steps land
        // near 45-degree bearings.
        val steps = listOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
        assertEquals(listOf("north", "north_east", "east", "south_east", "south", "south_west", "west", "north_west"),
            steps.map { (n, e) -> GeoUtils.getLocationDirection(LatLng(48.0, 24.0), LatLng(48 + n * 0.01, 24 + e * 0.015)) })
        // 20000 is not above 20000, so it takes the one-decimal branch and gives "20.0".
        assertEquals(listOf("25", "20.0", "1.5", "0.25"), listOf(25000, 20000, 1500, 250).map { GeoUtils.convertmetersToKilometers(it) })
    }

    @Test
    fun changesItemsAreAppliedAndAdapterFiltersOrdersAndPages() {
        val app = RuntimeEnvironment.getApplication()
        val dir = Directory(DataProvider(app, app.getSharedPreferences("t", 0), app.filesDir), APIClient("http://127.0.0.1:1/api/"))
        fun apply(kind: String, type: String, id: String, obj: Any? = null) =
            dir.processChangesItem(ChangesItem(id).apply { this.kind = kind; eventType = type; if (obj != null) Object = obj })
        fun place(i: Int, kind: String = "lake", title: String = "P$i") =
            DirectoryObject("$i", title).apply { this.kind = kind; latitude = 48 + (13 - i) * 0.001; longitude = 24.0 }
        for (i in 1..12) apply("object", "create", "$i", place(i))
        // An update without an object leaves object 5 as it was, while the update for 6 replaces
        // its title and kind.
        apply("object", "update", "5")
        apply("object", "update", "6", place(6, "mount", "New"))
        apply("comment", "create", "c", Comment("c").apply { objectID = "2" })
        apply("photo", "create", "p", Photo("p").apply { objectID = "3" })
        // Deleting object 2 also leaves no comments for it, and the photo deleted next leaves
        // object 3 with none.
        apply("object", "delete", "2")
        apply("photo", "delete", "p")
        apply("userprofile", "create", "9", UserProfile("9", "Ann", ""))
        apply("areas", "create", "areas", arrayListOf(Area("1", "A"), Area("2", "B")))
        assertEquals(listOf("P5", "New", null), listOf("5", "6", "2").map { dir.getObject(it)?.title })
        assertEquals(listOf(0, 0), listOf(dir.getComments("2").size, dir.getPhotos("3").size))
        assertEquals("Ann", dir.getUserName("9"))
        assertEquals(listOf("A", "B"), dir.getAreas().map { it.Title })

        val adapter = ObjectsAdapter(app, dir)
        adapter.setLocation(LatLng(48.0, 24.0)); adapter.setOrder("distance"); adapter.loadData()
        assertEquals((12 downTo 1).filter { it != 2 }.map { "$it" }, adapter.getAllItems().map { it.ID })
        // Eleven objects in pages of ten give two pages: ten rows on the first page and one on the
        // second.
        assertEquals(listOf(1 to 2, 10), listOf(adapter.getPagesState(), adapter.count))
        assertTrue(adapter.nextPage()); assertEquals("1", (adapter.getItem(0) as DirectoryObject).ID)
        assertEquals(listOf(1, false), listOf(adapter.count, adapter.nextPage()))
        // Objects 12 to 9 lie within about 445 m. Object 8, at about 556 m, falls outside the 500
        // given, and object 6 is no longer a lake.
        adapter.setFilter("", 0, arrayOf("lake"), 500); adapter.loadData()
        assertEquals(listOf("12", "11", "10", "9"), adapter.getAllItems().map { it.ID })
        // A filter that matches nothing still reports one page, with zero rows.
        adapter.setFilter("", 0, arrayOf("nothing")); adapter.loadData()
        assertEquals(listOf(1 to 1, 0), listOf(adapter.getPagesState(), adapter.count))
    }
}
