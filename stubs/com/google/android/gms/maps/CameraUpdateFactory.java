// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** Makes CameraUpdates; only the three kinds the app uses. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the target, keeping zoom and bearing. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(current -> new CameraPosition.Builder()
                .target(latLng).zoom(current.zoom).bearing(current.bearing).build());
    }

    /** Moves the target and sets the zoom, keeping the bearing. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(current -> new CameraPosition.Builder()
                .target(latLng).zoom(zoom).bearing(current.bearing).build());
    }

    /** Replaces the whole camera position. */
    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(current -> cameraPosition);
    }
}
