/*
 * Holds a service's title, endpoint and map settings and converts them to and from JSON text with
 * the default Json instance, so text from getAsString can be passed to initFromString.
 */
package com.example.mytrekking

import kotlinx.serialization.json.Json

@kotlinx.serialization.Serializable
data class ServiceOptions(val Title: String, val Endpoint: String) {
    var domainTitle: String=""
    var startLat: Double=0.0
    var startLng: Double=0.0
    var language: String=""
    var regionArea: Array<Pair<Double, Double>> = emptyArray()
    var areas: Array<Pair<Int, String>> = emptyArray()
    var testLocations: Array<Triple<Double, Double, String>> = emptyArray()

    /**
     * Fields still at their defaults, such as an empty areas array, are left out because default
     * Json does not encode defaults; decoding restores them.
     */
    fun getAsString(): String {
        return Json.encodeToString(ServiceOptions.serializer(), this)
    }
    companion object {
        /**
         * Malformed text or unknown keys make this throw rather than return.
         */
        fun initFromString(str: String): ServiceOptions {
            return Json.decodeFromString(ServiceOptions.serializer(), str)
        }
    }
}
