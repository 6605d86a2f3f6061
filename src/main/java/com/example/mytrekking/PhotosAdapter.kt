/*
 * Shows one list row per photo of an object, taken from a Directory, and lets the current user
 * edit or delete their own photos. loadData fetches the photo array for an object id and remembers
 * that id so reloadData can fetch it again after a change. getCount, getItem and getView all read
 * that array, so the list stays empty until loadData has run. Each row and the edit dialog start a
 * background thread that asks Directory for the photo's file path, and the callback hands the file
 * to Picasso on the UI thread. Deleting a photo or saving a comment changes Directory first, then
 * reloads the array and calls notifyDataSetChanged so the list redraws.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.io.File

/**
 * The context is cast to AppCompatActivity in the photo callbacks, so any other kind of Context
 * throws a ClassCastException once a photo path arrives.
 */
class PhotosAdapter(private val context: Context,val directoryObj: Directory) : BaseAdapter(){
    private var photos=arrayOf<Photo>()
    internal var logger:Logger = Logger()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Kept so that reloadData queries the same object as the last loadData call.
     */
    private var objectid=""
    fun loadData(objectid:String){
        this.objectid=objectid
        photos=directoryObj.getPhotos(objectid)
    }
    internal fun reloadData(){
        loadData(objectid)
    }

    override fun getCount(): Int {
        return photos.size
    }

    override fun getItem(position: Int): Any {
        return photos[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids shift after a reload: once the photo at position
        // 2 is deleted, the photo that was at 3 gets id 2.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val photo:Photo = photos[position]
        val rowView = inflater.inflate(R.layout.object_photo, parent, false)
        val title = rowView.findViewById<TextView>(R.id.comment_date)
        title.text = photo.whenAdded
        val author = rowView.findViewById<TextView>(R.id.comment_author)
        author.text=directoryObj.getUserName(photo.userID.toString())
        val commentText = rowView.findViewById<TextView>(R.id.comment_text)
        commentText.text = photo.comment
        val photoImage = rowView.findViewById<ImageView>(R.id.object_photo)
        photoImage.contentDescription = photo.comment
        // The path lookup runs on its own thread, and Picasso's into must be called on the main
        // thread, which is why the load is posted back with runOnUiThread.
        Thread(Runnable {
            directoryObj.loadPhotoFileToCallback(
                photo.ID,
                object : OnPhotoFilePathKnown {
                    override fun OnPathKnown(photoFilePath :String, justFromWeb : Boolean){
                        val f=File(photoFilePath)
                        (context as AppCompatActivity).runOnUiThread{
                            Picasso.get().load(f).into(photoImage)
                        }
                    }
                    override fun OnFail(reason : String){
                        logger.log("Photo can not be oaded "+reason)
                    }
                }
            )
        }).start()
        val editButton=rowView.findViewById<ImageButton>(R.id.edit_photo_comment)
        val deleteButton=rowView.findViewById<ImageButton>(R.id.delete_photo)
        // Only the user who added the photo gets the edit and delete buttons. For everyone else
        // they are GONE, so they take up no space in the row.
        if (directoryObj.IsCurrentUser(photo.userID))
        {
            editButton.visibility=View.VISIBLE
            deleteButton.visibility=View.VISIBLE
            editButton.setOnClickListener(){
                // The text currently shown is passed as the starting value, along with the
                // TextView, so that saving can update this row directly.
                showEditCommentDialog(photo.ID,commentText.text.toString(),commentText)
            }
            deleteButton.setOnClickListener(){
                val context=rowView.getContext()
                val builder = AlertDialog.Builder(
                    context
                )
                builder.setTitle(rowView.getContext().getString(R.string.confirm))
                builder.setMessage(rowView.getContext().getString(R.string.areyousureyouwanttodeletephoto))
                builder.setPositiveButton(rowView.getContext().getString(R.string.yes),
                    DialogInterface.OnClickListener { dialog, which ->
                        //Yes button clicked
                        directoryObj.deletePhoto(photo.ID)
                        // The photo is removed from Directory, the array is reloaded and the list
                        // redraws before the server call starts, so the row disappears without
                        // waiting on that call.
                        reloadData()
                        notifyDataSetChanged()
                        Thread(Runnable {
                            directoryObj.postDeletesToServer(null)
                        }).start()

                    })

                // Cancel needs no code, because the AlertDialog closes itself when any of its
                // buttons is pressed.
                builder.setNeutralButton(rowView.getContext().getString(R.string.cancel)) { dialog, which ->
                    //Cancel Button Clicked
                }

                val alertDialog = builder.create()
                alertDialog.show()

            }
        }
        else{
            editButton.visibility=View.GONE
            deleteButton.visibility=View.GONE
        }
        return rowView
    }
    private fun showEditCommentDialog(photoid :String, comment:String, commentView : TextView)
    {
        val dialog = Dialog(context)
        // The dialog reuses the add_photo layout for its preview image, comment box and save and
        // cancel buttons.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.add_photo)
        val imagePreview=dialog.findViewById<ImageView>(R.id.photo_preview)
        Thread(Runnable {
            directoryObj.loadPhotoFileToCallback(
                photoid,
                object : OnPhotoFilePathKnown {
                    override fun OnPathKnown(photoFilePath :String, justFromWeb : Boolean){
                        val f=File(photoFilePath)
                        (context as AppCompatActivity).runOnUiThread{
                            Picasso.get().load(f).into(imagePreview)
                        }
                    }
                    // A failed load leaves the preview blank; unlike the row's callback, this one
                    // logs nothing.
                    override fun OnFail(reason : String){
                    }
                }
            )
        }).start()
        val editInput=dialog.findViewById<EditText>(R.id.photo_comment_edit)
        editInput.setText(comment)
        val saveBtn=dialog.findViewById<Button>(R.id.save_photo)
        saveBtn.setOnClickListener(){
            directoryObj.updatePhotoComment(photoid,editInput.text.toString())
            // The array is reloaded, as after a delete, so a rebuilt row shows the new comment; the
            // row's own view is written straight away.
            reloadData()
            notifyDataSetChanged()
            commentView.text=editInput.text.toString()
            dialog.dismiss()
        }
        val cancelBtn=dialog.findViewById<Button>(R.id.cancel_photo)
        cancelBtn.setOnClickListener(){
            dialog.dismiss()
        }

        dialog.show()
    }
}
