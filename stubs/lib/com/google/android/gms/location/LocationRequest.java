/*
 * Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location, which
 * needs the Play services app these machines lack): how often and how precisely fixes are wanted.
 * The priority picks the platform providers that give them.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = 10 * 60 * 1000L;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The device's providers that serve this priority: satellite and network fixes for high
     * accuracy, network fixes (else satellite) for balanced, network fixes for low power, and only
     * the fixes others asked for (passive) for no power.
     */
    List<String> providers(LocationManager locationManager) {
        List<String> all = locationManager.getAllProviders();
        List<String> wanted = new ArrayList<>();
        if (priority == PRIORITY_HIGH_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority == PRIORITY_NO_POWER) {
            wanted.add(LocationManager.PASSIVE_PROVIDER);
        } else if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        } else if (priority == PRIORITY_BALANCED_POWER_ACCURACY) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        wanted.retainAll(all);
        return wanted;
    }
}
