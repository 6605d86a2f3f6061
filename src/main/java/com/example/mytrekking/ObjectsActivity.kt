/*
 * Shows a paged, filterable list of directory objects ordered by distance, and responds to the
 * bottom navigation bar, list clicks, pagination buttons and location updates. One ObjectsAdapter,
 * built over the manager's object directory, holds the list data, paging and current location. The
 * filter fragment gets that same adapter, so its changes act on what is listed. Each change ends
 * in displayData, which redraws the list, its height, the pagination controls and the empty view.
 * State passes between screens through the transition manager, and the location listener runs only
 * between onResume and onPause under one key.
 */
package com.example.mytrekking

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng

class ObjectsActivity : AppCompatActivityIn(), FilterFragment.FilterFragmentCallback {

    /**
     * One adapter instance is shared by the ListView, the filter fragment and, through the
     * transition manager, the map screen.
     */
    private lateinit var adapter: ObjectsAdapter
    /**
     * Set in onCreate; onPause, the refresh thread and the location listener all rely on it being
     * initialised by then.
     */
    lateinit var manager: Manager
    private var logger = Logger()

    /**
     * Returns true for each handled menu id so the item shows as selected; any other id falls
     * through to false.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.objects_home -> {
                this@ObjectsActivity.finish()
                return@OnNavigationItemSelectedListener true
            }
            R.id.objects_add -> {
                val intent = Intent(this, AddObjectActivity::class.java)
                startActivity(intent)
                return@OnNavigationItemSelectedListener true
            }
            R.id.objects_filter -> {
                //click on the filter button
                filterControl(item)
                return@OnNavigationItemSelectedListener true
            }
            R.id.objects_map -> {
                // The adapter object goes to the map screen through the transition manager rather
                // than through intent extras.
                val tm = GetTransitionManager()
                tm.MapActivityAdapter = adapter
                val intent = Intent(this, MapActivity::class.java)
                startActivity(intent)
                return@OnNavigationItemSelectedListener true
            }
            R.id.objects_refresh -> {
                // The checkable flag marks the refresh item while the background refresh runs; it
                // is cleared on the UI thread when the refresh ends.
                item.isCheckable=true
                // refreshAllData runs on a plain thread so the UI thread is not blocked while it
                // works.
                Thread(object : Runnable {
                    override
                    fun run() {
                        manager.refreshAllData()
                        // The list reads the adapter on the UI thread, so loading its data and
                        // displayData go back there once refreshing has finished.
                        runOnUiThread(object : Runnable {
                            override
                            fun run() {
                                adapter.loadData()
                                displayData()
                                item.isCheckable=false
                            }
                        })
                    }
                }).start()
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_objects)
        manager = GetManager(this)

        adapter = ObjectsAdapter(this@ObjectsActivity, manager.directoryObj)
        // The initial order is "distance"; the location listener started in onResume later feeds
        // new positions to the adapter.
        adapter.setOrder("distance")

        val navView = findViewById(R.id.nav_view) as BottomNavigationView
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        //connect objectsAdapter with fragment to allow the fragment change the filter
        (supportFragmentManager.findFragmentById(R.id.objects_filter_fragment) as FilterFragment).setObjectsAdapter(adapter)

        //list of objects
        val objectsList = (findViewById<ListView>(R.id.objects_list))
        objectsList.adapter = adapter
        // The height is set here before the first load; displayData recomputes it after every
        // reload.
        setListViewHeightBasedOnChildren(findViewById<ListView>(R.id.objects_list))

        //click on line in objects list
        findViewById<ListView>(R.id.objects_list).onItemClickListener =
                object : AdapterView.OnItemClickListener
                {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Only the object's ID is passed on, via the transition manager, for
                        // ObjectActivity to read.
                        val item = adapter.getItem(position) as DirectoryObject
                        val tm = GetTransitionManager()
                        tm.ObjectActivityObject = item.ID
                        val intent = Intent(this@ObjectsActivity, ObjectActivity::class.java)
                        startActivity(intent)
                    }
                }
    }

    /**
     * Toggles the filter panel: if it is visible it goes back to status mode, otherwise it is
     * shown, and the menu item's checkable flag follows. The item is null when called from
     * filterCanceled, so only the fragment is toggled then.
     */
    fun filterControl(item: MenuItem?)
    {
        val filter = supportFragmentManager.findFragmentById(R.id.objects_filter_fragment) as FilterFragment
        if (filter.checkIsVisible())
        {
            filter.switchToStatus()
            if (item != null) item.isCheckable=false
        }
        else
        {
            filter.show()
            if (item != null) item.isCheckable=true
        }
    }

    override fun onPause() {
        super.onPause()
        // The key must match the one given to initLocationListener in onResume so that the same
        // listener is stopped.
        manager.locationObj.stopLocationListener("objectsactivity")
    }

