/*
 * Holds one change record whose payload sits in the untyped Object field. checkHasObject reports
 * whether a payload was set. The getAs methods cast the payload to a DirectoryObject, Comment,
 * UserProfile or Photo and return null when that cast fails, while getAsAreas casts without
 * catching.
 */
package com.example.mytrekking

data class ChangesItem(val ID: String) {
    var changeTime: Long = 0
    var userID: Int = 0
    var kind : String = ""
    var eventType : String = ""

    /**
     * Defaults to a bare Any instance, which checkHasObject treats as no payload; any subclass
     * instance counts as one.
     */
    var Object: Any = Any()

    fun checkHasObject(): Boolean {
        return this.Object::class != Any::class
    }

    fun getAsDirectoryObject(): DirectoryObject? {
        var res: DirectoryObject? = null
        try {
            res = Object as DirectoryObject
        } catch (ex: Exception) {

        }
        return res
    }

    fun getAsComment(): Comment? {
        var res: Comment? = null
        try {
            res = Object as Comment
        } catch (ex: Exception) {

        }
        return res
    }

    fun getAsUserProfile(): UserProfile? {
        var res: UserProfile? = null
        try {
            res = Object as UserProfile
        } catch (ex: Exception) {

        }
        return res
    }

    fun getAsPhoto(): Photo? {
        var res: Photo? = null
        try {
            res = Object as Photo
        } catch (ex: Exception) {

        }
        return res
    }

    fun getAsAreas(): ArrayList<Area> {
        return Object as ArrayList<Area>
    }
}
