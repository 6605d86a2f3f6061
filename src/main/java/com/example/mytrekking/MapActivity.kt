/*
 * Shows directory objects as markers on either a Google map, when the stored map source is empty,
 * or an osmdroid map drawn only from offline tiles, when the source names an offline map; a
 * separate marker shows the user's own position. onCreate reads the source from the manager and
 * calls initMap. The Google map arrives later in onMapReady, which sets mapInited and draws
 * markers, while the osmdroid branch configures itself, sets mapInited and draws at once. onResume
 * registers the location listener, copies adapter state handed over through the transition
 * manager, then reloads filtered data and redraws once a map is ready. Tapping a marker builds an
 * info view through getItemInfoWindow, and clicking that view opens ObjectActivity; while
 * compassOn, compass callbacks rotate both the compass icon and the map.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.design.widget.FloatingActionButton
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File

import org.osmdroid.config.Configuration
import org.osmdroid.config.IConfigurationProvider
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ScaleBarOverlay

/**
 * Acts as the async Google map callback, the Google info window click listener and the filter
 * fragment's callback, so all three deliver their events back into this activity.
 */
class MapActivity : AppCompatActivityIn(), OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, FilterFragment.FilterFragmentCallback{
    // adapter that filters/sorts and stores data
    lateinit var adapter : ObjectsAdapter

    /**
     * Assigned only in the osmdroid branch of initMap, so it may be touched only while mapSource
     * is non-empty.
     */
    internal lateinit var osmMap : MapView
    /**
     * Assigned in onMapReady; initMap and resetMap test isInitialized before relying on it.
     */
    internal lateinit var gmMap : GoogleMap
    lateinit var compassImage : ImageView
    /**
     * The own-position marker on the Google map, recreated by every displayMarkersOnGoogleMaps
     * because gmMap.clear() removes it.
     */
    internal lateinit var gmMarker : Marker
    /**
     * The own-position overlay on the osmdroid map, recreated by every displayMarkersOnOSM because
     * the overlays are cleared there.
     */
    private lateinit var osmMarker:org.osmdroid.views.overlay.Marker

    /**
     * Supplies location, compass, directory data, offline map storage and the saved map source.
     */
    lateinit var manager : Manager


    /**
     * Rebuilt in displayMarkersOnOSM each time, since clearing the overlays drops the previous
     * one.
     */
    private lateinit var osmScaleBarOverlay : ScaleBarOverlay
    // whether the compass rotates the map
    internal var compassOn = false
    // work if google maps enabled
    private var gmInfoWindowView : ViewGroup? = null
    // zoom listener of the osmdroid map, replaced on each initMap
    private var osmMapListener : MapListener? = null
    // marker whose info window is currently shown
    internal var gmClickedMarker : Marker? = null
    // does map is inited
    private var mapInited = false
    // is it first location picked up
    private var firstMarkerSet = true
    // current phone gps location
    internal var currentLocation = LatLng(GEO_START_LATITUDE, GEO_START_LONGITUDE)


    /**
     * Holds the ID of the item whose info view getItemInfoWindow built last.
     */
    private var currentItemDisplayedInfo = ""

    internal var logger = Logger()


    /**
     * The order matters: the manager must exist before the adapter, and mapSource must be read
     * before initMap, which branches on it. The last known location is read after initMap, so an
     * osmdroid map is first centred on the start constants, while the Google map, created
     * asynchronously, starts at the updated location.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        manager = GetManager(this)
        adapter = ObjectsAdapter(this, manager.directoryObj)
        mapSource = manager.getMapSource()

        compassImage = findViewById(R.id.img_compass)


        initMap()

        // Null when no fix is known; currentLocation then keeps the start constants.
        val lastLoc = manager.locationObj.getLastKnownLocation()
        if(lastLoc != null)
            currentLocation = lastLoc


        // Setup filter fragment.
        val filterFragment = supportFragmentManager.findFragmentById(R.id.map_filter_fragment) as FilterFragment
        filterFragment.setObjectsAdapter(adapter)
        // The map shows items without a sort order, so the filter fragment hides its ordering
        // controls.
        filterFragment.disableOrdering()


        // Setup clicker on "current location" button
        findViewById<FloatingActionButton>(R.id.map_point).setOnClickListener{
            // Before a map is ready, mapLocationChange would reach a lateinit map that has not
            // been assigned.
            if(!isMapReady()) return@setOnClickListener
            mapLocationChange(currentLocation)
        }
        // Setup clicker on "home" button
        findViewById<FloatingActionButton>(R.id.map_home).setOnClickListener{
            finish()
        }
        // Setup clicker on "filter" button
        findViewById<FloatingActionButton>(R.id.map_filter).setOnClickListener{
            // The map stays hidden while the filter is open; filterApplied shows it again.
            hideMapView()
            val view = findViewById<ScrollView>(R.id.map_layout_filter)
            view.visibility = View.VISIBLE
            filterFragment.show()
        }
        // Setup clicker on "plus" button
        findViewById<FloatingActionButton>(R.id.map_plus).setOnClickListener{
            val intent = Intent(this, AddObjectActivity::class.java)
            startActivity(intent)
        }
        // Setup clicker on "settings" button
        findViewById<FloatingActionButton>(R.id.map_settings).setOnClickListener{
            showMapsSettingsDialog()
        }
        // Setup clicker on "compass" button
        findViewById<FloatingActionButton>(R.id.map_compass).setOnClickListener{
            // initMap is re-run to show or hide the compass image; on a Google map that already
            // exists it also recentres and redraws markers, and on osmdroid it rebuilds the
            // configuration and overlays. Both startCompass and stopCompass reset the rotation to
            // 0 first.
            compassOn = !compassOn
            initMap()
            if(compassOn)
                startCompass()
            else
            stopCompass()
        }
    }


    /**
     * Picks the marker builder for the current source after refreshing data only if the adapter
     * needs it.
     */
    private fun displayMarkers(){
        // reload data objects from directoryObject class, if needed
        adapter.loadDataIfNeeded()


        // Throughout the class, an empty mapSource means Google Maps and any other value means
        // osmdroid.
        if(mapSource == "")
            displayMarkersOnGoogleMaps()
        else
            displayMarkersOnOSM()

    }

