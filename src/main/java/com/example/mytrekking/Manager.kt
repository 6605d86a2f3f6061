/*
 * Sits between callers and two collaborators: a data provider that acts as a key-value store with
 * per-item update times, and an API client. Login saves the API token under one key and passes it
 * to the API client, and the constructor restores it at startup. The sync methods compare stored
 * update times with GetCurrentTime and fetch only stale, never-loaded or forced data, then save it
 * and stamp its time. The no-argument constructor always throws, so the four-argument one must be
 * used.
 */
package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng
import java.io.File

class Manager {
    private lateinit var dataProviderObject:DataProviderInterface
    private lateinit var apiClientObject:APIClient
    /**
     * Set by getAuthInitUrl; checkAuthSessionStatus refuses to run while it is still empty, so
     * getAuthInitUrl must come first.
     */
    private var authSessionToken:String = ""
    private var authSessionSecretToken:String = ""

    private val logger = Logger()

    private lateinit var LocationObj:LocationInterface

    private lateinit var CompassObj:Compass

    /**
     * An empty value under this key means logged out: logOut writes it, and checkLoginWasMade and
     * the constructor read it.
     */
    private val tokenKey="apitoken"

    /**
     * Built lazily by the directoryObj getter, never assigned directly elsewhere.
     */
    private lateinit var directory:Directory
    fun checkLoginWasMade():Boolean{
        return dataProviderObject.getKeyValue(tokenKey)!=""
    }

    fun verifyLoginIsStillValid():Int{
        return apiClientObject.verifyToken()
    }

    fun updateProfileData(){
        try{
            val profileUpdateTime = dataProviderObject.getItemUpdated("userprofile")
            // Returns early while the profile's age is within PROFILE_DATA_EXPIRATION_TIME.
            if(GetCurrentTime()-profileUpdateTime<=PROFILE_DATA_EXPIRATION_TIME) return
            val profile = apiClientObject.getUserProfile()
            logger.log("save profile ${profile.toString()}")
            dataProviderObject.saveProfileData(profile)
            dataProviderObject.setItemUpdated("userprofile")
            // Reading directoryObj may build the directory first; either way it gets the fresh
            // user ID.
            directoryObj.setUserID(profile.ID)
        }
        catch (e:Exception){
            // Errors are logged, not rethrown, so syncDataAndCheckConnection carries on to the
            // next step.
            logger.e("profile", e.toString())
        }
    }

    fun getUserProfile():UserProfile{
        return dataProviderObject.getProfileData()
    }

    fun logOut(){
        dataProviderObject.setKeyValue(tokenKey,"")
        // Stamps the profile with time 10 instead of now, so the next updateProfileData sees it as
        // long expired and refetches.
        dataProviderObject.setItemUpdated("userprofile",10)
        apiClientObject.setAPIToken("")
    }

    fun isReadyToStartLogin():Boolean{
        return apiClientObject.checkConnection()
    }

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun getAuthInitUrl():String{
        // The triple holds the session token, its secret and, third, the URL that is returned.
        val authTokens = apiClientObject.getAuthStartTokens()
        authSessionToken = authTokens.first
        authSessionSecretToken = authTokens.second
        return authTokens.third
    }

    @Throws(java.io.IOException::class, org.json.JSONException::class)
    fun checkAuthSessionStatus(saveToken:Boolean):String{
        // Throws a plain Exception, not one of the declared exception types.
        if(authSessionToken=="") throw Exception("Auth session was not started")
        val token = apiClientObject.checkAuthSessionStatus(authSessionToken,authSessionSecretToken)
        // An empty token is returned without being saved; with saveToken false a token is returned
        // but neither stored nor given to the API client.
        if(token!="" && saveToken){
            dataProviderObject.setKeyValue(tokenKey, token)
            apiClientObject.setAPIToken(token)
        }
        return token
    }

    /**
     * Built on first access, after the constructor has set both collaborators.
     */
    val weatherObj:Weather by lazy { Weather(dataProviderObject, apiClientObject) }

    /**
     * The first access creates the directory and seeds it with the stored user ID and region;
     * later accesses return that same instance, and updateProfileData and updateServiceOptions
     * push newer values into it.
     */
    val directoryObj:Directory get(){
        if(!::directory.isInitialized){
            directory = Directory(dataProviderObject, apiClientObject)
            val profile = getUserProfile()
            if(profile.ID!="") directory.setUserID(profile.ID)
            val so = getServiceOptions()
            if(so != null){
                directory.setApplicationRegion(so.regionArea)
            }
        }
        return directory
    }

