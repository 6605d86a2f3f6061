/*
 * Shows a settings screen whose four panels (home, testmode, offlinemaps, syncdata) sit in one
 * layout and are switched by changeViews. changeViews hides every panel, shows the named one and
 * records it in currentView. Menu items call the show* methods, which switch the panel and then
 * fill in its content. onResume picks the panel in this order: a non-empty SettingsActivityView
 * from GetTransitionManager, then the last currentView, then home. Leaving the screen starts
 * MainActivity and finishes this activity.
 */
package com.example.mytrekking

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.Toolbar
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class SettingsActivity : AppCompatActivityIn() {

    private val logger = Logger()
    lateinit var manager: Manager
    /**
     * Name of the panel last passed to changeViews. It is empty only until onCreate's first
     * changeViews call, and onResume reapplies it.
     */
    private var currentView: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        //set toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true); // for displaying the Home button
        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        //load manager
        manager = GetManager(this)

        //set exit button

        findViewById<FloatingActionButton>(R.id.settings_home).setOnClickListener {onBackPressed() }

        // onCreate always starts on home; onResume runs afterwards and may switch to another
        // panel.
        changeViews("home")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.settings, menu)
        return true
    }

    /**
     * Handled items return true so the selection is not passed on; any other id falls through to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.settings_offlinemaps -> {
            showOfflineMaps(null)
            true
        }
        R.id.settings_syncdata -> {
            showSyncData(null)
            true
        }
        R.id.settings_testmode -> {
            showTestMode(null)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        // A non-empty requested view takes priority over currentView. A non-empty value that
        // matches no branch leaves the panels as they are.
        val settingsView = GetTransitionManager().SettingsActivityView
        if(settingsView != ""){
            when (settingsView) {
                "syncdata" -> showSyncData(null)
                "offlinemaps" -> {
                    showOfflineMaps(null)
                }
                "testmode" ->{
                    showTestMode(null)
                }
            }
        }
        else{
            if(currentView != "") {
                changeViews(currentView)
            }
            else{
                changeViews("home")
            }
        }
    }

    /**
     * Rather than popping the back stack, this opens a new MainActivity and closes this screen;
     * the floating home button and the toolbar Home item both end up here.
     */
    override fun onBackPressed() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }


    /**
     * Each call builds a new adapter and reloads its data, so the list reflects the current state
     * every time the panel is shown.
     */
    fun showOfflineMaps(view: View?) {

        changeViews("offlinemaps")

        //set adapter for list offlinemaps
        val offlineMapsAdapter = OfflineMapsAdapter(this, manager)
        offlineMapsAdapter.loadData()
        val mapsList = findViewById<ListView>(R.id.offlinemaps_list)

        mapsList.adapter = offlineMapsAdapter

        //set height for list view because it is inside scroll view, it's neccecary

        var totalHeight = 0
        // measure(0, 0) passes unspecified specs, so each row reports its natural height; the
        // rows' heights are summed.
        for (i in 0 until offlineMapsAdapter.count) {
            val listItem = offlineMapsAdapter.getView(i, null, mapsList)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }
        // Example: 3 rows of 60 px with a 2 px divider gives 180 + 2 * 2 + 100 = 284 px. With no
        // rows the count term is -1, so one divider height is subtracted from the 100.
        totalHeight += (mapsList.dividerHeight * (offlineMapsAdapter.count - 1)) + 100
        val params = mapsList.layoutParams
        params.height = totalHeight
        mapsList.layoutParams = params
        mapsList.requestLayout()

        //set total downloaded size
        val totalSize = findViewById<TextView>(R.id.total_size_downloaded)
        totalSize.text =
            String.format(getString(R.string.totally_downloaded), Formatter.formatShortFileSize(this, offlineMapsAdapter.totalSize))
        // Keeps the total-size label in step with the adapter. The label is recomputed whenever
        // the adapter reports a data change.
        offlineMapsAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                super.onChanged()
                totalSize.text =
                    String.format(getString(R.string.totally_downloaded), Formatter.formatShortFileSize(this@SettingsActivity, offlineMapsAdapter.totalSize))
            }
        })
    }

    fun showTestMode(view: View?) {

        changeViews("testmode")

        val isOn = manager.getTestModeState()
        // When test mode is on, the layout with id test_mode_is_on is hidden and test_mode_is_off
        // is shown, along with the chosen location's title.
        if (isOn) {
            findViewById<LinearLayout>(R.id.test_mode_is_on).visibility = View.GONE
            findViewById<LinearLayout>(R.id.test_mode_is_off).visibility = View.VISIBLE

            val view = findViewById<TextView>(R.id.test_mode_location_title)
            view.text = manager.getTestModeLocation()?.title
        } else {
            findViewById<LinearLayout>(R.id.test_mode_is_on).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.test_mode_is_off).visibility = View.GONE

            //clear loc list
            findViewById<LinearLayout>(R.id.testmode_locations_list).removeAllViews()

            //add location buttons
            var testLocButton: TestLocationButton
            for (testLoc in manager.getTestLocations()) {
                testLocButton = TestLocationButton(this, testLoc)
                // Each button enables test mode for its own location and then redraws the panel
                // from the manager's new state.
                testLocButton.setOnClickListener(View.OnClickListener {
                    manager.enableTestMode(testLoc)
                    showTestMode(null)
                })
                findViewById<LinearLayout>(R.id.testmode_locations_list).addView(testLocButton)
            }

        }

    }

    fun showSyncData(view: View?) {
        changeViews("syncdata")
    }

    /**
     * Every panel is hidden before one is shown, so at most one is visible. An unknown name leaves
     * all panels hidden but is still stored in currentView.
     */
    private fun changeViews(viewName: String) {

        logger.log("change views " + viewName)

        findViewById<LinearLayout>(R.id.layout_settings_home).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_settings_testmode).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_settings_offlinemaps).visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_settings_syncdata).visibility = View.GONE

        currentView = viewName
        when (viewName) {
            "testmode" -> findViewById<LinearLayout>(R.id.layout_settings_testmode).visibility =
                View.VISIBLE
            "home" -> findViewById<LinearLayout>(R.id.layout_settings_home).visibility = View.VISIBLE
            "offlinemaps" -> findViewById<LinearLayout>(R.id.layout_settings_offlinemaps).visibility =
                View.VISIBLE
            "syncdata" -> findViewById<LinearLayout>(R.id.layout_settings_syncdata).visibility =
                View.VISIBLE
        }
    }

    /**
     * Disables test mode in the manager, then redraws the panel so the location buttons are
     * rebuilt.
     */
    fun testModeOff(view: View) {
        manager.disableTestMode()
        showTestMode(null)
    }

}
