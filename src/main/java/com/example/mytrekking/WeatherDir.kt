/*
 * One area with its weather items, as the API client returns.
 */
package com.example.mytrekking

data class WeatherDir (val area: Area, val Items : Array<WeatherItem>) {
}
