/*
 * Shows weather data on four stacked panels: a loader, a list of areas, the items of one area, and
 * the detailed state of one item. The string `currentView` names the visible panel. `currentItem`
 * holds the open area or item id, and back navigation and refresh rely on both fields. The display
 * methods ask `manager` for a dataset status. With status 2 they show the loader; otherwise they
 * draw cached data. With status 1 or 2 they refresh on a worker thread and redraw on the UI thread
 * only if the user has not moved on. Back steps from item state to its area's items, then to the
 * areas list.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import java.util.Calendar
import java.util.HashMap
import java.util.TimeZone

class WeatherActivity : AppCompatActivityIn() {
    /**
     * Assigned in onCreate; being lateinit, any use before that throws.
     */
    lateinit var manager: Manager

    /**
     * Empty on the areas list, the area id on the items list, and the item id on the item-state
     * panel.
     */
    private var currentItem: String = ""
    /**
     * Either a panel name set by changeViews or one written directly by the display methods after
     * the loader is shown, so that back and refresh act on the panel being loaded.
     */
    private var currentView: String = ""

    private var logger: Logger = Logger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather)
        setSupportActionBar(findViewById(R.id.toolbar))

        val fab: FloatingActionButton = findViewById(R.id.fab)
        fab.setOnClickListener {
            refreshCurrentView()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Must run before onResume, which reads manager at once.
        manager = GetManager(this)
    }

    override fun onResume() {
        super.onResume()
        // Every resume rebuilds and shows the areas list, dropping whichever panel was open.
        displayAreasList("")
    }

    public override fun onBackPressed() {
        if (backClick()) {
            return
        }

        super.onBackPressed()
    }

    /**
     * The toolbar Up arrow navigates like back; if backClick declines, the default handling runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (backClick()) {
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true only when it navigated inside the activity. Item state goes back to its area's
     * items. If the item id is empty or unknown, it shows the areas panel but returns false, so
     * the caller still runs the default back action.
     */
    private fun backClick(): Boolean {
        if (currentView == "items") {
            displayAreasList("")
            return true
        } else if (currentView == "itemstate") {
            if (currentItem == "") {
                changeViews("areas")
                return false
            }
            val item: WeatherItem? = manager.weatherObj.getItem(currentItem)
            if (item != null) {
                val areaID: String = item.areaid
                displayAreasList(areaID)
            } else {
                changeViews("areas")
                return false
            }
            return true
        }

        return false
    }

    /**
     * All four panels are hidden first, so exactly one is visible afterwards; an unknown name
     * leaves none visible. The refresh button is hidden only while the loader shows.
     */
    private fun changeViews(view: String) {
        val wLoader: LinearLayout = findViewById(R.id.weatherloader)
        wLoader.visibility = View.GONE

        val wAreas: LinearLayout =
            findViewById(R.id.weatherareas)
        wAreas.visibility = View.GONE

        val wItems: LinearLayout =
            findViewById(R.id.weatheritems)
        wItems.visibility = View.GONE

        val wItemState: LinearLayout =
            findViewById(R.id.weatheritemstate)
        wItemState.visibility = View.GONE

        this.currentView = view

        if (view == "loader") {
            val fab: FloatingActionButton = findViewById(R.id.fab)
            fab.hide()
        } else {
            val fab: FloatingActionButton = findViewById(R.id.fab)
            fab.show()
        }

        when (view) {
            "loader" -> wLoader.visibility = View.VISIBLE
            "areas" -> wAreas.visibility = View.VISIBLE
            "items" -> wItems.visibility = View.VISIBLE
            "itemstate" -> wItemState.visibility = View.VISIBLE
        };
    }

    /**
     * currentView is copied before changeViews("loader") overwrites it. For "items", currentItem
     * holds the area id, so displayAreasList(currentItem) reopens the same area after the refresh.
     */
    private fun refreshCurrentView() {
        val curView: String = this.currentView
        logger.log("currrent item $currentItem current view $curView");

        changeViews("loader")

        Thread {
            // Both list panels come from the same directory data; any other view refreshes the
            // single item state.
            if (curView == "areas" || curView == "items") {
                manager.weatherObj.refreshDir()
            } else {
                manager.weatherObj.refreshItemState(currentItem)
            }

            runOnUiThread {
                logger.log("currrent item $currentItem current view $curView");
                if (curView == "areas") {
                    displayAreasList("")
                } else if (curView == "items") {
                    displayAreasList(currentItem)
                } else {
                    displayItem(currentItem)
                }
            }
        }.start()
    }

    /**
     * An empty id draws the areas list; an area id draws that area's items under a centred title,
     * e.g. displayAreasList("7") fills the weatheritems panel with the items from getSubDir("7").
     */
    fun displayAreasList(id: String)
    {
        val status: Int = manager.getDatasetStatus("weatherdir", "")
        currentItem = ""

        // With status 2 nothing is drawn. currentView is set to the target panel after the loader
        // replaces it, so the redraw guard below and backClick see the intended view.
        if (status == 2) {
            changeViews("loader")
            currentView = if (id == "") "areas" else "items"
        } else {
            val wideLayout: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (id == "") {
                val weatherLayout: LinearLayout = findViewById(R.id.weatherareas)
                weatherLayout.removeAllViews()
                changeViews("areas")

                val dataset = manager.weatherObj.getDir()
                for (area in dataset) {
                    val button_dynamic = AreaButton(this, area.ID)
                    button_dynamic.layoutParams = wideLayout
                    button_dynamic.text = area.Title
                    // Clicking an area calls this method again with the area's ID, moving one
                    // level down.
                    button_dynamic.setOnClickListener {
                        displayAreasList(button_dynamic.AreaID)
                    }
                    weatherLayout.addView(button_dynamic)
                }
            } else {
                val weatherLayout: LinearLayout = findViewById(R.id.weatheritems)
                weatherLayout.removeAllViews()
                // Stored so that refresh and back know which area is open.
                currentItem = id
                changeViews("items")
                val title = manager.weatherObj.getDirTitle(id)
                val tv_title = TextView(this)
                tv_title.textSize = 30f
                tv_title.text = title
                tv_title.gravity = Gravity.CENTER_HORIZONTAL
                weatherLayout.addView(tv_title)

                val items = manager.weatherObj.getSubDir(id)
                for (item in items) {
                    val button_dynamic = ItemButton(this, item.ID)
                    button_dynamic.layoutParams = wideLayout
                    button_dynamic.text = item.title
                    button_dynamic.setOnClickListener {
                        displayItem(item.ID)
                    }
                    weatherLayout.addView(button_dynamic)
                }
            }
        }

        // Statuses 1 and 2 start a background directory refresh; any other status only draws what
        // is cached.
        if (status == 1 || status == 2) {
            // The view shown now. A refresh that ends after the user has moved on leaves theirs alone.
            val shownView = currentView
            val shownItem = currentItem
            Thread {
                val st: Boolean = manager.weatherObj.refreshDir()

                runOnUiThread {
                    if (st) {
                        // A successful refresh redraws the same list by calling this method again,
                        // which reads the status afresh, while the user is still on that list.
                        if (currentView == shownView && currentItem == shownItem) displayAreasList(id)
                    } else if (status == 2) {
                        val dialogMessage = getString(R.string.cannotloadweatherdata)
                        val dialogHeader = getString(R.string.errorofloading)
                        showOkDialog(dialogMessage, dialogHeader)
                    }
                }
            }.start()
        }
    }

    /**
     * Shows the item-state panel first so currentView and currentItem already point at this item.
     * With status 2, changeViews("loader") overwrites currentView, so it is set back to
     * "itemstate" for the redraw guard.
     */
    fun displayItem(id: String) {
        logger.log("Display area item state clicked $id")
        changeViews("itemstate")
        currentItem = id

        val status: Int = manager.getDatasetStatus("weatheritem", id)
        if (status == 2) {
            changeViews("loader")
            currentView = "itemstate"
        } else {
            val itemState = manager.weatherObj.getItemInfo(id)
            showItemState(id, itemState)
        }

        // The same refresh-and-redraw scheme as the lists, using refreshItemState for this one
        // item.
        if (status == 1 || status == 2) {
            Thread {
                val st: Boolean = manager.weatherObj.refreshItemState(id)
                runOnUiThread {
                    if (st) {
                        // Redrawn only while the user is still on this item.
                        if (currentView == "itemstate" && currentItem == id) displayItem(id)
                    } else if (status == 2) {
                        val dialogMessage = getString(R.string.cannotloadweatherdata)
                        val dialogHeader = getString(R.string.errorofloading)
                        showOkDialog(dialogMessage, dialogHeader)
                    }
                }
            }.start()
        }
    }

    /**
     * A missing "current" entry raises a dialog, but drawing continues through the safe-call reads
     * below.
     */
    private fun showItemState(itemid: String, data: HashMap<String, WeatherItemState>) {
        if (!data.containsKey("current")) {
            val dialogMessage = getString(R.string.unexpectedresultsofweatherdata)
            val dialogHeader = getString(R.string.errorofloading)
            showOkDialog(dialogMessage, dialogHeader)
        }
        val item: WeatherItem? = manager.weatherObj.getItem(itemid)
        // An item id the data no longer knows about falls back to the areas panel.
        if (item == null) {
            changeViews("areas")
            return
        }

        val wItemTitle: TextView =
            findViewById(R.id.weather_title)
        var s = getString(R.string.weatheron)
        s = String.format(s, item.title)
        wItemTitle.text = s

        val current: WeatherItemState? = data.get("current")

        val imageView: ImageView = findViewById(R.id.weather_icon)
        // getIdentifier returns 0 when there is no bundled drawable named weather_ plus the icon
        // id; Picasso then loads iconUrl instead.
        val resourceId: Int = resources.getIdentifier("weather_" + current?.iconid, "drawable", this.packageName)
        if (resourceId != 0) {
            Picasso.get().load(resourceId).into(imageView)
        } else {
            Picasso.get().load(current?.iconUrl).into(imageView)
        }


        val wItem: TextView = findViewById(R.id.weather_description)
        wItem.text = current?.description

        val wTemp: TextView = findViewById(R.id.weather_temp)
        wTemp.text = current?.temp.toString() + " ℃"

        val wWind: TextView = findViewById(R.id.weather_wind)
        wWind.text = current?.winddescription + " ," + current?.windspeed.toString() + " m/s"

        val wCloud: TextView = findViewById(R.id.weather_cloudstate)
        wCloud.text = current?.description

        val wPressure: TextView = findViewById(R.id.weather_pressure)
        wPressure.text = current?.pressuremm.toString() + " mm"

        val wHumidity: TextView = findViewById(R.id.weather_humidity)
        wHumidity.text = current?.humidity.toString() + " %"

        val wSunrise: TextView = findViewById(R.id.weather_sunrise)
        wSunrise.text = current?.sunriseTime

        val wSunset: TextView = findViewById(R.id.weather_sunset)
        wSunset.text = current?.sunsetTime

        // Eight three-hour slots per day, used as the time part of forecast keys.
        val times = arrayOf("00:00", "03:00", "06:00", "09:00", "12:00", "15:00", "18:00", "21:00")
        val forecast: HashMap<String, WeatherItemState> = manager.weatherObj.getItemInfo(itemid)
        // The calendar uses the service's time zone from resources, so the day parts of the keys
        // follow the service's calendar, not the device's.
        val tz: TimeZone = TimeZone.getTimeZone(getString(R.string.service_timezone))
        val c = Calendar.getInstance(tz)
        // Five rows, starting today. Row i fills views named by index, e.g. row 2, slot 5 uses
        // forecast_day2_5 and forecast_day2_image_5.
        for (i in 0..4) {
            // Forecast keys have the form yyyyMMdd_HH:mm
            var d = c.get(Calendar.YEAR).toString()

            // Calendar.MONTH counts from 0, so 1 is added. Month 3 with day 5 gives the part 0305
            // after the year.
            val m = c.get(Calendar.MONTH) + 1
            if (m < 10) { d += "0" }

            d += m.toString()
            if (c.get(Calendar.DAY_OF_MONTH) < 10) { d += "0" }

            d += c.get(Calendar.DAY_OF_MONTH).toString()
            // The calendar advances only after the key is built, so row 0 is today.
            c.add(Calendar.DAY_OF_MONTH, 1)

            var daytitle: String = ""
            for (i1 in times.indices) {
                val t: String = times[i1]
                val key = d + "_" + t
                val dimageid:String = "forecast_day" + i.toString() + "_image_" + i1.toString()
                val dtextid: String = "forecast_day" + i.toString() + "_" + i1.toString()

                // Slots without data are cleared and given the blank image, so values from a
                // previously shown item do not remain.
                if (!forecast.containsKey(key)) {
                    var wItem: TextView = findViewById(this.resources.getIdentifier(dtextid, "id", this.packageName))
                    wItem.text = ""

                    val imageView: ImageView = findViewById(this.resources.getIdentifier(dimageid, "id", this.packageName))
                    Picasso.get().load(resources.getIdentifier("weather_blank", "drawable", this.packageName)).into(imageView)
                } else {
                    // The map may hold a null value even though the key exists; such a slot is
                    // skipped without being cleared.
                    val fItem = forecast.get(key) ?: continue

                    // The day title comes from the first slot present for that day.
                    if (daytitle == "") {
                        daytitle = fItem.dayofmonth.toString() + " , " + fItem.dayofweek.toString()
                        var wItem: TextView = findViewById(this.resources.getIdentifier("forecast_day" + i.toString() + "_title", "id", this.packageName))
                        wItem.text = daytitle
                    }

                    var wItem: TextView = findViewById(this.resources.getIdentifier(dtextid, "id", this.packageName))
                    wItem.text = fItem.temp.toString() + " ℃"

                    val imageView: ImageView = findViewById(this.resources.getIdentifier(dimageid, "id", this.packageName))
                    val resourceId: Int = resources.getIdentifier("weather_" + fItem.iconid, "drawable", this.packageName)
                    if (resourceId != 0) {
                        Picasso.get().load(resourceId).into(imageView)
                    } else {
                        Picasso.get().load(fItem.iconUrl).into(imageView)
                    }
                }
            }
            // A day with no slots at all gets an empty title.
            if (daytitle == "") {
                var wItem: TextView = findViewById(this.resources.getIdentifier("forecast_day" + i.toString() + "_title", "id", this.packageName))
                wItem.text = ""
            }
        }

    }

    /**
     * Builds a cancelable dialog whose only button, "OK", dismisses it; the title defaults to
     * empty.
     */
    fun showOkDialog(message: String, title: String = "")
    {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setMessage(message)
            .setCancelable(true)
            .setNegativeButton("OK", DialogInterface.OnClickListener {
                    dialog, id -> dialog.cancel()
            })
        val alert = dialogBuilder.create()
        alert.setTitle(title)
        alert.show()
    }
}
