package com.example.mytrekking

import android.os.Looper
import android.view.View
import android.widget.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.*

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private lateinit var w: WeatherActivity
    private val zone = TimeZone.getDefault()
    // Forecast day titles are compared with dates in Europe/Kiev, so the expected titles do not
    // depend on the default time zone.
    private val kiev = LocalDate.now(ZoneId.of("Europe/Kiev"))

    @Before fun setUp() {
        TestSupport.resetApp(); TestSupport.startService()
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
    }
    // Restores the default zone that the first test changes.
    @After fun tearDown() { TimeZone.setDefault(zone); TestSupport.stopService() }

    private fun open() { w = Robolectric.buildActivity(WeatherActivity::class.java).setup().get() }
    private fun shown(id: Int) = w.findViewById<View>(id).visibility == View.VISIBLE
    // Looks up ids by name because the forecast ids are built from a day and a slot number, as in
    // forecast_day2_5.
    private fun text(id: String) = w.findViewById<TextView>(w.resources.getIdentifier(id, "id", w.packageName)).text.toString()
    private fun buttons(id: Int) = w.findViewById<LinearLayout>(id).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
        .filterIsInstance<Button>()
    private fun tap(list: Int, title: String) = buttons(list).first { it.text == title }.performClick()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() }
    private fun settled() {
        // Waits until no thread has a WeatherActivity frame on its stack. Then it idles the looper
        // once more so that results those threads posted reach the views.
        TestSupport.waitFor { Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(WeatherActivity::class.java.name) } } }
        shadowOf(Looper.getMainLooper()).idle()
    }
    // The expected title for the day i days after Kiev's today: day number, full English month
    // name and weekday, in that order.
    private fun day(i: Int) = DateTimeFormatter.ofPattern("dd MMMM , EEEE", Locale.ENGLISH).format(kiev.plusDays(i.toLong()))

    @Test
    fun areasPointsCurrentWeatherAndForecastThenBack() {
        // With the service stopped, the loader shows first and the failed load ends in the
        // cannot-load dialog.
        TestSupport.stopService(); open()
        assertTrue(shown(R.id.weatherloader))
        TestSupport.waitFor { dialog() == w.getString(R.string.cannotloadweatherdata) }
        TestSupport.startService(); open()
        TestSupport.waitFor { shown(R.id.weatherareas) }
        // Picks whichever zone's date differs from Kiev's date, so the day titles pass only if
        // they are derived from Kiev's date.
        TimeZone.setDefault(TimeZone.getTimeZone(listOf("Pacific/Pago_Pago", "Pacific/Kiritimati")
            .first { LocalDate.now(ZoneId.of(it)) != kiev }))
        assertEquals(listOf("Chornohora", "Svydovets", "Gorgany"), buttons(R.id.weatherareas).map { it.text })
        tap(R.id.weatherareas, "Chornohora")
        assertEquals("Chornohora", (w.findViewById<LinearLayout>(R.id.weatheritems).getChildAt(0) as TextView).text)
        assertEquals(listOf("Hoverla", "Zaroslyak"), buttons(R.id.weatheritems).map { it.text })
        tap(R.id.weatheritems, "Hoverla")
        assertTrue(shown(R.id.weatherloader))
        TestSupport.waitFor { shown(R.id.weatheritemstate) }
        assertEquals("Weather at Hoverla", text("weather_title"))
        assertTrue(text("weather_temp").matches(Regex("-?\\d+ ℃")) && text("weather_sunset").matches(Regex("\\d\\d:\\d\\d")))
        // Checks five days of eight slots each, and every slot ends in the degree sign.
        for (d in 0..4) {
            assertEquals(day(d), text("forecast_day${d}_title"))
            for (s in 0..7) assertTrue(text("forecast_day${d}_$s").endsWith(" ℃"))
        }
        // Back steps from state to items to areas, and a third press finishes the activity.
        w.onBackPressed(); assertTrue(shown(R.id.weatheritems))
        w.onBackPressed(); assertTrue(shown(R.id.weatherareas))
        w.onBackPressed(); assertTrue(w.isFinishing)
    }

    @Test
    fun pointWithoutCurrentShowsDialogAndBlanksUntilRefreshed() {
        open()
        val weather = GetManager(w).weatherObj
        val db = DataProvider(w, w.getSharedPreferences("t", 0), w.filesDir)
        // Item 12 reads status 2 before anything has been stored for it.
        assertEquals(2, weather.getItemStatus("12"))
        TestSupport.waitFor { weather.getDirStatus() == 0 && shown(R.id.weatherareas) }
        weather.refreshItemState("12")
        assertTrue(weather.getItemInfo("12").values.any { it.winddeg != it.windspeed })
        val day1 = kiev.plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE)
        // Drops the current entry and every entry for tomorrow, leaving data that the activity
        // reports as unexpected.
        val partial = weather.getItemInfo("12").values.filter { it.ID != "current" && !it.ID.startsWith(day1) }.toTypedArray()
        fun store(age: Long) { db.saveWeatherItemData("12", partial); db.setItemUpdated("weatheritem12", GetCurrentTime() - age) }
        // Data stored 3500 back reads as status 0 and data stored 3700 back reads as 1, so the
        // boundary lies between those two ages.
        store(3500)
        assertEquals(0, weather.getItemStatus("12"))
        tap(R.id.weatherareas, "Chornohora"); tap(R.id.weatheritems, "Zaroslyak")
        assertEquals(w.getString(R.string.unexpectedresultsofweatherdata), dialog())
        // After the dialog, tomorrow's eight slots and its title stay blank.
        assertEquals(List(9) { "" }, (0..7).map { text("forecast_day1_$it") } + text("forecast_day1_title"))
        w.findViewById<View>(R.id.fab).performClick()
        assertTrue(shown(R.id.weatherloader))
        TestSupport.waitFor { text("forecast_day1_0") != "" && text("weather_temp") != "null ℃" }

        store(3700)
        assertEquals(1, weather.getItemStatus("12"))
        // Reopening the item with stale data shows blanks first, then the reload fills them.
        w.onBackPressed(); tap(R.id.weatheritems, "Zaroslyak")
        assertEquals("", text("forecast_day1_0"))
        TestSupport.waitFor { text("forecast_day1_0") != "" }
        db.setItemUpdated("weatherdir", GetCurrentTime() - 3700)
        assertEquals(1, weather.getDirStatus())
    }

    @Test
    fun refreshEndingLateLeavesTheViewTheUserOpened() {
        open()
        val db = DataProvider(w, w.getSharedPreferences("t", 0), w.filesDir)
        TestSupport.waitFor { shown(R.id.weatherareas) }
        tap(R.id.weatherareas, "Chornohora"); tap(R.id.weatheritems, "Hoverla")
        settled()
        // Marks item 11 as stale so that reopening Hoverla starts a refresh. Leaving at once lets
        // that refresh end after the user is back on the items list.
        db.setItemUpdated("weatheritem11", GetCurrentTime() - 3700)
        w.onBackPressed(); tap(R.id.weatheritems, "Hoverla"); w.onBackPressed()
        settled()
        assertTrue(shown(R.id.weatheritems))
        db.setItemUpdated("weatherdir", GetCurrentTime() - 3700)
        // With the directory and the item both stale, the views the user navigated to must stay
        // shown after the refreshes end.
        w.onBackPressed(); tap(R.id.weatherareas, "Chornohora"); tap(R.id.weatheritems, "Hoverla")
        settled()
        assertTrue(shown(R.id.weatheritemstate))
    }
}
