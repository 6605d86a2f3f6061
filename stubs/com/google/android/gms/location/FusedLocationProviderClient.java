// Stand-in for the Google Play services class
// com.google.android.gms.location.FusedLocationProviderClient, written for this project because
// Google Play services can't run here. It hands on to android.location.LocationManager's GPS
// provider (under Robolectric, its shadow serves as the device's GPS).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Location updates from LocationManager.GPS_PROVIDER, at the request's interval; each Location
 * reaches the callback as a LocationResult. Permission errors (SecurityException) are thrown
 * to the caller unchanged.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    public FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Starts updates for callback on looper (null: the main looper). A callback that is already
     * registered is registered again with the new request.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            // Implemented because older android-all versions declare them abstract.
            @Override
            @SuppressWarnings("deprecation")
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                listener, looper != null ? looper : Looper.getMainLooper());
        listeners.put(callback, listener);
    }

    /** Stops the updates started for callback; an unknown callback is ignored. */
    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
