/*
 * Stores the trekking app's local data in one SQLite database and in files, behind
 * DataProviderInterface. SQLiteOpenHelper calls onCreate or onUpgrade, which run numbered schema
 * steps so that a new install and an upgraded one reach the same tables. Every other method opens
 * the helper's readable or writable database for its own call. Those methods map rows to and from
 * the model classes through the fromCursorTo… helpers. Key/value settings and the signed-in
 * profile go to the SharedPreferences passed in rather than to the database. Photo files sit in a
 * MyTrekking folder under the given files directory, named by photo ID and optional thumbnail
 * size, and offline maps sit in an osmdroid folder on external storage.
 */
package com.example.mytrekking

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * The context goes to the SQLiteOpenHelper constructor, prefs back the key/value and profile
 * methods, and filesDir is the root under which getAppDir creates the photo folder.
 */
class DataProvider(context: Context, prefs: SharedPreferences, filesDir: File) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION), DataProviderInterface {

    private val context: Context
    private var preferences: SharedPreferences
    /**
     * Writes messages for schema creation and upgrades, photo downloads and bitmap save errors.
     */
    private val logger:Logger = Logger()
    /**
     * Used only for the photo folder; offline maps ignore it and resolve against external storage
     * instead.
     */
    private val filesRootDir:File

    /**
     * Shared by getPhotoFileName and deletePhotoFiles, so names are built and matched with the
     * same suffix; changing it leaves files saved under the old suffix unfound and undeleted.
     */
    val photoExtension:String = ".jpg"
    /**
     * Used to build map file names in getOfflineMapFile and, regex-escaped, to recognise them
     * again in cleanExpiredOfflineMap.
     */
    val offlineMapExtension:String = ".sqlite"

    companion object {
        private var DB_NAME = "MyTrekkingDB"
        /**
         * SQLiteOpenHelper compares this with the version stored in the database file: a new file
         * gets onCreate, and a lower stored version gets onUpgrade. Raising it needs a matching
         * branch in onUpgrade and the same step added to onCreate.
         */
        private var DB_VERSION = 6
        /**
         * Table names are spliced into the SQL text, not bound as parameters, in every statement
         * below.
         */
        private var UPDATESTATE_TABLE_NAME = "updates"
        private var AREAS_TABLE_NAME = "areas"
        private var WEATHER_ITEMS_TABLE_NAME = "weatheritems"
        private var WEATHER_STATE_TABLE_NAME = "weatherstate"
        private var DIRECTORY_TABLE_NAME = "objects"
        private var COMMENTS_TABLE_NAME = "comments"
        private var PHOTOS_TABLE_NAME = "photos"
        private var USERS_TABLE_NAME = "users"
        private var DELETEQUEUE_TABLE_NAME = "deletequeue"
    }

    init {
        this.context = context
        this.preferences = prefs
        this.filesRootDir = filesDir
    }

    /**
     * Runs all four steps in order on a new database. Step 3 alters tables made in step 2, so the
     * order matters, and the result must equal what onUpgrade reaches from any older version.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        logger.log("Create DB")
        dbCreateStep1(db)
        dbCreateStep2(db)
        dbCreateStep3(db)
        dbCreateStep4(db)
    }

    /**
     * Applies only the steps an older schema lacks, each guard keyed to the version that
     * introduced it. From version 1 it runs steps 2, 3 and 4; from 2 to 4 it runs steps 3 and 4;
     * from 5 it runs only step 4. Step 1 never reruns because its tables exist from version 1 on.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        logger.log("Updating table from " + oldVersion + " to " + newVersion)
        if(oldVersion == 1) {
            dbCreateStep2(db)
        }
        // Step 3 adds columns with ALTER TABLE, which SQLite rejects for a column that already
        // exists, so it must run exactly once per database.
        if (oldVersion < 5) {
            dbCreateStep3(db)
        }

        if (oldVersion < 6) {
            dbCreateStep4(db)
        }

    }

    /**
     * Creates the update-time, area, weather-item and weather-state tables with plain CREATE TABLE
     * and no IF NOT EXISTS, so it may only run on a database that lacks them.
     */
    private fun dbCreateStep1(db: SQLiteDatabase?) {

        val CREATE_TABLE_UPDATES =
                "CREATE TABLE " + UPDATESTATE_TABLE_NAME + " (Key TEXT PRIMARY KEY, UpdateTime Int)"
        db?.execSQL(CREATE_TABLE_UPDATES)

        val CREATE_TABLE_AREAS =
            "CREATE TABLE " + AREAS_TABLE_NAME + " (ID TEXT PRIMARY KEY, Title TEXT)"
        db?.execSQL(CREATE_TABLE_AREAS)

        val CREATE_TABLE_WEATHER_ITEMS =
                "CREATE TABLE " + WEATHER_ITEMS_TABLE_NAME + " (ID TEXT PRIMARY KEY, Areaid TEXT, Title TEXT)"
        db?.execSQL(CREATE_TABLE_WEATHER_ITEMS)

        val CREATE_TABLE_WEATHER_STATE =
            "CREATE TABLE " + WEATHER_STATE_TABLE_NAME + " (ID TEXT PRIMARY KEY, Itemid TEXT KEY, Data TEXT)"
        db?.execSQL(CREATE_TABLE_WEATHER_STATE)

    }

