/*
 * Value pairing an area's ID string with its display title.
 */
package com.example.mytrekking

data class Area(val ID: String, val Title:String )
