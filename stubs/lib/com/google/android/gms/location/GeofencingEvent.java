/*
 * Stand-in for com.google.android.gms.location.GeofencingEvent (Google Play services location, which
 * needs the Play services app these machines lack): the transition or error that GeofencingClient's
 * fence watch put into the extras of the intent it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    private static final String EXTRA_ERROR_CODE = "gms_error_code";
    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    /** latitude, longitude and radius of each geofence, in the order of the ids */
    private static final String EXTRA_GEOFENCE_REGIONS = "com.google.android.location.intent.extra.geofence_regions";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        double[] regions = intent.getDoubleArrayExtra(EXTRA_GEOFENCE_REGIONS);
        List<Geofence> fences = null;
        if (ids != null && regions != null) {
            fences = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                fences.add(new CircularGeofence(ids[i], 0, regions[3 * i], regions[3 * i + 1],
                        (float) regions[3 * i + 2], Geofence.NEVER_EXPIRE));
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                fences);
    }

    /** The fill-in intent that reports a transition of the given fences. */
    static Intent transitionIntent(int transition, List<CircularGeofence> fences) {
        String[] ids = new String[fences.size()];
        double[] regions = new double[3 * fences.size()];
        for (int i = 0; i < ids.length; i++) {
            CircularGeofence fence = fences.get(i);
            ids[i] = fence.requestId;
            regions[3 * i] = fence.latitude;
            regions[3 * i + 1] = fence.longitude;
            regions[3 * i + 2] = fence.radius;
        }
        return new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_GEOFENCE_IDS, ids)
                .putExtra(EXTRA_GEOFENCE_REGIONS, regions);
    }

    /** The fill-in intent that reports an error. */
    static Intent errorIntent(int errorCode) {
        return new Intent().putExtra(EXTRA_ERROR_CODE, errorCode);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** GEOFENCE_TRANSITION_ENTER or _EXIT, or -1 for an error event */
    public int getGeofenceTransition() {
        return transition;
    }

    /** null for an error event */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
