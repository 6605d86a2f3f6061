/*
 * Holds one directory entry with its title, position, owner and display metadata. The companion
 * factory builds new entries with a random "obj_" ID and the current local time as whenAdded.
 */
package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng

import java.text.SimpleDateFormat
import java.util.Date

data class DirectoryObject(
    val ID: String,
    var title : String
) {
    var description : String = ""
    var kind : String = ""
    var latitude : Double = 0.0
    var longitude : Double = 0.0
    var userID : Int = 0
    var whenAdded : String = ""
    var altitude: Int = 0
    var areaID: Int = 0
    /**
     * Distance in meters. distanceInKM divides it by 1000 and prints two decimals, so 1234 shows
     * as "1.23 km".
     */
    var userDistance: Int = 0

    var pending = false

    companion object {
        fun createNew(title: String, userid: Int) : DirectoryObject {
            val o = DirectoryObject("obj_" + makeRandomString(10),title)
            val s = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            o.whenAdded = s
            o.userID = userid
            return o
        }
    }

    val location : LatLng get() {
        return LatLng(latitude,longitude)
    }

    val distanceInKM get() = "%.2f km".format(userDistance.toDouble()/1000)
}
