/*
 * Gives tests a marker's icon bitmap, or null for the default image.
 */
package com.google.android.gms.maps.model

fun Marker.iconBitmap(): android.graphics.Bitmap? = getIcon()?.getBitmap()
