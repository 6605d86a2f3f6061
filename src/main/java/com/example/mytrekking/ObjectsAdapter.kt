/*
 * Loads directory objects from a Directory using the stored text, area, kind and distance filters
 * and an ordering, and serves them to an Android list one page at a time. The expected order is
 * setFilter, setOrder and setLocation, then loadData, which computes each object's distance when a
 * location is known, applies the distance filter and sort, and always ends in setLimit to return
 * to page 1. getCount, getItem and getView all offset positions by (page-1)*limit into the loaded
 * array. Photos load on background threads and are drawn back on the UI thread.
 */
package com.example.mytrekking

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso

import java.io.File

class ObjectsAdapter(val context: Context,val directoryObj : Directory) : BaseAdapter() {
    fun getAreas() = directoryObj.getAreas()
    private var text_filter : String=""
    private var areaid_filter : Int = 0
    private var kinds_filter : Array<String> = arrayOf<String>()
    private var distance_filter: Int = 0
    private var ordering : String = ""
    private var location : LatLng? = null
    private var items = arrayOf<DirectoryObject>()
    private var page : Int=1
    private var pages : Int = 0
    private var limit : Int = 10
    private val inflater: LayoutInflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    internal var logger=Logger()


    fun loadDataIfNeeded()
    {
        // An earlier load that returned no objects leaves items empty, so every later call queries
        // again.
        if(items.count()==0)
            loadData()
    }
    fun loadData(){
        // The kind "nothing" yields an empty list without querying the directory.
        if(kinds_filter.contains("nothing"))
        {
            items= arrayOf()
            setLimit(limit) //back to page 1 of 1
            return
        }
        // The "distance" ordering is not passed on; an empty ordering is sent instead, and
        // orderByDistance sorts locally once distances exist.
        items= if(ordering=="distance") {
            directoryObj.getObjects(-1, 0, areaid_filter, text_filter, kinds_filter, "")
        } else
            directoryObj.getObjects(-1, 0, areaid_filter, text_filter, kinds_filter, ordering)
        // Without a location, userDistance values stay unchanged and the distance filter is
        // skipped.
        if(location!=null) {
            for (it in items)
                it.userDistance = GeoUtils.calculateDistance(it.location, location!!)
            if(distance_filter>0)
                filterByDistance()
        }
        if(ordering=="distance")
            orderByDistance()
        setLimit(limit) //init page and pages
    }

    private fun filterByDistance()
    {
        if(distance_filter==0)
            return
        val filtered= mutableListOf<DirectoryObject>()
        for (it in items)
            // An object exactly at the filter distance is kept.
            if(it.userDistance<=distance_filter)
                filtered += it
        items = filtered.toTypedArray()
    }
    /**
     * A non-empty kinds array counts as a filter even when it is just "nothing"; ordering and
     * location are not filters.
     */
    fun hasAnyFilter():Boolean
    {
        if(text_filter != "") return true
        if(areaid_filter > 0) return true
        if(distance_filter > 0) return true
        if(kinds_filter.count()>0) return true
        return false
    }
    /**
     * Only order and filters are copied; location, items and paging are not, so loadData must
     * follow.
     */
    fun copyStateFromOther(otherAdapter : ObjectsAdapter)
    {
        setOrder(otherAdapter.getOrder())
        setFilter(otherAdapter.getTextFilter(), otherAdapter.getAreaID(), otherAdapter.getKinds(),otherAdapter.getDistanceFilter())
    }
    fun setLocation(loc: LatLng) : Boolean//return true if location changed
    {
        // The starting value of 10 makes the first location always report a change; later calls
        // report one only for a move of more than 3 meters, the unit getLocationDescription
        // assumes when it converts distances.
        var distance=10
        if(location!=null)
         distance = GeoUtils.calculateDistance(loc,location!!)

        location=loc
        return distance>3
    }
    fun setLimit(lim : Int)
    {
        if(lim < 1) throw Exception("Wrong limit")
        limit=lim
        page=1
        pages=1
        // With 25 items and a limit of 10, (24/10)+1 gives 3 pages; 20 items give 2, and an empty
        // list keeps 1.
        if(items.count()>0) pages = ((items.count()-1)/limit) + 1

    }
    fun nextPage() :Boolean //returns false if last page
    {
        // On the last page the page stays put.
        if(page< pages)
        {page++
            return true
        }
        return false
    }
    fun prevPage():Boolean //returns false if first page
    {
        if(page>1)
        {
            page--
            return true
        }
        return false
    }
    fun firstPage() {page=1}
    fun lastPage() {page=pages}
    fun canGoFirst():Boolean=(page>1)
    fun canGoLast():Boolean=(page<pages)
    fun getPagesState() : Pair<Int,Int> =Pair(page,pages)
    /**
     * The defaults mean a call with only text clears the area, kind and distance filters; nothing
     * reloads until loadData runs.
     */
    fun setFilter (filter: String, areaid:Int = 0, kinds: Array<String> = arrayOf<String>(), distance: Int =0)
    {
        text_filter=filter
        areaid_filter=areaid
        kinds_filter = kinds
        distance_filter = distance
    }
    fun getDistanceFilter() = distance_filter
    fun getTextFilter() = text_filter
    fun getAreaID() = areaid_filter
    fun getKinds() = kinds_filter
    fun resetDistanceFilter()
    {
        distance_filter=0
    }
    fun setOrder(order: String)
    {
        ordering=order
    }
    fun getOrder() : String{return ordering}

