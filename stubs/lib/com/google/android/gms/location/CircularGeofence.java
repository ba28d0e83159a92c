/*
 * Part of the stand-in for Google Play services location (see Geofence): the geofence that
 * Geofence.Builder builds, with its region, transitions and expiry.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.SystemClock;

/**
 * Holds one fence's id, center, radius in meters and transition mask. isExpired compares
 * elapsedRealtime with the deadline fixed at construction, and contains checks whether a fix lies
 * within the radius, edge included, using Location.distanceBetween.
 */
final class CircularGeofence implements Geofence {
    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radius;
    /** elapsedRealtime at which it expires, or NEVER_EXPIRE */
    final long expiresAt;

    CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
            long expirationDuration) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiresAt = expirationDuration < 0 ? NEVER_EXPIRE : SystemClock.elapsedRealtime() + expirationDuration;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean isExpired() {
        return expiresAt != NEVER_EXPIRE && SystemClock.elapsedRealtime() >= expiresAt;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " " + radius + "m transitions="
                + transitionTypes + "]";
    }
}
