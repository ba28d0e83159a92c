/*
 * Stand-in for com.google.android.gms.location.GeofencingClient (Google Play services location, which
 * needs the Play services app these machines lack): adds and removes the app's geofences in the
 * process-wide GeofenceMonitor, which watches them on the platform's location fixes.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class GeofencingClient {
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The API this client belongs to, for building a GoogleApiClient. */
    public Api<Api.ApiOptions.NoOptions> getApi() {
        return LocationServices.API;
    }

    /**
     * Fails with GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION without fine location, and with
     * GEOFENCE_NOT_AVAILABLE while location is off; a fence whose id is already added replaces it.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION)));
        }
        GeofenceMonitor monitor = GeofenceMonitor.get(context);
        if (!monitor.isLocationOn()) {
            return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
        }
        monitor.add(request, pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        GeofenceMonitor.get(context).remove(requestIds);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        GeofenceMonitor.get(context).remove(pendingIntent);
        return Tasks.forResult(null);
    }
}
