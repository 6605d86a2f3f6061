package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Only ID and Title take part in equals, hashCode, copy and toString; the body properties are
 * ignored, so two objects with the same ID and Title compare equal.
 */
data class DirectoryObject(
    val ID: String,
    var Title : String
) {
    var Description : String = ""
    var Kind : String = ""
    var Latitude : Double = 0.0
    var Longitude : Double = 0.0
    var UserID : Int = 0
    var WhenAdded : String = ""
    var Altitude: Int = 0
    var AreaID: Int = 0
    var UserDistance: Int = 0

    var Pending = false

    companion object {
        fun createNew(title: String, userid: Int) : DirectoryObject {
            // The ID is "obj_" plus 10 random characters from makeRandomString.
            val o = DirectoryObject("obj_" + makeRandomString(10),title)
            val s = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(Date())
            o.WhenAdded = s
            o.UserID = userid
            return o
        }
    }

    fun getLocation() : LatLng {
        return LatLng(Latitude,Longitude)
    }

    /**
     * Metres to kilometres with two decimals, e.g. 1234 gives "1.23 km".
     */
    fun getDistanceInKM() = "%.2f km".format(UserDistance.toDouble()/1000)
}
