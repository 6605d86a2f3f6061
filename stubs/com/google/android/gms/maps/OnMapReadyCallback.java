// Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps;

/** Called by SupportMapFragment.getMapAsync once the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
