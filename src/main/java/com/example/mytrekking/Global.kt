/*
 * Process-wide state: a lazily built Manager shared through GetManager and a lazily built
 * Transition. It also holds expiry constants in seconds, a start map position, and small helpers
 * for time and random IDs.
 */
package com.example.mytrekking

import android.content.Context
import android.support.v7.app.AppCompatActivity

lateinit var AccessManager: Manager
var AccessManagerInited = false
var TransitionManager: Transition? = null

val PROFILE_DATA_EXPIRATION_TIME = 60*60*24L
val WEATHER_EXPIRATION_TIME = 60*60L

val GEO_START_LATITUDE = 48.161
val GEO_START_LONGITUDE = 24.5

/**
 * Builds the Manager only on the first call, from that activity's private preferences and files
 * directory. Later calls return the same instance whatever activity is passed.
 */
fun GetManager(activity: AppCompatActivity) : Manager {
    if(!AccessManagerInited) {
        val prefs = activity.getPreferences(Context.MODE_PRIVATE)
        val filesDir = activity.filesDir
        val dataProvider = DataProvider(activity,prefs,filesDir)
        val apiClientObj = APIClient(activity.getString(R.string.api_end_point))
        val locationObj = Location(activity)
        val compassObj = Compass(activity)
        AccessManager = Manager(apiClientObj,dataProvider,locationObj,compassObj)
        AccessManagerInited = true
    }
    return AccessManager
}

fun GetTransitionManager() : Transition {
    if(TransitionManager == null) TransitionManager = Transition()
    return TransitionManager!!
}

/**
 * Unix time in whole seconds.
 */
fun GetCurrentTime() = (System.currentTimeMillis() / 1000)

/**
 * Each character is drawn uniformly from 62 digits and letters.
 */
fun makeRandomString(length: Int): String {
    val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    var str = ""
    for(i in 0 until length) {
        str += chars[Math.floor(Math.random() * chars.length).toInt()]
    }
    return str
}
