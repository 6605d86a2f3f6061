/*
 * Form for adding a directory object at the device's current location, or for editing an existing
 * one. onCreate builds the area and kind spinners, plus maps that turn a spinner position back
 * into an area ID or kind code. onResume picks add or edit mode from the transition manager,
 * preloads fields and starts the location listener, which onPause stops. saveObject validates the
 * input, then updates or adds the object through manager.directoryObj. For a new object it also
 * posts any chosen photo, and then it opens ObjectActivity.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.maps.model.LatLng

class AddObjectActivity : AppCompatActivityIn() {
    lateinit var manager: Manager
    private var logger: Logger = Logger()
    // Spinner position -> area; position 0 is the "unknown area" entry
    private val areas: HashMap<Int, Area>  = HashMap()
    /**
     * Maps a spinner position to the kind code saved with the object; its keys follow the label
     * order built in onCreate.
     */
    private var kinds: HashMap<Int, String>  = HashMap()
    private  lateinit var photoProcessor: TakePhoto
    /**
     * Latest position from the location listener; it stays null until the first update, and saving
     * is refused while it is null.
     */
    private var location: LatLng? = null
    /**
     * Set once an object is stored; onPause then finishes the form, and the catch in saveObject
     * treats any later error as photo-only.
     */
    private var objectSaved = false
    private var editItem: DirectoryObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_object)
        supportActionBar?.setHomeButtonEnabled( true )
        supportActionBar?.setDisplayHomeAsUpEnabled( true )
        supportActionBar?.setTitle( getString( R.string.add_new_object ) )

        manager = GetManager(this)

        photoProcessor = TakePhoto( this, manager )

        val values: ArrayList<String> = ArrayList()
        values.add(getString(R.string.i_dont_know_area))

        // Entry 0 uses area ID "0", which is also the value saveObject falls back to when the
        // position is not in the map.
        areas[0] = Area("0", getString(R.string.i_dont_know_area) )

        for( area in manager.directoryObj.getAreas() )
        {
            // Keyed by values.size before the add, so each key equals the spinner position its
            // title takes: the first real area gets 1, because position 0 already holds the
            // unknown entry.
            areas[values.size] = area
            values.add(area.Title)
        }

        val areasAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, values)
        areasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = findViewById<Spinner>(R.id.object_area)
        spinner.adapter = areasAdapter

        // Keys must line up with the label order in ss below; reordering one list without the
        // other would save the wrong kind code for a chosen label.
        kinds = hashMapOf( 0 to "usefulbuilding",
                           1 to "rescuepost",
                           2 to "dangerplace",
                           3 to "guide",
                           4 to "lake",
                           5 to "pasture",
                           6 to "kampplace",
                           7 to "mount",
                           8 to "watersource",
                           9 to "placeofinterest" )


        val ss = arrayOf(
        getString(R.string.usefulbuilding),
        getString(R.string.rescuepost),
        getString(R.string.dangerplace),
        getString(R.string.guide),
        getString(R.string.lake),
        getString(R.string.pasture),
        getString(R.string.kampplace),
        getString(R.string.mount),
        getString(R.string.watersource),
        getString(R.string.placeofinterest))
        val kindsValues: ArrayList<String> = arrayListOf(*ss)

        val kindsAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, kindsValues)
        kindsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinnerKind = findViewById<Spinner>(R.id.object_kind_spinner)
        spinnerKind.adapter = kindsAdapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            android.R.id.home -> {
                finish(); return true;
            }
            else -> {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    fun saveObject( view: View )
    {
        // Checked before the edit branch too, so even an update waits for a first location fix.
        if( location == null )
        {
            showAlert( getString( R.string.cannot_detect_your_location ) )
            return
        }

        val title = findViewById<EditText>(R.id.object_title).text.toString()

        // The title is not trimmed, so only a fully empty field is rejected; the description below
        // is trimmed and falls back to default text.
        if( title == "" )
        {
            showAlert( getString( R.string.object_title_required ) )
            findViewById<EditText>(R.id.object_title).requestFocus()

            return
        }

        var description = findViewById<EditText>(R.id.object_description).text.toString().trim()

        if( description == "" )
        {
            description = getString( R.string.default_description )
        }

        val spinner = findViewById<Spinner>(R.id.object_area)
        // Spinner reports -1 when nothing is selected; that key is not in areas, so the ID falls
        // back to "0".
        val areaid = areas[spinner.selectedItemPosition]?.ID ?: "0"

        val spinnerKind = findViewById<Spinner>(R.id.object_kind_spinner)
        // kinds covers positions 0 to 9, so an empty kind means a position outside that range,
        // such as -1.
        val kind = kinds[spinnerKind.selectedItemPosition] ?: ""

        if( kind == "" )
        {
            showAlert( getString( R.string.data_error ) )
            return
        }

        findViewById<Button>(R.id.save_photo).setBackgroundColor(resources.getColor(R.color.colorGray))

        val tm = GetTransitionManager()

        if( editItem != null )
        {
            // Records the edited object's ID on the transition manager before ObjectActivity
            // starts below; no photo is posted on this path, matching the photo line hidden in
            // edit mode.
            tm.ObjectActivityObject = editItem?.ID.toString()

            editItem?.ID?.let {
                manager.directoryObj.updateObject(it, title, description, kind, areaid )
            }

            objectSaved = true
        }
        else
        {
            try
            {
                val itemid = manager.directoryObj.addObject(title, description, kind, areaid, location!!)

                logger.log("Object added with ID $itemid")
                // Set before the photo upload, so if postPhoto throws, the catch sees objectSaved
                // true and still goes on to open ObjectActivity.
                objectSaved = true
                tm.ObjectNew = true
                tm.ObjectActivityObject = itemid

                if (photoProcessor.hasTempPhotoSelected()) {
                    manager.directoryObj.postPhoto(photoProcessor.getTempPhoto(), itemid, "")

                    tm.setWasNewObjectActivityItemPhotoAdded()
                }
            }
            catch( e: Exception )
            {
                // Falls back to toString() when the exception has no message.
                var m = e.message ?: e.toString()

                if( m == "not_in_region" )
                {
                    m = getString( R.string.you_are_not_in_region_can_not_add )
                }

                if( objectSaved )
                {
                    // Only the photo failed and the object exists: ObjectActivity opens anyway, so
                    // Save cannot add it twice, and a toast outlives this form.
                    Toast.makeText( this, m, Toast.LENGTH_LONG ).show()
                }
                else
                {
                    showAlert( m )
                    return
                }
            }
        }

        // Reached after an update, a successful add, or an add whose photo failed; in each case
        // objectSaved is true, so onPause finishes this form.
        val intent = Intent(this, ObjectActivity::class.java)
        startActivity(intent)


        logger.log("Object Activity started")
    }

    private fun showAlert(message:String)
    {
        val builder = AlertDialog.Builder(this)
        builder.setTitle( getString( R.string.saving_object ) )
        builder.setMessage(message )
        builder.setPositiveButton( "OK" ) { _, _-> }

        val dialog = builder.create()
        dialog.show()
    }

    fun cancel( view: View )
    {
        photoProcessor.clearTempBitmap()
        finish()
    }

    override fun onResume() {
        super.onResume()

        val tm = GetTransitionManager()

        // An empty ID means add mode; anything else selects the object to edit. The ID is read
        // once, so a later resume gets "" and keeps the form's mode and the user's edits.
        val editItemID = tm.AddObjectEditItem
        // Cleared when a new ID arrives so an earlier edit target does not persist.
        if( editItemID != "" ) editItem = null

        // Registered under the key "addobjectactivity" on each resume, and paired with
        // stopLocationListener under the same key in onPause.
        manager.locationObj.initLocationListener(
            "addobjectactivity", object : LocationChangedInterface {
                override fun locationChanged(loc: LatLng) {
                    location = loc
                }

                override fun noSignalForMinutes(minutes: Int) {

                }
            }
        )

        if( editItemID != "" )
        {
            val item = manager.directoryObj.getObject(editItemID)

            if (item != null) {
                editItem = item
                findViewById<EditText>(R.id.object_title).setText(item.title)
                findViewById<EditText>(R.id.object_description).setText(item.description)

                for ((k, v) in areas) {
                    // Compares the object's area ID as text with Area.ID; if nothing matches, the
                    // spinner keeps its current selection.
                    if (item.areaID.toString() == v.ID) {
                        findViewById<Spinner>(R.id.object_area).setSelection(k)
                        break
                    }
                }

                // There is no break here, but the kind codes are distinct, so at most one position
                // is selected; an unknown kind leaves the spinner unchanged.
                kinds.forEach {
                    if (item.kind == it.value) {
                        findViewById<Spinner>(R.id.object_kind_spinner).setSelection(it.key)
                    }
                }
            } else {
                editItem = null
            }
        }

        // Edit mode hides the photo line, which matches saveObject posting photos only for new
        // objects.
        if( editItem == null )
        {
            findViewById<TextView>(R.id.add_object_intro_edit).visibility = View.GONE
            findViewById<TextView>(R.id.add_object_intro).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.photo_line).visibility = View.VISIBLE
        }
        else
        {
            findViewById<TextView>(R.id.add_object_intro_edit).visibility = View.VISIBLE
            findViewById<TextView>(R.id.add_object_intro).visibility = View.GONE
            findViewById<LinearLayout>(R.id.photo_line).visibility = View.GONE
        }


    }

    override fun onPause() {
        super.onPause()

        manager.locationObj.stopLocationListener("addobjectactivity")

        // After a save, starting ObjectActivity pauses this form and finishes it, so Back from
        // there does not return here.
        if (objectSaved) {
            finish()
        }
    }

    fun choosePhotoFromGallery( view: View )
    {
        photoProcessor.startTakingFromGallery()
    }

    fun takePhotoFromCamera( view: View )
    {
        photoProcessor.startTakingFromCamera()
    }

    /**
     * photoProcessor reads the result itself; on success only the preview gets the square crop,
     * while saveObject later posts whatever getTempPhoto() returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        photoProcessor.onActivityResult( requestCode, resultCode, data, object: TakePhoto.BitmapReceivedCallback {
            override fun OnBitmapReceiveFailed( reason: String) {
                Toast.makeText( this@AddObjectActivity, reason, Toast.LENGTH_SHORT ).show()
            }
            override fun OnBitmapReceived( bitmap: Bitmap) {
                findViewById<ImageView>(R.id.image_preview).setImageBitmap( TakePhoto.cropToSquare(bitmap) )
                findViewById<EditText>(R.id.object_title).requestFocus()
            }
        })
    }

    fun rotatePicture(view: View? )
    {
        // A null result leaves the preview unchanged; otherwise the rotated bitmap is cropped to a
        // square for display.
        val newBitmap = photoProcessor.rotateTempBitmap()

        if( newBitmap != null )
        {
            findViewById<ImageView>(R.id.image_preview).setImageBitmap( TakePhoto.cropToSquare(newBitmap) )
        }
    }

}
