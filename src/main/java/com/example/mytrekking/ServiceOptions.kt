package com.example.mytrekking

import kotlinx.serialization.json.Json

@kotlinx.serialization.Serializable
data class ServiceOptions(val Title: String, val Endpoint: String) {
    /**
     * Body properties are serialized, but data-class equals, hashCode, copy and toString ignore
     * them.
     */
    var DomainTitle: String=""
    var StartLat: Double=0.0
    var StartLng: Double=0.0
    var Language: String=""
    var RegionArea: Array<Pair<Double, Double>> = emptyArray()
    var Areas: Array<Pair<Int, String>> = emptyArray()
    var TestLocations: Array<Triple<Double, Double, String>> = emptyArray()

    fun getAsString(): String {
        return Json.stringify(ServiceOptions.serializer(), this)
    }
    companion object {
        /**
         * Reverses getAsString; body fields absent from the JSON keep their initial values.
         */
        fun initFromString(str: String): ServiceOptions {
            return Json.parse(ServiceOptions.serializer(), str)
        }
    }
}
