// Stand-in for Google Play services' LocationRequest (not on Maven Central).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    // The GPS provider that the fused client hands on to is always of high accuracy.
    public LocationRequest setPriority(int priority) {
        // Ignores the priority, which Play services' request keeps.
        return this;
    }
}
