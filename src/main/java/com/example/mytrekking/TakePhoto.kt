/*
 * Gets a bitmap from the camera or the gallery through startActivityForResult. The host activity
 * must forward its onActivityResult here, and outcomes are reported through
 * BitmapReceivedCallback. For camera shots, the FileProvider uri is stored in photoURI between
 * start and result, so the same instance must handle both calls. Images are rotated by their
 * MediaStore orientation and, for camera shots, also by the sensor orientation. The last
 * successful bitmap is kept in tempBitmap so it can be read, rotated or cleared later. The
 * companion crops an image to a centred square and resizes it.
 */
package com.example.mytrekking

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity

import java.io.File
import java.io.IOException

class TakePhoto(private val activity: AppCompatActivity, private val manager: Manager) {
    /**
     * Request codes that onActivityResult matches against, so the host must pass requestCode
     * through unchanged.
     */
    private val GALLERY = 1
    private val CAMERA = 2
    private var tempBitmap: Bitmap? = null
    /**
     * Set only by startTakingFromCamera and read in the CAMERA branch of onActivityResult.
     */
    private var photoURI: Uri? = null
    private val logger: Logger = Logger()

    /**
     * The authority string must match a FileProvider declared in the app manifest, otherwise
     * getUriForFile throws.
     */
    private fun getTempPhotoFileUri(): Uri {
        return FileProvider.getUriForFile(
            activity,
            "com.example.android.fileprovider",
            File(manager.directoryObj.getTempPhotoFile())
        )
    }

