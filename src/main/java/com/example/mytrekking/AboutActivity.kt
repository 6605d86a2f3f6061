/*
 * Shows the About screen, and its showHomeWebSite opens the app_url string in whichever activity
 * handles ACTION_VIEW, passing a "new_window" extra set to true.
 */
package com.example.mytrekking

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        supportActionBar?.setHomeButtonEnabled( true )
        supportActionBar?.setTitle( getString( R.string.about_app ) )
    }

    /**
     * The View parameter fits the signature Android requires for layout onClick handlers.
     */
    fun showHomeWebSite( view: View)
    {
        val uris = Uri.parse( getString( R.string.app_url ) )
        val intents = Intent( Intent.ACTION_VIEW, uris )
        val b = Bundle()
        b.putBoolean("new_window", true)
        intents.putExtras(b)

        startActivity(intents)
    }
}
