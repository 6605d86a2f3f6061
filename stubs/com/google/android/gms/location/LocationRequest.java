// Stand-in for the Google Play services class com.google.android.gms.location.LocationRequest,
// written for this project because Google Play services can't run here.
package com.google.android.gms.location;

/** How often location updates are wanted. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // The app always sets all three; these starting values are this stand-in's own.
    private long interval = 0L;
    private long fastestInterval = 0L;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Used by FusedLocationProviderClient as LocationManager's minimum time between updates. */
    public long getInterval() {
        return interval;
    }

    @Override
    public String toString() {
        return "LocationRequest{interval=" + interval + ", fastestInterval=" + fastestInterval
                + ", priority=" + priority + "}";
    }
}
