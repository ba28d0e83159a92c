/*
 * Rebuilds stored geofences when this receiver fires. onReceive opens the private preferences
 * store and reads the set of geofence ids. If the set has entries, it creates a LocManager and
 * passes it each stored record that parses through loadGeofences, then calls addGeofences once for
 * the whole batch. The LocManager must exist before loadGeofences runs, because that method calls
 * it for every valid record.
 */
package com.calnelio.gtoaccess.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.manager.LocManager;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Receive broadcast when device is booted.
 */

public class BootReceiver extends BroadcastReceiver
{
    private static final String TAG = BootReceiver.class.getSimpleName();
    private SharedPreferences prefs;
    private LocManager locManager;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        prefs = context.getSharedPreferences("gto_shared_preferences", Context.MODE_PRIVATE);
        // With a null default, a missing key and an empty set both skip all work, and no
        // LocManager is created.
        Set<String> geofenceIdSet = prefs.getStringSet("prefs_key_geofence_set", null);
        if (geofenceIdSet != null && !geofenceIdSet.isEmpty())
        {
            locManager = new LocManager(context);
            loadGeofences(geofenceIdSet);
            // This runs only after every id has been read. If no record passed the checks, it can
            // run with nothing queued.
            locManager.addGeofences();
        }
    }

    private void loadGeofences(Set<String> geofenceIdSet)
    {
        for (String geofenceId : geofenceIdSet)
        {
            // Each id's record is stored under its own key, formed by appending the id to a fixed
            // prefix.
            String key = "prefs_key_geofence_" + geofenceId;
            String geofenceDataString = prefs.getString(key, null);
            Log.d(TAG, "geofenceDataString " + geofenceDataString);
            if(geofenceDataString != null && !TextUtils.isEmpty(geofenceDataString)) {
                // split takes a regex, so Pattern.quote is needed; a bare | would match the empty
                // string and split between characters. For example, "x|51.5|-0.1|200" gives four
                // fields. Field 0 is checked but not passed on, fields 1 and 2 are parsed as
                // doubles, and field 3 as an int.
                String[] data = geofenceDataString.split(Pattern.quote("|"));
                if (data.length >= 4 && data[0] != null && !TextUtils.isEmpty(data[0])
                        && data[1] != null && !TextUtils.isEmpty(data[1])
                        && data[2] != null && !TextUtils.isEmpty(data[2])
                        && data[3] != null && !TextUtils.isEmpty(data[3])) {
                    locManager.populateGeofenceList(geofenceId, Double.parseDouble(data[1]), Double.parseDouble(data[2]), Integer.parseInt(data[3]));
                }
            }
        }
    }

}