    // show marker info window
    internal fun getItemInfoWindow(itemID : String?) : View? {
        // Returns null when the adapter has no item with this ID, and callers handle that null.
        // The view is returned before the photo has loaded.
        val item = adapter.getItemByID(itemID!!)

        if(item != null) {

            // Inflated without a parent, because its host is either the Google info window
            // snapshot or an osmdroid dialog.
            val infoWindow: ViewGroup = layoutInflater.inflate(R.layout.object_marker_info, null) as ViewGroup
            currentItemDisplayedInfo = itemID
            // object title - short
            val title = infoWindow.findViewById<TextView>(R.id.object_item_title)
            title.text = item.title
            // object description - 250 symbols
            val description = infoWindow.findViewById<TextView>(R.id.object_item_description)
            // The description is converted from HTML and cut to 250 characters so the window stays
            // small.
            description.text = adapter.convertHTMLToText(item.description, 250)
            // load object photo
            val photoImage = infoWindow.findViewById<ImageView>(R.id.object_item_photo)
            photoImage.contentDescription = item.title
            // The photo path arrives through a callback, and Picasso then fills photoImage
            // asynchronously, after this method has returned the view.
            manager.directoryObj.loadObjectPhotoFileToCallback(item.ID, object : OnPhotoFilePathKnown {
                override fun OnPathKnown(photoFilePath: String, justFromWeb: Boolean) {
                    val f = File(photoFilePath)
                    Picasso.get().load(f).into(photoImage, object : Callback {
                        override fun onSuccess() {
                            // here is a hack to reload custom info window in case of Google Maps marker
                            // in order the photo image is displayed
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    Thread.sleep(300)
                                    if(mapSource == "")
                                        gmClickedMarker?.showInfoWindow()
                                }
                            })
                        }
                        override fun onError(e: java.lang.Exception?) {
                            logger.log("Exception: $e")
                        }
                    })
                }
                // On failure the photo area is left empty.
                override fun OnFail(reason: String) {
                }

            })

            // display object kind icon
            val kindIcon = infoWindow.findViewById<ImageView>(R.id.object_item_kind_icon)
            // Looks up a drawable named "marker_" plus the kind; 0 means no such drawable, and the
            // layout's own image stays.
            val kindIconRes = resources.getIdentifier("marker_" + item.kind, "drawable", packageName)
            if (kindIconRes != 0) {
                kindIcon.setImageResource(kindIconRes)
            }

            // display object kind
            val kindName = infoWindow.findViewById<TextView>(R.id.object_item_kind)
            // A kind with no string resource of its own is shown as stored.
            val kindNameRes = resources.getIdentifier(item.kind, "string", packageName)
            kindName.text = if (kindNameRes != 0) getString(kindNameRes) else item.kind

            // object distance and height under sea
            val distance = infoWindow.findViewById<TextView>(R.id.object_item_distance)
            // update distance form user for object
            item.userDistance = GeoUtils.calculateDistance(item.location, currentLocation)

            // display distance from user to object, only if calculated
            var dist = ""
            // A distance of 0 or less shows only the altitude part, for example "   1200 "
            // followed by the sea-level label.
            if (item.userDistance > 0) {
                dist = item.distanceInKM
            }
            dist += "   " + item.altitude.toString() + " " + getString(R.string.under_see_level)
            distance.text = dist


            return infoWindow
        }
        return null
    }

    /**
     * The location is stored even before a map is ready, so later camera moves and marker builds
     * use it; the first fix after the map is ready centres the camera once.
     */
    private fun locChanged(location: LatLng){
        // save current location
        currentLocation = location

        // nothing to do more if maps are not initialized
        if(!isMapReady()) return

        // display current location on phone
        myMarkerLocationChanged(currentLocation)
        // if first marker its coords set to camera to zoom current pos
        if(firstMarkerSet) {
            mapLocationChange(currentLocation)
            // Later fixes only move the position marker and leave the camera where the user put
            // it.
            firstMarkerSet = false
        }
    }

    override fun onPause() {
        super.onPause()
        // The key must match the one registered in onResume. compassOn is left unchanged, so
        // onResume restarts the compass.
        manager.locationObj.stopLocationListener("mapactivity")
        if(compassOn)
            stopCompass()

    }
    override fun onResume() {
        super.onResume()
        // Registered on every resume and removed on every pause under the same key.
        manager.locationObj.initLocationListener("mapactivity", object : LocationChangedInterface{
            override fun locationChanged(location: LatLng) {
                locChanged(location)
                // Any fix hides the waiting panel.
                findViewById<LinearLayout>(R.id.waiting_location).visibility = View.GONE
            }

            override fun noSignalForMinutes(minutes: Int) {
                // Shows the waiting panel after more than 3 minutes without a fix, and also for
                // -1. The no-signal timer calls from its own thread, so the panel changes on the
                // UI thread.
                runOnUiThread {
                // For example, 2 minutes hides the panel, while 4 minutes or -1 shows it.
                if(minutes > 3 || minutes == -1)
                    findViewById<LinearLayout>(R.id.waiting_location).visibility = View.VISIBLE
                else
                    findViewById<LinearLayout>(R.id.waiting_location).visibility = View.GONE
                }
            }
        })

        // check if passed params from previous page
        val tm = GetTransitionManager()
        // State handed over by the previous screen is applied once and then cleared, so a later
        // resume does not reapply it.
        tm.MapActivityAdapter?.let {
            adapter.copyStateFromOther(it)
            tm.MapActivityAdapter = null
        }


        // nothing to do more if maps are not initialized
        if(!isMapReady()) return

        // force reload data with applied filter
        adapter.loadData()

        // display markers with data
        displayMarkers()

        // set filter not displayed first time
        val filterFragment = supportFragmentManager.findFragmentById(R.id.map_filter_fragment) as FilterFragment
        // The filter starts hidden each time the screen resumes.
        filterFragment.hide()

        // move camera to user location
        mapLocationChange(currentLocation)

        // initMap runs here to show the compass image and, on osmdroid, to rebuild the map.
        if(compassOn) {
            startCompass()
            initMap()
        }
    }


    /**
     * Overwritten in onCreate from the manager; a non-empty value is the ID of a downloaded
     * offline map.
     */
    private var mapSource = ""
    /**
     * The starting zoom for both maps, and the zoom that new osmdroid markers assume until the
     * first zoom event.
     */
    private val initialZoom = 14

    /**
     * resetMap must run before mapSource changes so that the readiness flag matches the new
     * source. The choice is saved so the next onCreate opens the same source, and initMap then
     * switches the layouts.
     */
    private fun changeMapSource(mapsource: String){
        resetMap(mapsource)
        mapSource = mapsource
        manager.setMapSource(mapSource)
        initMap()
    }



    // FilterFragmentCallback overrides

    override fun filterApplied() {
        // Hide filter.
        val view = findViewById<ScrollView>(R.id.map_layout_filter)
        // Closes the filter and shows the map, then reloads data with the new filter and redraws
        // the markers.
        view.visibility = View.GONE
        showMapView()
        // force reload data with applied filter
        adapter.loadData()
        displayMarkers()
    }
    /**
     * Cancelling runs the same path as applying, so the data is reloaded and the markers redrawn.
     */
    override fun filterCanceled(){
        // Hide filter.
        filterApplied()
    }

    /**
     * The item ID reaches ObjectActivity through the transition manager rather than through intent
     * extras.
     */
    internal fun clickOnInfoWindow(itemid: String){
        val tm = GetTransitionManager()
        tm.ObjectActivityObject = itemid
        val intent = Intent(this, ObjectActivity::class.java)
        startActivity(intent)
    }

    private fun showMapsSettingsDialog(){
        // Custom Android Dialog
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so only the Done button closes the dialog.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.map_settings_dialog)

        val gmRadio = dialog.findViewById<RadioButton>(R.id.radio_map_googlemaps)
        gmRadio.isEnabled = true

        val osmRadio = dialog.findViewById<RadioButton>(R.id.radio_map_osmdroid)
        // osmdroid can be chosen only when at least one offline map exists.
        osmRadio.isEnabled = manager.areAnyOfflineMaps()


        // set google maps or osmdroid checked
        if(mapSource == "")
            gmRadio.isChecked = true
        else
            osmRadio.isChecked = true

        val doneBtn = dialog.findViewById<Button>(R.id.manage_maps_done)
        doneBtn.setOnClickListener {
                // changeMapSource runs only when the selected source differs from the current one;
                // choosing the current source just closes the dialog.
                if(mapSource == "" && osmRadio.isChecked) { // change to osm maps source
                        // Named by a downloaded map, so deleting that map resets the source.
                        changeMapSource(manager.getMapsList().first { it.downloaded }.ID)
                }else if(mapSource != "" && gmRadio.isChecked){ // change to google maps source
                        changeMapSource("")
                }
            dialog.dismiss()
        }

        // check if any offline maps exist - show/hide "go to settings" button
        val goToDownloadsBtn = dialog.findViewById<Button>(R.id.manage_maps_go_to_settings)
        val osmStatsText = dialog.findViewById<TextView>(R.id.osm_maps_are_not_downloaded_yet)
        // Without offline maps, a button leads to the settings screen, opened on its offline maps
        // view through the transition manager.
        if(!manager.areAnyOfflineMaps()){
            goToDownloadsBtn.visibility = View.VISIBLE
            osmStatsText.visibility = View.VISIBLE
            goToDownloadsBtn.setOnClickListener{
                val tm = GetTransitionManager()
                tm.SettingsActivityView = "offlinemaps"
                val intent = Intent(this@MapActivity, SettingsActivity::class.java)
                startActivity(intent)
            }
        }else{
            goToDownloadsBtn.visibility = View.GONE
            osmStatsText.visibility = View.GONE
        }

        dialog.show()
    }


    /**
     * Returns the map to north-up: the Google camera keeps its zoom, recentres on currentLocation
     * and sets bearing 0, and osmdroid sets orientation 0.
     */
    private fun setDefaultRotation(){
        // Nothing to turn until a map has finished initializing.
        if(!isMapReady()) return
        if(mapSource == ""){
            val cameraPosition = CameraPosition.Builder()
                    .target(currentLocation)
                    .zoom(gmMap.cameraPosition.zoom)
                    .bearing(0f)
                    .build()
            gmMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        } else
            osmMap.setMapOrientation(0f)
    }
    /**
     * Registers under the key "maps", which stopCompass uses to remove the listener.
     */
    private fun startCompass(){
        setDefaultRotation()
        // start notifications from compass
            manager.compassObj.addListener("maps", object : Compass.CompassListener{
                // compass orientation result callback, display compas icon rotation
                override fun onAzimuth(azimuth: Int) {
                    // Ignores azimuth callbacks that arrive after the compass was turned off or
                    // before the map has finished initializing.
                    if(!compassOn || !isMapReady()) return


                    // The icon turns opposite to the azimuth: for 90, the icon is rotated -90, the
                    // Google bearing becomes 90 and the osmdroid orientation -90.
                    compassImage.rotation = (-azimuth).toFloat()

                    if(mapSource == ""){
                        val cameraPosition = CameraPosition.Builder()
                                .target(currentLocation)
                                .zoom(gmMap.cameraPosition.zoom)
                                .bearing(azimuth.toFloat())
                                .build()
                        gmMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                    } else
                        osmMap.setMapOrientation(-azimuth.toFloat())

                }

                override fun onFail(reason: String) {
                    // Only "no_sensors" is handled; it shows a dialog whose Close button ends the
                    // activity. Other reasons are ignored.
                    if(reason == "no_sensors") {
                        val alertDialog = AlertDialog.Builder(this@MapActivity)
                        alertDialog.setMessage(getString(R.string.your_device_deoesnot_support_compass))
                                .setCancelable(false)
                                .setNegativeButton("Close", DialogInterface.OnClickListener { dialog, id ->
                                    this@MapActivity.finish()
                                })
                        alertDialog.show()
                    }
                }
            })

    }

    private fun stopCompass(){
        // Resets the rotation before removing the listener, so the map is left north-up.
        setDefaultRotation()
        manager.compassObj.removeListener("maps")
    }




    private fun showMapView(){
        val layout = findViewById<LinearLayout>(R.id.map_layout_map)
        layout.visibility = View.VISIBLE
    }

    private fun hideMapView(){
        val layout = findViewById<LinearLayout>(R.id.map_layout_map)
        layout.visibility = View.GONE
    }

    /**
     * Called from onCreate, the compass toggle, changeMapSource and onResume, so every step in it
     * must be safe to repeat.
     */
    private fun initMap(){

        if(compassOn)
            compassImage.visibility = View.VISIBLE
        else
            compassImage.visibility = View.GONE


        // if mapsource "" and not initalized yet
        if(mapSource == "") {
            findViewById<LinearLayout>(R.id.map_layout_googlemaps).visibility = View.VISIBLE;
            findViewById<LinearLayout>(R.id.map_layout_osmdroid).visibility = View.GONE;
            // The Google map is requested only once; later calls reuse it, recentre it and redraw
            // the markers.
            if (!this::gmMap.isInitialized) {
                val mapFragment = supportFragmentManager.findFragmentById(R.id.map_googlemaps) as SupportMapFragment
                mapFragment.getMapAsync(this)

            } else {
                mapLocationChange(currentLocation)
                displayMarkers()
            }

        } else{ // osm maps

            findViewById<LinearLayout>(R.id.map_layout_osmdroid).visibility = View.VISIBLE;
            findViewById<LinearLayout>(R.id.map_layout_googlemaps).visibility = View.GONE;

            //load/initialize the osmdroid configuration
            val osmConf: IConfigurationProvider = Configuration.getInstance()
            // Loads osmdroid settings from the default preferences before the base path is
            // overridden.
            osmConf.load(this.applicationContext, PreferenceManager.getDefaultSharedPreferences(this.applicationContext))

            // Points osmdroid at the offline maps storage, where the tile archives are kept.
            osmConf.setOsmdroidBasePath(manager.offlineMapsStorageDirectory)

            logger.log(manager.offlineMapsStorageDirectory.path.toString())

            //create the map from offline tiles only
            osmMap = findViewById<MapView>(R.id.map_osmdroid)
            // The MapView was inflated before the base path was set: a new tile provider finds the
            // archives under it.
            osmMap.setTileProvider(MapTileProviderBasic(applicationContext))
            // Tiles are 256-pixel .jpg tiles for zoom levels 9 to 15, and the data connection is
            // turned off, so only tiles on the device are shown.
            osmMap.setTileSource(XYTileSource("4uMaps", 9, 15, 256, ".jpg",arrayOf("https://a.tile.openstreetmap.org")))
            osmMap.setUseDataConnection(false)


            osmMap.setMultiTouchControls(true)
            osmMap.isTilesScaledToDpi = true
            // Removes the listener from the previous call so that repeated initMap calls do not
            // stack zoom listeners.
            osmMapListener?.let { osmMap.removeMapListener(it) }
            osmMapListener = object : MapListener{
                override fun onScroll(event: ScrollEvent?):Boolean{
                    return true
                }
                // Passes the new zoom level to each marker's state; the markers apply it the next
                // time they draw.
                override fun onZoom(event: ZoomEvent?):Boolean{
                    event?.let {
                        for(i in 0 until osmMarkers.size){
                            logger.log("ZOOM ${it.zoomLevel}")
                            osmMarkers[i].setZoom(it.zoomLevel)
                        }
                    }
                    return true
                }
            }
            osmMap.addMapListener(osmMapListener)

            val mapController = osmMap.controller
            // The osmdroid zoom is reset to 14 on every initMap call.
            mapController.setZoom(initialZoom.toDouble())

            mapLocationChange(currentLocation)

            // osmdroid becomes ready here, after centring and before the markers are drawn.
            mapInited = true
            displayMarkers()
        }

    }


    /**
     * Switching to osmdroid sets the flag to false until initMap sets it again. Switching to
     * Google sets it true only if gmMap already exists; otherwise onMapReady sets it later.
     */
    private fun resetMap(newMapSource: String){
        // A Google map is ready only once onMapReady has run; initMap marks osmdroid ready itself.
        mapInited = newMapSource == "" && this::gmMap.isInitialized
    }

    /**
     * Needs the position marker that displayMarkers created for the current source.
     */
    private fun myMarkerLocationChanged(loc: LatLng){
        if(mapSource == "")
            gmMarker.position = loc
        else
            osmMarker.position = GeoPoint(loc.latitude, loc.longitude)
    }

    /**
     * The Google camera keeps its zoom here; only the centre moves.
     */
    private fun mapLocationChange(loc: LatLng){
        if(mapSource == "")
            gmMap.moveCamera(CameraUpdateFactory.newLatLng(loc))
        else
            osmMap.controller.setCenter(GeoPoint(loc.latitude, loc.longitude))
    }

    private fun isMapReady(): Boolean{ return mapInited}



    /**
     * Item markers carry the item ID in their snippet.
     */
    override fun onInfoWindowClick(marker: Marker) {
        // The own-position marker has no snippet and opens nothing.
        val item = marker.snippet ?: return
        clickOnInfoWindow(item)
    }



    /**
     * Starts with the hybrid map type, centred on currentLocation at zoom 14, then installs the
     * click handler, the info window adapter and the zoom tracking before drawing markers.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        gmMap = googleMap

        gmMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        gmMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, initialZoom.toFloat()))
        // Seeded with the starting zoom so that a camera change at the same zoom does not redraw
        // every marker.
        gmPreviousZoom = initialZoom.toFloat()

        gmMap.setOnInfoWindowClickListener(this)
        gmMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker?): View? {
                // Google Maps draws an info window as a snapshot, so the photo loaded later is
                // only seen after showInfoWindow() runs again. That second call returns the view
                // cached here and clears the cache. Building a fresh view instead would start
                // another photo load and another redraw each time. Another marker's window is
                // built afresh, as the cache may hold a window whose photo never loaded.
                if (gmInfoWindowView != null && marker == gmClickedMarker) {
                    val tmp = gmInfoWindowView
                    gmInfoWindowView = null
                    return tmp
                }
                // Remembers the marker so the photo callback can call showInfoWindow on it, and
                // caches the built view for that second call.
                gmClickedMarker = marker
                val itemID = marker?.snippet
                itemID?.let {
                    gmInfoWindowView = getItemInfoWindow(it) as ViewGroup?
                    return gmInfoWindowView
                }
                return null
            }

            // Returning null keeps the default window frame and uses getInfoContents for its
            // contents.
            override fun getInfoWindow(marker: Marker?): View? {
                return null
            }
        })
        // Fires on every camera change, but the markers are redrawn only when the zoom differs
        // from the last one seen.
        gmMap.setOnCameraChangeListener {
            if(it.zoom != gmPreviousZoom){
                // save the new zoom
                gmPreviousZoom = it.zoom

                for(i in 0 until gmMarkers.size){
                    gmMarkers[i].setZoom(it.zoom.toDouble())
                }
            }
        }


        // google map is already initiated
        mapInited = true


        // display markers with data
        displayMarkers()
    }

    /**
     * Draws a Google marker's icon from the drawable named "marker_" plus the item kind, at a size
     * set by the zoom, and adds the shortened title above it when the zoom allows.
     */
    class GMMarkerExt(private val activity : AppCompatActivityIn, private val marker: com.google.android.gms.maps.model.Marker, private val dirObj : DirectoryObject){

        /**
         * Uses the white text style, drawn over the hybrid map imagery.
         */
        private val markerState = MarkerState(dirObj, MarkerState.STYLE_WHITE)
        private var logger = com.example.mytrekking.Logger()
        private val kindIconRes = activity.resources.getIdentifier("marker_" + dirObj.kind, "drawable", activity.packageName)
        private var textBitmapWidth = 300;
        private var textBitmapHeight = 100;

        private val bitmapDraw = activity.resources.getDrawable(kindIconRes) as BitmapDrawable

        /**
         * Unlike the osmdroid marker, the icon is redrawn at once, because a Google marker only
         * shows the bitmap it was given.
         */
        fun setZoom(zoom: Double){
            markerState.setZoom(zoom)
            reDraw()
        }

        private fun reDraw(){

            // getIconSize returns 0 from zoom 14 up, and that becomes 80 px; at zoom 12.5 the icon
            // is 60 px.
            var iconSize = markerState.getIconSize()
            if(iconSize == 0) iconSize = 80
            var bitmap = Bitmap.createScaledBitmap(bitmapDraw.bitmap, iconSize, iconSize, false)

            // The composite is as tall as the text plus the icon plus 4 px, and at least 300 px
            // wide: text 320 px wide gives a width of 324.
            if(markerState.displayTitle()) {
                val bounds = Rect()
                val text = markerState.getTitleToDisplay()
                val paint = markerState.getPaint()
                paint.getTextBounds(text, 0, text.length, bounds)
                textBitmapHeight = bounds.height() + iconSize + 4 // height of text + icon size + margins
                textBitmapWidth = 300
                if (bounds.width() >= textBitmapWidth)
                    textBitmapWidth = bounds.width() + 4

                // create bitmap with text and icon inside
                val finalBitmap = Bitmap.createBitmap(textBitmapWidth, textBitmapHeight, Bitmap.Config.ARGB_8888)

                // no density scaling for the final bitmap
                finalBitmap.density = Bitmap.DENSITY_NONE



                val canvas = Canvas(finalBitmap)
                canvas.drawBitmap(finalBitmap, 0f, 0f, markerState.getPaint())
                // paint icon in the middle, at the bottom
                canvas.drawBitmap(bitmap, (textBitmapWidth.toFloat() - iconSize) / 2, textBitmapHeight.toFloat() - iconSize, markerState.getPaint())


                // paint the title above the icon
                canvas.drawText(text, (textBitmapWidth / 2).toFloat(), (bounds.height()).toFloat(), paint)

                bitmap = finalBitmap


                // The anchor is at 60% of the composite's height instead of its centre, because
                // the title makes the bitmap taller above the icon.
                marker.setAnchor(0.5f, 0.6f)

            }else // no needd to display a tittle, only needed icon is displayed
                marker.setAnchor(0.5f, 0.5f)

            // display the bitmap on map
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap))
        }

    }
    // helper class for osm markers
    class OSMMarkerExt(private val mapView: MapView, private val obj: DirectoryObject):org.osmdroid.views.overlay.Marker(mapView) {
        /**
         * Keeps the unscaled icon so each resize starts from the original rather than from an
         * already scaled bitmap.
         */
        private var originalIcon : Drawable? = null

        private var logger = com.example.mytrekking.Logger()
        private val markerState = MarkerState(obj, MarkerState.STYLE_DARK)

        /**
         * The shadow variant forwards to the two-argument draw, which calls super with shadow
         * false.
         */
        override fun draw(c: android.graphics.Canvas, osmv: MapView, shadow: Boolean) {
            draw(c, osmv)
        }

        /**
         * Expects the current icon to be a BitmapDrawable.
         */
        private fun resizeIcon(size: Int){
            val icon =  getIcon() as BitmapDrawable
            val bitmapResized = Bitmap.createScaledBitmap(icon.bitmap, size, size, false);
            setIcon(BitmapDrawable(mapView.context.resources, bitmapResized))
        }

        fun draw(c: android.graphics.Canvas, osmv: MapView) {
            // The first draw stores the icon as the original; later draws restore it before
            // resizing, so at zoom 12 each frame scales the original to 60 px.
            originalIcon?.let {
                icon = it
            }?: kotlin.run { originalIcon = icon }

            // At zoom 14 and above the size is 0, so the icon is drawn unscaled.
            val iconSize = markerState.getIconSize()
            if(iconSize > 0)
                resizeIcon(iconSize)

            super.draw(c, osmv, false)

            if(markerState.displayTitle()) {
                // mPositionPixels is the screen position that super.draw has just computed; the
                // title is drawn 70 px above it.
                val p = mPositionPixels
                // draw the title above the marker
                c.drawText(
                        markerState.getTitleToDisplay(),
                        p.x.toFloat(),
                        (p.y - 70).toFloat(),
                        markerState.getPaint())
            }
        }
        /**
         * Only stores the zoom; it takes effect on the next draw.
         */
        fun setZoom(z: Double){
            markerState.setZoom(z)
        }
    }
    // helper class to decide display marker/text as according to zoom size
    class MarkerState(private val dirObj:DirectoryObject, private val style: Int){
        /**
         * STYLE_DARK is used for osmdroid marker titles and STYLE_WHITE for Google marker titles;
         * the style picks the text colours and the shadow.
         */
        companion object{
            val STYLE_DARK = 1
            val STYLE_WHITE = 2
        }
        /**
         * Kind groups with the minimum zoom at which their titles appear; kinds in none of the
         * groups always show their title.
         */
        private val display1 = arrayOf("mount")
        private val display2 = arrayOf("rescuepost", "watersource")
        private val display3 = arrayOf("usefulbuilding", "dangerplace", "placeofinterest")
        private val display4 = arrayOf("kampplace", "pasture", "lake", "guide")

        /**
         * Starts at 0, which means the smallest icon and mostly hidden titles until setZoom is
         * called.
         */
        private var mZoom = 0.0
        private var textPaint = Paint()
        init {
            if(style == MarkerState.STYLE_DARK) {
                val color = when (dirObj.kind) {
                    "rescuepost" -> Color.RED
                    "watersource" -> Color.BLUE
                    "mount" -> Color.BLACK
                    else -> Color.DKGRAY
                }
                textPaint.setColor(color)
                textPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE)
            }else{
                val color = when(dirObj.kind){
                    "rescuepost" -> Color.RED
                    "watersource" -> Color.BLUE
                    "mount" -> Color.WHITE
                    else -> Color.LTGRAY
                }
                textPaint.setColor(color)
                textPaint.setShadowLayer(1f, 0f, 1f, Color.BLACK)
            }
            // Centre alignment makes the x passed to drawText the middle of the text.
            textPaint.textSize = 40f
            textPaint.isAntiAlias = true
            textPaint.textAlign = Paint.Align.CENTER
        }

        fun setZoom(z: Double){
            mZoom = z
        }

        /**
         * display4 kinds need zoom 15, display3 kinds 14 and display2 kinds 13. A mount shows its
         * title at any zoom when its altitude is at least 1700, otherwise from zoom 10: at zoom 9
         * a 1500 m mount is hidden and a 2000 m mount is shown.
         */
        fun displayTitle() : Boolean{
            if(display4.contains(dirObj.kind) && mZoom < 15)
                return false
            if(display3.contains(dirObj.kind) && mZoom < 14)
                return false
            if(display2.contains(dirObj.kind) && mZoom < 13)
                return false
            if(display1.contains(dirObj.kind) && mZoom < 10 && dirObj.altitude < 1700)
                return false
            return true
        }

        /**
         * Steps of 10 px per zoom level: 9.5 gives 30 and 11.5 gives 50, and from 14 up it returns
         * 0, which callers read as no resize.
         */
        fun getIconSize() : Int{
            if(mZoom < 10)
                return 30
            if(mZoom >= 10 && mZoom < 11)
                return 40
            if(mZoom >= 11 && mZoom < 12)
                return 50
            if(mZoom >= 12 && mZoom < 13)
                return 60
            if(mZoom >= 13 && mZoom < 14)
                return 70
            return 0
        }

        /**
         * A title longer than 15 characters is cut to its first 15.
         */
        fun getTitleToDisplay() : String{
            if(dirObj.title.length > 15)
                return dirObj.title.substring(0, 15)
            return dirObj.title
        }

        /**
         * Returns the same Paint instance on each call, shared by the icon and the text drawing.
         */
        fun getPaint() : Paint{
            return textPaint
        }
    }

    private fun displayMarkersOnGoogleMaps(){
        // clear() also removes the position marker, which is re-added at the end; the list is
        // emptied so the zoom listener only updates the current markers.
        gmMap.clear()
        gmMarkers.clear()
        adapter.getAllItems().forEach{ dirObj ->
            val marker = gmMap.addMarker(MarkerOptions().position(dirObj.location).title(dirObj.title))
            marker.snippet = dirObj.ID
            val markerExt = GMMarkerExt(this, marker, dirObj)
            // Applies the current zoom immediately so new icons match the view.
            markerExt.setZoom(gmMap.cameraPosition.zoom.toDouble())
            gmMarkers.add(markerExt)

        }


        // The drawable is rasterised at its intrinsic size, because BitmapDescriptorFactory takes
        // a Bitmap.
        val bitmapDraw = resources.getDrawable(R.drawable.ic_walking_man_red)
        val bitmap = Bitmap.createBitmap(bitmapDraw.intrinsicWidth, bitmapDraw.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        bitmapDraw.setBounds(0, 0, canvas.width, canvas.height);
        bitmapDraw.draw(canvas)

        gmMarker = gmMap.addMarker(MarkerOptions().position(currentLocation).title(getString(R.string.you_are_here)).icon(BitmapDescriptorFactory.fromBitmap(bitmap)))
    }

    /**
     * Read by the osmdroid zoom listener to pass zoom changes on to the markers.
     */
    private val osmMarkers = ArrayList<OSMMarkerExt>()
    private fun displayMarkersOnOSM(){
        // Clearing also removes the scale bar and the position marker, so both are recreated
        // below.
        osmMap.overlays.clear()

        val dm = resources.displayMetrics
        osmScaleBarOverlay = ScaleBarOverlay(osmMap)
        osmScaleBarOverlay.setCentred(true)
        // Offsets the scale bar by half the screen width and 10 px from the top.
        osmScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10)
        osmMap.overlays.add(osmScaleBarOverlay)



        osmMarkers.clear()
        adapter.getAllItems().forEach{ dirObj ->

                val marker = OSMMarkerExt(osmMap, dirObj)

                marker.position = GeoPoint(dirObj.latitude, dirObj.longitude);
                marker.title = dirObj.title
                // New markers assume zoom 14 rather than the map's current zoom until the next
                // zoom event.
                marker.setZoom(initialZoom.toDouble())
                marker.snippet = dirObj.ID

                val kindIconRes = resources.getIdentifier("marker_" + dirObj.kind, "drawable", packageName)
                // Without a matching drawable, the marker keeps osmdroid's default icon; with one,
                // the icon is scaled to 80 px.
                if (kindIconRes != 0) {
                    val icon = BitmapFactory.decodeResource(resources, kindIconRes)
                    val newIcon = Bitmap.createScaledBitmap(icon, 80, 80, true)
                    marker.icon = BitmapDrawable(resources, newIcon)
                }
                // Opens the item's info view in a dialog as wide as the screen, where clicking the
                // view opens ObjectActivity. Returning true consumes the tap, so osmdroid's own
                // info window does not open.
                marker.setOnMarkerClickListener { m, _ ->

                    val infoView = getItemInfoWindow(m.snippet)
                    infoView?.let {
                            val view = it.findViewById<LinearLayout>(R.id.object_marker_info)
                            view.setOnClickListener {
                                clickOnInfoWindow(dirObj.ID)
                            }
                    }
                    val dialog = android.app.Dialog(this@MapActivity)
                    dialog.setCanceledOnTouchOutside(true)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    //set content of dialog to custom_layout
                    dialog.setContentView(infoView)
                    //display dialog
                    dialog.show()
                    //set dialog width and height fixed
                    dialog.window?.setLayout(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT
                    )

                    true
                }
                osmMap.overlays.add(marker)
                osmMarkers.add(marker)


        }

        // The position marker is anchored at its bottom centre, so the figure stands on the
        // location.
        osmMarker = org.osmdroid.views.overlay.Marker(osmMap)
        osmMarker.position = GeoPoint(currentLocation.latitude, currentLocation.longitude);
        osmMarker.setAnchor(org.osmdroid.views.overlay.Marker.ANCHOR_CENTER, org.osmdroid.views.overlay.Marker.ANCHOR_BOTTOM)
        osmMarker.title = getString(R.string.you_are_here)

        osmMarker.icon = resources.getDrawable(R.drawable.ic_walking_man_red)
        // Bounds of 80 by 80 size the position icon to match the item icons.
        osmMarker.icon.setBounds(0,0,80,80)
        osmMap.overlays.add(osmMarker)


    }

    // Google Maps
    private var gmPreviousZoom = 0f
    /**
     * The wrappers of the current Google item markers, resized on each zoom change.
     */
    private val gmMarkers = ArrayList<GMMarkerExt>()



}
