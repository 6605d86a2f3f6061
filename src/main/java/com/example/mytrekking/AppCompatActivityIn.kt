package com.example.mytrekking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Base of the screens behind sign-in: each one finishes when the app's exit broadcast
 * "com.package.ACTION_LOGOUT" (sent by MainActivity) arrives.
 */
abstract class AppCompatActivityIn : AppCompatActivity() {
    private val logoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(logoutReceiver, IntentFilter("com.package.ACTION_LOGOUT"))
    }

    override fun onDestroy() {
        unregisterReceiver(logoutReceiver)
        super.onDestroy()
    }
}
