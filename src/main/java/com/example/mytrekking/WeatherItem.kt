/*
 * Identifies a weather item, its owning area and its display title.
 */
package com.example.mytrekking

data class WeatherItem (val ID : String, val areaid: String, val title : String)
