/*
 * Drives a filter panel for a list held by an ObjectsAdapter: the user sets text, an area, kinds
 * from ten checkboxes, an ordering and a distance. Apply writes these into the adapter, reloads it
 * and tells the host activity through FilterFragmentCallback. setObjectsAdapter must run after the
 * view exists, since it fills the area, order and distance spinners that Apply, show and
 * switchToStatus read. show copies the adapter's current filter back into the widgets, and
 * switchToStatus swaps the panel for a short summary. Spinner positions are mapped to values by
 * paired get and set helpers, so each list and its helpers must change together.
 */
package com.example.mytrekking

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

class FilterFragment: Fragment() {
    private lateinit var parent: FilterFragmentCallback
    /**
     * Set only through setObjectsAdapter; the button handlers check isInitialized and do nothing
     * before then, while show and switchToStatus read it directly and throw if it is unset.
     */
    lateinit var adapter: ObjectsAdapter
    /**
     * Keys are the kind strings sent to the adapter; show matches them against adapter.getKinds
     * and switchToStatus turns them back into checkbox labels.
     */
    lateinit var checkboxes: HashMap<String, CheckBox>
    /**
     * True once Apply is pressed or the adapter arrives already filtered; it only decides whether
     * the ordering row of the summary is shown.
     */
    private var filter_applied = false
    /**
     * Keyed by spinner position: position 0 is the all-areas entry with ID "0", and later
     * positions follow the adapter's area list.
     */
    private var areas: HashMap<Int, Area> = HashMap()
    private var logger = Logger()

    // The support library's Fragment has no requireView(): the view made by onCreateView.
    private fun requireView(): View = view ?: throw IllegalStateException("Fragment has no view")

    /**
     * The host activity must implement this; filterApplied follows both Apply and Clear after
     * loadData, and filterCanceled follows Cancel without touching the adapter.
     */
    interface FilterFragmentCallback {
        fun filterApplied()
        fun filterCanceled()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity does not implement
        // FilterFragmentCallback.
        parent = activity as FilterFragmentCallback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The map is built only on the first onStart; later starts reuse the same checkbox
        // references.
        if (!this::checkboxes.isInitialized) {
            checkboxes = hashMapOf(
                "placeofinterest" to requireView().findViewById<CheckBox>(R.id.cb_placeofinterest),
                "dangerplace" to requireView().findViewById<CheckBox>(R.id.cb_dangerplace),
                "mount" to requireView().findViewById<CheckBox>(R.id.cb_mount),
                "pasture" to requireView().findViewById<CheckBox>(R.id.cb_pasture),
                "lake" to requireView().findViewById<CheckBox>(R.id.cb_lake),
                "guide" to requireView().findViewById<CheckBox>(R.id.cb_guide),
                "watersource" to requireView().findViewById<CheckBox>(R.id.cb_watersource),
                "kampplace" to requireView().findViewById<CheckBox>(R.id.cb_kampplace),
                "usefulbuilding" to requireView().findViewById<CheckBox>(R.id.cb_usefulbuilding),
                "rescuepost" to requireView().findViewById<CheckBox>(R.id.cb_rescuepost)
            )
        }
        // Every start ticks all kind boxes again; show later overwrites them from the adapter's
        // kinds.
        for (cb in checkboxes) {
            cb.value.isChecked = true
        }
        // The check-all box copies its new state to all ten kind boxes; ticking a single kind box
        // does not update it.
        requireView().findViewById<CheckBox>(R.id.cb_checkall).setOnClickListener {
            for (cb in checkboxes) {
                cb.value.isChecked = requireView().findViewById<CheckBox>(R.id.cb_checkall).isChecked
            }
        }
        // The buttons are looked up in the activity's layout, not this fragment's view; if one is
        // missing, the cast throws here in onStart.
        val applyBtn = activity?.findViewById<Button>(R.id.objects_filter_apply) as Button
        applyBtn.setOnClickListener {
            // Set before the adapter check, so a press before setObjectsAdapter still marks the
            // filter as applied.
            filter_applied = true
            val textfilter = requireView().findViewById<EditText>(R.id.objects_filter_text)
            if (!this::adapter.isInitialized) {
                return@setOnClickListener
            }
            // ArrayAdapter item IDs equal positions, so this keys straight into areas: with
            // adapter areas A and B, position 2 gives B and position 0 the all-areas entry with ID
            // 0.
            val areaid = requireView().findViewById<Spinner>(R.id.filter_area_spinner).selectedItemId.toInt()
            val area = areas[areaid]!!

            val activekinds = arrayListOf<String>()
            for (cb in checkboxes) {
                if (cb.value.isChecked) {
                    activekinds.add(cb.key)
                }
            }
            // an empty selection is sent as the placeholder kind "nothing"
            if (activekinds.size == 0) activekinds.add("nothing")
            // Order and filter are set before loadData so the reload uses both; the host is told
            // last.
            adapter.setOrder(getOrderingKey())
            adapter.setFilter(textfilter.text.toString(), area.ID.toInt(), activekinds.toTypedArray(), getDistance())
            adapter.loadData()
            parent.filterApplied()
        }
        val clearBtn = activity?.findViewById<Button>(R.id.objects_filter_clear) as Button
        clearBtn.setOnClickListener {
            if (!this::adapter.isInitialized) {
                return@setOnClickListener
            }
            // Clear resets text, area and distance to 0 and empty kinds, and reloads. The
            // checkboxes and the order and distance spinners keep their current state.
            adapter.setFilter("", 0, arrayOf(), 0)
            adapter.loadData()
            requireView().findViewById<EditText>(R.id.objects_filter_text).setText("")
            requireView().findViewById<Spinner>(R.id.filter_area_spinner).setSelection(0)
            parent.filterApplied()
        }
        // Cancel only informs the host; the widgets keep their edits until the next show reloads
        // them from the adapter.
        val cancelBtn = activity?.findViewById<Button>(R.id.objects_filter_cancel) as Button
        cancelBtn.setOnClickListener {
            parent.filterCanceled()
        }
    }

