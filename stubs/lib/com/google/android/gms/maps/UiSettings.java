/*
 * Stand-in for com.google.android.gms.maps.UiSettings (Google Maps for Android, which needs the Play
 * services app these machines lack): the map's controls; the plain map draws none.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
