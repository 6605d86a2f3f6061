package com.example.mytrekking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Only ID takes part in equals and hashCode, since the other fields are declared in the body.
 */
data class MapDescription(val ID :String) {

    var Title: String = ""//nazov
    var Size: String = ""//veľkosť
    /**
     * RealSize and Downloaded are neither read nor written by the JSON helpers, so they come back
     * as 0 and false after a round trip.
     */
    var RealSize: Long = 0L//rozmer v bytoch
    var Downloaded: Boolean = false//stiahnuta
    var Description: String = ""// popis
    var FileUrl: String = ""// url suboru na stiahnutie mapy
    var Format:String = ""//format stiahnuteho suboru
    var Version:String = ""//dátum verzie mapy

    companion object {

        fun stringToArray(data: String): Array<MapDescription> {
            val jsonA = JSONArray(data)
            val stringArray = ArrayList<MapDescription>()
            for (i in 0 until jsonA.length()) {
                // getString throws JSONException when any of these keys is missing, failing the
                // whole array.
                val jsonObject = jsonA.getJSONObject(i)

                val mapDesc = MapDescription(jsonObject.getString("ID"))
                mapDesc.Title = jsonObject.getString("title")
                mapDesc.Size = jsonObject.getString("size")
                mapDesc.Description = jsonObject.getString("description")
                mapDesc.FileUrl = jsonObject.getString("fileUrl")
                mapDesc.Format = jsonObject.getString("format")
                mapDesc.Version = jsonObject.getString("version")

                stringArray.add(mapDesc)
            }
            return stringArray.toTypedArray()
        }

        @Throws(JSONException::class)
        fun arrayToString(list: Array<MapDescription>): String {

            val jsonA = JSONArray()

            for (mapDesc in list) {
                val jsonObject = JSONObject()
                // Keys must match those read in stringToArray so the output parses back.
                jsonObject.putOpt("ID", mapDesc.ID)
                jsonObject.putOpt("title", mapDesc.Title)
                jsonObject.putOpt("size", mapDesc.Size)
                jsonObject.putOpt("description", mapDesc.Description)
                jsonObject.putOpt("fileUrl", mapDesc.FileUrl)
                jsonObject.putOpt("format", mapDesc.Format)
                jsonObject.putOpt("version", mapDesc.Version)
                jsonA.put(jsonObject)
            }
            return jsonA.toString()
        }
    }
}
