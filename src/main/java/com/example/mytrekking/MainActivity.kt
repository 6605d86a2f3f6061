/*
 * Main screen: a navigation drawer, an options menu and a filter fragment sit around three inner
 * panels (home, search, my location), and currentView records which panel is shown. The adapter is
 * built from the manager's directory and shared by the filter fragment, the find presets and
 * whereAmI. filterApplied hands that adapter to ObjectsActivity through the transition manager.
 * onResume starts a 30-second sync timer once per instance, which onDestroy cancels. onResume also
 * registers a location listener, which onPause removes. Location fixes drive the in-area banners
 * and refresh the my-location panel while it is shown.
 */
package com.example.mytrekking

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.app.AlertDialog
import com.google.android.gms.maps.model.LatLng
import java.util.Timer
import java.util.TimerTask

class MainActivity : AppCompatActivityIn(), NavigationView.OnNavigationItemSelectedListener,
    FilterFragment.FilterFragmentCallback {
    private val logger = Logger()
    /**
     * Time in milliseconds of the previous back press on the home panel, compared against a
     * one-second window in onBackPressed.
     */
    private var lastBackClick: Long = 0
    /**
     * Key of the shown panel; an empty value means none has been chosen yet, and onResume then
     * shows home.
     */
    private var currentView = ""
    /**
     * Latest fix from the location listener; it stays null until the first fix arrives, and
     * whereAmI then leaves its loader showing.
     */
    private var currentLocation: LatLng? = null
    lateinit var adapter: ObjectsAdapter
    lateinit var manager: Manager
    /**
     * Result of the last region check; in test mode it is computed from the real last known
     * location, not the reported one.
     */
    private var isInArea = false
    /**
     * Non-null once the sync task is scheduled, so later onResume calls do not schedule a second
     * timer.
     */
    private var internetAccessChecker : TimerTask? = null
    private var internetAccessTimer : Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        manager = GetManager(this)
        // The list is ordered by distance from the start.
        adapter = ObjectsAdapter(this, manager.directoryObj)
        adapter.setOrder("distance")

        val filterFragment =
            supportFragmentManager.findFragmentById(R.id.main_filter_fragment) as FilterFragment
        // The fragment receives the same adapter, so its filters act on the list that the find
        // buttons and whereAmI also change.
        filterFragment.setObjectsAdapter(adapter)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.fab_main_map)
        fab.setOnClickListener {
            showMap(null)
        }

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val navView = findViewById<NavigationView>(R.id.nav_view)
        // The toggle links the drawer to the toolbar's menu button, and syncState aligns its icon
        // with the drawer's current state.
        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        navView.setNavigationItemSelectedListener(this)
    }

    override fun onResume() {
        super.onResume()

        if(internetAccessChecker==null){
            // The timer thread is not a daemon, and the task runs on it, so every view change is
            // posted through runOnUiThread.
            val t=Timer("InternetAccessCheck",false)
            val task = object: TimerTask() {
                override fun run() {
                    manager.syncDataAndCheckConnection(object: Manager.DataSyncResults{
                        override fun onFail(reason: String) {
                            runOnUiThread(Runnable {
                                // Only the "nointernet" reason changes the status; any other
                                // failure reason leaves the screen as it was. If the status view
                                // is missing, the runnable returns early, and the profile name is
                                // written only when it is not empty.
                                if(reason=="nointernet"){
                                    var statusText=findViewById<TextView>(R.id.interentconnection) ?: return@Runnable
                                    statusText.text=getString(R.string.offline)
                                    val profile = manager.getUserProfile()
                                    if (profile.name != "") {
                                        var userName = findViewById<TextView>(R.id.userprofilename)
                                        userName.setText(profile.name)
                                    }
                                }
                            } )
                        }

                        override fun onSuccess() {
                            // On success the status turns online and the profile name is written
                            // even if it is empty.
                            runOnUiThread(Runnable {
                                var statusText=findViewById<TextView>(R.id.interentconnection)
                                statusText.text=getString(R.string.online)
                            val profile = manager.getUserProfile()
                            var userName = findViewById<TextView>(R.id.userprofilename)
                            userName.setText(profile.name)
                            } )

                        }

                    })

                }
            }
            // The first run is immediate, and later runs follow every 30000 ms.
            t.schedule(task,0,30000)
            internetAccessChecker=task
            internetAccessTimer=t
        }


        // A non-empty view requested by another screen overrides the remembered one; an empty
        // value keeps the panel from the last visit.
        val transView = GetTransitionManager().MainActivityView
        if (transView != "") {
            currentView = transView
        }
        if (currentView == "") {
            changeViews("home")
        } else if (currentView == "search") {
            val filterFragment =
                supportFragmentManager.findFragmentById(R.id.main_filter_fragment) as FilterFragment
            filterFragment.show()
        } else if (currentView == "settings") {
            showSettings()
        } else if (currentView == "mylocation") {
            whereAmI(null)
        }else if (currentView == "testmode") {
            showTestMode(null)
        }
        manager.locationObj
            .initLocationListener("mapactivity", object : LocationChangedInterface {
                override fun locationChanged(location: LatLng) {
                    // The banners update only after service options are loaded. The
                    // in-area-but-test banner is hidden first. Example: outside the area with test
                    // mode off, the not-in-area banner and the turn-on control show and the
                    // turn-off control is hidden. Inside the area with test mode on, only the
                    // in-area-but-test banner shows.
                    if (manager.getServiceOptions() != null) {
                        var loc = location
                        var testMode = manager.getTestModeState()
                        if (testMode) {
                            loc = manager.locationObj.getLastKnownRealLocation()!!
                        }
                        isInArea = GeoUtils.checkLocationInArea(
                            loc,
                            manager.getServiceOptions()!!.regionArea
                        )
                        var nIA = findViewById<LinearLayout>(R.id.main_in_area_but_test)
                        nIA.visibility = View.GONE
                        if (isInArea) {
                            nIA = findViewById<LinearLayout>(R.id.main_not_in_area)
                            nIA.visibility = View.GONE
                            if (testMode) {
                                nIA = findViewById<LinearLayout>(R.id.main_in_area_but_test)
                                nIA.visibility = View.VISIBLE
                            }
                        } else {
                            nIA = findViewById<LinearLayout>(R.id.main_not_in_area)
                            nIA.visibility = View.VISIBLE
                            if (testMode) {
                                var testOn = findViewById<LinearLayout>(R.id.test_mode_turn_on)
                                testOn.visibility = View.GONE
                                var testOff = findViewById<LinearLayout>(R.id.test_mode_turn_off)
                                testOff.visibility = View.VISIBLE

                            } else {
                                var testOn = findViewById<LinearLayout>(R.id.test_mode_turn_on)
                                testOn.visibility = View.VISIBLE
                                var testOff = findViewById<LinearLayout>(R.id.test_mode_turn_off)
                                testOff.visibility = View.GONE

                            }
                        }
                    }
                    // The reported location is stored even in test mode, so coordinates and
                    // distances follow it rather than the real position.
                    currentLocation = location

                    // While the my-location panel is shown, each fix redraws it; this also
                    // completes a whereAmI call that found no location yet.
                    if (currentView == "mylocation") {
                        whereAmI(null)
                    }
                }

                // Loss of signal is ignored here.
                override fun noSignalForMinutes(minutes: Int) {

                }
            })
    }

    override fun onPause() {
        super.onPause()
        manager.locationObj.stopLocationListener("mapactivity")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The sync timer and its thread end with this activity instance.
        internetAccessTimer?.cancel()
    }

    override fun onBackPressed() {
        // Back first closes an open drawer, then returns from any other panel to home, and only on
        // the home panel counts toward the exit prompt.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            if (currentView != "" && currentView != "home") {
                changeViews("home")
            } else {
                // Exit confirmation appears only on a second back press within a second
                val tekTime = System.currentTimeMillis();
                // Example: presses at 10000 and 10600 ms differ by 600, so the dialog opens.
                // lastBackClick is updated on every press, so a single press followed by another
                // two seconds later opens nothing.
                if ((tekTime - lastBackClick) < 1000) {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(getString(R.string.confirm))
                    builder.setMessage(getString(R.string.doyouwanttoexit))

                    // Yes sets the CloseApp flag and sends the logout broadcast; this activity
                    // does not call finish here.
                    builder.setPositiveButton(
                        getString(R.string.yes),
                        DialogInterface.OnClickListener { dialog, which ->
                            GetTransitionManager().CloseApp = true
                            val broadcastIntent = Intent()
                            broadcastIntent.action = "com.package.ACTION_LOGOUT"
                            sendBroadcast(broadcastIntent)
                        })

                    builder.setNeutralButton(
                        getString(R.string.cancel),
                        DialogInterface.OnClickListener { dialog, which ->
                        })
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()

                }
                lastBackClick = tekTime
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true so the event is consumed; other items go to the
        // superclass.
        return when (item.itemId) {
            R.id.action_showmap -> {
                showMap(null);true

            }
            R.id.action_addobject -> {
                val intent = Intent(this, AddObjectActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_locateme -> {
                whereAmI(null);true

            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every branch falls through to closing the drawer and returning true, including logout,
        // which has already called finish.
        when (item.itemId) {
            R.id.nav_home -> {
                changeViews("home")
            }
            R.id.nav_weather -> {
                showWeather(null)
            }
            R.id.nav_map -> {
                showMap(null)
            }
            R.id.nav_objects -> {
                showObjects(null)
            }
            R.id.nav_search -> {
                changeViews("search")
                val filterFragment =
                    supportFragmentManager.findFragmentById(R.id.main_filter_fragment) as FilterFragment
                // The areas are read again: the first sync may have stored them after onCreate.
                filterFragment.setObjectsAdapter(adapter)
                filterFragment.show()
            }
            R.id.nav_settings -> {
                showSettings()
            }
            R.id.nav_logout -> {
                // The manager is logged out before finish, so the activity closes after the
                // session is cleared.
                manager.logOut()
                finish()
            }
        }
        val view = findViewById<DrawerLayout>(R.id.drawer_layout)
        view.closeDrawer(GravityCompat.START)
        return true
    }

    fun showMap(view: View?) {
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
    }

    fun showWeather(view: View?) {
        val intent = Intent(this, WeatherActivity::class.java)
        startActivity(intent)
    }

    fun showObjects(view: View?) {
        val intent = Intent(this, ObjectsActivity::class.java)
        startActivity(intent)
    }

    fun findBuilding(view: View?) {
        // Each find preset gives setFilter an empty string, a zero, a set of object types and a
        // number, then opens the results through filterApplied.
        adapter.setFilter("", 0, arrayOf("rescuepost", "usefulbuilding", "guide"), 5000)
        filterApplied()
    }

    fun findWater(view: View?) {
        adapter.setFilter("", 0, arrayOf("watersource"), 3000)
        filterApplied()
    }

    fun findInteresting(view: View?) {
        adapter.setFilter("", 0, arrayOf("lake", "mount", "placeofinterest"), 3000)
        filterApplied()
    }

    fun whereAmI(view: View?) {
        // The loader shows and the info hides before anything else. If there is no location yet,
        // the method returns with the loader still visible until a fix arrives.
        var lo = findViewById<LinearLayout>(R.id.location_loader)
        lo.visibility = View.VISIBLE
        lo = findViewById<LinearLayout>(R.id.location_info)
        lo.visibility = View.GONE
        changeViews("mylocation")
        if (currentLocation == null) {
            return
        }
        var tvGeoCoo = findViewById<TextView>(R.id.geo_coordinates)
        // Coordinates are shown to four decimals, so a latitude of 46.12345 reads 46.1235.
        tvGeoCoo.text = String.format("%.4f, %.4f", currentLocation?.latitude, currentLocation?.longitude)

        // The shared adapter's location, order and filter are overwritten here, so a later search
        // or find starts from these settings unless it sets its own.
        adapter.setLocation(currentLocation!!)
        adapter.setOrder("distance")
        adapter.setFilter("", 0, arrayOf("rescuepost", "usefulbuilding", "guide", "mount","pasture"), 10000)
        adapter.loadData()
        val tvDescription = findViewById<TextView>(R.id.location_description)
        // The description is read after loadData, so it reflects the filtered, distance-ordered
        // data.
        tvDescription.text = adapter.getLocationDescription()
        lo = findViewById<LinearLayout>(R.id.location_loader)
        lo.visibility = View.GONE
        lo = findViewById<LinearLayout>(R.id.location_info)
        lo.visibility = View.VISIBLE
    }

    private fun changeViews(view: String) {
        // All three panels are hidden first, so at most one is visible. An unknown key is still
        // stored, but it leaves every panel hidden.
        var inner = findViewById<LinearLayout>(R.id.layout_home_home)
        inner.visibility = View.GONE
        inner = findViewById<LinearLayout>(R.id.layout_home_search)
        inner.visibility = View.GONE
        inner = findViewById<LinearLayout>(R.id.layout_home_mylocation)
        inner.visibility = View.GONE
        currentView = view
        when (view) {
            "home" -> {
                inner = findViewById<LinearLayout>(R.id.layout_home_home)
                inner.visibility = View.VISIBLE
            }
            "search" -> {
                inner = findViewById<LinearLayout>(R.id.layout_home_search)
                inner.visibility = View.VISIBLE
            }
            "mylocation" -> {
                inner = findViewById<LinearLayout>(R.id.layout_home_mylocation)
                inner.visibility = View.VISIBLE
            }
        }
    }

    override fun filterApplied() {
        val tm = GetTransitionManager()
        // The adapter reaches ObjectsActivity through the transition manager rather than the
        // intent, so this value must be set before startActivity.
        tm.ObjectsActivityAdapter = adapter
        val intent = Intent(this, ObjectsActivity::class.java)
        startActivity(intent)
    }

    override fun filterCanceled() {
    }

    fun showTestMode(view: View?) {
        // The page key is stored before the activity starts so that SettingsActivity can open on
        // that page.
        GetTransitionManager().SettingsActivityView = "testmode"
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    fun showSettings() {
        GetTransitionManager().SettingsActivityView = "home"
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
}
