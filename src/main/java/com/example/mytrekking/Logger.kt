package com.example.mytrekking

import android.util.Log

/**
 * The app's log, written through android.util.Log; log() uses the app's own tag.
 */
class Logger {
    fun log(msg: String) {
        Log.d("mytrekking", msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
