// Stand-in for the Google Play services class com.google.android.gms.maps.model.MarkerOptions,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps.model;

/** What a new marker starts with; GoogleMap.addMarker turns it into a Marker. */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        this.position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
