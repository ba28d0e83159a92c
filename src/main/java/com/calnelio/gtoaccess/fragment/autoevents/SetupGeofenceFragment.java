/*
 * A settings screen for turning geofence-driven automatic events on or off for one device in a
 * site, and for setting the geofence location. It reads the stored coordinates, the radius and the
 * GDO cell's geofence flag into fields, then shows them. User edits only change those fields and
 * set dataChanged, and nothing is written back until saveChanges runs. The site and device ids
 * come from the arguments that newInstance builds, and onCreate uses them to work out ownership
 * and the config store. While the fragment is resumed, site config callbacks re-render the screen
 * but reload stored state only if there are no unsaved edits.
 */
package com.calnelio.gtoaccess.fragment.autoevents;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.activity.LocateDeviceActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class SetupGeofenceFragment extends BaseLoggedInFragment
{
    private static final String TAG = SetupGeofenceFragment.class.getSimpleName();
    /**
     * Set true only by a switch toggle or an accepted locate result, and never reset in this
     * class. It blocks listener reloads from overwriting edits, and it lets saveChanges do its
     * work.
     */
    private boolean dataChanged = false;
    private Context appContext;
    /**
     * 1 means geofencing is on and 0 means off. Readers only test it with > 0.
     */
    private int geofenceState;
    private int radius;
    /**
     * Latitude and longitude are held as strings. An empty or null value on either one counts as
     * location not set.
     */
    private String latitude;
    private String longitude;
    private String siteId;
    private String deviceId;
    /**
     * Stays false when onCreate finds no site configuration. It decides whether the switch is
     * enabled and whether the profile and site config are written on save.
     */
    private boolean isOwner;

    private TextView deviceNameView;
    private ImageView infoIcon;
    private SwitchCompat geofenceSwitch;
    private TextView locationStatusView;

    /**
     * Assigned only in onCreate and only when a site configuration exists. saveChanges uses it to
     * push the config, for owners only.
     */
    private SiteManagementProtocol siteConfigStore;
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter()
    {
        @Override
        public void siteConfig(final Site2 site)
        {
            // The callback may arrive off the main thread, so view work is posted to the UI
            // thread. It is skipped when the fragment is detached or its activity is finishing.
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing())
            {
               activity.runOnUiThread(new Runnable()
               {
                   @Override
                   public void run()
                   {
                       updateDeviceName();
                       if (!dataChanged)
                       {
                           loadGeofenceState();
                       }
                       updateViews();
                   }
               });
            }
        }
    };
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        deviceNameView = view.findViewById(R.id.txt_device_name);
        geofenceSwitch = view.findViewById(R.id.geofence_switch_button);
        infoIcon = view.findViewById(R.id.iv_geofence_info);
        locationStatusView = view.findViewById(R.id.tv_location_status);

        // Runs after the findViewById calls because updateViews dereferences every view field.
        loadGeofenceState();
        updateViews();
    }

    private void updateDeviceName()
    {
        if (deviceNameView != null)
        {
            Profile homeDevice = getHomeDevice();
            if (homeDevice != null)
            {
                String deviceName = homeDevice.getName();
                if (TextUtils.isEmpty(deviceName))
                {
                    // Falls back to the first name split from the primary data when the profile
                    // has no name. get(0) requires the split to return at least one entry.
                    List<String> devNames = ChannelRegistry.getAcpProtocol().splitDeviceConfig(homeDevice.getPrimaryData());
                    deviceName = devNames.get(0);
                }
                deviceNameView.setText(deviceName);
            }
        }
    }

    /**
     * Returns without touching any field when there is no home device. The switch state is not
     * read from the profile but from the GDO cell's mGeofenceStatus, and a missing cell counts as
     * off.
     */
    private void loadGeofenceState()
    {
        Profile geofenceProfile = getHomeDevice();
        if (geofenceProfile == null)
        {
            return;
        }
        longitude = geofenceProfile.getGeofenceLocationLon();
        latitude = geofenceProfile.getGeofenceLocationLat();
        radius = geofenceProfile.getGeofenceSize();

        CellData gdo = SiteManager.getInstance().getSite(siteId).getCellData(deviceId, DeviceManager.SubDeviceTag.GDO.name());
        if (gdo != null && gdo.mGeofenceStatus)
        {
            this.geofenceState = 1;
        }
        else
        {
            this.geofenceState = 0;
        }
    }


    /**
     * Updates the views with the correct switch settings and adds functionality to the geofence information icon and
     * the geofence toggle switch. It will also populate the label if the location is set or not.
     */
    private void updateViews()
    {
        //update name of device
        updateDeviceName();
        // Listeners are replaced on each call, not added, so repeated refreshes from siteListener
        // don't stack handlers.
        infoIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
               showGeofenceHelpDialog();
            }
        });

        // Non-owners see the current state but cannot toggle it.
        geofenceSwitch.setEnabled(isOwner);
        // Any earlier listener is detached before the new one is attached, so restoring the stored
        // state does not mark data as changed.
        geofenceSwitch.setOnCheckedChangeListener(null);
        geofenceSwitch.setChecked(geofenceState > 0);

        geofenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked)
            {
                if(isChecked)
                {
                    AlertDialog.Builder builder;
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    if(locationManager == null)
                    {
                        // With no location service the switch stays checked, while geofenceState
                        // and dataChanged keep their previous values.
                        return;
                    }
                    if ((!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) && (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)))
                    {
                        // The listener is still attached here, so this setChecked(false) re-enters
                        // onCheckedChanged with isChecked false. That call sets geofenceState to 0
                        // and dataChanged to true before the dialog below is shown.
                        buttonView.setChecked(!isChecked);
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.enable_location).setTitle(R.string.enable_location_title);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }
                    else
                    {
                        builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.geofence_automatic_warning);
                        builder.setNeutralButton(R.string.button_ok,new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The warning is informational only. The state is set as soon as the
                        // dialog is shown, whatever the user does with it.
                        geofenceState = 1;
                        dataChanged = true;
                    }
                }
                else
                {
                    geofenceState = 0;
                    dataChanged = true;
                }
                Log.d(TAG, "onCheckedChanged: Current value of isChecked == " + isChecked);
                Log.d(TAG, "onCheckedChanged: mDataCheanged = " + dataChanged);
            }
        });

        locationStatusView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startLocateDevice();
            }
        });

        // Example: longitude "12.5" with an empty latitude still shows the not-set label, because
        // both strings must be non-empty.
        if ((!TextUtils.isEmpty(longitude)) && (!TextUtils.isEmpty(latitude)))
        {
            locationStatusView.setText(R.string.locate_set);
        }
        else
        {
            locationStatusView.setText(R.string.locate_not_set);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The hosting activity has to implement the interaction listener
        if (context != null && !(context instanceof FragmentInteractionListener))
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay null, and getHomeDevice then returns null everywhere.
        Bundle args = getArguments();
        if(args != null)
        {
            siteId = args.getString("site_id");
            deviceId = args.getString("device_id");
        }
        appContext = getContext();
        Site site = SiteManager.getInstance().getSite(siteId);
        Profile homeDeviceData = getHomeDevice();
        if(site == null || homeDeviceData == null)
        {
            // Only logged. Execution continues, and the next check decides whether ownership is
            // resolved.
            Log.e(TAG, "Site or home device is null!");
        }
        Site2 siteConfig = site != null ? site.getSiteConfiguration() : null;

        if (siteConfig == null)
        {
            // Leaving here keeps isOwner false and siteConfigStore null for the rest of the
            // fragment's life.
            return;
        }
        // The logged-in user id is compared with the owner id ignoring case, so "AB" matches "ab".
        isOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(siteConfig.getOwnerId());
        siteConfigStore = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_setup_geotriggers, container, false);

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    //Interface the hosting activity has to implement
    public interface FragmentInteractionListener
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with onResume, so site updates reach the views only while the fragment is in the
        // foreground.
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SiteManager.getInstance().addListener(siteListener);
    }

    /**
     * getter to get home device used when we require it
     *
     * @return the home device, or null if the site or device id is missing
     */
    public Profile getHomeDevice()
    {
        Site site = SiteManager.getInstance().getSite(siteId);
        if (site == null)
        {
            return null;
        }
        if (deviceId == null)
        {
            return null;
        }
        // Both the site lookup and a non-null device id are required before the device is looked
        // up.
        return site.getHomeDevice(deviceId);
    }

    /**
     * Factory method to make the fragment
     */
    public static SetupGeofenceFragment newInstance(String siteId, String deviceId)
    {
        SetupGeofenceFragment fragment = new SetupGeofenceFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putString("site_id", siteId);
        args.putString("device_id" , deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tries to open the locate device page because we are remembered else brings up popup
     */
    private void startLocateDevice()
    {
        // Locating needs remember-me enabled. Without fine location permission this only requests
        // it, with request code 2, and does not open the page in the same call.
        if (GtoApplication.getRememberMe())
        {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
            else
            {
                Intent locatedevice = new Intent(appContext, LocateDeviceActivity.class);
                locatedevice.putExtra("DEVICEID", deviceId);
                // Request code 1 is the one onActivityResult accepts.
                startActivityForResult(locatedevice, 1);
            }
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.remember_me_popup_body);
            builder.create().show();
        }
    }

    /**
     * Opens the locate device page for this device
     */
    public void openLocateDevice()
    {
        // Unlike startLocateDevice, this skips the remember-me and permission checks and opens the
        // page directly.
        Intent intent = new Intent(getContext(), LocateDeviceActivity.class);
        intent.putExtra("DEVICEID", deviceId);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 1 && resultCode == Activity.RESULT_OK && data != null)
        {
            String longitude = data.getStringExtra("location_lon");
            String latitude = data.getStringExtra("location_lat");
            // The radius extra must be a decimal integer string. Integer.parseInt throws on null
            // or non-numeric text, before the coordinate checks run.
            Integer radius = Integer.parseInt(data.getStringExtra("location_radius"));
            // If either coordinate is empty the whole result is dropped, the radius included, and
            // dataChanged is left untouched.
            if ((!longitude.isEmpty()) && (!latitude.isEmpty()))
            {
                this.dataChanged = true;
                this.longitude = longitude;
                this.latitude = latitude;
                this.radius = radius;
                updateViews();
            }
        }
    }

    /**
     * Method to save changes if applicable
     */
    public boolean saveChanges()
    {
        // Every path returns true, so callers cannot tell a skipped save from a completed one.
        if (!dataChanged)
        {
            //Do nothing so technically this is true
            return true;
        }
        Site site = SiteManager.getInstance().getSite(siteId);
        Profile geofenceProfile = getHomeDevice();
        if (site == null || geofenceProfile == null)
        {
            return true;
        }
        // Only owners write the new coordinates and radius into the profile. Non-owners save just
        // the local flag and the notification preferences.
        if (isOwner)
        {
            geofenceProfile.setGeofenceLocationLon(longitude);
            geofenceProfile.setGeofenceLocationLat(latitude);
            geofenceProfile.setGeofenceSize(radius);
            geofenceProfile.onReset();
        }

        //Enable all notification events for the GDO
        SharedPreferences.Editor editor = appContext.getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", Context.MODE_PRIVATE).edit();
        // Keys are the device id with a suffix appended, for example device "d1" gives
        // "d1GDO_ON_EXIT". They are written for owners and non-owners alike, and commit writes
        // synchronously.
        editor.putBoolean(deviceId + "GDO_ON_EXIT", true);
        editor.putBoolean(deviceId + "GDO_ON_ARRIVE", true);
        editor.putBoolean(deviceId + "GDO_ASK_WHEN_ACTIVATING",true);
        editor.commit();

        //Save new companion data for GDO
        CellData gdo = site.getCellData(deviceId,DeviceManager.SubDeviceTag.GDO.name());
        // The on/off state is stored in the GDO's local companion data, not in the profile.
        if (gdo != null)
        {
            saveHomeDeviceLocal(gdo);
        }

        // Non-owners cannot push config, so they refresh site data instead. Owners upload the site
        // configuration through siteConfigStore.
        if(!isOwner)
        {
            //pick up new site data
            GtoApplication.getLocManager().updateSiteData();
        }

        if(isOwner)
        {
            Site2 siteConfig = site.getSiteConfiguration();

            if(siteConfig != null)
            {
                siteConfigStore.updateSiteConfig(siteConfig);
            }
        }
        return true;
    }

    /**
     * Method to save the parts that we need to
     * @param gdo is the companion data
     */
    private void saveHomeDeviceLocal(CellData gdo)
    {
        Site site = SiteManager.getInstance().getSite(siteId);
        // An empty site name is used when the site cannot be found.
        String siteName = "";
        if (site != null)
        {
            siteName = site.getSiteName();
        }
        HomeDeviceLocalData data = DeviceManager.getInstance().getHomeDeviceLocal(siteId, gdo.getDeviceId(), gdo.mTag);
        if (data == null)
        {
            return;
        }
        // Only the flag on the record returned for this site, device and tag is changed. The whole
        // list of local device data for the site is then written.
        data.setGeofenceStatus(geofenceState > 0);

        List<HomeDeviceLocalData> companionDataList = DeviceManager.getInstance().getHomeDevices(siteId);
        DatabaseUtil.updateDeviceLocalData(siteId, siteName, companionDataList);
    }

    private void showGeofenceHelpDialog()
    {
        // The OK handler is empty, so pressing it just closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
        dialog.setMessage(R.string.help_geofence);
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        dialog.show();
    }

}