    val locationObj:LocationInterface get(){
        return LocationObj
    }

    val compassObj:Compass get(){
        return CompassObj
    }

    constructor(apiClientObj:APIClient, dataProvider:DataProviderInterface, locationObj: LocationInterface, compassObj: Compass){
        dataProviderObject = dataProvider
        apiClientObject = apiClientObj
        // Restores the saved token, which is an empty string when no login has been saved.
        apiClientObject.setAPIToken(dataProviderObject.getKeyValue(tokenKey))
        LocationObj = locationObj
        CompassObj = compassObj
        // Reapplies a saved test location, found only if stored service options still list its
        // title.
        val tl = getTestModeLocation()
        if(tl != null) LocationObj.setTestModeLocation(tl.location)
    }
    @Throws(Throwable::class)
    constructor(){
        throw Exception("API and Storage objects are missed!")
    }

    interface DataSyncResults {
        fun onSuccess()
        fun onFail(reason:String)
    }

    fun updateServiceOptions(force:Boolean = false){

      logger.log("Update options")
      // Unless forced, only a status of 1 (outdated) or 2 (never loaded) gets past this check.
      if(!force && getDatasetStatus("serviceoptions", "")==0) return
      val opts = apiClientObject.getOptions()
      dataProviderObject.setKeyValue("serviceoptions", opts.getAsString())
      directoryObj.setApplicationRegion(opts.regionArea)
      val areas = ArrayList<Area>()
      opts.areas.forEach({
          areas.add(Area(it.first.toString(),it.second))
      })
       logger.log(opts.toString())
        // The areas were already copied into the list and the options string saved above, so
        // emptying them here changes neither.
        opts.areas = emptyArray()
       dataProviderObject.updateAreas(areas)
       // Stamped last, so an exception earlier leaves the old time and the next sync tries again.
       dataProviderObject.setItemUpdated("serviceoptions")
    }

    fun getServiceOptions():ServiceOptions?{
        val opts_str = dataProviderObject.getKeyValue("serviceoptions")
        if(opts_str=="") return null
        return ServiceOptions.initFromString(opts_str)
    }

    // 0 - up to date, 1 - outdated, 2 - never loaded, 3 - unknown dataset kind
    fun getDatasetStatus(datasetkind:String, datasetid:String):Int{
       // Status comes from the age of the stored time. Example for serviceoptions: lastUpd 1000
       // and now 700000 give 699000, above 604800, so the result is 1; lastUpd 0 gives 2.
       when(datasetkind){
           "serviceoptions" -> {
               val lastUpd = dataProviderObject.getItemUpdated("serviceoptions")
               if(lastUpd==0L) return 2
               if(GetCurrentTime()-lastUpd>(60*60*24*7)) return 1
               return 0
           }
           "weatheritem" -> return weatherObj.getItemStatus(datasetid)
           "mapslist" -> {
               val lastUpd = dataProviderObject.getItemUpdated("mapslist")
               if(lastUpd==0L) return 2
               if(GetCurrentTime()-lastUpd>(60*60*24)) return 1
               return 0
           }
           "weatherdir" -> return weatherObj.getDirStatus()
       }
        return 3
    }

    /**
     * Options go first so the directory's region is current before later steps. updateProfileData
     * and updateMapsList catch their own errors, so only failures from the other steps trigger
     * onFail.
     */
    fun syncDataAndCheckConnection(callback:DataSyncResults){
        try {
            updateServiceOptions()
            updateProfileData()
            updateMapsList()
            syncUpdates()
            directoryObj.postUpdatesToServer()
            directoryObj.fetchMissedPhotos(50)
            callback.onSuccess()
        }
        catch (e:Exception){
            logger.log("Error: ${e.message}")
            callback.onFail("nointernet")
        }
    }

    fun enableTestMode(testLoc:TestLocation){
        dataProviderObject.setKeyValue("testlocation", testLoc.title)
        LocationObj.setTestModeLocation(testLoc.location)
    }

    fun disableTestMode(){
        dataProviderObject.setKeyValue("testlocation", "")
        LocationObj.resetTestMode()
    }

    fun getTestModeLocation():TestLocation?{
        val tm = dataProviderObject.getKeyValue("testlocation")
        // Only the title is stored, so coordinates are reread from the current service options; a
        // title no longer listed yields null.
        if(tm!="") for(tl in getTestLocations()) if(tl.title == tm) return tl
        return null
    }