    /**
     * Creates the directory, comments, photos and users tables. Each keys on a text ID, so the
     * replace calls later act as insert-or-overwrite by that ID.
     */
    private fun dbCreateStep2(db: SQLiteDatabase?) {

        val CREATE_TABLE_DIRECTORY =
                "CREATE TABLE " + DIRECTORY_TABLE_NAME + " (ID TEXT PRIMARY KEY, Title TEXT, Description TEXT, Kind TEXT, Latitude DOUBLE, Longitude DOUBLE, UserID INT, WhenAdded TEXT, Altitude Int, AreaID Int)"
        db?.execSQL(CREATE_TABLE_DIRECTORY)

        val CREATE_TABLE_COMMENTS =
            "CREATE TABLE " + COMMENTS_TABLE_NAME + " (ID TEXT PRIMARY KEY, Text TEXT, UserID Int, WhenAdded TEXT, ObjectID TEXT)"
        db?.execSQL(CREATE_TABLE_COMMENTS)

        val CREATE_TABLE_PHOTOS =
                "CREATE TABLE " + PHOTOS_TABLE_NAME + " (ID TEXT PRIMARY KEY, Comment Text, UserID Int, WhenAdded TEXT, ObjectID TEXT)"
        db?.execSQL(CREATE_TABLE_PHOTOS)

        val CREATE_TABLE_USERS =
                "CREATE TABLE " + USERS_TABLE_NAME + " (ID TEXT PRIMARY KEY, Name TEXT, Email TEXT )"
        db?.execSQL(CREATE_TABLE_USERS)

    }

    /**
     * Adds the Pending flag, default 0, which the pending queries and the fromCursorTo… mappers
     * read; rows that existed before the upgrade start as not pending.
     */
    private fun dbCreateStep3(db: SQLiteDatabase?) {
        val ALTER_TABLE_OBJECTS = "ALTER TABLE $DIRECTORY_TABLE_NAME ADD COLUMN Pending INTEGER DEFAULT 0"
        db?.execSQL(ALTER_TABLE_OBJECTS)
        val ALTER_TABLE_COMMENTS = "ALTER TABLE $COMMENTS_TABLE_NAME ADD COLUMN Pending INTEGER DEFAULT 0"
        db?.execSQL(ALTER_TABLE_COMMENTS)
        val ALTER_TABLE_PHOTOS = "ALTER TABLE $PHOTOS_TABLE_NAME ADD COLUMN Pending INTEGER DEFAULT 0"
        db?.execSQL(ALTER_TABLE_PHOTOS)
    }

    /**
     * Backs addToDeleteQueue, getDeleteQueue and removeFromDeleteQueue.
     */
    private fun dbCreateStep4(db: SQLiteDatabase?) {
        //ID - must to avoid dublications
        val CREATE_TABLE_QUEUE =
            "CREATE TABLE " + DELETEQUEUE_TABLE_NAME + " (ID TEXT PRIMARY KEY, ItemID TEXT, Kind TEXT )"
        db?.execSQL(CREATE_TABLE_QUEUE)
    }


    /**
     * Returns an empty string for a key that was never set; getProfileData relies on this for
     * missing profile fields.
     */
    override fun getKeyValue(key: String): String
    {
        return preferences.getString(key, "")
    }

    override fun setKeyValue(key: String, value: String) {
        val editor = preferences.edit()
        editor.putString(key, value)
        // commit writes synchronously and blocks until the value is stored, unlike apply; its
        // boolean result is ignored.
        editor.commit()
    }

    /**
     * Empties the eight data tables but leaves the delete queue, the preferences, the photo files
     * and the map files untouched. The tables themselves stay, so no schema step is needed
     * afterwards.
     */
    fun cleanDatabase() {
        val db = this.writableDatabase

        db.execSQL("DELETE FROM " + UPDATESTATE_TABLE_NAME);
        db.execSQL("DELETE FROM " + AREAS_TABLE_NAME);
        db.execSQL("DELETE FROM " + WEATHER_ITEMS_TABLE_NAME);
        db.execSQL("DELETE FROM " + WEATHER_STATE_TABLE_NAME);
        db.execSQL("DELETE FROM " + DIRECTORY_TABLE_NAME);
        db.execSQL("DELETE FROM " + COMMENTS_TABLE_NAME);
        db.execSQL("DELETE FROM " + PHOTOS_TABLE_NAME);
        db.execSQL("DELETE FROM " + USERS_TABLE_NAME);
    }

    /**
     * Keeps one row per key, because Key is the primary key and replace overwrites that row. A ts
     * of 0 or less stores GetCurrentTime() instead, so setItemUpdated(k, 0) stamps the present
     * moment.
     */
    override fun setItemUpdated(key: String, ts: Long) {
        val db = this.writableDatabase
        val tsLong:Long
        if(ts>0)
            tsLong = ts
        else tsLong = GetCurrentTime()
        val values = ContentValues()
        values.put("Key", key)
        values.put("UpdateTime", tsLong)
        db.replace(UPDATESTATE_TABLE_NAME, null, values)
    }

    /**
     * Returns 0 when the key has never been recorded, so callers can treat 0 as never updated.
     */
    override fun getItemUpdated(key: String): Long {
        val db = this.readableDatabase
        var res:Long = 0
        val selectQuery = "SELECT  UpdateTime FROM $UPDATESTATE_TABLE_NAME WHERE `Key` = ?"
        // use closes the cursor even when reading throws.
        db.rawQuery(selectQuery, arrayOf(key)).use {
            if (it.moveToFirst()) {
                res = it.getLong(0)
            }
        }
        return res
    }

    /**
     * Stores the signed-in profile in preferences under userid, username and useremail. This is
     * separate from the users table that saveUserProfile writes.
     */
    override fun saveProfileData(profile: UserProfile) {
        setKeyValue("userid", profile.ID)
        setKeyValue("username", profile.name)
        setKeyValue("useremail", profile.email)
    }

    override fun getProfileData(): UserProfile {
        return UserProfile(getKeyValue("userid"), getKeyValue("username"), getKeyValue("useremail"))
    }