    fun startTakingFromCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no app can handle the capture intent, nothing is launched and no callback ever fires.
        if (intent.resolveActivity(activity.packageManager) != null) {
            photoURI = getTempPhotoFileUri()
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            activity.startActivityForResult(intent, CAMERA)
        }
    }

    fun startTakingFromGallery() {
        val galleryIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )
        activity.startActivityForResult(galleryIntent, GALLERY)
    }

    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: BitmapReceivedCallback
    ) {
        // A result other than OK ends handling here: cancelation and other failures get different
        // messages.
        if (resultCode != AppCompatActivity.RESULT_OK) {
            if (resultCode == AppCompatActivity.RESULT_CANCELED) {
                callback.OnBitmapReceiveFailed(activity.getString(R.string.canceled_to_get_image))
            } else {
                callback.OnBitmapReceiveFailed(activity.getString(R.string.failed_to_get_image))
            }
            return
        }
        if (requestCode == GALLERY) {
            if (data != null) {
                val contentURI = data.data

                try {
                    var bitmap = MediaStore.Images.Media.getBitmap(
                        activity.contentResolver,
                        contentURI
                    )
                    bitmap = rotateIfNeeded(bitmap,contentURI)
                    tempBitmap = bitmap
                    callback.OnBitmapReceived(bitmap)
                } catch (e: IOException) {
                    callback.OnBitmapReceiveFailed(e.message ?: e.toString())
                }
            }
        } else if (requestCode == CAMERA) {
            // Stays 0 below Lollipop, so no sensor-based rotation is applied there.
            var orientationFromFile = 0

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                try {
                    // Reads SENSOR_ORIENTATION of the camera at index 0. Any exception, including
                    // an empty id list or a null value hitting !!, is reported and stops
                    // processing.
                    val cameraId = cameraManager.cameraIdList[0]
                    val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    orientationFromFile = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

                } catch (e: Exception) {
                    callback.OnBitmapReceiveFailed(e.message ?: e.toString())
                    return
                }
            }

            try{
                val bitmap = MediaStore.Images.Media.getBitmap(activity.contentResolver, photoURI)
                if(bitmap != null) {
                    // Both rotations are applied: first the MediaStore orientation of photoURI,
                    // then the sensor angle.
                    val rotatedBitmap = rotateIfNeeded(bitmap,photoURI, orientationFromFile)
                    tempBitmap = rotatedBitmap
                    callback.OnBitmapReceived(rotatedBitmap)
                }
                else{
                    val sthWrong = activity.getString(R.string.failed_to_get_image)
                    callback.OnBitmapReceiveFailed(sthWrong)
                }

            }catch(e : IOException){
                callback.OnBitmapReceiveFailed(e.message ?: e.toString())
            }
        }
    }

    /**
     * Returns 0 unless the query yields exactly one row with at least one column; the cursor is
     * closed before returning.
     */
    private fun getImageOrientationByUri(photoUri: Uri): Int {
        val cursor: Cursor? = activity.contentResolver.query(
            photoUri,
            arrayOf<String>(MediaStore.Images.ImageColumns.ORIENTATION),
            null,
            null,
            null
        )

        var rotation = 0
        val records = cursor?.count
        logger.log("records " + records.toString())
        if (cursor != null && records == 1 && cursor.columnCount > 0) {
            cursor.moveToFirst()
            rotation = cursor.getInt(0)
        }
        cursor?.close()
        return rotation
    }

    /**
     * Rotations compose. For example, a uri orientation of 90 plus an extraOrientation of 90 gives
     * 180 in total. An extraOrientation other than 90, 180 or 270 is ignored.
     */
    private fun rotateIfNeeded(b: Bitmap, photoUri: Uri? , extraOrientation: Int = 0): Bitmap {
        var bitmap = b

        if (photoUri != null) {
            val orientation = getImageOrientationByUri(photoUri)
            logger.log("Image orientation "+ orientation.toString())

            if (orientation > 0) {
                bitmap = rotateImage(bitmap, orientation.toFloat())
            }
        }

        when (extraOrientation) {
            90 -> bitmap = rotateImage(bitmap, 90F);
            180 -> bitmap = rotateImage(bitmap, 180F);
            270 -> bitmap = rotateImage(bitmap, 270F);
        }

        return bitmap
    }

    /**
     * Creates a new bitmap sized to the rotated bounds, so 90 or 270 degrees swaps width and
     * height; filtering is on.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    fun hasTempPhotoSelected(): Boolean {
        return tempBitmap != null
    }

    /**
     * Throws when nothing is held, so callers should check hasTempPhotoSelected first.
     */
    fun getTempPhoto(): Bitmap {
        if (tempBitmap != null) {
            return tempBitmap!!
        } else {
            throw Exception("No photo selected")
        }
    }

    fun clearTempBitmap() {
        tempBitmap = null
    }

    /**
     * Each call turns the held bitmap a further 90 degrees, so four calls bring it back to its
     * starting orientation. Returns null when nothing is held.
     */
    fun rotateTempBitmap(): Bitmap? {
        if (tempBitmap != null) {
            tempBitmap = rotateImage(tempBitmap!!, 90F)
        }
        return tempBitmap
    }

    interface BitmapReceivedCallback {
        fun OnBitmapReceived(bitmap: Bitmap)
        fun OnBitmapReceiveFailed(reason: String)
    }

    companion object {
            /**
             * Takes the centred square whose side is the shorter edge. For 400x300 the crop starts
             * at x = 200 - 150 = 50, giving 300x300; for 300x400 it starts at y = 50.
             */
            fun cropToSquare(srcBmp: Bitmap): Bitmap {
                var dstBmp: Bitmap? = null
                if (srcBmp.width >= srcBmp.height) {
                    dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        srcBmp.width / 2 - srcBmp.height / 2,
                        0,
                        srcBmp.height,
                        srcBmp.height
                    )
                } else {
                    dstBmp = Bitmap.createBitmap(
                        srcBmp,
                        0,
                        srcBmp.height / 2 - srcBmp.width / 2,
                        srcBmp.width,
                        srcBmp.width
                    )
                }
                return dstBmp
            }

        /**
         * Scales straight to size x size without filtering, so non-square input is stretched; crop
         * it with cropToSquare first to keep proportions.
         */
        fun resizeImage(srcBmp: Bitmap, size: Int): Bitmap {
            return Bitmap.createScaledBitmap( srcBmp, size, size, false )
        }
    }
}
