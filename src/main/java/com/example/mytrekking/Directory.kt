/*
 * Directory sits between the app, a local data provider and a remote API client. Reads are
 * answered from the provider. User edits are stored locally with a pending flag, and the
 * post*ToServer methods later push them through the API and replace the local copies with what the
 * server returns. processChangesItem applies changes that arrive from the server. Per-ID reentrant
 * locks keep photo and object edits from interleaving between sync and user actions. setUserID
 * should run before anything is created, because new items are stamped with the current user ID,
 * which is 0 until then.
 */
package com.example.mytrekking

import android.graphics.Bitmap
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/**
 * Both collaborators are held for the object's lifetime. Every local read and write goes through
 * dataProviderObject, and only the load, fetch and post methods call apiClientObject.
 */
class Directory(
    private var dataProviderObject: DataProviderInterface,
    private var apiClientObject: APIClient
){

    /**
     * Maps the short order keywords accepted by getObjects to the ordering expression passed to
     * the provider. Any keyword not listed here is rejected.
     */
    private var orderKeys: HashMap<String,String>
    private var currentUserID: Int = 0
    /**
     * Size key used for thumbnail path lookups, web URLs and downloads. Full-size local files
     * written by postPhoto use "" instead.
     */
    private var photoThumbSize: String = "300"
    private var logger: Logger
    /**
     * Filled only by getUserName, and entries are never removed in this class.
     */
    private var userNames: HashMap<String,String>
    /**
     * Holds one lock per ID, created on first use and then kept. ConcurrentHashMap.putIfAbsent
     * makes racing threads share a single lock instance.
     */
    private var photoEditLocks: ConcurrentHashMap<String, ReentrantLock>
    private var objectEditLocks: ConcurrentHashMap<String, ReentrantLock>
    /**
     * Point list that addObject checks through GeoUtils. It stays empty until setApplicationRegion
     * is called.
     */
    private var RegionArea: Array<Pair<Double,Double>>

    /**
     * For posts, onSuccess receives the old local ID and the new server ID. For deletes, it
     * receives the ID and its kind.
     */
    interface DataSyncResults {
        fun onSuccess(data1: String = "", data2: String = "")
    }

    init {
        //order keywords mapped to their order expressions
        orderKeys = HashMap<String,String>();
        orderKeys["title"]="Title"
        orderKeys["titler"]="Title DESC"
        orderKeys["kind"]="Kind"
        orderKeys["altitude"]="Altitude"

        //init logger object
        logger = Logger();
        //users names cache
        userNames = HashMap<String,String>();

        photoEditLocks = ConcurrentHashMap<String,ReentrantLock>();
        objectEditLocks = ConcurrentHashMap<String,ReentrantLock>();

        RegionArea = arrayOf<Pair<Double,Double>>()
    }

    public fun setApplicationRegion(r: Array<Pair<Double,Double>>){
        RegionArea = r
    }

    public fun setUserID(id: String){
        // toInt throws NumberFormatException on non-numeric input, and the previous ID is then
        // kept.
        currentUserID = id.toInt()
    }

    fun IsCurrentUser(id: Int): Boolean{
        return (id == currentUserID)
    }

    private fun lockPhoto(photoid: String){
        // The containsKey check avoids allocating a lock on every call. If two threads both pass
        // it, putIfAbsent keeps only the first lock, so both threads lock the same instance.
        if(!photoEditLocks.containsKey(photoid))
            photoEditLocks.putIfAbsent(photoid, ReentrantLock())
        photoEditLocks.get(photoid)?.lock()
    }

    private fun unLockPhoto(photoid: String){
        // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does
        // not hold the lock, so this must pair with lockPhoto on the same thread.
        photoEditLocks.get(photoid)?.unlock()
    }

    private fun lockObject(objectid: String){
        logger.log("lock object "+objectid)
        if(!objectEditLocks.containsKey(objectid)){
            logger.log("lock object add key "+objectid)
            objectEditLocks.putIfAbsent(objectid, ReentrantLock())
        }
        objectEditLocks.get(objectid)?.lock()
        logger.log("lock object passed "+objectid)
    }

    private fun unLockObject(objectid: String){
        logger.log("unlock object "+objectid)
        objectEditLocks.get(objectid)?.unlock()
    }

    /**
     * Dispatches on kind and then on eventType. Unknown kinds or event types fall through and
     * nothing happens.
     */
    public fun processChangesItem(item: ChangesItem){
        //no has object
        if((item.eventType == "create" || item.eventType == "update") && !item.checkHasObject())
            return

        if(item.kind == "object"){
            if ((item.eventType == "create" || item.eventType == "update")) {
                // A failed conversion returning null ends the whole method silently.
                val diritem: DirectoryObject = item.getAsDirectoryObject() ?: return
                dataProviderObject.saveDirectoryObject(diritem)
            } else if (item.eventType == "delete") {
                dataProviderObject.deleteDirectoryObject(item.ID)
            }
        }
        else if (item.kind == "comment") {
            if ((item.eventType == "create" || item.eventType == "update")) {
                val comment: Comment = item.getAsComment() ?: return
                dataProviderObject.saveComment(comment)
            } else if (item.eventType == "delete") {
                dataProviderObject.deleteComment(item.ID)
            }
        }
        else if (item.kind == "photo") {
            if ((item.eventType == "create") || (item.eventType == "update")) {
                try{
                    // The photo lock stops this save from interleaving with postPhotosToServer or
                    // user edits on the same ID. The early return below still runs finally, so the
                    // lock is released.
                    lockPhoto(item.ID)
                    val photo: Photo = item.getAsPhoto() ?: return
                    dataProviderObject.savePhoto(photo)
                }
                finally {
                    unLockPhoto(item.ID)
                }
            } else if (item.eventType == "delete") {
                try{
                    lockPhoto(item.ID)
                    dataProviderObject.deletePhoto(item.ID)
                }
                finally {
                    unLockPhoto(item.ID)
                }
            }
        }
        else if (item.kind == "userprofile") {
            if ((item.eventType == "create" || item.eventType == "update")) {
                val user: UserProfile = item.getAsUserProfile() ?: return
                dataProviderObject.saveUserProfile(user)
            } else if (item.eventType == "delete") {
                dataProviderObject.deleteUserProfile(item.ID)
            }
        }
        else if (item.kind == "areas") {
            // Areas skip the event type check, so any event passes the payload to updateAreas. The
            // payload is converted twice.
            logger.log("save areas "+item.getAsAreas().toString())
            dataProviderObject.updateAreas(item.getAsAreas())
        }
    }

    /**
     * Zero and empty defaults go to the provider unchanged. For example, order "titler" becomes
     * "Title DESC", while "" sends no ordering expression. An unknown keyword throws before any
     * query runs.
     */
    public fun getObjects(limit: Int=0, offset: Int=0,
                          areaid: Int=0, filter: String="",
                          kinds: Array<String> = arrayOf<String>(),
                          order: String=""): Array<DirectoryObject>{
        var orderby: String =""
        //check order format
        if(order != ""){
            if(orderKeys.containsKey(order))
                orderby = orderKeys.get(order) as String
            else
                throw Exception("Wrong order keyword")
        }
        return dataProviderObject.getDirectoryObjects(limit, offset, areaid, filter, kinds, null, orderby)
    }

    public fun getAreas(): Array<Area>{
        return dataProviderObject.getAreas()
    }

    public fun loadObjectPhotoFileToCallback(objectID: String, callback: OnPhotoFilePathKnown): Boolean {
        val photos = dataProviderObject.getPhotos(objectID)

        // Returns false only when the object has no photos. Otherwise the first photo in provider
        // order is used.
        if(photos.size < 1)
            return false

        return loadPhotoFileToCallback(photos[0].ID, callback)
    }

    public fun loadPhotoFileToCallback(photoid: String, callback: OnPhotoFilePathKnown): Boolean {
        var fileUrl = dataProviderObject.getPhotoFilePath(photoid, photoThumbSize)
        // An empty path means no local file exists at this size. A cached file makes the callback
        // run synchronously with false.
        if(fileUrl!="") {
            callback.OnPathKnown(fileUrl, false)
            return true
        }
        // Without a local file, the callback is handed to savePhotoFromUrl to invoke later. true
        // is returned either way, so it does not mean a path was already delivered.
        val url = apiClientObject.getPhotoWebUrl(photoid, photoThumbSize)
        dataProviderObject.savePhotoFromUrl(url, photoid, photoThumbSize, callback)
        return true
    }

    public fun getObject(objectID: String): DirectoryObject?
    {
        return dataProviderObject.getDirectoryObject(objectID)
    }

    public fun getComments(objectid: String): Array<Comment>{
        return dataProviderObject.getComments(objectid)
    }

    public fun getPhotos(objectid: String): Array<Photo>{
        return dataProviderObject.getPhotos(objectid)
    }

    /**
     * Checks the cache first, then the stored profile. An unknown user returns "" and is not
     * cached, so the lookup repeats on every call.
     */
    public fun getUserName(userid: String): String {
        if(userNames.containsKey(userid))
            return userNames.get(userid) as String
        val user = dataProviderObject.getUserProfile(userid)
        if(user != null){
            userNames[userid]=user.name
            return userNames.get(userid) as String
        }
        return ""
    }

    public fun postComment(objectid: String, comment: String){
        //check object exist
        var newCommentObj: Comment
        val obj = dataProviderObject.getDirectoryObject(objectid)
        // Does nothing if the object is unknown locally. Otherwise the comment is only stored as
        // pending and reaches the server on the next postCommentsToServer.
        if(obj == null)
            return
        newCommentObj = Comment.createNew(objectid, comment, currentUserID)
        newCommentObj.pending = true
        dataProviderObject.saveComment(newCommentObj)
    }

    public fun repostComment(commentid: String, comment: String){
        //check comment exist
        var commentObj = dataProviderObject.getComment(commentid)
        if(commentObj == null)
            return
        commentObj.text = comment
        commentObj.pending = true
        dataProviderObject.saveComment(commentObj)
    }

    public fun postUpdatesToServer() {
        // Objects go first so that new objects get server IDs and their photos and comments are
        // re-pointed before those are posted. Deletes come last.
        postObjectsToServer()
        postCommentsToServer()
        postPhotosToServer()
        postDeletesToServer()
    }

    public fun postCommentsToServer(callback: DataSyncResults? = null) {
        var pendingComments = dataProviderObject.getAllPendingComments()
        pendingComments.forEach {
            // Each comment has its own try, so a failure is logged, that comment stays pending,
            // and the loop continues.
            try {
                var commentID=it.ID
                // An ID containing an underscore is treated as never having reached the server, so
                // an empty ID is sent.
                if (commentID.contains("_"))
                    commentID = ""
                logger.log("post comment to server " + it.text + " with id " + commentID)
                val newComment = apiClientObject.postComment(it.objectID, it.text, commentID)
                // The local copy is deleted before the server copy is saved. This way a
                // placeholder ID replaced by a server ID does not linger.
                dataProviderObject.deleteComment(it.ID)
                logger.log(newComment.toString())
                dataProviderObject.saveComment(newComment)
                callback?.onSuccess(it.ID, newComment.ID)
            } catch (e: Exception) {
                logger.log("Comment update failed " + e.toString())
            }
        }
    }

    public fun postPhotosToServer(callback: DataSyncResults? = null) {
        var pendingPhotos = dataProviderObject.getPendingPhotos()
        for(p in pendingPhotos) {
            var photoID = p.ID
            try {
                // The lock is taken on the original ID before photoID may be blanked, and finally
                // unlocks p.ID, which is that same key.
                lockPhoto(photoID)

                if (photoID.contains("_"))
                    photoID = ""

                logger.log("post photo to server with id " + photoID)

                var newPhoto: Photo
                // For a new photo, the full-size local file (size "") is uploaded. Then the
                // thumbnail for the server ID is downloaded with no callback.
                if (photoID == "") {
                    val filePath = dataProviderObject.getPhotoFilePath(p.ID, "")
                    newPhoto = apiClientObject.postPhotoFromFile(p.objectID, filePath, p.comment)
                    val url = apiClientObject.getPhotoWebUrl(newPhoto.ID, photoThumbSize)
                    dataProviderObject.savePhotoFromUrl(url, newPhoto.ID, photoThumbSize, null)
                } else
                    newPhoto = apiClientObject.updatePhotoComment(photoID, p.comment)

                dataProviderObject.savePhoto(newPhoto)
                // The placeholder is removed only after the server copy has been saved. An updated
                // photo keeps its ID, so nothing is deleted.
                if (photoID == "")
                    dataProviderObject.deletePhoto(p.ID)
                logger.log(newPhoto.toString())
                callback?.onSuccess(p.ID, newPhoto.ID)
            } catch (e: Exception) {
                logger.log("Photo update failed " + e.toString())
            } finally {
                unLockPhoto(p.ID)
            }
        }
    }

    public fun postObjectsToServer(callback: DataSyncResults? = null){
        var pendingObjects = dataProviderObject.getAllPendingDirectoryObjects()
        pendingObjects.forEach {
            var objectID = it.ID
            try {
                lockObject(objectID)

                // This uses the same underscore rule as comments and photos: such objects are
                // created on the server instead of updated.
                if (objectID.contains("_"))
                    objectID = ""

                if (objectID == "") {
                    val newObj = apiClientObject.addObject(it.title, it.description,
                        it.kind, it.areaID.toString(), it.latitude, it.longitude)
                    dataProviderObject.saveDirectoryObject(newObj)

                    //update photos and comments
                    var photos = dataProviderObject.getPhotos(it.ID)
                    photos.forEach {
                        it.objectID = newObj.ID
                        dataProviderObject.savePhoto(it)
                    }

                    var comments = dataProviderObject.getComments(it.ID)
                    comments.forEach {
                        it.objectID = newObj.ID
                        dataProviderObject.saveComment(it)
                    }
                    //delete old object
                    dataProviderObject.deleteDirectoryObject(it.ID)
                    callback?.onSuccess(it.ID, newObj.ID)
                } else {
                    val newObj = apiClientObject.updateObject(it.ID, it.title,
                        it.description, it.kind, it.areaID.toString(), it.latitude,it.longitude, )
                    dataProviderObject.saveDirectoryObject(newObj)
                    callback?.onSuccess(it.ID, newObj.ID)
                }
            }
            catch (e: Exception){
                logger.log("Object update failed "+e.toString())
            }
            finally {
                // it.ID is the value objectID held when it was locked, so the matching lock is
                // released.
                unLockObject(it.ID)
            }
        }
    }

    public fun postDeletesToServer(callback: DataSyncResults? = null){
        // Entries are (ID, kind) pairs. An entry leaves the queue only after the server delete
        // succeeds, so failed deletes are retried on the next call. Kinds other than photo and
        // object are never removed here.
        var deletes = dataProviderObject.getDeleteQueue()
        for(ditem in deletes){
            logger.log("Delete item "+ditem.first + " - "+ ditem.second)
            if(ditem.second == "photo"){
                try {
                    lockPhoto(ditem.first)
                    apiClientObject.deletePhoto(ditem.first)
                    dataProviderObject.removeFromDeleteQueue(ditem.first, ditem.second)
                    callback?.onSuccess(ditem.first, ditem.second)
                }
                catch (e: Exception){
                    logger.log("Delete exception "+e.toString())
                }
                finally {
                    unLockPhoto(ditem.first)
                }
            }
            if(ditem.second == "object"){
                try {
                    lockObject(ditem.first)
                    apiClientObject.deleteObject(ditem.first)
                    dataProviderObject.removeFromDeleteQueue(ditem.first, ditem.second)
                    callback?.onSuccess(ditem.first, ditem.second)
                }
                catch (e: Exception){
                    logger.log("Delete exception "+e.toString())
                }
                finally {
                    unLockObject(ditem.first)
                }
            }
        }
    }

    @Throws(IOException::class)
    public fun getTempPhotoFile(): String{
        return dataProviderObject.createTempPhotoFile()
    }

    /**
     * Returns false if the object is unknown locally. The object lock is held, not the photo lock,
     * while the pending photo record and its full-size bitmap (size "") are stored for
     * postPhotosToServer to upload.
     */
    public fun postPhoto(bitmap: Bitmap, objectid: String, comment: String): Boolean{
        val obj = dataProviderObject.getDirectoryObject(objectid)
        if(obj == null)
            return false

        try {
            lockObject(objectid)
            val newPhoto: Photo = Photo.createNew(objectid, comment, currentUserID)
            newPhoto.pending = true
            dataProviderObject.savePhoto(newPhoto)
            dataProviderObject.savePhotoFromBitmap(bitmap, newPhoto.ID, "", null)
        }
        finally {
            unLockObject(objectid)
        }

        return true
    }


    public fun updatePhotoComment(photoid: String, comment: String){
        try {
            lockPhoto(photoid)
            val photo = dataProviderObject.getPhoto(photoid)
            // If the photo is missing, this returns inside try, and finally still releases the
            // lock.
            if (photo == null)
                return
            photo.comment = comment
            photo.pending = true
            dataProviderObject.savePhoto(photo)
        }
        finally {
            unLockPhoto(photoid)
        }
    }

    public fun deletePhoto(photoid: String){
        try {
            lockPhoto(photoid)
            // Only IDs without an underscore are queued for server deletion. Placeholder photos
            // are just removed locally.
            if (!photoid.contains("_")) {
                logger.log("add to delete queue")
                dataProviderObject.addToDeleteQueue(photoid, "photo")
            }

            dataProviderObject.deletePhoto(photoid)
        }
        finally {
            unLockPhoto(photoid)
        }
    }

    /**
     * Throws with message "not_in_region" when the location falls outside RegionArea, and
     * areaid.toInt can throw NumberFormatException. The returned ID is local and changes once
     * postObjectsToServer succeeds.
     */
    @Throws(Throwable::class)
    public fun addObject(title: String, description: String, kind: String, areaid: String,
                         location: LatLng): String{
        val isInArea = GeoUtils.checkLocationInArea(location, RegionArea)
        if(!isInArea)
            throw Exception("not_in_region")

        var obj = DirectoryObject.createNew(title, currentUserID)
        obj.description = description
        obj.kind = kind
        obj.areaID = areaid.toInt()
        obj.latitude = location.latitude
        obj.longitude = location.longitude
        obj.pending = true
        dataProviderObject.saveDirectoryObject(obj)
        return obj.ID
    }

    /**
     * Unknown IDs are ignored. Location is left unchanged, and the object becomes pending for the
     * next sync.
     */
    public fun updateObject(objectid: String, title: String, description: String, kind: String, areaid: String){
        var obj = dataProviderObject.getDirectoryObject(objectid)
        if(obj == null)
            return
        obj.description = description
        obj.title = title
        obj.kind = kind
        obj.areaID = areaid.toInt()
        obj.pending = true
        dataProviderObject.saveDirectoryObject(obj)
    }

    public fun deleteObject(objectid: String){
        try {
            lockObject(objectid)
            // This follows the same queueing rule as deletePhoto: placeholder objects are only
            // removed locally.
            if (!objectid.contains("_")) {
                logger.log("add to delete queue")
                dataProviderObject.addToDeleteQueue(objectid, "object")
            }
            dataProviderObject.deleteDirectoryObject(objectid)
        }
        finally {
            unLockObject(objectid)
        }
    }

    public fun fetchMissedPhotos(limit: Int=100){
        // Asks the provider for up to limit photos lacking a thumbnail file and downloads each
        // with no callback.
        var photos = dataProviderObject.getMissedPhotoFiles(photoThumbSize, limit)
        for (p in photos){
            val url = apiClientObject.getPhotoWebUrl(p.ID, photoThumbSize)
            dataProviderObject.savePhotoFromUrl(url, p.ID, photoThumbSize, null)
        }
    }
}
