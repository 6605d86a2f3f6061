package com.example.mytrekking

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WeatherItemState(val ID: String, val Itemid: String ){
    /**
     * Body properties get serialized, but equals, hashCode and copy use only ID and Itemid, so
     * items differing only here compare equal.
     */
    var Time:Long = 0
    var Temp:Int = 0
    var Temp_min:Int = 0
    var Temp_max:Int = 0
    var Presuure:Double = 0.0
    var Pressuremm:Int = 0
    var Humidity:Int = 0
    var Description:String = ""
    var Iconid:String = ""
    var IconUrl:String = ""
    var Windspeed:Double = 0.0
    var Winddeg:Double = 0.0
    var Winddescription:String = ""
    var Daylight:String = ""
    var Daytime:String = ""
    var Dayofweek:String = ""
    var Dayofmonth:String = ""
    var SunriseTime:String = ""
    var SunsetTime:String = ""

    fun getAsString(): String =  Json.stringify(serializer(), this)
    companion object {
        // Reads back getAsString output; malformed JSON throws rather than returning null.
        fun initFromString(str: String): WeatherItemState {
             return Json.parse(serializer(),str)
        }
    }
}
