/*
 * Keeps Google Play geofences and location polling in step with the garage devices of the sites
 * SiteManager holds. Site configuration and welcome callbacks are posted to the main looper and
 * run updateSiteData. That method walks each site's device profiles and hands each matching garage
 * cell to addDevice. addDevice records per-device state in geofenceStates and geofenceInfos and
 * persists the coordinates and radius in shared preferences. It then either rebuilds the device's
 * geofence in geofenceList and re-registers the whole list, or removes it. Location polling is
 * separate: setListener must be called before startPolling, and both polling and availability
 * queries need the Play services client to be connected.
 */
package com.calnelio.gtoaccess.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import api.callback.CloudCallbackAdapter;
import api.callback.DefaultDeviceListener;
import api.callback.SiteManagementListener;
import app.api.site.Profile;
import app.api.site.Site2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.debug.GtoLog;
import com.calnelio.gtoaccess.listener.GeofenceReceiver;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that interacts with Google Location and Geofence services.
 */
public class LocManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Built and connected only when Play services reports SUCCESS in the constructor. Otherwise it
     * stays null, and every method that checks it then does nothing.
     */
    private GoogleApiClient apiClient;
    private GeofencingClient geofencingClient;
    /**
     * Supplies location updates and availability. It is created unconditionally but used only once
     * apiClient is connected or, for removal of updates, once apiClient exists.
     */
    FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    /**
     * Receives updates from startPolling. It stays null until setListener is called, and
     * stopPolling skips removal while it is null.
     */
    private LocationCallback locationListener;

    private Context context;
    /**
     * Geofences that addGeofences registers as one request. It holds at most one entry per device,
     * with the request id equal to the device id, because populateGeofenceList replaces any
     * earlier entry.
     */
    private ArrayList<Geofence> geofenceList;
    /**
     * Cached by getGeofencePendingIntent so that registrations and removeAllGeofences use the same
     * broadcast to GeofenceReceiver.
     */
    private PendingIntent pendingIntent;
    /**
     * Keyed by device id. addDevice fills it only for devices whose radius is not -1, and
     * updateGeofenceFlags searches it.
     */
    private final Map<String, CellGeofence> geofenceStates = new HashMap<>();
    private Map<String, GeofenceInfo> geofenceInfos = new HashMap<>(); // geofence info by device id
    private static int initialTriggerType; // initial trigger passed to the geofencing request

    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter()
    {
        @Override
        public void siteConfig(Site2 config)
        {
            // Posting to the main looper makes the rebuild run on the main thread, whatever thread
            // delivers the callback.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // update the geofences for all the sites
                    updateSiteData();
                }
            });

        }

        // Invite changes do not touch geofences, so this callback is left empty.
        @Override
        public void inviteStatusChanged(String toEmail, String fromName, String fromEmail, SiteManagementListener.InviteStatus status, String inviteCode)
        {

        }
    };

    private DefaultDeviceListener channelListener = new DefaultDeviceListener()
    {
        // The welcome's site and group lists are not read; the rebuild works from SiteManager's
        // current sites, the same way as on a configuration change.
        @Override
        public void userWelcomedToBackend(final String welcomerGuid, final String welcomeeEmail, boolean sendSms, final List<String> sites, final List<String> groups, final List<Long> heart)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // update the geofences for all the sites
                    updateSiteData();
                }
            });
        }
    };

    private SharedPreferences prefs;

    /**
     * Registers both listeners before checking Play services, so site updates reach addDevice even
     * if the API client is never built. The client connects asynchronously, and onConnected runs
     * later.
     */
    public LocManager(Context context)
    {
        this.context = context;
        this.geofenceList = new ArrayList<>();
        this.pendingIntent = null;

        this.geofencingClient = LocationServices.getGeofencingClient(this.context);
        this.locationClient = LocationServices.getFusedLocationProviderClient(this.context);

        SiteManager.getInstance().addListener(this.siteListener);
        AppChannelManager.getInstance().addListener(this.channelListener);

        prefs = GtoApplication.getSharedPreferences();

        final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == ConnectionResult.SUCCESS) // success
        {
            buildApiClient();
            if (this.apiClient != null)
            {
                this.apiClient.connect();
            }
        }
    }

    /**
     * Builds a GoogleApiClient that requests the LocationServices API.
     */
    private synchronized void buildApiClient()
    {
        // Connection callbacks go to this object, so onConnected, onConnectionSuspended and
        // onConnectionFailed below receive the results of connect().
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(this.geofencingClient.getApi());
        builder.addApi(LocationServices.API);
        this.apiClient = builder.build();
    }

    /**
     * Logs the connection. Once it has run, apiClient.isConnected() lets startPolling and
     * queryLocationAvailability proceed.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        Log.d("LocManager", "google onConnected");
        ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Tears down in order: it clears the cached geofence state, unregisters both listeners so no
     * further callback posts updateSiteData, then disconnects the client if connected. Geofences
     * already registered with Play services stay registered; removeAllGeofences handles those.
     */
    public void onDestroy()
    {
        clearGeofenceCaches();
        SiteManager.getInstance().removeListener(this.siteListener);
        AppChannelManager.getInstance().removeListener(this.channelListener);
        if (this.apiClient != null && this.apiClient.isConnected())
        {
            this.apiClient.disconnect();
        }
    }

    private void clearGeofenceCaches()
    {
        this.geofenceInfos.clear();
        this.geofenceStates.clear();
    }

    /**
     * With no handling here, a failed connection leaves apiClient disconnected, and the
     * isConnected guards elsewhere turn polling and availability queries into no-ops.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {

    }

    @Override
    public void onConnectionSuspended(int cause)
    {

    }

    /**
     * The callback is never invoked when apiClient is null or apiClient.isConnected() is false, so callers
     * must not wait on it in that case.
     */
    public void queryLocationAvailability(OnCompleteListener callback)
    {
        if (this.apiClient != null && this.apiClient.isConnected())
        {
            this.locationClient.getLocationAvailability().addOnCompleteListener(callback);
        }
    }

    /**
     * Set this before startPolling and keep it until stopPolling, which unregisters only the
     * listener stored at that time.
     */
    public void setListener(LocationCallback locationListener)
    {
        this.locationListener = locationListener;
    }

    /**
     * Requests high-accuracy fixes every 500 ms, delivered on the calling thread's looper. It does
     * nothing unless the client is connected, so a call made before onConnected has no effect and
     * must be repeated.
     */
    public void startPolling()
    {
        if (this.apiClient != null && this.apiClient.isConnected())
        {
            final int interval = 500; // milliseconds
            final int fastestInterval = 500; // milliseconds

            this.locationRequest = LocationRequest.create();
            this.locationRequest.setInterval(interval);
            this.locationRequest.setFastestInterval(fastestInterval);
            this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            this.locationClient.requestLocationUpdates(this.locationRequest, this.locationListener, Looper.myLooper());

            Log.d("LocManager", "Started Location request");
        }
    }

    /**
     * Unregisters the stored listener. Unlike startPolling, this needs apiClient only to exist,
     * not to be connected.
     */
    public void stopPolling()
    {
        if (this.apiClient != null)
        {
            if (this.locationListener != null)
            {
                this.locationClient.removeLocationUpdates(this.locationListener);
            }
        }
    }

    /**
     * Lazily creates one broadcast PendingIntent with request code 0 and reuses it, so
     * addGeofences and removeAllGeofences refer to the same registration.
     */
    private PendingIntent getGeofencePendingIntent()
    {
        if (this.pendingIntent != null)
        {
            return pendingIntent;
        }

        Intent intent = new Intent(context, GeofenceReceiver.class);
        // FLAG_UPDATE_CURRENT specifies that if a previous
        // PendingIntent already exists, then the current one
        // should replace it.
        this.pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return this.pendingIntent;
    }

    /**
     * Rebuilds geofence state from every site SiteManager currently holds. Sites without a
     * configuration or without devices are skipped. Each garage cell of a profile's device that
     * the user may operate goes to addDevice, with the profile's geofence size as the radius.
     */
    public void updateSiteData()
    {
        final SiteManager siteManager = SiteManager.getInstance();

        final int numSites = siteManager.getNumSites();
        for (int i = 0; i < numSites; i++)
        {
            final Site site = siteManager.getSite(i);
            Site2 siteConfig = site.getSiteConfiguration();
            if (siteConfig == null || siteConfig.getDevices().size() == 0)
            {
                continue;
            }

            final List<Profile> devices = siteConfig.getDevices();
            double latitude;
            double longitude;
            int radius;
            for (Profile profile : devices)
            {
                // update default geofence latitude and longitude
                latitude = 0; longitude = 0;

                // A non-numeric string makes parseDouble throw NumberFormatException. It is not
                // caught here, so it ends the whole update, including the remaining sites.
                if (profile.getGeofenceLocationLat() != null && !profile.getGeofenceLocationLat().isEmpty())
                {
                    latitude = Double.parseDouble(profile.getGeofenceLocationLat());
                }

                if (profile.getGeofenceLocationLon() != null && !profile.getGeofenceLocationLon().isEmpty())
                {
                    longitude = Double.parseDouble(profile.getGeofenceLocationLon());
                }

                final List<CellData> cellDataList = site.getCellDataList();
                for (CellData cellData : cellDataList)
                {
                    // Only cells of this device that are operable by the user and are garage
                    // devices get a geofence; other device types are never touched here.
                    if (cellData.getDeviceId().equals(profile.getGuid()) && cellData.getOperableByUser()
                            && cellData.mDeviceType == CellView.DeviceType.GARAGE)
                    {
                        radius = profile.getGeofenceSize();

                        this.addDevice(site, cellData, latitude, longitude, radius);
                        // Runs after addDevice so the entry just stored gets the cell's flags. A
                        // device skipped for radius -1 has no entry, so nothing changes for it.
                        updateGeofenceFlags(cellData.getDeviceId(), cellData.mGeofenceOpenGarageOnArrival, cellData.mGeofenceCloseGarageOnLeave);
                    }
                }
            }
        }
    }

    /**
     * Remove single geofence
     */
    private void removeGeofence(final String deviceId)
    {
        // Removal is by request id, which populateGeofenceList sets to the device id; the outcome
        // is only logged. The device's entry is dropped from geofenceList; preferences are not
        // changed here.
        final Iterator<Geofence> iterator = this.geofenceList.iterator();
        while (iterator.hasNext())
        {
            if (iterator.next().getRequestId().equals(deviceId))
            {
                iterator.remove();
            }
        }
        List<String> removeList = new ArrayList<>();
        removeList.add(deviceId);
        this.geofencingClient.removeGeofences(removeList).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    GtoLog.writeToFile("LocManager removeGeofence task succeeded! Geofence removed for device = " + deviceId);
                }
                else
                {
                    GtoLog.writeToFile("LocManager removeGeofence task failed with error " + task.getException());
                }
            }
        });
    }

    /**
     * Scans for the entry whose cell has this device id. Because geofenceStates is keyed by device
     * id, at most one entry matches, and the loop stops there.
     */
    private void updateGeofenceFlags(String deviceId, Boolean openOnArrival, Boolean closeOnLeave)
    {
        final Iterator<Map.Entry<String, CellGeofence>> iterator = this.geofenceStates.entrySet().iterator();
        while (iterator.hasNext())
        {
            final Map.Entry<String, CellGeofence> entry = iterator.next();
            if (entry.getValue().cellData.getDeviceId().equals(deviceId))
            {
                entry.getValue().openOnArrival = openOnArrival;
                entry.getValue().closeOnLeave = closeOnLeave;
                break;
            }
        }
    }

    private String geofencePrefKey(String deviceId)
    {
        // Example: device id abc gives the key prefs_key_geofence_abc.
        return "prefs_key_geofence_" + deviceId;
    }

    /**
     * Serialises the geofence so that a change in any part shows up as a string difference. For
     * example, abc, 40.5, -73.25 and 150 give abc|40.5|-73.25|150.
     */
    private String geofenceValue(String deviceId, Double latitude, Double longitude, int radius)
    {
        return deviceId + "|" + latitude + "|" + longitude + "|" + radius;
    }

    /**
     * Records the cell's state and persists its geofence when it differs from the stored value. It
     * then registers the geofence with Play services or removes it.
     */
    private void addDevice(Site site, CellData cellData, double latitude, double longitude, int radius)
    {
        Log.d("LocManager", "addDevice called");
        GtoLog.writeToFile("LocManager addDevice called");
        GeofenceInfo geofenceInfo = new GeofenceInfo();
        geofenceInfo.deviceId = cellData.getDeviceId();
        String geofenceId = cellData.mFriendlyName;
        geofenceInfo.location = new Location("");
        geofenceInfo.location.setLatitude(latitude);
        geofenceInfo.location.setLongitude(longitude);
        geofenceInfo.radius = radius;

        final CellGeofence cellGeofence = new CellGeofence();
        cellGeofence.cellData = cellData;
        cellGeofence.openOnArrival = cellData.mGeofenceOpenGarageOnArrival;
        cellGeofence.closeOnLeave = cellData.mGeofenceCloseGarageOnLeave;
        geofenceInfo.cellGeofence = cellGeofence;

        // A radius of -1 returns before any map, preference or Play services change, so the device
        // keeps whatever state earlier calls left.
        if (geofenceInfo.radius == -1f)
        {
            return;
        }

        // Replaces any earlier entry for the device, so repeated updates keep one entry per
        // device.
        this.geofenceStates.put(cellData.getDeviceId(), cellGeofence);
        this.geofenceInfos.put(geofenceInfo.deviceId, geofenceInfo);

        String geofenceKey = geofencePrefKey(cellData.getDeviceId());

        // The stored string decides whether the device id is added to the id set. A missing key or
        // a changed value adds it; an identical value leaves preferences untouched.
        String geofenceValueFromPrefs = prefs.getString(geofenceKey, null);

        if (geofenceValueFromPrefs == null)
        {
            String geofenceValueToPersist = geofenceValue(cellData.getDeviceId(), latitude, longitude, radius);
            prefs.edit().putString(geofenceKey, geofenceValueToPersist).apply();
            addGeofenceId(cellData.getDeviceId());
        }
        else
        {
            String geofenceValue = geofenceValue(cellData.getDeviceId(), latitude, longitude, radius);
            if(!geofenceValueFromPrefs.equals(geofenceValue)) {
                prefs.edit().putString(geofenceKey, geofenceValue).apply();
                addGeofenceId(cellData.getDeviceId());
            }

        }

        // update the geofences in google services
        if (cellData.mGeofenceStatus)
        {
            if (radius > 0)
            {
                populateGeofenceList(cellData.getDeviceId(), latitude, longitude, radius);
                // Registers the whole list again, not only this device, so every earlier geofence
                // is re-sent with the same PendingIntent.
                addGeofences();
            }
            else
            {
                removeGeofence(cellData.getDeviceId());
                prefs.edit().putString(geofenceKey, null).apply();
                removeGeofenceId(cellData.getDeviceId());
            }
        }
        else
        {
            removeGeofence(cellData.getDeviceId());
            prefs.edit().putString(geofenceKey, null).apply();
            removeGeofenceId(cellData.getDeviceId());
        }


    }

    /**
     * Copies the stored set before adding. For example, stored {a} plus b is written back as {a,
     * b}, and adding a duplicate leaves the set unchanged.
     */
    private void addGeofenceId(String deviceId)
    {
        Set<String> ids = prefs.getStringSet("prefs_key_geofence_set", null);
        if (ids == null)
        {
            ids = new HashSet<>();
        }
        else
        {
            // the set returned by the preferences must not be modified in place
            ids = new HashSet<>(ids);
        }
        ids.add(deviceId);
        prefs.edit().putStringSet("prefs_key_geofence_set", ids).apply();
    }

    /**
     * Writing null after the last id is removed deletes the key, so the next addGeofenceId starts
     * from an empty set. A missing key means there is nothing to remove.
     */
    private void removeGeofenceId(String deviceId)
    {
        Set<String> storedIds = prefs.getStringSet("prefs_key_geofence_set", null);
        if (storedIds == null)
        {
            return;
        }
        // the set returned by the preferences must not be modified in place
        Set<String> ids = new HashSet<>(storedIds);
        ids.remove(deviceId);
        if (ids.size() == 0)
        {
            ids = null;
        }
        prefs.edit().putStringSet("prefs_key_geofence_set", ids).apply();
    }

    /**
     * Snapshot of one device's geofence, kept in geofenceInfos. equals compares coordinates,
     * radius and both flags but not the device id, so two devices with identical geofences compare
     * equal. It relies on location and cellGeofence being set, which addDevice does before
     * storing.
     */
    private class GeofenceInfo
    {
        String deviceId;
        Location location;
        float radius;
        CellGeofence cellGeofence;

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            GeofenceInfo that = (GeofenceInfo) o;

            return this.location.getLatitude() == that.location.getLatitude() &&
                    this.location.getLongitude() == that.location.getLongitude() &&
                    this.radius == that.radius &&
                    this.cellGeofence.openOnArrival.equals(that.cellGeofence.openOnArrival) &&
                    this.cellGeofence.closeOnLeave.equals(that.cellGeofence.closeOnLeave);
        }
    }

    /**
     * Per-device flags for opening on arrival and closing on leave, plus the cell they came from.
     * addDevice copies the flags from the cell, and updateGeofenceFlags overwrites them.
     */
    private class CellGeofence
    {
        Boolean openOnArrival = false;
        Boolean closeOnLeave = false;
        CellData cellData;
    }

    /**
     * Replaces this device's geofence in the list. The loop breaks right after removing, so the
     * iterator is not advanced again. The new geofence never expires and reports both enter and
     * exit transitions for a circle of the given radius in metres.
     */
    public void populateGeofenceList(String deviceId, double latitude, double longitude, int radius)
    {
        // try to remove the old geofence
        final Iterator<Geofence> iterator = this.geofenceList.iterator();
        while (iterator.hasNext())
        {
            final Geofence gf = iterator.next();
            if (gf.getRequestId().equals(deviceId))
            {
                this.geofenceList.remove(gf);
                break;
            }
        }

        // add a new geofence
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(deviceId);
        builder.setCircularRegion(latitude, longitude, radius);
        builder.setExpirationDuration(-1);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

        this.geofenceList.add(builder.build());
    }

    /**
     * Builds one request from the entire list, passing the static initialTriggerType as the
     * initial trigger.
     */
    private GeofencingRequest buildGeofencingRequest()
    {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(initialTriggerType);
        builder.addGeofences(geofenceList);
        // Return a GeofencingRequest.
        return builder.build();
    }

    /**
     * Registers the current geofence list with the geofencing client.
     */
    public void addGeofences()
    {
        if (this.geofenceList != null)
        {
            Log.i("GeofenceReceiver", "Adding Geofences " + geofenceList.toString());
        }

        // Only the outcome is logged. On success, the logged geofences come from rebuilding the
        // request at callback time, so they reflect the list as it is then.
        this.geofencingClient.addGeofences(buildGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    GtoLog.writeToFile("LocManager addGeofences task succeeded!");
                    GtoLog.writeToFile("LocManager geofences added = " + buildGeofencingRequest().getGeofences());
                    Log.i("GeofenceReceiver", "Adding Geofences Success");
                }
                else
                {

                    GtoLog.writeToFile("LocManager addGeofences task failed with error " + task.getException());
                    Log.i("GeofenceReceiver", "Adding Geofences Fail " + task.getException());
                }
            }
        });
    }

    /**
     * Removes every geofence registered through the shared PendingIntent. geofenceList, the caches
     * and preferences are left unchanged, so a later addGeofences re-registers the list.
     */
    public void removeAllGeofences()
    {
        this.geofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>()
        {
            @Override
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    GtoLog.writeToFile("LocManager removeGeofences task succeeded!");
                }
                else
                {
                    GtoLog.writeToFile("LocManager removeGeofences task failed with error " + task.getException());
                }
            }
        });
    }

    /**
     * Clears both maps when the object is collected. A Throwable from the superclass finalizer is
     * printed rather than rethrown.
     */
    @Override
    protected void finalize()
    {
        clearGeofenceCaches();

        try
        {
            super.finalize();
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
    }
}
