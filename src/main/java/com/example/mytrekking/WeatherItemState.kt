/*
 * Stores one weather entry and round-trips it through JSON with the default Json settings.
 */
package com.example.mytrekking

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WeatherItemState(val ID: String, val Itemid: String ){
    /**
     * Body properties are serialized too; fields left at their defaults are omitted from output
     * and restored on decode.
     */
    var time:Long = 0
    var temp:Int = 0
    var temp_min:Int = 0
    var temp_max:Int = 0
    var presuure:Double = 0.0
    var pressuremm:Int = 0
    var humidity:Int = 0
    var description:String = ""
    var iconid:String = ""
    var iconUrl:String = ""
    var windspeed:Double = 0.0
    var winddeg:Double = 0.0
    var winddescription:String = ""
    var daylight:String = ""
    var daytime:String = ""
    var dayofweek:String = ""
    var dayofmonth:String = ""
    var sunriseTime:String = ""
    var sunsetTime:String = ""

    fun getAsString(): String =  Json.encodeToString(serializer(), this)
    companion object {
        // Throws on malformed JSON, missing ID or Itemid, or unknown keys.
        fun initFromString(str: String): WeatherItemState {
             return Json.decodeFromString(serializer(),str)
        }
    }
}