    override fun onResume() {
        super.onResume()
        val navView = findViewById(R.id.nav_view) as BottomNavigationView
        // Clears the checkable flag on the first menu item each time the screen returns.
        navView.menu.getItem(0).isCheckable=false
        //get adapter state from transition manager
        val tm = GetTransitionManager()
        // State left by another screen is copied once and then cleared, so a later resume does not
        // apply it again.
        if (tm.ObjectsActivityAdapter != null)
        {
            val transitionAdapter = tm.ObjectsActivityAdapter!!
            adapter.copyStateFromOther(transitionAdapter)
            tm.ObjectsActivityAdapter = null
        }
        val filter = supportFragmentManager.findFragmentById(R.id.objects_filter_fragment) as FilterFragment
        // The filter panel is put back in status mode on every resume.
        filter.switchToStatus()
        //load data
        adapter.loadData()
        displayData()
        //start listening for location updates
        manager.locationObj.initLocationListener("objectsactivity", object : LocationChangedInterface {
            public override fun locationChanged(location: LatLng) {
                //pass the new location to the adapter,
                //reload only when it reports that the data must change
                if (adapter.setLocation(location))
                {
                    //so reload data and display it at the screen
                    adapter.loadData()
                    displayData()
                }
            }

            //not used
            public override fun noSignalForMinutes(minutes: Int) {

            }
        })
    }

    /**
     * Redraws everything that depends on the adapter; it is called after paging, filtering,
     * refresh, resume and relevant location changes.
     */
    fun displayData() {
        // Loads only if the adapter reports it needs to, then notifies the list so the rows are
        // rebuilt.
        adapter.loadDataIfNeeded()
        adapter.notifyDataSetChanged()
        val objectsList = (findViewById<ListView>(R.id.objects_list))
        setListViewHeightBasedOnChildren(objectsList)

        //update pagination buttons
        val firstPageButton = findViewById<Button>(R.id.objects_pagination_first)
        // The first and prev buttons follow canGoFirst, and the next and last buttons follow
        // canGoLast. Each button uses the accent colour when clickable and gray otherwise.
        firstPageButton.setClickable(adapter.canGoFirst())
        if (firstPageButton.isClickable()) firstPageButton.setTextColor(getResources().getColor(R.color.colorAccent))
        else firstPageButton.setTextColor(getResources().getColor(R.color.colorGray))

        val prevPageButton = findViewById<Button>(R.id.objects_pagination_prev)
        prevPageButton.setClickable(adapter.canGoFirst())
        if (prevPageButton.isClickable()) prevPageButton.setTextColor(getResources().getColor(R.color.colorAccent))
        else prevPageButton.setTextColor(getResources().getColor(R.color.colorGray))

        val nextPageButton = findViewById<Button>(R.id.objects_pagination_next)
        nextPageButton.setClickable(adapter.canGoLast())
        if (nextPageButton.isClickable()) nextPageButton.setTextColor(getResources().getColor(R.color.colorAccent))
        else nextPageButton.setTextColor(getResources().getColor(R.color.colorGray))

        val lastPageButton = findViewById<Button>(R.id.objects_pagination_last)
        lastPageButton.setClickable(adapter.canGoLast())
        if (lastPageButton.isClickable()) lastPageButton.setTextColor(getResources().getColor(R.color.colorAccent))
        else lastPageButton.setTextColor(getResources().getColor(R.color.colorGray))

        val pagesstate = adapter.getPagesState()
        val pagesStateView = (findViewById<TextView>(R.id.objects_pagination_state))
        // getPagesState returns a pair whose first and second values fill the two placeholders of
        // the pagesstate string.
        pagesStateView.setText(String.format(getString(R.string.pagesstate), pagesstate.first, pagesstate.second))

        val emptyView = (findViewById<TextView>(R.id.objects_empty))
        // With no rows, the empty message replaces the page counter and the pagination bar.
        if (adapter.count > 0)
        {
            emptyView.visibility=View.GONE
            pagesStateView.visibility=View.VISIBLE
            val pagination = findViewById<LinearLayout>(R.id.objects_pagination)
            pagination.visibility=View.VISIBLE
        }
        else
        {
            emptyView.visibility=View.VISIBLE
            pagesStateView.visibility=View.GONE
            val pagination = findViewById<LinearLayout>(R.id.objects_pagination)
            pagination.visibility=View.GONE
        }
    }

    /**
     * Each page method takes a View so it can serve as a click handler, moves the adapter's page
     * and then redraws.
     */
    fun goFirst(view: View)
    {
        adapter.firstPage()
        displayData()
    }
    fun goPrev(view: View)
    {
        adapter.prevPage()
        displayData()
    }
    fun goNext(view: View)
    {
        adapter.nextPage()
        displayData()
    }
    fun goLast(view: View)
    {
        adapter.lastPage()
        displayData()
    }

    /**
     * The filter change has already reached the adapter through the fragment, so only a redraw is
     * needed.
     */
    public override fun filterApplied() {
        displayData()
    }

    public override fun filterCanceled() {
        // Passing null toggles the panel without touching any menu item.
        filterControl(null)
        displayData()
    }

    /**
     * Sizes the list to show every row at once: height equals row count times objects_list_height,
     * truncated to an int. For example, 7 rows at 48.5 px give 339.5, which is set as 339 px.
     */
    fun setListViewHeightBasedOnChildren(listView: ListView) {
        val itemHeight = resources.getDimension(R.dimen.objects_list_height)
        val totalHeight = (adapter.getCount() * itemHeight).toInt()

        val params = listView.getLayoutParams()
        params.height = totalHeight
        listView.setLayoutParams(params)
        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout()
    }

}
