/*
 * Shows one stored trekking object with its title, kind, distance, description, comments, photos
 * and a compass arrow toward it, and lets the owner edit or delete it. Work starts in onResume,
 * which takes the object ID from the transition manager, loads it through setItem into showObject,
 * and starts a location listener that keeps the distance and bearing current. Comment, photo and
 * delete actions change the local directory first and refresh the lists, then push the change to
 * the server on a background thread. Any follow-up view refresh goes back through runOnUiThread.
 * Three ViewFlipper pages (comments 0, photos 1, direction 2) are switched by the tab handlers,
 * and a compass listener is active only while the direction page is in use.
 */
package com.example.mytrekking

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import com.google.android.gms.maps.model.LatLng

import java.io.IOException

@SuppressLint("ByteOrderMark")
class ObjectActivity : AppCompatActivityIn() {

    /**
     * Placeholder with an empty ID until setItem finds a real object, so showObject returns early
     * and onResume has no ID to fall back on.
     */
    private var item: DirectoryObject = DirectoryObject("","")
    lateinit var manager: Manager
    private lateinit var photoProcessor: TakePhoto
    private val logger: Logger = Logger()
    private var directionOn: Boolean = false
    /**
     * Azimuth from the user's position to the object, written by setItem and the location listener
     * and read by the compass callback to turn the arrow.
     */
    var bearing = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_object)

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.object_details)

        manager = GetManager(this)
        photoProcessor = TakePhoto(this, manager)

        val tabsFlipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        // Runs on every layout pass of the flipper, so the tab colours follow whichever page is
        // displayed without each tab handler setting them itself.
        tabsFlipper.addOnLayoutChangeListener(object: View.OnLayoutChangeListener{
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // All three tabs are greyed first so that only the tab for the displayed child
                // ends up accent-coloured.
                findViewById<Button>(R.id.tab_comments).setTextColor(resources.getColor(R.color.colorGray))
                findViewById<Button>(R.id.tab_photos).setTextColor(resources.getColor(R.color.colorGray))
                findViewById<Button>(R.id.tab_direction).setTextColor(resources.getColor(R.color.colorGray))

                val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
                if (flipper.displayedChild == 0) {
                    findViewById<Button>(R.id.tab_comments).setTextColor(resources.getColor(R.color.colorAccent))
                }
                else if (flipper.displayedChild == 1) {
                    findViewById<Button>(R.id.tab_photos).setTextColor(resources.getColor(R.color.colorAccent))
                }
                else if (flipper.displayedChild == 2) {
                    findViewById<Button>(R.id.tab_direction).setTextColor(resources.getColor(R.color.colorAccent))
                }
            }
        })
        //Show photos to begin with
        val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        // Set after the listener is attached so the next layout pass colours the photos tab.
        flipper.displayedChild = 1
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow acts like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showObject() {
        // Nothing is shown while the placeholder object is still held.
        if (item.ID == "") return

        val ObjectTitle = findViewById<TextView>(R.id.object_title)
        ObjectTitle.text = item.title

        val kindIcon = findViewById<ImageView>(R.id.object_item_kind_icon)
        // getIdentifier returns 0 when there is no drawable named "marker_" plus the kind, in
        // which case the view keeps whatever image it already had.
        var kindIconRes = resources.getIdentifier("marker_" + item.kind, "drawable", packageName)
        if (kindIconRes != 0) {
            kindIcon.setImageResource(kindIconRes)
        }

        val kindName = findViewById<TextView>(R.id.object_item_kind)
        // A kind with no string resource of its own is shown as stored.
        val kindNameRes = resources.getIdentifier(item.kind, "string", packageName)
        kindName.text = if (kindNameRes != 0) getString(kindNameRes) else item.kind

        val distance = findViewById<TextView>(R.id.object_item_altitude)
        //Check if location is set already
        if (item.userDistance > 0) {
            distance.text = item.distanceInKM
        }
        else {
            distance.text = ""
        }


        val Description = findViewById<TextView>(R.id.object_item_description)
        // The stored description is parsed as HTML and converted back to plain text, so tags are
        // dropped rather than styled.
        Description.text = Html.fromHtml(item.description).toString()

        showComments()
        showPhotos()
    }


    fun showComments() {
        val nocomments = findViewById<TextView>(R.id.no_comments)
        nocomments.visibility = ViewGroup.GONE

        // A new adapter is built on every call, so each refresh reloads the comments for the
        // current item from the directory.
        val commentsAdapter = CommentsAdapter(this, manager.directoryObj)
        commentsAdapter.setCallback(object: CommentsAdapter.EditCommentCallback{
            override fun OnEdit(commentid: String, text: String) {
                showCommentDialog(text, commentid)
            }
        })
        commentsAdapter.loadData(item.ID)
        val list = findViewById<ListView>(R.id.object_comments_list)
        list.adapter = commentsAdapter

        var totalHeight = 0
        var totalCount = commentsAdapter.count
        val btn = findViewById<Button>(R.id.tab_comments)
        // The tab label counts every comment, even though the list height below covers at most
        // eight.
        btn.text = getString(R.string.comments) + " (" + totalCount.toString() + ")"

        //Size the list for no more than 8 comments
        if (totalCount > 8) totalCount = 8
        // measure(0, 0) uses UNSPECIFIED specs, so each row reports its natural height; summing
        // them fixes the ListView height for use inside a scrolling parent. Example: 10 comments,
        // rows of 120 px and a 2 px divider give 8 × 120 + 7 × 2 = 974 px.
        for (i in 0 until totalCount) {
            val listItem = commentsAdapter.getView(i, null, list)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        // n rows have n − 1 dividers; the clamp keeps an empty list at 0 instead of a negative
        // height.
        totalHeight += list.dividerHeight * (totalCount-1).coerceAtLeast(0)

        val params = list.layoutParams
        params.height = totalHeight

        list.layoutParams = params
        list.requestLayout()

        if (commentsAdapter.count == 0) {nocomments.visibility = ViewGroup.VISIBLE}
    }


    /**
     * Same sizing as showComments but with no cap, so every photo row is measured and the list is
     * made tall enough for all of them.
     */
    fun showPhotos() {
        val photosAdapter = PhotosAdapter(this, manager.directoryObj)
        photosAdapter.loadData(item.ID)

        val list = findViewById<ListView>(R.id.object_photos_list)
        list.adapter = photosAdapter

        val btn = findViewById<Button>(R.id.tab_photos)
        btn.text = getString(R.string.photos) + " (" + photosAdapter.count.toString() + ")"

        var totalHeight = 0
        val totalCount = photosAdapter.count
        for (i in 0 until totalCount) {
            val listItem = photosAdapter.getView(i, null, list)
            listItem.measure(0, 0)
            totalHeight += listItem.measuredHeight
        }

        // Dividers between rows only, clamped so zero photos give zero height.
        totalHeight += list.dividerHeight * (photosAdapter.count - 1).coerceAtLeast(0)

        val params = list.layoutParams
        params.height = totalHeight

        list.layoutParams = params
        list.requestLayout()
    }

    /**
     * Loads the object with the given ID into item and refreshes the whole screen; an unknown or
     * empty ID hides the outer layout and leaves the previous item in place.
     */
    fun setItem(objectid: String) {
        var objectID = objectid
        var outer = findViewById<ConstraintLayout>(R.id.object_outer)
        val layout =  findViewById<LinearLayout>(R.id.controls)
        // Owner controls are hidden first and shown again further down only for the owner, so a
        // reused activity never keeps them visible for someone else's object.
        layout.visibility = View.GONE

        if (objectID != "") {
            val itemL = manager.directoryObj.getObject(objectID)
            if (itemL == null) {
                objectID = ""
            }
            else {
                item = itemL
            }
        }

        if (objectID == "") {outer.visibility = View.GONE; return}
        else {outer.visibility = View.VISIBLE}

        // Gives a first distance and bearing before any location update arrives; without a known
        // location userDistance is left as it was.
        val loc = manager.locationObj.getLastKnownLocation()
        if (loc != null) {
            item.userDistance = GeoUtils.calculateDistance(loc, item.location)
            bearing = GeoUtils.getLocationAzimuth(loc, item.location)
        }

        if (manager.directoryObj.IsCurrentUser(item.userID)) {
            val layout =  findViewById<LinearLayout>(R.id.controls)
            layout.visibility = View.VISIBLE
        }

        showObject()
    }

    /**
     * An empty ID from the transition manager falls back to the object already shown, so coming
     * back to this screen reloads the current item instead of hiding it.
     */
    override fun onResume() {
        super.onResume()
        var objectID = GetTransitionManager().getObjectActivityItem()
        if (objectID == "" && item.ID != "") objectID = item.ID
        setItem(objectID)

        //For a new object item - repost data to the server
        if (GetTransitionManager().IsNewObjectActivityItem()) {
            // The upload runs off the main thread, and its callback returns to the UI thread
            // before it touches views.
            Thread (Runnable {
                run {
                    manager.directoryObj.postObjectsToServer(object : Directory.DataSyncResults {
                        override fun onSuccess(data1: String, data2: String) {
                            runOnUiThread {
                                //Reload the item under the ID returned by the server
                                if (data1 == objectID) {
                                    setItem(data2)
                                    // Photos are posted only after the object upload succeeds, and
                                    // the photo list is refreshed once that second upload reports
                                    // success.
                                    if (GetTransitionManager().WasNewObjectActivityItemPhotoAdded()) {
                                        Thread (Runnable {
                                            run {
                                                manager.directoryObj.postPhotosToServer(object :
                                                    Directory.DataSyncResults {
                                                    override fun onSuccess(
                                                        data1: String,
                                                        data2: String
                                                    ) {
                                                        runOnUiThread { showPhotos() }
                                                    }
                                                })
                                            }
                                        }).start()
                                    }
                                }
                            }
                        }
                    })
                }
            }).start()
        }
        // Registered under the key "objectactivity", the same key onPause uses to stop it, so each
        // resume/pause pair adds and removes one listener.
        manager.locationObj.initLocationListener("objectactivity", object : LocationChangedInterface{
            override fun locationChanged(location: LatLng) {
                item.userDistance = GeoUtils.calculateDistance(item.location, location)
                val distance = findViewById<TextView>(R.id.object_item_altitude)
                // Up to 10 the label reads "right here"; above that it shows the formatted
                // distance.
                if (item.userDistance > 10) {distance.text = item.distanceInKM}
                else {distance.text = getString(R.string.right_here)}

                bearing = GeoUtils.getLocationAzimuth(location, item.location)
            }

            override fun noSignalForMinutes(minutes: Int) {}
        })
    }

    override fun onPause() {
        super.onPause()
        // Both listeners are removed on pause, so the compass arrow stops updating until the
        // direction tab is opened again.
        manager.locationObj.stopLocationListener("objectactivity")
        manager.compassObj.removeListener("object")
    }

    fun addComment(view: View) {
        showCommentDialog()
    }

    /**
     * Empty defaults open the dialog for a new comment; an existing comment's text and ID open it
     * in edit mode.
     */
    private fun showCommentDialog(text:String = "", commentid:String = "") {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.add_comment)


        val saveBtn = dialog.findViewById<Button>(R.id.save_comment)
        saveBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                val editInput = dialog.findViewById<EditText>(R.id.comment_edit)
                //If commentid passed (edit mode) then we update this comment using same ID
                if (commentid != "")
                    // Saving updates the local directory, closes the dialog and redraws the list
                    // at once, before the server call below finishes.
                    manager.directoryObj.repostComment(commentid, editInput.text.toString())
                else
                    manager.directoryObj.postComment(item.ID, editInput.text.toString())
                dialog.dismiss()
                showComments()

                // Pushes pending comments in the background and redraws on success, so the list
                // reflects whatever the sync returned.
                Thread (Runnable {
                    run {
                        manager.directoryObj.postCommentsToServer(object:Directory.DataSyncResults{
                            override fun onSuccess(data1: String, data2: String) {
                                runOnUiThread { showComments() }
                            }
                        })
                    }
                }).start()
            }
        })

        val cancelBtn = dialog.findViewById<Button>(R.id.cancel_comment_add)
        cancelBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) { dialog.dismiss() }
        })

        val editInput = dialog.findViewById<EditText>(R.id.comment_edit)
        editInput.setText(text)

        dialog.show()
        // Focus is requested after show so the input is the active field when the dialog appears.
        editInput.requestFocus()
    }

    fun choosePhotoFromGallery(view: View) {
        photoProcessor.startTakingFromGallery()
    }

    @Throws(IOException::class)
    fun takePhotoFromCamera(view: View) {
        photoProcessor.startTakingFromCamera()
    }

    /**
     * Results from the gallery or camera request are passed to photoProcessor; failures show its
     * reason as a toast and a received bitmap opens the caption dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photoProcessor.onActivityResult(
            requestCode,
            resultCode,
            data,
            object : TakePhoto.BitmapReceivedCallback {
                override fun OnBitmapReceiveFailed(reason: String) {
                    Toast.makeText(this@ObjectActivity, reason, Toast.LENGTH_SHORT).show()
                }

                override fun OnBitmapReceived(bitmap: Bitmap) {
                    completeAddPhoto(bitmap)
                }
            })
    }

    /**
     * Shows a square-cropped preview of the received photo and lets the user rotate it, caption it
     * and save it, or discard it.
     */
    private fun completeAddPhoto(bitmap: Bitmap) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.add_photo)

        val imagePreview = dialog.findViewById<ImageView>(R.id.image_preview)
        imagePreview.visibility = View.VISIBLE
        imagePreview.setImageBitmap(TakePhoto.cropToSquare(bitmap))

        val saveBtn = dialog.findViewById<Button>(R.id.save_photo)
        saveBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                val editInput = dialog.findViewById<EditText>(R.id.photo_comment_edit)
                // The photo posted is photoProcessor's temp photo, not the bitmap argument, so
                // rotations done in this dialog are included. A false result keeps the dialog open
                // so the user can try again.
                if (!manager.directoryObj.postPhoto(photoProcessor.getTempPhoto(), item.ID, editInput.text.toString())) {
                    Toast.makeText(
                        this@ObjectActivity,
                        getString(R.string.photo_image_is_not_ready),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    showPhotos()
                    Thread (Runnable {
                        run {
                            manager.directoryObj.postPhotosToServer(object:Directory.DataSyncResults {
                                override fun onSuccess(data1: String, data2: String) {
                                    runOnUiThread { showPhotos() }
                                }
                            })
                        }
                    }).start()
                    // Closing the dialog happens only on a successful local save, after the
                    // background upload has started.
                    dialog.dismiss()
                }
            }
        })

        val cancelBtn = dialog.findViewById<Button>(R.id.cancel_photo)
        cancelBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                // Cancelling discards the temp bitmap so a later save cannot pick up this photo.
                photoProcessor.clearTempBitmap()
                dialog.dismiss()
            }
        })

        val rotateBtn = dialog.findViewById<ImageButton>(R.id.rotate_image)
        rotateBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(it: View) {
                val newBitmap = photoProcessor.rotateTempBitmap()
                // A null result from the rotation leaves the current preview unchanged.
                if (newBitmap != null) {
                    imagePreview.setImageBitmap(TakePhoto.cropToSquare(newBitmap))
                }
            }
        })

        dialog.show()
    }

    fun deleteObject(view: View) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.confirm))
        builder.setMessage(getString(R.string.areyousureyouwanttodeleteobject))

        builder.setPositiveButton(getString(R.string.yes),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        //Delete in local directory
                        manager.directoryObj.deleteObject(item.ID)

                        //Now upload to the server
                        finish()
                        Thread (Runnable {
                            run {
                                manager.directoryObj.postDeletesToServer(null)
                            }
                        }).start()

                    }
                }
        )

        // The neutral button only closes the dialog.
        builder.setNeutralButton(getString(R.string.cancel), { dialog, which -> })

        val dialog: AlertDialog = builder.create()
        dialog.show()

    }

    fun editObject(view: View) {
        // AddObjectActivity reads this ID from the transition manager; when the user returns,
        // onResume reloads the object.
        GetTransitionManager().AddObjectEditItem = item.ID
        val intent = Intent(this, AddObjectActivity::class.java)
        startActivity(intent)
    }

    /**
     * Tab handler overloads: the View parameter tells them apart from the refresh methods with no
     * arguments of the same names.
     */
    fun showComments(view: View?) {
        cancelCompass()
        val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        flipper.displayedChild = 0
    }

    fun showPhotos(view: View?) {
        cancelCompass()
        val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        flipper.displayedChild = 1
    }

    /**
     * The compass listener is removed only when the user leaves the direction page (child 2).
     */
    private fun cancelCompass() {
        val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        if (flipper.displayedChild == 2) {
            manager.compassObj.removeListener("object")
        }
    }

    /**
     * Opens the direction page and registers a compass listener under the key "object", the key
     * that cancelCompass and onPause remove.
     */
    fun showDirection(view: View?) {
        val flipper = findViewById<ViewFlipper>(R.id.tabs_flipper)
        flipper.displayedChild = 2

        if (!directionOn) {
            manager.compassObj.addListener("object", object: Compass.CompassListener{
                override fun onAzimuth(azimuth: Int) {
                    val view = findViewById<ImageView>(R.id.img_direction)
                    // The arrow is turned by the bearing minus the device heading, so it points
                    // toward the object relative to where the phone faces. Example: bearing 30 and
                    // azimuth 90 give −60°.
                    view.rotation = (-azimuth + bearing).toFloat()
                }

                override fun onFail(reason: String) {
                    // Only the "no_sensors" failure is handled; its dialog cannot be cancelled,
                    // and Close ends the activity. Other failure reasons are ignored.
                    if (reason == "no_sensors") {
                        val alertDialog = AlertDialog.Builder(this@ObjectActivity)
                        alertDialog.setMessage(getString(R.string.your_device_deoesnot_support_compass))
                                .setCancelable(false)
                                .setNegativeButton("Close") { _, _ ->
                                    this@ObjectActivity.finish()
                                }
                        alertDialog.show()
                    }
                }

            })
        }
    }


}
