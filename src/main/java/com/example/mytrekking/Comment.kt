/*
 * Models a comment attached to an object. createNew builds one whose ID is the object ID, an
 * underscore and makeRandomString(10), and stamps it with the local time formatted as text.
 */
package com.example.mytrekking

import java.text.SimpleDateFormat
import java.util.Date

data class Comment(val ID: String) {
    var objectID : String = ""
    var pending: Boolean = false
    var userID : Int = 0
    var text : String = ""
    var whenAdded : String = ""

    companion object {
        fun createNew(objectid: String, comment: String, userid: Int) : Comment {
            val c = Comment(objectid + "_" + makeRandomString(10))
            c.objectID = objectid
            c.text = comment
            val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            c.whenAdded = s
            c.userID = userid
            return c
        }
    }

}
