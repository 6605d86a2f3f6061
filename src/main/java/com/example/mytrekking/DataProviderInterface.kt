/*
 * Declares the app's local storage contract for settings stored as key/value strings, directory
 * objects, a delete queue, offline map files, photos and their image files, comments, areas,
 * weather items, update timestamps and user profiles. Callers work only through these signatures;
 * the implementing class decides how and where data is kept.
 */
package com.example.mytrekking

import android.graphics.Bitmap

import java.io.File
import java.io.IOException
import java.util.ArrayList

interface DataProviderInterface {
    fun getKeyValue(key: String): String
    fun setKeyValue(key: String, value: String)

    /**
     * The annotation lets Java callers catch IOException. Every parameter has a default, so a bare
     * call sends limit 0, offset 0, areaid 0, an empty filter, no kinds, null borders and an empty
     * orderby.
     */
    @Throws(IOException::class)
    fun getDirectoryObjects(
        limit: Int = 0,
        offset: Int = 0,
        areaid: Int = 0,
        filter: String = "",
        kinds: Array<String> = emptyArray(),
        borders: GeoBorders? = null,
        orderby: String = ""
    ): Array<DirectoryObject>

    /**
     * Takes the same area, filter, kinds and borders arguments as getDirectoryObjects, but no
     * limit, offset or orderby.
     */
    @Throws(IOException::class)
    fun getDirectoryObjectsCount(areaid: Int = 0, filter: String = "", kinds: Array<String> = emptyArray(), borders: GeoBorders?=null): Int

    fun saveDirectoryObject(dirObj: DirectoryObject)

    /**
     * The nullable return lets an implementation report an unknown id without throwing.
     */
    fun getDirectoryObject(id: String): DirectoryObject?

    fun addToDeleteQueue(id: String, kind: String)
    /**
     * Each entry is a pair of two strings, the same two values that addToDeleteQueue and
     * removeFromDeleteQueue take.
     */
    fun getDeleteQueue(): Array<Pair<String, String>>
    fun removeFromDeleteQueue(id: String, kind: String)
    fun deleteDirectoryObject(objectid: String)

    fun getAllPendingDirectoryObjects(): Array<DirectoryObject>

    fun cleanExpiredOfflineMap(actual: Array<String>)
    fun deleteOfflineMapFile(mapid: String)

    fun checkOfflineMapFileExists(mapid: String): Boolean
    fun getOfflineMapFileSize(mapid: String): Long
    fun getOfflineMapFile(mapid: String): File
    fun getOfflineMapsStorageDirectory(): File

    fun getPhoto(photoid: String): Photo?
    fun savePhoto(photo: Photo)
    fun getPhotos(objectid: String): Array<Photo>
    fun deletePhoto(photoid: String)
    /**
     * Photo files are addressed by photoid plus a thumbSize string, so one photo can have several
     * files, while deletePhotoFiles takes only the id.
     */
    fun checkPhotoFileExists(photoid: String, thumbSize: String): Boolean

    @Throws(IOException::class)
    fun createTempPhotoFile(): String

    /**
     * The callback is nullable, so callers may pass null when they do not need the path.
     */
    fun savePhotoFromFile(filePath: String, photoid: String, thumbSize: String, callback: OnPhotoFilePathKnown?)
    fun savePhotoFromBitmap(bitmap: Bitmap, photoid: String, thumbSize: String, callback: OnPhotoFilePathKnown?)

    fun savePhotoFromUrl(url: String, photoid: String, thumbSize: String, callback: OnPhotoFilePathKnown?)
    fun copyPhotoFile(srcPhotoID: String, srcThumbSize: String, destPhotoID: String, destThumbSize: String)
    fun getPendingPhotos(): Array<Photo>

    fun getPhotoFilePath(photoid: String, thumbSize: String): String
    fun getPhotoFileBitmap(photoid: String, thumbSize: String): Bitmap?
    fun getMissedPhotoFiles(thumbSize: String, limit: Int = 100): Array<Photo>

    fun deletePhotoFiles(photoid: String)

    fun getComments(objectid: String): Array<Comment>
    fun getComment(commentid: String): Comment?
    fun saveComment(comment: Comment)
    fun deleteComment(commentid: String)
    fun getAllPendingComments(): Array<Comment>

    fun getAreas(): Array<Area>
    fun updateAreas(areas: ArrayList<Area>): Boolean

    fun getWeatherItems(areaid: String): Array<WeatherItem>
    fun updateWeatherItems(areaid: String, items: ArrayList<WeatherItem>): Boolean

    fun getWeatherItem(itemid: String): WeatherItem?

    fun getItemUpdated(key: String): Long
    /**
     * Omitting ts passes 0.
     */
    fun setItemUpdated(key: String, ts: Long = 0)

    fun getUserProfile(userid: String): UserProfile?
    fun saveUserProfile(profile: UserProfile)
    fun deleteUserProfile(userid: String)

    /**
     * Unlike getUserProfile, this never returns null.
     */
    fun getProfileData(): UserProfile
    fun saveProfileData(profile: UserProfile)

    fun getWeatherItemData(itemid: String): Array<WeatherItemState>
    fun saveWeatherItemData(itemID: String, itemStates: Array<WeatherItemState>): Boolean
}
