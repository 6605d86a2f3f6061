/*
 * Holds values handed between screens. Several getters and the Is/Was functions return the stored
 * value and reset it, so only the first reader sees each hand-off.
 */
package com.example.mytrekking

class Transition {
    var CloseApp : Boolean = false

    var ObjectActivityObject : String = ""

    var ObjectNew : Boolean = false

    /**
     * Private, so it can be set only through setWasNewObjectActivityItemPhotoAdded and read only
     * by the clearing check.
     */
    private var ObjectNewPhoto : Boolean = false

    // Reading returns the stored value once and clears it
    var AddObjectEditItem : String = ""
    get() {
        val res = field
        field = ""
        return res
    }
    set(v) {
        field = v
    }

    var MainActivityView : String = ""
    get() {
        val res = field
        field = ""
        return res
    }
    set(view) {
        field = view
    }

    var SettingsActivityView : String = ""
    get() {
       val res = field
        field = ""
        return res
    }
    set(view) {
        field = view
    }

    /**
     * Unlike the string hand-offs, these adapter references are never cleared here.
     */
    var MapActivityAdapter : ObjectsAdapter? = null
    var ObjectsActivityAdapter : ObjectsAdapter? = null

    fun IsNewObjectActivityItem() : Boolean {
        val res = ObjectNew
        ObjectNew = false
        return res
    }
    fun WasNewObjectActivityItemPhotoAdded() : Boolean {
        val res = ObjectNewPhoto
        ObjectNewPhoto = false
        return res
    }
    fun setWasNewObjectActivityItemPhotoAdded()  {
        ObjectNewPhoto = true
    }

    /**
     * This is the clearing counterpart to reading ObjectActivityObject directly, which leaves the
     * value in place.
     */
    fun getObjectActivityItem() : String {
        val res = ObjectActivityObject
        ObjectActivityObject = ""
        return res
    }
}