    /**
     * Upserts each area by ID, and areas absent from the list stay in the table, unlike
     * updateWeatherItems, which clears first. The method always returns true.
     */
    override fun updateAreas(areas: ArrayList<Area>):Boolean {
        val db = this.writableDatabase
        areas.forEach { area ->
            val values = ContentValues()
            values.put("ID", area.ID)
            values.put("Title", area.Title)
            db.replace(AREAS_TABLE_NAME, null, values)
        }
        return true;
    }

    /**
     * Returns every stored area in table order, or an empty array when no cursor comes back.
     */
    override fun getAreas():Array<Area> {
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + AREAS_TABLE_NAME
        val cursor = db.rawQuery(selectALLQuery, null)
        if(cursor!=null) {
            // The array is sized from cursor.count and filled by index, so every placeholder is
            // overwritten. With zero rows the array is empty and moveToFirst is false.
            val items:Array<Area> = Array(cursor.count){Area("","")}
            if (cursor.moveToFirst()) {
                var i = 0
                do {
                    val ID = cursor.getString(cursor.getColumnIndex("ID"))
                    val Title = cursor.getString(cursor.getColumnIndex("Title"))
                    val item = Area(ID, Title)
                    items[i] = item
                    i++
                } while (cursor.moveToNext())
            }
            cursor.close()
            return items
        }
        else
        {
            val items:Array<Area> = emptyArray()
            return items
        }

    }

    /**
     * Replaces the whole item list of one area. Deleting by Areaid first drops items missing from
     * the new list, and each item is then written under the given areaid, whatever area it carries
     * itself.
     */
    override fun updateWeatherItems(areaid: String, items: ArrayList<WeatherItem>):Boolean {
        val db = this.writableDatabase
        db.delete(WEATHER_ITEMS_TABLE_NAME, "Areaid = ?", arrayOf(areaid))
        items.forEach { item ->
            val values = ContentValues()
            values.put("ID", item.ID)
            values.put("Areaid", areaid)
            values.put("Title", item.title)
            db.replace(WEATHER_ITEMS_TABLE_NAME, null, values)
        }
        return true;
    }

    /**
     * Lists one area's weather items, built the same way as getAreas.
     */
    override fun getWeatherItems(areaid: String):Array<WeatherItem> {
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + WEATHER_ITEMS_TABLE_NAME + " WHERE Areaid = ?"
        val cursor = db.rawQuery(selectALLQuery, arrayOf(areaid))
        if(cursor!=null) {
            val items:Array<WeatherItem> = Array(cursor.count){WeatherItem("","","")}
            if (cursor.moveToFirst()) {
                var i = 0
                do {
                    val ID: String = cursor.getString(cursor.getColumnIndex("ID"))
                    val areaID: String = cursor.getString(cursor.getColumnIndex("Areaid"))
                    val title: String = cursor.getString(cursor.getColumnIndex("Title"))
                    val wi: WeatherItem = WeatherItem(ID, areaID, title)
                    items[i] = wi
                    i++
                } while (cursor.moveToNext())
            }
            cursor.close()
            return items
        }
        else
        {
            val items:Array<WeatherItem> = emptyArray()
            return items
        }
    }

    /**
     * Returns null when no row matches. Columns are read by position, so they must follow the
     * order of the SELECT list.
     */
    override fun getWeatherItem(itemid: String): WeatherItem? {
        var res:WeatherItem? = null
        val db = this.readableDatabase
        val selectQuery = "SELECT ID, Areaid, Title FROM " + WEATHER_ITEMS_TABLE_NAME + " WHERE ID = ?"
        db.rawQuery(selectQuery, arrayOf(itemid)).use {
            if (it.moveToFirst()) {

                val ID = it.getString(0)
                val areaID = it.getString(1)
                val title = it.getString(2)

                res = WeatherItem(ID, areaID, title)
            }
        }
        return res
    }

    /**
     * Replaces all stored states of one item. Each state gets the composite ID itemID_stateID, so
     * item w1 with state 3 gives w1_3. Data holds the text from getAsString, which
     * getWeatherItemData turns back with initFromString.
     */
    override fun saveWeatherItemData(itemID: String, itemStates: Array<WeatherItemState>): Boolean {
        val db = this.writableDatabase
        db.delete(WEATHER_STATE_TABLE_NAME, "Itemid = ?", arrayOf(itemID))

        itemStates.forEach { itemState ->
            val values = ContentValues()
            values.put("ID", itemID + "_" + itemState.ID)
            values.put("Itemid", itemID)
            values.put("Data", itemState.getAsString())
            // Uses insert rather than replace because the delete above has already cleared this
            // item's rows.
            db.insert(WEATHER_STATE_TABLE_NAME, null, values)
        }
        return true
    }

    /**
     * Returns the item's states in table order, decoded from Data; an item with no rows yields an
     * empty array.
     */
    override fun getWeatherItemData(itemid: String): Array<WeatherItemState> {
        var res:Array<WeatherItemState> = emptyArray()
        val db = this.readableDatabase
        val selectALLQuery = "SELECT Data FROM " + WEATHER_STATE_TABLE_NAME + " WHERE Itemid = ?"
        val cursor = db.rawQuery(selectALLQuery, arrayOf(itemid))
        if(cursor!=null) {
            val items:ArrayList<WeatherItemState> = ArrayList<WeatherItemState>()
            if (cursor.moveToFirst()) {
                do {
                    val data: String = cursor.getString(0)
                    items.add(WeatherItemState.initFromString(data))
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = items.toTypedArray()
        }
        return res
    }

    /**
     * Upserts by ID, overwriting every column of an existing row, Pending included.
     */
    override fun saveDirectoryObject(dirObj: DirectoryObject) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put("ID", dirObj.ID)
        values.put("Title", dirObj.title)
        values.put("Description", dirObj.description)
        values.put("Kind", dirObj.kind)
        values.put("Latitude", dirObj.latitude)
        values.put("Longitude", dirObj.longitude)
        values.put("UserID", dirObj.userID)
        values.put("WhenAdded", dirObj.whenAdded)
        values.put("Altitude", dirObj.altitude)
        values.put("AreaID", dirObj.areaID)
        // The Boolean is stored as 1 or 0, and the mappers turn it back with ==1.
        values.put("Pending", dirObj.pending)
        db.replace(DIRECTORY_TABLE_NAME, null, values)
    }

    /**
     * Upserts by ID with the same overwrite behaviour as saveDirectoryObject.
     */
    override fun saveComment(comment: Comment) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put("ID", comment.ID)
        values.put("Text", comment.text)
        values.put("UserID", comment.userID)
        values.put("WhenAdded", comment.whenAdded)
        values.put("ObjectID", comment.objectID)
        values.put("Pending", comment.pending)
        db.replace(COMMENTS_TABLE_NAME, null, values)
    }