    private fun orderByDistance()
    {
        // The sort is stable and ascending, so objects at equal distance keep the directory's
        // order.
        items = items.toCollection(ArrayList()).sortedWith(compareBy({ it.userDistance })).toTypedArray()
    }

    fun getAllItems() = items
    override fun getCount(): Int {
        // For 25 items, limit 10 and page 3, skip is 20 and 5 rows remain, so 5 is returned.
        val skip = (page-1)*limit
        val pagesLeft = items.count()-skip
        return when {
            pagesLeft > limit -> limit
            else -> pagesLeft
        }
    }

    override fun getItem(position: Int): Any {
        val skip = (page-1)*limit
        // Position is relative to the current page.
        return items[position+skip]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    fun getItemByID(itemID:String) : DirectoryObject?
    {
        for (item in items)
        {
            if (item.ID == itemID )
                return item
        }
        return null
    }
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val skip = (page-1)*limit
        val item = items[position+skip]
        // convertView is ignored, so a new row is inflated on each call.
        val rowView = inflater.inflate(R.layout.object_in_list, parent, false)

        // set values in the row views
        val title = rowView.findViewById(R.id.object_item_title) as TextView
        title.text = item.title

        val description = rowView.findViewById(R.id.object_item_description) as TextView
        description.text = convertHTMLToText(item.description, 250)

        val photoImage = rowView.findViewById(R.id.object_item_photo) as ImageView
        photoImage.contentDescription=item.title
        // The callback runs off the UI thread, so drawing is posted through the context, which
        // must be an AppCompatActivity or the cast throws.
        Thread(Runnable {
            directoryObj.loadObjectPhotoFileToCallback(item.ID,object : OnPhotoFilePathKnown {
                override fun OnPathKnown(photoFilePath: String, justFromWeb:Boolean)
                {
                var f= File(photoFilePath)
                (context as AppCompatActivity).runOnUiThread {
                    Picasso.get().load(f).into(photoImage)
                }

                }
                override fun OnFail(reason: String) {
                    logger.log("Photo can not be oaded " +reason)
                }

            })
        }).start()

        val kindIcon = rowView.findViewById(R.id.object_item_kind_icon) as ImageView
        // getIdentifier returns 0 when no "marker_" drawable exists for the kind, leaving the
        // layout's default icon.
        val ic=parent.context.resources.getIdentifier("marker_"+item.kind,"drawable",parent.context.packageName)
        if(ic!=0) {
            kindIcon.setImageResource(ic)
        }
        val kindName = rowView.findViewById(R.id.object_item_kind) as TextView
        // A kind with no string resource of its own is shown as stored.
        val kindNameRes=parent.context.resources.getIdentifier(item.kind,"string",parent.context.packageName)
        kindName.text=if(kindNameRes!=0) parent.context.getString(kindNameRes) else item.kind
        val distance = rowView.findViewById(R.id.object_item_distance) as TextView
        // A distance of 0, as when no location was set, shows a blank field.
        if (item.userDistance>0)
            distance.text=item.distanceInKM
        else
            distance.text=""

        return rowView
    }
    fun convertHTMLToText (html : String, maxLen: Int = 0) : String
    {
        // Markup is stripped before cutting, so getView's limit of 250 counts visible characters;
        // maxLen of 0 or less keeps the whole text.
        val text = Html.fromHtml(html).toString()
        if(maxLen<=0)
            return text
        else
            return text.substring(0, minOf(maxLen, text.length))
    }

    fun getLocationDescription(): String
    {
        if(items.count() ==0)
        {
            var s = context.getString(R.string.in_radius_no_objects)
            // An empty list reports the distance filter radius converted to kilometers.
            return String.format(s, GeoUtils.convertmetersToKilometers(distance_filter))
        }
        var itemsInDescription=0
        var text: String =""
        for (obj in items) {
            itemsInDescription++
            if(itemsInDescription>8) break
            // This needs setLocation to have been called before, or the non-null assertion throws.
            val locDir= GeoUtils.getLocationDirection(location!!,obj.location)
            val locDirText = context.getString(context.resources.getIdentifier("direction_"+locDir,"string",context.packageName))
            val objKindRes= context.resources.getIdentifier(obj.kind,"string",context.packageName)
            val objKindText= if(objKindRes!=0) context.getString(objKindRes) else obj.kind
            // A mount 20 away counts as on top, one 27 away as very close; any kind under 30 is
            // very close, and farther objects get a kilometer distance and direction.
            if(obj.userDistance<25 && obj.kind=="mount") {
                var s = context.getString(R.string.item_on_top_description)
                text+="  "+ String.format(s, objKindText,obj.title)
            }
            else if(obj.userDistance<30) {
                var s = context.getString(R.string.item_veryclose_description)
                text+="  "+String.format(s, objKindText,obj.title)
            }
            else {
                val s = context.getString(R.string.item_direction_description)
                text+="  "+String.format(s, GeoUtils.convertmetersToKilometers(obj.userDistance),locDirText,objKindText, obj.title)
            }
            // Each entry starts with two spaces and ends with a blank line.
            text+="\n\n"
        }
        return text
    }

}
