// Stand-in for the Google Play services class com.google.android.gms.location.LocationCallback,
// written for this project because Google Play services can't run here.
package com.google.android.gms.location;

/** Receives location updates requested through FusedLocationProviderClient. */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
