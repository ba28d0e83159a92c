/*
 * Stand-in for com.google.android.gms.location.SettingsClient (Google Play services location, which
 * needs the Play services app these machines lack): checks that the platform providers each location
 * request needs are on. A provider that is off fails with RESOLUTION_REQUIRED, resolved in the
 * system's location settings; a device without such a provider fails with
 * SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {
    /** LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE */
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final Activity activity;
    private final LocationManager locationManager;

    SettingsClient(Activity activity) {
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_NO_POWER) {
                continue;
            }
            List<String> providers = locationRequest.providers(locationManager);
            if (providers.isEmpty()) {
                return Tasks.forException(new ApiException(new Status(SETTINGS_CHANGE_UNAVAILABLE)));
            }
            boolean on = false;
            for (String provider : providers) {
                on |= locationManager.isProviderEnabled(provider);
            }
            if (!on) {
                PendingIntent settings = PendingIntent.getActivity(activity, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location is off", settings)));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
