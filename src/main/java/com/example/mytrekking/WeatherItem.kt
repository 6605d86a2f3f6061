package com.example.mytrekking

/**
 * Equality compares ID, Areaid and Title together.
 */
data class WeatherItem (val ID : String, val Areaid: String, val Title : String)