    /**
     * Stores only the photo's record; the savePhotoFrom… methods write the image file separately
     * under the same ID.
     */
    override fun savePhoto(photo: Photo) {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("ID", photo.ID)
        values.put("Comment", photo.comment)
        values.put("UserID", photo.userID)
        values.put("WhenAdded", photo.whenAdded)
        values.put("ObjectID", photo.objectID)
        values.put("Pending", photo.pending)
        db.replace(PHOTOS_TABLE_NAME, null, values)
    }

    /**
     * Writes the users table read by getUserProfile; it is unrelated to the preference-based
     * saveProfileData.
     */
    override fun saveUserProfile(profile: UserProfile) {
        val db = this.writableDatabase

        val values = ContentValues()
        values.put("ID", profile.ID)
        values.put("Name", profile.name)
        values.put("Email", profile.email)
        db.replace(USERS_TABLE_NAME, null, values)
    }


    override fun getDirectoryObject(id: String): DirectoryObject? {
        var res:DirectoryObject? = null
        val db = this.readableDatabase
        val selectQuery = "SELECT * FROM " + DIRECTORY_TABLE_NAME + " WHERE ID = ?"
        db.rawQuery(selectQuery, arrayOf(id)).use {
            if (it.moveToFirst()) {
                res = fromCursorToDirectoryObject(it)
            }
        }
        return res
    }

    /**
     * Maps the current row by column name, so it fits any SELECT * on the directory table. The
     * cursor must already sit on a row, and the Pending column from step 3 must exist.
     */
    private fun fromCursorToDirectoryObject(cursor: Cursor ): DirectoryObject {
        val ID = cursor.getString(cursor.getColumnIndex("ID"))
        val title = cursor.getString(cursor.getColumnIndex("Title"))
        val dirObj:DirectoryObject = DirectoryObject(ID, title)
        dirObj.description = cursor.getString(cursor.getColumnIndex("Description"))
        dirObj.kind = cursor.getString(cursor.getColumnIndex("Kind"))
        dirObj.latitude = cursor.getDouble(cursor.getColumnIndex("Latitude"))
        dirObj.longitude = cursor.getDouble(cursor.getColumnIndex("Longitude"))
        dirObj.userID = cursor.getInt(cursor.getColumnIndex("UserID"))
        dirObj.whenAdded = cursor.getString(cursor.getColumnIndex("WhenAdded"))
        dirObj.altitude = cursor.getInt(cursor.getColumnIndex("Altitude"))
        dirObj.areaID = cursor.getInt(cursor.getColumnIndex("AreaID"))
        dirObj.pending  = cursor.getInt(cursor.getColumnIndex("Pending"))==1
        return dirObj
    }

    /**
     * Sorts by WhenAdded, which is a TEXT column, so the order follows string comparison of the
     * stored values.
     */
    override fun getComments(objectid: String): Array<Comment> {
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + COMMENTS_TABLE_NAME + " WHERE ObjectID = ? ORDER BY WhenAdded"
        val cursor = db.rawQuery(selectALLQuery, arrayOf(objectid))
        return getCommentsArray(cursor)
    }

    override fun getComment(commentid: String): Comment? {
        var res:Comment? = null
        val db = this.readableDatabase
        val selectQuery = "SELECT * FROM " + COMMENTS_TABLE_NAME + " WHERE ID = ?"
        db.rawQuery(selectQuery, arrayOf(commentid)).use {
            if (it.moveToFirst()) {
                res = fromCursorToCommentObject(it)
            }
        }
        return res
    }

    /**
     * Returns comments still flagged Pending=1, in table order.
     */
    override fun getAllPendingComments(): Array<Comment> {
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + COMMENTS_TABLE_NAME + " WHERE Pending=1"
        val cursor = db.rawQuery(selectALLQuery, arrayOf())
        return getCommentsArray(cursor)
    }

    /**
     * pending is true only for the stored value 1; any other value reads as false.
     */
    private fun fromCursorToCommentObject (cursor: Cursor):Comment{
        val ID = cursor.getString(cursor.getColumnIndex("ID"))
        val obj:Comment = Comment(ID)
        obj.userID = cursor.getInt(cursor.getColumnIndex("UserID"))
        obj.whenAdded = cursor.getString(cursor.getColumnIndex("WhenAdded"))
        obj.objectID = cursor.getString(cursor.getColumnIndex("ObjectID"))
        obj.text = cursor.getString(cursor.getColumnIndex("Text"))
        obj.pending = cursor.getInt(cursor.getColumnIndex("Pending"))==1
        return obj
    }

