/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps for Android, which needs the Play
 * services app these machines lack): a new camera target, and a zoom level or NaN to keep the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
