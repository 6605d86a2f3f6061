/*
 * Holds one photo's record; createNew fills a new one for an object and user.
 */
package com.example.mytrekking

import java.text.SimpleDateFormat
import java.util.Date

//photo information
data class Photo(val ID: String) {
    companion object {
        fun createNew(objectid: String, comment: String, userid: Int): Photo {
            // The ID is the object ID, an underscore, then makeRandomString(10).
            val p = Photo(objectid + "_" + makeRandomString(10))
            p.objectID = objectid
            p.comment = comment
            // Uses the default time zone and a 24-hour clock.
            val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            p.whenAdded = s
            p.userID = userid
            return p
        }
    }

    var objectID = ""
    var userID = 0
    var comment = ""
    var whenAdded = ""
    var pending = false
}
