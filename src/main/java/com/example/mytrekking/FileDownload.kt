/*
 * Downloads one URL to a local file on an AsyncTask and reports start, progress, success or
 * failure through the ProgressBar callback. onPreExecute calls OnStart. doInBackground then
 * streams the body in 1024-byte chunks and calls OnProgress after each write. It calls OnSuccess
 * once both streams are closed, and any exception ends in a single OnFail call carrying its
 * message.
 */
package com.example.mytrekking

import android.os.AsyncTask

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class FileDownload(private val fileUrl: String, private val fileDest: File, private val callback: ProgressBar) : AsyncTask<String,String,String>() {

    interface ProgressBar {
        fun OnStart()
        fun OnProgress(downloaded: Long, total: Long)
        fun OnSuccess()
        fun OnFail(reason: String)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        callback.OnStart()
    }

    override fun doInBackground(vararg params: String): String {
        try {
            val url = URL(fileUrl)
            val connection = url.openConnection()
            connection.connect()
            // URLConnection reports -1 when the server sends no length, so OnProgress then
            // receives -1 as the total.
            val lengthOfFile = connection.contentLength
            val input = BufferedInputStream(url.openStream(), 8192)
            val output = FileOutputStream(fileDest.absolutePath)

            val data = ByteArray(1024)
            var total: Long = 0

            var count = input.read(data)
            while(count != -1) {
                total += count
                output.write(data,0,count)
                callback.OnProgress(total,lengthOfFile.toLong())
                count = input.read(data)
            }
            output.flush()
            output.close()
            input.close()
            callback.OnSuccess()
        }
        catch (e: Exception) {
            callback.OnFail("Error: ${e.message}")
        }
        return ""
    }

}
