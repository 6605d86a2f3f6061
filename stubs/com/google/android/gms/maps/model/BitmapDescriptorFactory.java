// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.BitmapDescriptorFactory, written for this project because
// Google Play services can't run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes BitmapDescriptors; only fromBitmap is used by the app. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
