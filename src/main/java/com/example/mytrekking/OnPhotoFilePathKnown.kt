/*
 * Callback giving a photo's resolved file path, or a failure reason.
 */
package com.example.mytrekking

interface OnPhotoFilePathKnown {
    fun OnPathKnown(photoFilePath: String, justFromWeb: Boolean)
    fun OnFail(reason: String)
}
