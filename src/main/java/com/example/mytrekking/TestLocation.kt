/*
 * Pairs a display title with a map coordinate.
 */
package com.example.mytrekking

import com.google.android.gms.maps.model.LatLng

data class TestLocation (val title : String, val location : LatLng)
