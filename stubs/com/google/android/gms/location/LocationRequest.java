// Stand-in for Play services' LocationRequest (com.google.android.gms.location): the intervals of the updates
// the stand-in FusedLocationProviderApi asks Android's LocationManager for.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * This is zero until set, while a real request defaults to one hour.
     */
    long interval;
    long fastestInterval;
    int priority;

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
}
