/*
 * Exposes GoogleMap's package-visible marker list to Kotlin tests.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.Marker

fun GoogleMap.markerList(): List<Marker> = getMarkers()
