package com.example.mytrekking

import java.text.SimpleDateFormat
import java.util.Date

data class Comment(val ID: String) {
    var ObjectID : String = ""
    var Pending: Boolean = false
    var UserID : Int = 0
    var Text : String = ""
    var WhenAdded : String = ""

    companion object {
        fun createNew(objectid: String, comment: String, userid: Int) : Comment {
            // The ID is the object ID, "_" and a random suffix, so every comment on one object
            // shares that prefix.
            val c = Comment(objectid + "_" + makeRandomString(10))
            c.ObjectID = objectid
            c.Text = comment
            // Formatted with the device's default time zone and locale.
            val s = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Date())
            c.WhenAdded = s
            c.UserID = userid
            return c
        }
    }

}