    /**
     * Drains and closes the cursor it receives, so callers must not use it afterwards. A null
     * cursor gives an empty array.
     */
    private fun getCommentsArray(cursor: Cursor?):Array<Comment> {
        val res:Array<Comment>

        if(cursor!=null)
        {
            val comments:ArrayList<Comment> = ArrayList<Comment>()
            if (cursor.moveToFirst()) {
                do {
                    val comment = fromCursorToCommentObject(cursor)
                    comments.add(comment)
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = comments.toTypedArray()
        }
        else
        {
            res = emptyArray()
        }
        return res
    }

    /**
     * Returns the photo records attached to one object; deleteDirectoryObject walks this list to
     * remove each photo's files.
     */
    override fun getPhotos(objectid: String): Array<Photo> {
        var res:Array<Photo> = emptyArray()
        val photos:ArrayList<Photo> = ArrayList<Photo>()
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + PHOTOS_TABLE_NAME + " WHERE ObjectID = ?"
        val cursor = db.rawQuery(selectALLQuery, arrayOf(objectid))
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    val photo = fromCursorToPhotoObject(cursor)
                    photos.add(photo)
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = photos.toTypedArray()
        }
        return res
    }

    override fun getPhoto(photoid: String): Photo? {
        var res:Photo? = null
        val db = this.readableDatabase
        val selectQuery = "SELECT * FROM " + PHOTOS_TABLE_NAME + " WHERE ID = ?"
        db.rawQuery(selectQuery, arrayOf(photoid)).use {
            if (it.moveToFirst()) {
                res = fromCursorToPhotoObject(it)
            }
        }
        return res
    }

    /**
     * Returns photos still flagged Pending = 1, in table order.
     */
    override fun getPendingPhotos(): Array<Photo> {
        var res:Array<Photo> = emptyArray()
        val photos:ArrayList<Photo> = ArrayList<Photo>()
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + PHOTOS_TABLE_NAME + " WHERE Pending = 1"
        val cursor = db.rawQuery(selectALLQuery, arrayOf())
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    val photo = fromCursorToPhotoObject(cursor)
                    photos.add(photo)
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = photos.toTypedArray()
        }
        return res
    }

    private fun fromCursorToPhotoObject (cursor: Cursor):Photo{
        val ID = cursor.getString(cursor.getColumnIndex("ID"))
        val obj:Photo = Photo(ID)
        obj.userID = cursor.getInt(cursor.getColumnIndex("UserID"))
        obj.whenAdded = cursor.getString(cursor.getColumnIndex("WhenAdded"))
        obj.objectID = cursor.getString(cursor.getColumnIndex("ObjectID"))
        obj.comment = cursor.getString(cursor.getColumnIndex("Comment"))
        obj.pending = cursor.getInt(cursor.getColumnIndex("Pending"))==1
        return obj
    }

    /**
     * Removes only the comment row; nothing is added to the delete queue here.
     */
    override fun deleteComment(commentid: String) {
        val db = this.writableDatabase
        db.delete(COMMENTS_TABLE_NAME, "ID = ?", arrayOf(commentid))
    }

    /**
     * Deletes the record, then every file for that ID, both full size and thumbnails, through
     * deletePhotoFiles.
     */
    override fun deletePhoto(photoid: String) {
        val db = this.writableDatabase
        db.delete(PHOTOS_TABLE_NAME, "ID = ?", arrayOf(photoid))
        deletePhotoFiles(photoid)
    }

    /**
     * Removes the object, its photos together with their files, and its comments. getPhotos still
     * finds the photos after the object row is gone, because photos are selected by ObjectID
     * alone. The later bulk delete on ObjectID then finds nothing left, because deletePhoto has
     * already removed each row.
     */
    override fun deleteDirectoryObject(objectid: String) {
        val db = this.writableDatabase
        db.delete(DIRECTORY_TABLE_NAME, "ID = ?", arrayOf(objectid))

        //delete photos
        getPhotos(objectid).forEach { photo ->
            deletePhoto(photo.ID)
        }
        db.delete(PHOTOS_TABLE_NAME, "ObjectID = ?", arrayOf(objectid))

        //delete comments
        db.delete(COMMENTS_TABLE_NAME, "ObjectID = ?", arrayOf(objectid))
    }

    override fun deleteUserProfile(userid: String) {
        val db = this.writableDatabase
        db.delete(USERS_TABLE_NAME, "ID = ?", arrayOf(userid))
    }

    /**
     * Doubles single quotes and strips the outer quotes that sqlEscapeString adds, so the result
     * fits inside a literal the caller quotes itself: the input it's becomes it''s. Percent and
     * underscore keep their LIKE wildcard meaning.
     */
    private fun escapeString(str:String):String{
        var escstr = DatabaseUtils.sqlEscapeString(str)
        escstr = escstr.removePrefix("'")
        escstr = escstr.removeSuffix("'")
        return escstr
    }

