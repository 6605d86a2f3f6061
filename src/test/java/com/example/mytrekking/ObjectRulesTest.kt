/*
 * Checks rules of the local store and of the Directory built on it, with no service behind them.
 * It covers which deletes get queued and which change events and file copies are ignored. It also
 * covers how new items are timestamped, how object lists are filtered, counted and paged, how
 * deleting an object removes its comments and photos, and how photos are cropped to a square.
 * JUnit makes a new instance per test, so dp and dir are built anew for every test from the
 * application's "rules" preferences and files directory.
 */
package com.example.mytrekking

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ObjectRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dp = DataProvider(app, app.getSharedPreferences("rules", 0), app.filesDir)
    private val dir = Directory(dp, APIClient(""))

    @Test
    fun directoryQueuesDeletesOfServiceIdsOnlyAndRefusesUnknownOrder() {
        // Only the all-digit ids are expected in the queue, each paired with "object" or "photo";
        // ids with letters or an underscore leave it unchanged, and an order name getObjects does
        // not know, "distance", must throw.
        for (id in listOf("obj_a1", "101")) dir.deleteObject(id)
        for (id in listOf("101_b2", "111")) dir.deletePhoto(id)
        assertEquals(setOf("101" to "object", "111" to "photo"), dp.getDeleteQueue().toSet())
        assertThrows(Exception::class.java) { dir.getObjects(order = "distance") }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoChangeOfAnotherKindAndCopyOfAMissingFileChangeNothing() {
        val photo = Photo.createNew("1", "p", 7)
        // The create event stores the photo; the update event after it carries a Comment instead
        // of a Photo and must leave the stored comment "p" untouched.
        dir.processChangesItem(ChangesItem(photo.ID).also { it.kind = "photo"; it.eventType = "create"; it.Object = photo })
        dir.processChangesItem(ChangesItem(photo.ID).also { it.kind = "photo"; it.eventType = "update"; it.Object = Comment("c") })
        // Copying from a file that does not exist must not create the target file.
        dp.copyPhotoFile("missing", "", "copy", "")
        assertEquals(listOf("p"), dp.getPhotos("1").map { it.comment })
        assertFalse(dp.checkPhotoFileExists("copy", ""))
    }

    @Test
    fun newItemsAreStampedOnTheTwentyFourHourClock() {
        val saved = java.util.TimeZone.getDefault()
        val utcHour = java.time.LocalTime.now(java.time.ZoneOffset.UTC).hour
        // Picks the whole-hour offset, from -12 to 11, that makes the local hour 15: at 03 UTC (15
        // - 3 + 36) % 24 - 12 = -12, at 20 UTC it gives -5. An hour past noon reads "03" on a
        // 12-hour clock and "15" on a 24-hour one, so the stamps must show the latter.
        val offset = (15 - utcHour + 36) % 24 - 12 // a zone where it is now about 15:00
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT" + (if (offset < 0) "-" else "+") + Math.abs(offset)))
        try {
            val hour = java.text.SimpleDateFormat("HH").format(java.util.Date())
            for (stamp in listOf(Comment.createNew("1", "c", 7).whenAdded, DirectoryObject.createNew("t", 7).whenAdded))
                // Characters 11 and 12 of each stamp must hold the two-digit hour read just above
                // in the same zone.
                assertEquals(hour, stamp.substring(11, 13))
        } finally {
            // Restores the zone so later tests in the same JVM are not shifted.
            java.util.TimeZone.setDefault(saved)
        }
    }

    @Test
    fun dataProviderFiltersListsPendingAndCascadesDeletes() {
        for ((id, kind) in listOf("1" to "usefulbuilding", "2" to "lake", "3" to "mount"))
            dp.saveDirectoryObject(DirectoryObject(id, "O'Neil $kind").also {
                // areaID is id % 2, so objects "1" and "3" are in area 1 and "2" in area 0; only
                // "2" is pending.
                it.kind = kind; it.areaID = id.toInt() % 2; it.pending = id == "2"; it.description = "by the $kind" })
        fun ids(area: Int, filter: String, vararg kinds: String, limit: Int = -1, offset: Int = 0) =
            dp.getDirectoryObjects(limit, offset, area, filter, arrayOf(*kinds), null, "ID").map { it.ID }
        // Area 0 restricts nothing here, and filter text containing an apostrophe must still match
        // the title.
        assertEquals(listOf("1"), ids(0, "O'Neil use"))
        // The filter also matches descriptions, and a listed kind no object has ("pasture") adds
        // nothing.
        assertEquals(listOf("2"), ids(0, "by the", "lake", "pasture"))
        assertEquals(listOf("1", "3"), ids(1, ""))
        // Sorted by ID with no area, kind or text restriction, skipping 2 leaves only "3".
        assertEquals(listOf("3"), ids(0, "", limit = 2, offset = 2))
        // "the" matches the descriptions of both the lake and the mount, so the count is 2.
        assertEquals(2, dp.getDirectoryObjectsCount(0, "the", arrayOf("lake", "mount")))
        assertEquals(listOf("2"), dp.getAllPendingDirectoryObjects().map { it.ID })

        for (o in listOf("1", "3")) {
            dp.saveComment(Comment.createNew(o, "c", 7).also { it.pending = o == "1" })
            dp.savePhoto(Photo.createNew(o, "p", 7).also { it.pending = o == "1" })
        }
        val photo = dp.getPendingPhotos().single()
        dp.savePhotoFromBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), photo.ID, "", null)
        assertEquals("1" to "1", dp.getAllPendingComments().single().objectID to photo.objectID)
        // Deleting object "1" must remove its photo file and its comments and photos, leaving
        // object "3" with one of each.
        dp.deleteDirectoryObject("1")
        assertFalse(dp.checkPhotoFileExists(photo.ID, ""))
        assertEquals(listOf(0, 0, 1, 1), listOf("1", "3").flatMap { listOf(dp.getComments(it).size, dp.getPhotos(it).size) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cropToSquareKeepsTheCentre() {
        // Cropping 400x300 drops 50 columns on each side, so red at (50, 0) lands at (0, 0);
        // cropping 300x400 drops 50 rows top and bottom, so (299, 349) lands at (299, 299).
        val w = TakePhoto.cropToSquare(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { setPixel(50, 0, Color.RED) })
        val t = TakePhoto.cropToSquare(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { setPixel(299, 349, Color.BLUE) })
        assertEquals(listOf(300, 300, Color.RED, 300, 300, Color.BLUE),
            listOf(w.width, w.height, w.getPixel(0, 0), t.width, t.height, t.getPixel(299, 299)))
    }
}
