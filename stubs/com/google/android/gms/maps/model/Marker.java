// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

/** A marker on the map; it only keeps its state. Markers come from GoogleMap.addMarker. */
public final class Marker {
    private final Consumer<Marker> infoWindowShower;
    private LatLng position;
    private final String title;
    private String snippet;
    private BitmapDescriptor icon;
    // Package-visible: anchor point within the icon, as fractions of its width and height.
    float anchorU = 0.5f;
    float anchorV = 1.0f;

    /**
     * For GoogleMap.addMarker only (it lives in another package): showInfoWindow hands the
     * marker to infoWindowShower, which is the map's info-window logic.
     */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.infoWindowShower = infoWindowShower;
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        this.position = latLng;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Package-visible: the current icon (null means the default marker image). */
    BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
