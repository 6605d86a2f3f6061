/*
 * Backs a list view of offline maps. loadData pulls the map list from the Manager and sums the
 * maps' real sizes. getView builds one row per map with its title, description and size, plus
 * download or delete controls. A download tap starts manager.downloadMapFile, and its progress,
 * failure and success callbacks update that row on the UI thread, while a confirmed delete calls
 * manager.deleteMapFile. Both paths end with loadData and notifyDataSetChanged, so the rows and
 * totalSize are refreshed from the Manager.
 */
package com.example.mytrekking

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

//list of offline maps
class OfflineMapsAdapter(val context: Context, val manager: Manager): BaseAdapter() {
    /**
     * Starts empty, so getCount is 0 and no rows are built until loadData is called.
     */
    private var maps: Array<MapDescription> = arrayOf()
    private var logger = Logger()
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Sum of realSize over the current maps, readable from outside but set only by loadData; for
     * example, maps of 100 and 250 give 350.
     */
    var totalSize: Long = 0
        private set
    /**
     * Replaces the whole array from the Manager and recomputes totalSize from zero, so repeated
     * calls never double-count.
     */
    fun loadData() {
        maps = manager.getMapsList()
        totalSize = 0
        for (m in maps)
            totalSize += m.realSize
    }

    override fun getCount(): Int {
        return maps.count()
    }

    override fun getItem(position: Int): Any {
        return maps[position]
    }

    /**
     * The ID is just the position, so after loadData the same ID can refer to a different map.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh row is inflated on every call and convertView is not reused, so the listeners below
     * always bind to this row and this map.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val map = maps[position]
        val rowView = inflater.inflate(R.layout.offlinemap_in_list, parent, false)
        val title = rowView.findViewById(R.id.offlinemap_title) as TextView
        title.text = map.title
        val description = rowView.findViewById(R.id.offlinemap_description) as TextView
        description.text = map.description
        val size = rowView.findViewById(R.id.offlinemap_size) as TextView
        size.text = map.size
        val downloadedImage = rowView.findViewById(R.id.offlinemap_downloaded) as ImageView
        val downloadButton = rowView.findViewById(R.id.offlinemap_download) as ImageButton
        val deleteButton = rowView.findViewById(R.id.offlinemap_delete) as ImageButton
        val progressBar = rowView.findViewById(R.id.offlinemap_download_progress) as ProgressBar
        // Hidden until a download's OnStart shows it.
        progressBar.visibility = (View.GONE)

        deleteButton.setOnClickListener(object: View.OnClickListener {

            override fun onClick(view: View?) {
                val builder = AlertDialog.Builder(rowView.context)
                builder.setTitle(rowView.context.getString(R.string.confirm))
                builder.setMessage(rowView.context.getString(R.string.areyousureyouwanttodeleteofflineemap))
                // Only the positive button deletes; the neutral one just closes the dialog.
                builder.setPositiveButton(
                    rowView.context.getString(R.string.yes),
                    object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // delete and hide delete button
                            manager.deleteMapFile(map.ID)
                            downloadedImage.visibility = View.INVISIBLE
                            downloadButton.visibility = View.VISIBLE
                            deleteButton.visibility = View.GONE
                            // If the deleted map was the active map source, the source is reset so
                            // it no longer names a removed file.
                            if (manager.getMapSource() == map.ID)
                                manager.setMapSource("")
                            // Re-reads the list and totalSize, then notifyDataSetChanged rebuilds
                            // the rows from the new data.
                            loadData()
                            notifyDataSetChanged()
                        }
                    })
                builder.setNeutralButton(
                    rowView.context.getString(R.string.cancel),
                    object: DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                        }
                    })
                val dialog = builder.create()
                dialog.show()
            }
        })

        downloadButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // Disabled and dimmed so a second tap cannot start another download; OnSuccess
                // and OnFail restore it.
                downloadButton.setEnabled(false)
                downloadButton.setAlpha(0.5f)
                // Each view change in these callbacks is posted via runOnUiThread, which needs
                // context to be an AppCompatActivity; otherwise the cast throws
                // ClassCastException.
                manager.downloadMapFile(map.ID, object: FileDownload.ProgressBar {
                    override fun OnProgress(downloaded: Long, total: Long) {
                        // A total below 1 is treated as unknown and skips the update, which also
                        // avoids dividing by zero.
                        if (total < 1)
                            return
                            (context as AppCompatActivity).runOnUiThread {
                                // Percent done, truncated: 512 of 2048 bytes gives 25, and 2047 of
                                // 2048 gives 99.
                                progressBar.setProgress((downloaded * 100.0 / total).toInt())
                            }
                    }

                    override fun OnFail(reason: String) {
                        logger.log(reason)
                        (context as AppCompatActivity).runOnUiThread {
                            progressBar.visibility = View.GONE
                            downloadButton.setEnabled(true)
                            downloadButton.setAlpha(1.0f)
                            val builder = AlertDialog.Builder(rowView.context)
                            builder.setTitle(rowView.context.getString(R.string.errorofloading))
                            builder.setMessage(reason)
                            builder.setPositiveButton("OK", object: DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                }
                            })
                            val dialog = builder.create()
                            dialog.show()
                        }
                    }

                    override fun OnStart() {
                        (context as AppCompatActivity).runOnUiThread {
                            // Reset to 0 so a retried download does not start from an earlier
                            // value.
                            progressBar.visibility = View.VISIBLE
                            progressBar.setProgress(0)
                        }
                    }

                    override fun OnSuccess() {
                        (context as AppCompatActivity).runOnUiThread {
                            size.text = map.size
                            downloadedImage.visibility = View.VISIBLE
                            downloadButton.visibility = View.GONE
                            deleteButton.visibility = View.VISIBLE
                            downloadButton.setEnabled(true)
                            downloadButton.setAlpha(1.0f)
                            // Marks the captured map object, but loadData right after replaces the
                            // array with the Manager's list, which then decides each row's state.
                            map.downloaded = true
                            progressBar.visibility = View.GONE
                            loadData()
                            notifyDataSetChanged()
                        }
                    }
                })
            }

        })

        // The initial state comes only from map.downloaded: downloaded maps show the downloaded
        // image and the delete button, and the rest show the download button.
        if (map.downloaded) {
            downloadedImage.visibility = View.VISIBLE
            downloadButton.visibility = View.GONE
            deleteButton.visibility = View.VISIBLE
        }
        else {
            downloadedImage.visibility = View.INVISIBLE
            downloadButton.visibility = View.VISIBLE
            deleteButton.visibility = View.GONE
        }
        return rowView
    }

}
