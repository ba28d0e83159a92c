/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
 * location, which needs the Play services app these machines lack): location updates taken from the
 * platform's LocationManager providers that the request's priority names, each fix handed to the
 * callback on the given looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    /** One platform listener per callback, across clients, as the fused provider keeps them. */
    private static final Map<LocationCallback, android.location.LocationListener> LISTENERS = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A callback that is already registered has its earlier request replaced. */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            for (String provider : request.providers(locationManager)) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener;
        synchronized (LISTENERS) {
            listener = LISTENERS.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** Available when an enabled satellite or network provider has a fix. */
    public Task<LocationAvailability> getLocationAvailability() {
        boolean available = false;
        for (String provider : LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .providers(locationManager)) {
            try {
                available |= locationManager.isProviderEnabled(provider)
                        && locationManager.getLastKnownLocation(provider) != null;
            } catch (SecurityException e) {
                // without the location permission nothing is available
            }
        }
        return Tasks.forResult(new LocationAvailability(available));
    }
}