    /**
     * Returns directory objects still flagged Pending=1, in table order.
     */
    override fun getAllPendingDirectoryObjects(): Array<DirectoryObject> {
        val objects:ArrayList<DirectoryObject> = ArrayList<DirectoryObject>()
        var res = emptyArray<DirectoryObject>()
        val db = this.readableDatabase
        val selectALLQuery = "SELECT * FROM " + DIRECTORY_TABLE_NAME + " WHERE Pending=1"
        val cursor = db.rawQuery(selectALLQuery, null)
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    val dirObj:DirectoryObject = fromCursorToDirectoryObject(cursor)
                    objects.add(dirObj)
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = objects.toTypedArray()
        }
        return res;
    }


    /**
     * Builds one SELECT from optional conditions joined with AND: an areaid above 0 filters
     * AreaID, a non-empty filter matches Title or Description, and a non-empty kinds array
     * restricts Kind. With none of them, all rows qualify. orderby is appended as given.
     */
    @Throws(IOException::class)
    override fun getDirectoryObjects(limit: Int, offset: Int, areaid:Int, filter:String, kinds:Array<String>, borders: GeoBorders?, orderby:String):Array<DirectoryObject> {
        val objects:ArrayList<DirectoryObject> = ArrayList<DirectoryObject>()
        var res = emptyArray<DirectoryObject>()
        val db = this.readableDatabase
        var selectALLQuery = "SELECT * FROM " + DIRECTORY_TABLE_NAME

        val conditions:ArrayList<String> = ArrayList<String>()
        if(areaid>0)
        {
            conditions.add("AreaID = " + areaid.toString())
        }

        if(filter != "") {
            // The escaped filter is wrapped in % on both sides, so the filter lake matches any
            // title or description that contains lake.
            val sqlfilter = "(Title LIKE '%" + escapeString(filter) + "%' OR Description LIKE '%" + escapeString(filter) + "%')"
            conditions.add(sqlfilter)
        }
        if(kinds.size>0) {
            // Each kind is escaped and quoted, so the kinds hut and peak give Kind IN
            // ('hut','peak').
            val sqlfilter = "Kind IN ('" + kinds.joinToString("','") { escapeString(it) } + "')"
            conditions.add(sqlfilter)
        }

        if(conditions.size>0)
        {
            selectALLQuery += " WHERE "+conditions.joinToString(" AND ")
        }

        if(orderby !="") selectALLQuery += " ORDER BY " + orderby

        // Limits from 1 to 1000 and -1 pass through unchanged; anything else, including 0 and
        // values above 1000, becomes 1000. So limit 50 stays 50 and limit 5000 becomes 1000.
        var sqllimit:Int
        if(limit <=1000 && (limit >= 1 || limit == -1))
            sqllimit = limit
        else sqllimit = 1000
        val sqloffset:Int = offset

        // -1 means no LIMIT clause at all, and then the offset is ignored. Otherwise the SQLite
        // form LIMIT offset,count applies, so offset 20 and limit 10 give LIMIT 20,10, which
        // returns rows 21 to 30.
        if (sqllimit == -1) sqllimit = 0 //no limit at all
        if (sqllimit > 0) selectALLQuery += " LIMIT " + sqloffset.toString() + "," + sqllimit.toString()

        val cursor = db.rawQuery(selectALLQuery, null)
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    val dirObj:DirectoryObject = fromCursorToDirectoryObject(cursor)
                    objects.add(dirObj)
                } while (cursor.moveToNext())
            }
            cursor.close()
            res = objects.toTypedArray()
        }
        return res;
    }

    /**
     * Uses the same WHERE conditions as getDirectoryObjects, without ORDER BY or LIMIT, so a
     * caller can page through the total. A change to one condition list must be made in both.
     */
    @Throws(IOException::class)
    override fun getDirectoryObjectsCount(areaid:Int, filter:String, kinds:Array<String>, borders: GeoBorders?):Int {
        var res:Int = 0
        val db = this.readableDatabase
        var selectQuery = "SELECT count(*) as c FROM " + DIRECTORY_TABLE_NAME

        val conditions:ArrayList<String> = ArrayList<String>()
        if(areaid>0)
        {
            conditions.add("AreaID = " + areaid.toString())
        }

        if(filter != "") {
            val sqlfilter = "(Title LIKE '%" + escapeString(filter) + "%' OR Description LIKE '%" + escapeString(filter) + "%')"
            conditions.add(sqlfilter)
        }

        if(kinds.size>0) {
            val sqlfilter = "Kind IN ('" + kinds.joinToString("','") { escapeString(it) } + "')"
            conditions.add(sqlfilter)
        }

        if(conditions.size>0)
        {
            selectQuery += " WHERE "+conditions.joinToString(" AND ")
        }

        db.rawQuery(selectQuery, null).use {
            if (it.moveToFirst()) {
                res = it.getInt(0)
            }
        }
        return res
    }

    /**
     * Creates the MyTrekking folder on first use. mkdir makes only this last level, so
     * filesRootDir must already exist; its result is ignored.
     */
    private fun getAppDir():File{
        val dir = File(this.filesRootDir, "MyTrekking")
        if(!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    /**
     * Builds photoid.jpg for the full image or photoid_size.jpg for a thumbnail, so p7 with size
     * 200 gives p7_200.jpg. deletePhotoFiles matches these same two shapes.
     */
    private  fun getPhotoFileName(photoid:String, thumbSize:String):String{
        var fname = photoid
        if(thumbSize!="") fname = fname + "_" + thumbSize
        fname = fname + photoExtension
        return fname
    }


    /**
     * Downloads on the calling thread and reports through the callback: OnPathKnown with the
     * absolute path on success, OnFail with a message otherwise. Any exception, from the network
     * or the file, lands in the catch and becomes OnFail. With a null callback the only visible
     * result is the file itself.
     */
    override fun savePhotoFromUrl(photoUrl: String, photoid: String, thumbSize:String, callback: OnPhotoFilePathKnown?) {
        val photoFile = File(getAppDir(), getPhotoFileName(photoid, thumbSize));
        try {
            val url = URL(photoUrl)
            logger.log("Download photo " + photoUrl)

            val connection = url.openConnection()
            connection.connect()
            //input stream to read file
            val input = BufferedInputStream(url.openStream(), 8192)
            //Output stream
            val output = FileOutputStream(photoFile.absolutePath)
            // Copies in chunks of 1024 bytes until read returns -1 at the end of the stream. A
            // read may return fewer bytes, so only the first count bytes of each chunk are
            // written.
            val data = ByteArray(1024)
            var count = input.read(data)
            while(count != -1) {
                //writing data to file
                output.write(data, 0, count);
                count = input.read(data)
            }
            output.flush()
            output.close()
            input.close()
            if(photoFile.exists() == false)
            {
                if (callback != null) {
                    callback.OnFail("Error: File not found after save at " + photoFile.absoluteFile)
                }
                return
            }
            // An empty result is deleted, so checkPhotoFileExists and getMissedPhotoFiles treat
            // the photo as still missing.
            if(photoFile.length() == 0L)
            {
                photoFile.delete()
                if (callback != null) {
                    callback.OnFail("Error: Downloaded file has empty size " + photoFile.absoluteFile)
                }
                return
            }
            if (callback != null) {
                callback.OnPathKnown(photoFile.absolutePath, true)
            }
        }
        catch(e:Exception)
        {
            if (callback != null) {
                callback.OnFail("Error: " + e.message + " " + photoFile.absoluteFile)
            }
        }
    }

    /**
     * Copies a local file into the photo folder, overwriting any earlier copy. It applies the same
     * existence and empty-size checks and the same callback behaviour as savePhotoFromUrl. A
     * missing source becomes OnFail through the thrown exception.
     */
    override fun savePhotoFromFile(filePath: String, photoid: String, thumbSize:String, callback: OnPhotoFilePathKnown?) {
        val photoFile = File(getAppDir(), getPhotoFileName(photoid, thumbSize));
        try {
            val srcFile = File(filePath)
            if(srcFile.exists() == false) throw Exception("Source file not found")
            srcFile.copyTo(photoFile, true)
            if(photoFile.exists() == false)
            {
                if (callback != null) {
                    callback.OnFail("Error: File not found after save at " + photoFile.absoluteFile)
                }
                return
            }
            if(photoFile.length() == 0L)
            {
                photoFile.delete()
                if (callback != null) {
                    callback.OnFail("Error: Downloaded file has empty size " + photoFile.absoluteFile)
                }
                return
            }
            if (callback != null) {
                callback.OnPathKnown(photoFile.absolutePath, true)
            }
        }
        catch(e:Exception)
        {
            if (callback != null) {
                callback.OnFail("Error: " + e.message + " " + photoFile.absoluteFile)
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100. Unlike the other two savers, it does not check
     * the written file for existence or size; exceptions are logged and passed to OnFail.
     */
    override fun savePhotoFromBitmap(bitmap: Bitmap, photoid: String, thumbSize:String, callback: OnPhotoFilePathKnown?) {
        val root = getAppDir()

        val fileName = getPhotoFileName(photoid, thumbSize);

        try {
            val destinationFile = File(root, fileName)
            val out = FileOutputStream(destinationFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out.flush()
            out.close()
            if (callback != null) {
                callback.OnPathKnown(destinationFile.absolutePath, true)
            }
        } catch (e: Exception) {
            logger.log("Exception " + e.toString())
            if (callback != null) {
                callback.OnFail("Error: " + e.message)
            }
        }
    }

    /**
     * Decodes at full resolution with no density scaling and 4 bytes per pixel. The path comes
     * from getPhotoFilePath, so a missing thumbnail falls back to the full image. The result is
     * null when neither file exists or decoding fails.
     */
    override fun getPhotoFileBitmap(photoid: String, thumbSize:String): Bitmap? {
        val photoFile = getPhotoFilePath(photoid, thumbSize)
        val bmp = BitmapFactory.Options()
        bmp.inScaled = false
        bmp.inPreferredConfig= Bitmap.Config.ARGB_8888
        return BitmapFactory.decodeFile(photoFile, bmp)
    }

    /**
     * With an empty destThumbSize the bitmap is saved as is. Otherwise it passes through
     * TakePhoto.cropToSquare and is scaled to a square of that many pixels, so 200 gives 200×200.
     * The method returns quietly when the source cannot be decoded, and toInt throws if
     * destThumbSize is not a number.
     */
    override fun copyPhotoFile(srcPhotoID:String, srcThumbSize:String, destPhotoID:String, destThumbSize:String) {
        var bitmap = getPhotoFileBitmap(srcPhotoID, srcThumbSize) ?: return
        if(destThumbSize != "") {
            bitmap = TakePhoto.cropToSquare(bitmap)
            val thumbSize = destThumbSize.toInt()
            bitmap = Bitmap.createScaledBitmap(bitmap, thumbSize, thumbSize, false)
        }
        // The null callback means the caller gets no report of success or failure.
        savePhotoFromBitmap(bitmap, destPhotoID, destThumbSize, null)
    }

    /**
     * Returns the absolute path of an existing file. A missing thumbnail falls back once to the
     * full-size name, and an empty string means neither exists: p7 with size 200 tries p7_200.jpg,
     * then p7.jpg.
     */
    override fun getPhotoFilePath(photoid:String, thumbSize:String):String{
        val filePath = File(getAppDir(), getPhotoFileName(photoid, thumbSize))
        if(filePath.exists()) {
            return filePath.absolutePath
        }
        else {
            // fall back to the full-size photo when the thumbnail is missing
            if(thumbSize != "") return getPhotoFilePath(photoid, "")
        }
        return ""
    }

    /**
     * Checks only the exact name, with no fallback to the full image, unlike getPhotoFilePath.
     */
    override fun checkPhotoFileExists(photoid: String, thumbSize:String):Boolean{
        val filePath = File(getAppDir(), getPhotoFileName(photoid, thumbSize))
        return filePath.exists()
    }

    /**
     * Creates an empty file in the external storage root, named from the prefix, generated
     * characters and .jpg, and returns its path. It throws IOException when the file cannot be
     * created.
     */
    @Throws(IOException::class)
    override fun createTempPhotoFile(): String {

        val imageFileName = "photo_temp_file_"
        val storageDir: File = Environment.getExternalStorageDirectory()
        val image = File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        return image.absolutePath
    }


    /**
     * Collects photos whose file for thumbSize is absent. It scans the table in pages of 1000 rows
     * until limit photos are found or a page comes back empty. With limit 5 and the fifth missing
     * file on row 1200, it reads page one fully and then stops partway through page two.
     */
    override fun getMissedPhotoFiles(thumbSize: String, limit: Int): Array<Photo> {
        val res:ArrayList<Photo> = ArrayList<Photo>()
        val db = this.readableDatabase;
        val sqllimit:Int = 1000
        var sqloffset:Int = 0
        do {
            val selectALLQuery = "SELECT * FROM " + PHOTOS_TABLE_NAME + " LIMIT " + sqloffset.toString() + "," + sqllimit.toString()
            sqloffset += sqllimit
            val cursor = db.rawQuery(selectALLQuery, null)
            if(cursor!=null) {
                if (cursor.moveToFirst()) {
                    do {
                        val photo = fromCursorToPhotoObject(cursor)
                        if (!checkPhotoFileExists(photo.ID, thumbSize))
                        {
                            res.add(photo)
                        }
                    } while (res.size < limit && cursor.moveToNext())
                    // Below the limit the next page is read; at the limit the outer loop ends.
                    if(res.size < limit)
                        cursor.close()
                    else
                    {
                        cursor.close()
                        break
                    }
                }
                else {
                    cursor.close()
                    break
                }
            }
            else
                break

        } while (true)
        return res.toTypedArray()
    }


    /**
     * Lists the photo folder and deletes photoid.jpg together with every name that starts with
     * photoid_ and ends with .jpg.
     */
    override fun deletePhotoFiles(photoid: String){
        val appDir = getAppDir()
        val files = appDir.list()
        files.forEach { f ->
            var del:Boolean = false
            if(f == photoid + photoExtension)
                del = true
            else
            {
                if(f.startsWith(photoid + "_") && f.endsWith(photoExtension))
                    del = true
            }
            if(del == true) {
                val photoFile = File(appDir, f);
                photoFile.delete()
            }
        }
    }

    /**
     * Returns null when no user has this ID; columns are read by position in the SELECT order.
     */
    override fun getUserProfile(userid: String):UserProfile?
    {
        var res:UserProfile? = null
        val db = this.readableDatabase
        val selectQuery = "SELECT ID, Name, Email FROM " + USERS_TABLE_NAME + " WHERE ID = ?"
        db.rawQuery(selectQuery, arrayOf(userid)).use {
            if (it.moveToFirst()) {

                val ID = it.getString(0)
                val name = it.getString(1)
                val email = it.getString(2)

                res = UserProfile(ID, name, email)
            }
        }
        return res
    }

    /**
     * Stores the entry under the key id_kind, so id 15 with kind photo gives 15_photo. Because
     * replace is used, repeating the call for the same pair keeps a single row.
     */
    override fun addToDeleteQueue(id:String, kind:String)
    {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put("ID", id + "_" + kind)
        values.put("ItemID", id)
        values.put("Kind", kind)
        db.replace(DELETEQUEUE_TABLE_NAME, null, values)
    }

    /**
     * Returns every queued entry as (ItemID, Kind) in table order; the ID column is selected but
     * never read.
     */
    override fun getDeleteQueue():Array<Pair<String,String>>
    {
        val res:ArrayList<Pair<String,String>> = ArrayList<Pair<String,String>>()
        val db = this.readableDatabase;

        val selectALLQuery = "SELECT ItemID, Kind, ID FROM " + DELETEQUEUE_TABLE_NAME
        val cursor = db.rawQuery(selectALLQuery, arrayOf())
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                do {
                    val rec = Pair<String, String>(cursor.getString(0), cursor.getString(1))
                    res.add(rec)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return res.toTypedArray()
    }

    /**
     * Rebuilds the same id_kind key as addToDeleteQueue, so the entry is removed only when both
     * the id and the kind strings match.
     */
    override fun removeFromDeleteQueue(id:String, kind:String)
    {
        val db = this.writableDatabase
        db.delete(DELETEQUEUE_TABLE_NAME, "ID = ?", arrayOf(id + "_" + kind))
    }


    /**
     * Uses an osmdroid folder in the external storage root and creates it when absent; every
     * offline map method resolves its file through here.
     */
    private fun getAppMapsDir():File{
        val dir = File(Environment.getExternalStorageDirectory(), "osmdroid")
        if(!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    override fun getOfflineMapsStorageDirectory():File{
        return getAppMapsDir()
    }

    override fun checkOfflineMapFileExists(mapid: String): Boolean {
        val mapFile = getOfflineMapFile(mapid)
        return mapFile.exists()
    }

    /**
     * Deletes map files whose ID is not in actual. The regex captures the ID between map_ and the
     * escaped .sqlite suffix, so map_alps.sqlite yields alps. Files that do not match the pattern
     * are kept.
     */
    override fun cleanExpiredOfflineMap(actual: Array<String>){
        val files = getAppMapsDir().list()
        val reg:Regex = Regex("^map_(.+)"+Regex.escape(offlineMapExtension)+"$")
        files.forEach { f ->
            val match = reg.find(f,0)
            if(match!= null) {
                val mapid = match.groupValues[1]
                if(!actual.contains(mapid)) {
                    val mapFile = File(getAppMapsDir(), f);
                    mapFile.delete()
                }
            }
        }
    }

    /**
     * Asking to delete a map that is not there does nothing.
     */
    override fun deleteOfflineMapFile(mapid: String){
        val mapFile = getOfflineMapFile(mapid)
        if(mapFile.exists()){
            mapFile.delete()
        }
    }

    /**
     * Builds the name map_<mapid>.sqlite, which is the same pattern cleanExpiredOfflineMap parses.
     */
    override fun  getOfflineMapFile(mapid: String):File{
        return File(getAppMapsDir(),"map_${mapid}${offlineMapExtension}")
    }

    /**
     * Returns the size in bytes, or 0 when the file does not exist.
     */
    override fun  getOfflineMapFileSize(mapid: String):Long{
        val mapFile = getOfflineMapFile(mapid)
        return if(mapFile.exists()) mapFile.length() else 0
    }

}
