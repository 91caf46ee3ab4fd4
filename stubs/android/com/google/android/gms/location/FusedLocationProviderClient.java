// Stand-in for Google Play services' fused location client (not on Maven Central): it hands on to
// the framework's LocationManager (GPS provider) and delivers each fix to the callback as a
// LocationResult on the given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public synchronized Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            // Uses only GPS and the interval. The fused client also weighs priority and network
            // sources.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper);
            listeners.put(callback, listener);
            return new Task<>(null, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    public synchronized Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return new Task<>(null, null);
    }
}