    fun getTestLocations():Array<TestLocation>{
        val list = mutableListOf<TestLocation>()
        val opt = getServiceOptions()
        opt?.testLocations?.forEach({
            // Each triple is read as latitude, longitude, title.
            list.add(TestLocation(it.third,  LatLng(it.first, it.second)))
        })
        return list.toTypedArray()
    }

    fun getTestModeState():Boolean{
        return dataProviderObject.getKeyValue("testlocation") != ""
    }

    fun refreshAllData(){
        // Moving the cursor back to 1 makes syncUpdates replay the feed from its start.
        dataProviderObject.setItemUpdated("changesflow", 1)
        syncUpdates()
    }
    /**
     * Pulls the changes feed in pages of up to 1000 events until the third result flag reports the
     * end. The stored cursor moves once the page's items are applied, so each pass asks only for
     * events after the previous page.
     */
    fun syncUpdates(){
        do {
            val lastCheckTime = dataProviderObject.getItemUpdated("changesflow")
            val changesData = apiClientObject.getChangesFlow(lastCheckTime, 1000)
            logger.log("loaded ${changesData.first.size} events")
            for(item in changesData.first){
                // Update events for defaults or offline maps force a refetch of those datasets;
                // every other event goes to the directory.
                if(item.kind == "defaults" && item.eventType == "update") updateServiceOptions(true)
                else if(item.kind == "offlinemaps" && item.eventType == "update") updateMapsList(true)
                else
                directoryObj.processChangesItem(item)
            }
            // A zero second value leaves the cursor where it was.
            if(changesData.second > 0){
                dataProviderObject.setItemUpdated("changesflow",changesData.second)
            }
        } while (!changesData.third)

    }

    fun updateMapsList(force:Boolean = false) {
        logger.log("Update maps list")
        // Errors below are logged and swallowed, and the timestamp is left as is, so a later call
        // retries.
        val status = getDatasetStatus("mapslist","")
        if(status == 0 && !force) return
        logger.log("Do real update")
        try {
            val mapslist = apiClientObject.getOfflineMaps()
            val maps_txt = MapDescription.arrayToString(mapslist)
            dataProviderObject.setKeyValue("mapslist",maps_txt)
            dataProviderObject.setItemUpdated("mapslist")
        }
        catch (e:Exception){
            logger.log("Maps list update error: ${e.message}")
        }
    }

    fun getMapsList():Array<MapDescription>{
        val maps_txt =  dataProviderObject.getKeyValue("mapslist")
        if(maps_txt!="") {
           val list = MapDescription.stringToArray(maps_txt)
            val newList = mutableListOf<MapDescription>()
            list.forEach({
                // The downloaded flag and size are read from the file store on each call rather
                // than kept in the saved list.
                it.downloaded = dataProviderObject.checkOfflineMapFileExists(it.ID)
                it.realSize = dataProviderObject.getOfflineMapFileSize(it.ID)
                newList.add(it)
            })
            return newList.toTypedArray()
        }
        return emptyArray<MapDescription>()
    }

    fun downloadMapFile(mapid:String, callback:FileDownload.ProgressBar){
        val list = getMapsList()
        var map : MapDescription? = null
        for(m in list) {
            if(m.ID == mapid) {
                map = m
                break
            }
        }
        // An unknown ID is reported through the callback instead of by an exception.
        if(map == null) {
            callback.OnFail("Map not found")
            return
        }
        val fileUrl = map.fileUrl
        val f = dataProviderObject.getOfflineMapFile(map.ID)
       val downloadObj = FileDownload(fileUrl, f, callback)
        downloadObj.execute()
    }

    fun getMapSource():String{
        return dataProviderObject.getKeyValue("mapsource")
    }

    fun setMapSource(mapsource:String){
        dataProviderObject.setKeyValue("mapsource",mapsource)
    }

    fun deleteMapFile(mapid:String){
        // The next getMapsList call reflects the deletion through the downloaded flag.
        dataProviderObject.deleteOfflineMapFile(mapid)
    }

    fun areAnyOfflineMaps():Boolean{
        // An empty or never-loaded list gives false.
        val maps = getMapsList()
        for(map in maps) if(map.downloaded) return true
        return false
    }

    val offlineMapsStorageDirectory:File get(){
        return dataProviderObject.getOfflineMapsStorageDirectory()
    }
}
