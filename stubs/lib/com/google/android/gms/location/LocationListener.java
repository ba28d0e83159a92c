/*
 * Stand-in for com.google.android.gms.location.LocationListener (Google Play services location, which
 * needs the Play services app these machines lack): a receiver of single fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
