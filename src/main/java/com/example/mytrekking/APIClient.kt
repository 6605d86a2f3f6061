/*
 * Wraps a trekking map service's HTTP JSON API and turns its replies into app model objects such
 * as DirectoryObject, Comment, Photo, weather items and service options. Every public call goes
 * through one of two private helpers, one for GET and one for POST. Each helper appends path
 * segments to the endpoint and adds the X-API-Auth header when a token is set and auth is not
 * skipped. It reads the body only on HTTP 200 and throws APIException when the reply's status
 * field is not "ok". The token returned by checkAuthSessionStatus is not kept here; authenticated
 * calls use whatever was last passed to setAPIToken.
 */
package com.example.mytrekking

import android.graphics.Bitmap
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class APIClient(apiEndpoint: String) {
    /**
     * Prefix that every request URL is built on by plain string concatenation, so it must end with
     * a slash for segments like "profile" to join correctly.
     */
    private var endpoint:String = apiEndpoint
    /**
     * An empty string means no token. Both request helpers then send no X-API-Auth header, and
     * verifyToken returns 3 without touching the network.
     */
    private var token:String = ""
    /**
     * Receives every request URL and every raw response body under the tag "api"; setLogger
     * replaces it.
     */
    private var logger: Logger = Logger()

    // Get/Set
    fun setAPIToken(token: String) {
        this.token = token
    }
    fun setLogger(l: Logger) {
        logger = l
    }

    /**
     * Requests the bare endpoint, since empty controller and view add no segments. Any exception
     * counts as no connection, including an APIException from a server that answered with a
     * non-"ok" status.
     */
    fun checkConnection(): Boolean {
        return try {
            this.executeAPIGetCall("", "")
            true
        }catch(e: Exception){
            false
        }
    }

    /**
     * Probes the authenticated "profile" view. Only a non-"ok" status yields 1. A non-200 reply
     * gives an empty body, and the helper turns that into a plain Exception, which lands in 2
     * along with JSON and IO failures.
     */
    fun verifyToken(): Int {
        // 0: ok
        // 1: wrong token
        // 2: general connection or technical error
        // 3: token not set
        if(this.token == ""){
            return 3
        }
        try{
            this.executeAPIGetCall("profile", "")
            return 0
        }catch(e: APIException){
            return 1
        }catch(e:Exception){
            return 2
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun getAuthStartTokens(): Triple<String, String, String> {
        // First step of the login handshake. It runs with the current token, if any, because
        // skipauth is left false.
        val response = this.executeAPIPostCall("login", action="getapiauthstart")
        val obj = response.getJSONObject("apiauth")
        val token = obj.getString("token")
        val verifytoken = obj.getString("verifytoken")
        val starturl = obj.getString("starturl")
        return Triple(token, verifytoken, starturl)
    }

    @Throws(IOException::class, JSONException::class)
    fun checkAuthSessionStatus(token: String, secrettoken:String):String {
        val postParams = hashMapOf("token" to token, "secret" to secrettoken)
        val response = this.executeAPIPostCall("login", action="exchangeapisessiontoken", arguments = postParams, skipauth = true)
        val obj = response.getJSONObject("status")
        val ready = obj.getBoolean("ready")
        if(!ready) return ""
        return obj.getString("token")
    }

    @Throws(IOException::class, JSONException::class)
    fun getUserProfile():UserProfile{
        val response = this.executeAPIGetCall("profile", "")
        val obj = response.getJSONObject("user")
        return UserProfile(obj.getString("id"), obj.getString("name"), obj.getString("email"))
    }

    /**
     * Fetches one page of changes recorded after the since timestamp, passed as the id segment
     * with limit as a query value. It returns the parsed items, the server's updatetime and
     * whether the page was complete. For example, totalcount 1500 with limit 1000 gives a
     * 1000-entry list and false, meaning more changes remain past this page.
     */
    fun getChangesFlow(since: Long, limit: Int = 1000): Triple<Array<ChangesItem>, Long, Boolean> {
        val response = this.executeAPIGetCall("browse", "changes", since.toString(), hashMapOf("limit" to limit.toString()), true)
        val obj = response.getJSONObject("changes")
        val jsonlist = obj.getJSONArray("list")
        val updatetime = obj.getLong("updatetime") // update current timestamp from the response
        val fulllist = jsonlist.length() == obj.getInt("totalcount") // true when all changes fit into this response

        var itemslist = ArrayList<ChangesItem>()

        // Every entry is kept in the result. An entry whose object is null, or whose kind matches
        // none of the branches below, keeps its Object property unset.
        for(i_entry in 0..< jsonlist.length()) {
            val item = jsonlist.getJSONObject(i_entry)

            val currentItem = ChangesItem(item.getString("id"))
            currentItem.kind = item.getString("kind")
            currentItem.changeTime = item.getLong("updatetimestamp")
            currentItem.userID = item.getInt("userid")
            currentItem.eventType = item.getString("eventtype")
            if(item.isNull("object")){
                itemslist.add(currentItem)
            }else {
                val obj = item.getJSONObject("object")
                if (currentItem.kind == "object") {
                    currentItem.Object = this.objectFromResponse(obj)
                } else if (currentItem.kind == "comment") {
                    currentItem.Object = this.commentFromResponse(obj)
                } else if (currentItem.kind == "photo") {
                    currentItem.Object = this.photoFromResponse(obj)
                } else if (currentItem.kind == "userprofile") {
                    currentItem.Object = UserProfile(obj.getString("id"), obj.getString("name"), obj.getString("email"))
                } else if (currentItem.kind == "areas") {
                    // An "areas" change carries a JSON map of area id to title, flattened here
                    // into Area pairs in the order keys() yields them.
                    var areasitems = ArrayList<Area>()
                    val areasObj = obj.getJSONObject("areas")
                    val arkey = areasObj.keys()
                    while(arkey.hasNext()){
                        val i = arkey.next()
                        val title = areasObj.getString(i)
                        areasitems.add(Area(i, title))
                    }
                    currentItem.Object = areasitems
                }
                itemslist.add(currentItem)
            }
        }

        return Triple(itemslist.toTypedArray(), updatetime, fulllist)
    }

    /**
     * Shared parser for comment JSON, used both by the changes feed and by postComment. A missing
     * field throws JSONException, because getString and getInt are strict.
     */
    private fun commentFromResponse(obj:JSONObject): Comment {
        val newitem = Comment(obj.getString("id"))
        newitem.objectID = obj.getString("objectid")
        newitem.text = obj.getString("comment")
        newitem.whenAdded = obj.getString("whenadded")
        newitem.userID = obj.getInt("addedby")
        return newitem
    }

    /**
     * Shared parser for photo JSON, used by the changes feed and by all three photo upload or
     * update calls.
     */
    private fun photoFromResponse(obj:JSONObject): Photo {
        val newitem = Photo(obj.getString("id"))
        newitem.comment = obj.getString("comment")
        newitem.objectID = obj.getString("objectid")
        newitem.userID = obj.getInt("addedby")
        newitem.whenAdded = obj.getString("whenadded")
        return newitem
    }

    /**
     * Shared parser for map objects, used by the changes feed, addObject and updateObject. The
     * server field "sealevel" fills altitude and "addedby" fills userID.
     */
    private fun objectFromResponse(obj:JSONObject): DirectoryObject {
        val newitem = DirectoryObject(obj.getString("id"), obj.getString("title"))
        newitem.description = obj.getString("description")
        newitem.kind = obj.getString("kind")
        newitem.latitude = obj.getDouble("latitude")
        newitem.longitude = obj.getDouble("longitude")
        newitem.userID = obj.getInt("addedby")
        newitem.whenAdded = obj.getString("whenadded")
        newitem.altitude = obj.getInt("sealevel")
        newitem.areaID = obj.getInt("areaid")
        return newitem
    }

    /**
     * Builds the URL with no network call. For photo id 42 and thumb size "s" it yields the
     * endpoint followed by "map/v/photo/42/?thumb=s".
     */
    fun getPhotoWebUrl(photoid:String, thumbSize: String): String {
        return this.endpoint + "map/v/photo/" + photoid + "/?thumb=" + thumbSize
    }

    /**
     * Public call with no auth header. The area id arrives as an int, becomes a string, and is
     * copied into every WeatherItem of that area so each item knows its area.
     */
    fun getWeatherDir(): Array<WeatherDir> {
        val response = this.executeAPIGetCall(controller = "weather", view = "", arguments = hashMapOf<String, String>(), skipauth=true)

        var weatherdir = ArrayList<WeatherDir>()
        val areasList = response.getJSONArray("allareas")
        for(i1 in 0..< areasList.length()) {
            val item1 = areasList.getJSONObject(i1)
            val areaid = item1.getInt("areaid").toString()
            val areatitle = item1.getString("title")

            var weatheritem = ArrayList<WeatherItem>()
            val items = item1.getJSONArray("items")
            for (i2 in 0..<items.length()) {
                val item2 = items.getJSONObject(i2)
                weatheritem.add(WeatherItem(item2.getString("id"), areaid, item2.getString("title")))
            }
            weatherdir.add(WeatherDir(Area(areaid, areatitle), weatheritem.toTypedArray()))
        }

        return weatherdir.toTypedArray()
    }

    /**
     * Produces one WeatherItemState per key of the forecast object, in keys() order, with each key
     * used as the state's time id. Any missing numeric or text field aborts the whole call with
     * JSONException.
     */
    fun getWeatherItemState(itemID:String): Array<WeatherItemState> {
        val response = executeAPIGetCall(controller = "weather", view = "view", id = itemID, skipauth=true)
        
        var weatheritem = ArrayList<WeatherItemState>()
        val datapart = response.getJSONObject("data")
        val weather = datapart.getJSONObject("weather")
        val forecast = weather.getJSONObject("forecast")
        val keyIt = forecast.keys()
        while(keyIt.hasNext()) {
            val timeid = keyIt.next()
            val fitem = forecast.getJSONObject(timeid)
            var item = WeatherItemState(timeid, itemID)
            item.temp = fitem.getInt("temp")
            item.temp_min = fitem.getInt("temp_min")
            item.temp_max = fitem.getInt("temp_max")
            item.presuure = fitem.getDouble("pressure")
            item.pressuremm = fitem.getInt("pressuremm")
            item.humidity = fitem.getInt("humidity")
            item.description = fitem.getString("description")
            item.iconid = fitem.getString("iconid")
            item.iconUrl = fitem.getString("iconurl")

            item.windspeed = fitem.getDouble("windspeed")
            item.winddeg = fitem.getDouble("winddeg")
            item.winddescription = fitem.getString("winddescription")
            item.daylight = fitem.getString("daylight")
            item.daytime = fitem.getString("daytime")
            item.dayofweek = fitem.getString("dayofweek")
            item.dayofmonth = fitem.getString("dayofmonth")
            item.sunriseTime = fitem.getString("sunrisetime")
            item.sunsetTime = fitem.getString("sunsettime")
            weatheritem.add(item)
        }
        return weatheritem.toTypedArray()
    }

    /**
     * Reads public service defaults. The branding title and basehost go into the constructor and
     * the rest is assigned after. Here "response" may be the whole reply envelope when the server
     * sends no nested "response" object, as the GET helper explains.
     */
    fun getOptions(): ServiceOptions {
        val response = this.executeAPIGetCall("def", "defaults", skipauth = true)
        val result = ServiceOptions(response.getJSONObject("branding").getString("title"), response.getString("basehost"))
        result.domainTitle = response.getJSONObject("branding").getString("domaintitle")
        result.language = response.getString("language")
        val regArea = response.getJSONObject("geoinfo").getJSONArray("regionarea")
        var regionArea = ArrayList<Pair<Double, Double>>()
        // Each regionarea entry is a two-element JSON array, kept as a Pair of its first and
        // second numbers.
        for(i in 0..< regArea.length()){
            val item = regArea.getJSONArray(i)
            regionArea.add(Pair<Double, Double>(item.getDouble(0), item.getDouble(1)))
        }
        result.regionArea = regionArea.toTypedArray()
        result.startLat = response.getJSONObject("geoinfo").getDouble("startLat")
        result.startLng = response.getJSONObject("geoinfo").getDouble("startLng")
        var areaslist = ArrayList<Pair<Int, String>>()
        val areasobj = response.getJSONObject("areas")
        val keyIt = areasobj.keys()
        while(keyIt.hasNext()){
            val key = keyIt.next()
            // Area keys must be numeric strings; a key such as "7" becomes 7, and any non-numeric
            // key throws NumberFormatException.
            val id = key.toInt()
            areaslist.add(Pair(id, areasobj.getString(key)))
        }
        result.areas = areaslist.toTypedArray()
        var testlocationslist = ArrayList<Triple<Double, Double, String>>()
        val testlocalarr = response.getJSONObject("geoinfo").getJSONArray("testlocations")
        // Each test location is a three-element array of two numbers and a label.
        for(i in 0..< testlocalarr.length()){
            val item = testlocalarr.getJSONArray(i)
            testlocationslist.add(Triple<Double, Double, String>(item.getDouble(0), item.getDouble(1), item.getString(2)))
        }
        result.testLocations = testlocationslist.toTypedArray()
        return result
    }

    @Throws(IOException::class, JSONException::class)
    fun postComment(objectid:String, comment:String, commentid:String = ""): Comment {
        val postParams = hashMapOf("objectid" to objectid, "comment" to comment)
        // An empty commentid leaves the id segment out of the URL.
        val response = this.executeAPIPostCall(controller = "map", action = "comment", id = commentid, arguments = postParams)
        val obj = response.getJSONObject("comment")
        return commentFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun updatePhotoComment(photoid:String, comment:String): Photo {
        val postParams = hashMapOf("comment" to comment)
        // Only the comment text is sent; the photo is named by the id path segment.
        val response = this.executeAPIPostCall(controller = "map", action = "updatephoto", id = photoid, arguments = postParams)
        val obj = response.getJSONObject("photo")
        return photoFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun postPhoto(objectid:String, bitmap: Bitmap, comment: String): Photo {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val inData = ByteArrayInputStream(stream.toByteArray())

        val postParams = hashMapOf("objectid" to objectid, "comment" to comment)
        val postFiles = hashMapOf<String, InputStream>("photofile" to inData)
        val response = this.executeAPIPostCall(controller = "map", action = "uploadphoto", arguments = postParams, files = postFiles)
        val obj = response.getJSONObject("photo")
        return photoFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun postPhotoFromFile(objectid:String, filepath: String, comment: String): Photo {
        val postParams = hashMapOf("objectid" to objectid, "comment" to comment)
        val fileObj = File(filepath)
        val fstream = FileInputStream(fileObj)
        val postFiles = hashMapOf<String, InputStream>("photofile" to fstream)
        // use closes the file stream once the upload returns or throws. The stream is read only
        // inside the POST helper, so it must stay open until then.
        val response = fstream.use { this.executeAPIPostCall(controller = "map", action = "uploadphoto", arguments = postParams, files = postFiles) }
        val obj = response.getJSONObject("photo")
        return photoFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun deletePhoto(photoid: String) {
        // The reply body is parsed for its status but otherwise ignored, so a failure surfaces
        // only as an exception.
        this.executeAPIPostCall(controller = "map", action = "deletephoto", id = photoid)
    }

    @Throws(IOException::class, JSONException::class)
    fun addObject(title:String, description:String, kind:String, areaid:String, latitude:Double, longitude:Double): DirectoryObject {
        // Unlike updateObject, creation also sends actualstate=y. Both send descriptionplain=y and
        // format coordinates with Double.toString.
        val postParams = hashMapOf("name" to title, "description" to description, "descriptionplain" to "y",
            "kind" to kind, "areaid" to areaid, "actualstate" to "y", "latitude" to latitude.toString(),
            "longitude" to longitude.toString())
        val response = this.executeAPIPostCall(controller = "map", action = "add", arguments = postParams)
        val obj = response.getJSONObject("newitem")
        return objectFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun updateObject(objectid:String, title:String, description:String, kind:String, areaid:String, latitude:Double, longitude:Double): DirectoryObject {
        val postParams = hashMapOf("name" to title, "description" to description, "descriptionplain" to "y",
            "kind" to kind, "areaid" to areaid, "latitude" to latitude.toString(),
            "longitude" to longitude.toString())
        val response = this.executeAPIPostCall(controller = "map", action = "update", id = objectid, arguments = postParams)
        val obj = response.getJSONObject("newitem")
        return objectFromResponse(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun deleteObject(objectid: String) {
        // Like deletePhoto, success is just the absence of an exception.
        this.executeAPIPostCall(controller = "map", action = "delete", id = objectid)
    }

    @Throws(IOException::class, JSONException::class)
    fun getOfflineMaps():Array<MapDescription> {
        // Public catalogue call. Every field of each map is read as a string, including size and
        // version.
        val response = this.executeAPIGetCall(controller = "def", view = "offlinemaps", skipauth = true)
        val arr = response.getJSONArray("maps")
        var mapitems = ArrayList<MapDescription>()
        for(i in 0..< arr.length()){
            val item = arr.getJSONObject(i)
            var map = MapDescription(item.getString("id"))
            map.title = item.getString("title")
            map.size = item.getString("size")
            map.description = item.getString("description")
            map.fileUrl = item.getString("url")
            map.format = item.getString("format")
            map.version = item.getString("version")
            mapitems.add(map)
        }
        return mapitems.toTypedArray()
    }

    /**
     * Extracts scheme, host and the first slash from the endpoint, dropping any path. It returns
     * an empty string when the endpoint does not start with http or https.
     */
    private fun getBaseUrl(): String {
        val regex = """^(https?://[^/]+/)""".toRegex()
        val matchResult = regex.find(this.endpoint)
        if (matchResult != null) {
            return matchResult.value
        }
        else return ""
    }

    @Throws(IOException::class, JSONException::class)
    private fun executeAPIGetCall(controller:String, view:String, id:String = "", arguments:HashMap<String, String> = hashMapOf<String, String>(), skipauth:Boolean = false): JSONObject {
        var urllink = this.endpoint + controller
        if(controller != "") urllink += "/"
        if(view != "") urllink += "v/" + view + "/"
        if(id != "") urllink += id + "/"
        if (arguments.count() > 0){
            urllink += "?"
            for((key, value) in arguments){
                urllink += key + "="
                urllink += URLEncoder.encode(value, "UTF-8") + "&"
            }
        }
        this.logger.i("api", urllink)

        val connection = URL(urllink).openConnection() as HttpURLConnection
        // The connection fails fast after 2 s, while a slow reply is allowed up to 30 s.
        connection.readTimeout = 30000 // milliseconds
        connection.connectTimeout = 2000 // milliseconds
        connection.requestMethod = "GET"
        connection.doOutput = true
        if(this.token != "" && !skipauth)
            connection.addRequestProperty("X-API-Auth", this.token)
        connection.connect()

        // Read response
        val responseCode = connection.responseCode
        var response = ""
        // A non-200 status leaves the body empty, which the next check turns into a generic
        // Exception rather than APIException.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            response = connection.inputStream.bufferedReader().readText()
        }
        this.logger.i("api", response)
        if(response == "") throw Exception("Empty response from API")

        val jsonResponse = JSONObject(response)
        val status = jsonResponse.getString("status")
        // A non-"ok" status must carry a "message" field; without it getString throws
        // JSONException before APIException is built.
        if(status != "ok"){
            val exceptionmessage = jsonResponse.getString("message")
            throw APIException(exceptionmessage, status)
        }
        // Callers receive the nested "response" object when present, otherwise the whole envelope.
        // That is why some callers read top-level keys such as "allareas".
        return try{
            jsonResponse.getJSONObject("response")
        }catch(e: Exception){
            jsonResponse
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun executeAPIPostCall(controller:String, action:String, id:String = "", arguments:HashMap<String, String> = hashMapOf<String, String>(),
                           files: HashMap<String, InputStream> = hashMapOf<String, InputStream>(), skipauth:Boolean = false): JSONObject {
        // POST paths use "d/action/" where GET uses "v/view/"; query arguments never go into the
        // URL here.
        var urllink = this.endpoint + controller
        if(controller != "") urllink += "/"
        if(action != "") urllink += "d/" + action + "/"
        if(id != "") urllink += id + "/"
        this.logger.i("api", urllink)

        val connection = URL(urllink).openConnection() as HttpURLConnection
        connection.readTimeout = 30000 // milliseconds
        connection.connectTimeout = 2000 // milliseconds
        connection.requestMethod = "POST"

        connection.doOutput = true
        val twoHyphens = "--"
        // The boundary must not appear inside the body; the current time in milliseconds varies it
        // per request.
        val boundary =  "*****" + System.currentTimeMillis().toString() + "*****"
        val lineEnd = "\r\n"

        if(this.token != "" && !skipauth)
            connection.addRequestProperty("X-API-Auth", this.token)

        // Only multipart uploads set Content-Type explicitly; the simple form branch leaves it to
        // HttpURLConnection.
        if(files.count() > 0){
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        if(files.count() > 0) {
            // multipart POST call
            val os = connection.outputStream
            // File parts come first, each framed by a boundary line and part headers, then a blank
            // line, the raw stream bytes and a CRLF. Text arguments follow as their own parts, and
            // the closing boundary ends with "--".
            for((filename, file) in files){
                os.write((twoHyphens + boundary + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(("Content-Disposition: form-data; name=\"$filename\"; filename=\"image.jpg\"" + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(("Content-Type: image/jpeg" + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(("Content-Transfer-Encoding: binary" + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(lineEnd.toByteArray(Charsets.UTF_8))
                file.copyTo(os)
                os.write(lineEnd.toByteArray(Charsets.UTF_8))
            }
            for((key, value) in arguments){
                os.write((twoHyphens + boundary + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(("Content-Disposition: form-data; name=\"${key}\"" + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(("Content-Type: text/plain" + lineEnd).toByteArray(Charsets.UTF_8))
                os.write(lineEnd.toByteArray(Charsets.UTF_8))
                os.write(value.toByteArray(Charsets.UTF_8))
                os.write(lineEnd.toByteArray(Charsets.UTF_8))
            }
            os.write((twoHyphens + boundary + twoHyphens + lineEnd).toByteArray(Charsets.UTF_8))
            // Closing the output stream finishes the request body before the response code is
            // read. With neither files nor arguments, no body is written at all.
            os.close()
        }
        else if(arguments.count() > 0){
            // Simple POST call
            val query = getPostQuery(arguments)
            val os = connection.outputStream
            os.write(query.toByteArray(Charsets.UTF_8))
            os.close()
        }
        connection.connect()

        // Read response
        val responseCode = connection.responseCode
        var response = ""
        if (responseCode == HttpURLConnection.HTTP_OK) {
            response = connection.inputStream.bufferedReader().readText()
        }
        this.logger.i("api", response)
        if(response == "") throw Exception("Empty response from API")

        val jsonResponse = JSONObject(response)
        val status = jsonResponse.getString("status")
        if(status != "ok"){
            val exceptionmessage = jsonResponse.getString("message")
            throw APIException(exceptionmessage, status)
        }
        return try{
            jsonResponse.getJSONObject("response")
        }catch(e: Exception){
            jsonResponse
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getPostQuery(arguments:HashMap<String, String> = hashMapOf<String, String>()): String {
        val result = StringBuilder()
        var first = true
        for((key, value) in arguments){
            if(first)
                first = false
            else result.append("&")

            result.append(URLEncoder.encode(key, "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(value, "UTF-8"))
        }
        return result.toString()
    }
}
