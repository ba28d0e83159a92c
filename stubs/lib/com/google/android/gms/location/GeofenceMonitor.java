/*
 * Part of the stand-in for Google Play services location (see GeofencingClient): the app's geofences,
 * watched on the fixes of the platform's LocationManager (network fixes, and passively every fix any
 * request gets). Entering or leaving a fence whose transition types ask for it sends the fence's
 * PendingIntent with the GeofencingEvent extras; location turned off sends GEOFENCE_NOT_AVAILABLE and
 * drops the fences.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GeofenceMonitor implements LocationListener {
    /** how often network fixes are asked for while fences are watched */
    private static final long NETWORK_FIX_INTERVAL = 60 * 1000L;
    private static final Map<Context, GeofenceMonitor> monitors = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Watched> fences = new LinkedHashMap<>();
    private boolean listening;

    private static final class Watched {
        final CircularGeofence fence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        /** null until the first fix after the fence was added */
        Boolean inside;

        Watched(CircularGeofence fence, PendingIntent pendingIntent, int initialTrigger) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    private GeofenceMonitor(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One per application: a new application (a new process) starts with no fences, and the clients
     * of one that has ended leave the others' alone.
     */
    static synchronized GeofenceMonitor get(Context context) {
        return monitors.computeIfAbsent(context, GeofenceMonitor::new);
    }

    /** The phone's side (the host): the phone starts again, and Play services keeps no fence of before. */
    public static synchronized void phoneRestarted() {
        for (GeofenceMonitor monitor : monitors.values()) {
            synchronized (monitor) {
                monitor.fences.clear();
                monitor.stopWhenEmpty();
            }
        }
    }

    /** The phone's side (the host): the request ids of the application's fences watched now. */
    public static List<String> watched(Context context) {
        GeofenceMonitor monitor = get(context);
        synchronized (monitor) {
            return new ArrayList<>(monitor.fences.keySet());
        }
    }

    boolean isLocationOn() {
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider) && locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    synchronized void add(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            fences.put(geofence.getRequestId(),
                    new Watched((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger()));
        }
        if (!listening && !fences.isEmpty()) {
            for (String provider : locationManager.getAllProviders()) {
                if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    long interval = LocationManager.NETWORK_PROVIDER.equals(provider) ? NETWORK_FIX_INTERVAL : 0;
                    locationManager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
                }
            }
            listening = true;
        }
        // as Play services, it knows where the phone is when fences are added (one added again
        // starts over from there)
        Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) {
            onLocationChanged(last);
        }
    }

    synchronized void remove(List<String> requestIds) {
        fences.keySet().removeAll(requestIds);
        stopWhenEmpty();
    }

    synchronized void remove(PendingIntent pendingIntent) {
        fences.values().removeIf(watched -> watched.pendingIntent.equals(pendingIntent));
        stopWhenEmpty();
    }

    private void stopWhenEmpty() {
        if (listening && fences.isEmpty()) {
            locationManager.removeUpdates(this);
            listening = false;
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        Map<PendingIntent, List<CircularGeofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<CircularGeofence>> exited = new LinkedHashMap<>();
        for (Iterator<Watched> it = fences.values().iterator(); it.hasNext(); ) {
            Watched watched = it.next();
            if (watched.fence.isExpired()) {
                it.remove();
                continue;
            }
            boolean inside = watched.fence.contains(location);
            int transition = 0;
            if (watched.inside == null) {
                if (inside && (watched.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                } else if (!inside && (watched.initialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                    transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                }
            } else if (inside != watched.inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            }
            watched.inside = inside;
            if ((watched.fence.transitionTypes & transition) != 0) {
                Map<PendingIntent, List<CircularGeofence>> events =
                        transition == Geofence.GEOFENCE_TRANSITION_ENTER ? entered : exited;
                events.computeIfAbsent(watched.pendingIntent, key -> new ArrayList<>()).add(watched.fence);
            }
        }
        for (Map.Entry<PendingIntent, List<CircularGeofence>> event : entered.entrySet()) {
            send(event.getKey(), GeofencingEvent.transitionIntent(Geofence.GEOFENCE_TRANSITION_ENTER, event.getValue()));
        }
        for (Map.Entry<PendingIntent, List<CircularGeofence>> event : exited.entrySet()) {
            send(event.getKey(), GeofencingEvent.transitionIntent(Geofence.GEOFENCE_TRANSITION_EXIT, event.getValue()));
        }
        stopWhenEmpty();
    }

    @Override
    public synchronized void onProviderDisabled(String provider) {
        if (isLocationOn()) {
            return;
        }
        Set<PendingIntent> pendingIntents = new LinkedHashSet<>();
        for (Watched watched : fences.values()) {
            pendingIntents.add(watched.pendingIntent);
        }
        fences.clear();
        stopWhenEmpty();
        for (PendingIntent pendingIntent : pendingIntents) {
            send(pendingIntent, GeofencingEvent.errorIntent(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
    }

    /** A cancelled PendingIntent loses its fences. */
    private void send(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            fences.values().removeIf(watched -> watched.pendingIntent.equals(pendingIntent));
        }
    }
}
