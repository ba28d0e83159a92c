/*
 * Stand-in for com.google.android.gms.location.GeofenceStatusCodes (Google Play services location,
 * which needs the Play services app these machines lack): the error codes of geofencing.
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    /** Location is off: the app's geofences are removed. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;
    public static final int GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION = 1004;

    private GeofenceStatusCodes() {
    }
}