    /**
     * Uses the fragment's view and activity, so it must run after onCreateView; each call rebuilds
     * areas and all three spinner adapters.
     */
    fun setObjectsAdapter(adp: ObjectsAdapter) {
        adapter = adp
        // A filter the adapter already holds counts as applied, so switchToStatus shows the
        // ordering row.
        if (adapter.hasAnyFilter()) {
            filter_applied = true
        }

        areas = hashMapOf()
        val areastitles = arrayListOf<String>()
        activity?.getString(R.string.filter_all_areas)?.let {
            areastitles.add(it)
            areas[0] = Area("0", it)
        }
        for (area in adapter.getAreas()) {
            // The key is the title count before adding, so it always equals the spinner position:
            // all-areas at 0, the first adapter area at 1.
            areas[areastitles.size] = area
            areastitles.add(area.Title)
        }

        val areasAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, areastitles)
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.filter_area_spinner).adapter = areasAdapter
        // Order must match getOrderingKey and setOrderingIndexFromKey: title at 0, distance at 1,
        // kind at 2.
        val orderAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, arrayOf(
            activity?.getString(R.string.filter_order_byname),
            activity?.getString(R.string.filter_order_bydistance),
            activity?.getString(R.string.filter_order_bykind)
        ))
        orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.filter_order_spinner).adapter = orderAdapter

        // Seven distances in the order getDistance and setDistanceIndexFromDist assume; position 0
        // gives distance 0, which switchToStatus treats as no distance filter.
        val distanceAdapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, arrayOf(
            getDistanceTitle(0),
            getDistanceTitle(500),
            getDistanceTitle(1000),
            getDistanceTitle(3000),
            getDistanceTitle(5000),
            getDistanceTitle(10000),
            getDistanceTitle(15000)
        ))
        distanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireView().findViewById<Spinner>(R.id.filter_distance_spinner).adapter = distanceAdapter
    }

    /**
     * Any position other than 0 to 2, including no selection, falls back to "title".
     */
    private fun getOrderingKey(): String {
        return if (requireView().findViewById<Spinner>(R.id.filter_order_spinner).selectedItemId == 0L) {
            "title"
        } else if (requireView().findViewById<Spinner>(R.id.filter_order_spinner).selectedItemId == 1L) {
            "distance"
        } else if (requireView().findViewById<Spinner>(R.id.filter_order_spinner).selectedItemId == 2L) {
            "kind"
        } else {
            "title"
        }
    }

    /**
     * Inverse of getOrderingKey; an unknown key leaves the current selection as it is.
     */
    private fun setOrderingIndexFromKey(key: String) {
        when (key) {
            "title" -> {
                requireView().findViewById<Spinner>(R.id.filter_order_spinner).setSelection(0)
            }
            "distance" -> {
                requireView().findViewById<Spinner>(R.id.filter_order_spinner).setSelection(1)
            }
            "kind" -> {
                requireView().findViewById<Spinner>(R.id.filter_order_spinner).setSelection(2)
            }
        }
    }

    /**
     * Position to distance, e.g. position 3 gives 3000; unknown positions give 0, the same as the
     * first entry.
     */
    private fun getDistance(): Int {
        return if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 0L) 0
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 1L) 500
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 2L) 1000
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 3L) 3000
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 4L) 5000
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 5L) 10000
        else if (requireView().findViewById<Spinner>(R.id.filter_distance_spinner).selectedItemId == 6L) 15000
        else 0
    }

    /**
     * Inverse of getDistance; a distance not among the seven leaves the spinner unchanged.
     */
    private fun setDistanceIndexFromDist(dist: Int) {
        when (dist) {
            0 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(0)
            }
            500 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(1)
            }
            1000 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(2)
            }
            3000 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(3)
            }
            5000 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(4)
            }
            10000 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(5)
            }
            15000 -> {
                requireView().findViewById<Spinner>(R.id.filter_distance_spinner).setSelection(6)
            }
        }
    }

    /**
     * Any distance outside the seven gets the same title as 0; the !! throws if the fragment has
     * no activity.
     */
    private fun getDistanceTitle(dist: Int): String {
        return if (dist == 0) {
            activity?.getString(R.string.filter_distance_any)!!
        } else if (dist == 500) {
            activity?.getString(R.string.filter_distance_half_km)!!
        } else if (dist == 1000) {
            activity?.getString(R.string.filter_distance_one_km)!!
        } else if (dist == 3000) {
            activity?.getString(R.string.filter_distance_threee_km)!!
        } else if (dist == 5000) {
            activity?.getString(R.string.filter_distance_fine_km)!!
        } else if (dist == 10000) {
            activity?.getString(R.string.filter_distance_tehn_km)!!
        } else if (dist == 15000) {
            activity?.getString(R.string.filter_distance_feeftehn_km)!!
        } else {
            activity?.getString(R.string.filter_distance_any)!!
        }
    }

    /**
     * Hides the ordering row; Apply still reads the order spinner, so it keeps sending whatever
     * key it last showed.
     */
    fun disableOrdering() {
        requireView().findViewById<LinearLayout>(R.id.objects_filter_line5).visibility = View.GONE
    }

    /**
     * Needs both adapter and setObjectsAdapter; hides the summary, shows the panel and loads every
     * widget from the adapter, dropping edits left by Cancel.
     */
    fun show() {
        requireView().findViewById<ConstraintLayout>(R.id.objects_filter_state).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.objects_filter_outer).visibility = View.VISIBLE

        requireView().findViewById<EditText>(R.id.objects_filter_text).setText(adapter.getTextFilter())
        val areaid = adapter.getAreaID().toString()
        // areas is keyed by position, so the position whose area has this ID is selected.
        requireView().findViewById<Spinner>(R.id.filter_area_spinner).setSelection(areas.entries.firstOrNull { it.value.ID == areaid }?.key ?: 0)

        // An empty kinds list means all kinds, so every box and check-all are ticked; otherwise a
        // box is ticked only if its key is listed, e.g. ["lake","mount"] leaves just those two and
        // clears check-all.
        val filter = adapter.getKinds()
        if (filter.count() == 0) {
            for (cb in checkboxes) {
                cb.value.isChecked = true
            }
            requireView().findViewById<CheckBox>(R.id.cb_checkall).isChecked = true
        } else {
            requireView().findViewById<CheckBox>(R.id.cb_checkall).isChecked = false
            for (cb in checkboxes) {
                cb.value.isChecked = filter.contains(cb.key)
            }
        }
        setOrderingIndexFromKey(adapter.getOrder())
        setDistanceIndexFromDist(adapter.getDistanceFilter())
    }

    /**
     * Hides only the panel; the summary keeps its current visibility.
     */
    fun hide() {
        requireView().findViewById<ConstraintLayout>(R.id.objects_filter_outer).visibility = View.GONE
    }

    /**
     * True only while the panel itself is shown, whatever the summary shows.
     */
    fun checkIsVisible(): Boolean {
        return requireView().findViewById<ConstraintLayout>(R.id.objects_filter_outer).visibility == View.VISIBLE
    }

    /**
     * Each summary row appears only for an active part of the filter and reads the adapter, except
     * the ordering row, which reads the order spinner.
     */
    fun switchToStatus() {
        hide()
        requireView().findViewById<ConstraintLayout>(R.id.objects_filter_state).visibility = View.VISIBLE

        if (adapter.getTextFilter() != "") {
            requireView().findViewById<TextView>(R.id.objects_filter_state_text).text = adapter.getTextFilter()
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line1).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line1).visibility = View.GONE
        }

        // IDs above 0 are real areas; if no loaded area has the ID, the row is shown with whatever
        // text it held before.
        if (adapter.getAreaID() > 0) {
            val areaid = adapter.getAreaID().toString()
            for (area in areas) {
                if (area.value.ID == areaid) {
                    requireView().findViewById<TextView>(R.id.objects_filter_state_area).text = area.value.Title
                    break
                }
            }
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line2).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line2).visibility = View.GONE
        }

        val filter = adapter.getKinds()
        // Only a partial selection is listed; all ten keys or none hide the row. Keys lake, mount
        // and guide show their three checkbox labels joined by commas, and a list holding only
        // "nothing" shows the row with empty text.
        if (filter.count() < checkboxes.count() && filter.count() > 0) {
            val words = arrayListOf<String?>()
            for (f in filter) {
                val item = checkboxes[f]
                // The placeholder kind "nothing" has no checkbox, so it adds no word.
                if (item != null) words.add(item.text.toString())
            }
            requireView().findViewById<TextView>(R.id.objects_filter_state_kinds).text = words.joinToString(", ")
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line3).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line3).visibility = View.GONE
        }
        // Shows the spinner's current item rather than adapter.getOrder, so it can differ from the
        // adapter if the spinner changed without Apply.
        if (filter_applied) {
            requireView().findViewById<TextView>(R.id.objects_filter_state_order).text = requireView().findViewById<Spinner>(R.id.filter_order_spinner).selectedItem.toString()
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line5).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line5).visibility = View.GONE
        }
        // Distance 0 hides the row; any other value takes its title from getDistanceTitle.
        if (adapter.getDistanceFilter() > 0) {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line4).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.objects_filter_state_distance).text = getDistanceTitle(adapter.getDistanceFilter())
        } else {
            requireView().findViewById<LinearLayout>(R.id.objects_filter_state_line4).visibility = View.GONE
        }
    }
}
