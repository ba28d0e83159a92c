/*
 * Stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services
 * location, which needs the Play services app these machines lack): the result of a settings check
 * that the device's location settings satisfy.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
