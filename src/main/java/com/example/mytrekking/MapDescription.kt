/*
 * Holds the metadata of one downloadable map and converts arrays of it to and from a JSON array
 * string. Only ID, title, size, description, fileUrl, format and version are written and read. A
 * round trip therefore resets realSize to 0 and downloaded to false.
 */
package com.example.mytrekking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class MapDescription(val ID :String) {

    var title: String = ""//nazov
    var size: String = ""//veľkosť
    var realSize: Long = 0L//rozmer v bytoch
    var downloaded: Boolean = false//stiahnuta
    var description: String = ""// popis
    var fileUrl: String = ""// url suboru na stiahnutie mapy
    var format:String = ""//format stiahnuteho suboru
    var version:String = ""//dátum verzie mapy

    companion object {

        /**
         * JSONException from org.json is thrown when the input is not a JSON array or any element
         * lacks one of the seven keys. realSize and downloaded keep their defaults, and element
         * order is preserved in the result.
         */
        fun stringToArray(data: String): Array<MapDescription> {
            val jsonA = JSONArray(data)
            val stringArray = ArrayList<MapDescription>()
            for (i in 0 until jsonA.length()) {
                val jsonObject = jsonA.getJSONObject(i)

                val mapDesc = MapDescription(jsonObject.getString("ID"))
                mapDesc.title = jsonObject.getString("title")
                mapDesc.size = jsonObject.getString("size")
                mapDesc.description = jsonObject.getString("description")
                mapDesc.fileUrl = jsonObject.getString("fileUrl")
                mapDesc.format = jsonObject.getString("format")
                mapDesc.version = jsonObject.getString("version")

                stringArray.add(mapDesc)
            }
            return stringArray.toTypedArray()
        }

        /**
         * Writes one object per entry in input order; an empty array gives "[]".
         */
        @Throws(JSONException::class)
        fun arrayToString(list: Array<MapDescription>): String {

            val jsonA = JSONArray()

            for (mapDesc in list) {
                val jsonObject = JSONObject()
                jsonObject.putOpt("ID", mapDesc.ID)
                jsonObject.putOpt("title", mapDesc.title)
                jsonObject.putOpt("size", mapDesc.size)
                jsonObject.putOpt("description", mapDesc.description)
                jsonObject.putOpt("fileUrl", mapDesc.fileUrl)
                jsonObject.putOpt("format", mapDesc.format)
                jsonObject.putOpt("version", mapDesc.version)
                jsonA.put(jsonObject)
            }
            return jsonA.toString()
        }
    }
}
