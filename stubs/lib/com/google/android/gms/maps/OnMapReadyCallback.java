/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps for Android, which needs
 * the Play services app these machines lack).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
