/*
 * Stand-in for com.google.android.gms.location.LocationAvailability (Google Play services location,
 * which needs the Play services app these machines lack): whether a fix can be had now.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
