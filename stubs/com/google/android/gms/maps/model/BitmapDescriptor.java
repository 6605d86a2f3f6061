// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image; here it simply holds the bitmap it was made from. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Package-visible: the bitmap this descriptor was made from. */
    Bitmap getBitmap() {
        return bitmap;
    }
}
