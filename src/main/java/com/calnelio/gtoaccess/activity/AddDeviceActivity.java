/*
 * Runs a device-pairing flow as a chain of fragments in one container: installer info, optional
 * hints, Wi-Fi network choice, an optional password dialog, device access-point connection,
 * network switch, location assignment and a final smart-home screen. Each fragment or dialog calls
 * back with an integer action, and the activity pushes the next fragment onto the back stack or
 * pops back, carrying the chosen SSID, password, security type, BSSID, device id and name in
 * fields that are saved and restored across recreation. On creation it turns Wi-Fi on if it is off
 * and, on Android M and later, asks the location settings client whether location settings need
 * changing. Finishing the flow sets an OK result with the device name and flags, and the stored
 * installer info is written to Firestore under the first discovered device's id.
 */
package com.calnelio.gtoaccess.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.WifiPasswordDialogFragment;
import com.calnelio.gtoaccess.dialog.WifiSignalDialogFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.AddInstallerInfoFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.AssignLocationFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.ConnectDeviceApFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.HelpfulHintsFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.SelectWiFiNetworkFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.SmartHomeFragment;
import com.calnelio.gtoaccess.fragment.devicepairing.SwitchNetworkFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.AccessPoint;
import com.linearproaccess.smartcontrol.R;

import java.util.Map;

/**
 * Implements one listener per pairing fragment or dialog, so each step reports back here and this
 * activity decides what comes next; it also takes the Google API client connection callbacks.
 */
public class AddDeviceActivity extends FragmentActivity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        HelpfulHintsFragment.HelpfulHintsListener,
        SmartHomeFragment.OnSmartHomeFragmentInteractionListener,
        AddInstallerInfoFragment.DealerInfoListener,
        SelectWiFiNetworkFragment.OnFragmentInteractionListener,
        WifiPasswordDialogFragment.OnFragmentInteractionListener,
        ConnectDeviceApFragment.ConnectDeviceApListener,
        SwitchNetworkFragment.Listener,
        AssignLocationFragment.AssignLocationListener,
        WifiSignalDialogFragment.OnFragmentInteractionListener {

    /**
     * SITE_ID is read from the launching intent; the other three keys label extras in the result
     * intent set when pairing ends.
     */
    public static final String SITE_ID = "site_id";
    public static final String NEW_DEVICE_NAME = "new_device_name";
    public static final String REPROVISIONED = "reprovisioned";
    public static final String REPLACEMENT = "replacement";

    public static final int REQUEST_CODE_ADD_DEVICE = 1;
    /**
     * Passed to startResolutionForResult and matched in onActivityResult to catch the answer from
     * the location settings dialog.
     */
    public static final int REQUEST_CODE_CHECK_LOCATION_SETTINGS = 2;
    public static final int SELECT_HOME_IMAGE = 3;

    /**
     * Intervals in milliseconds used by createLocationRequest: 10 seconds desired and 5 seconds at
     * the fastest.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;

    /**
     * Both return notifications use this id, so a later one replaces an earlier one instead of
     * stacking.
     */
    public static final int PAIRING_RETURN_INSTRUCTION_NOTIFICATION_ID = 1001;

    // Member variables for context required for the GoogleApiClient
    private boolean requestingLocationUpdates;
    /**
     * Built by createLocationRequest, which must run before buildLocationSettingsRequest because
     * that method adds this request to the settings check.
     */
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop.
     */
    GoogleApiClient googleApiClient;

    private FirebaseAnalytics firebaseAnalytics;

    // dealer info
    private Map<String,Object> dealerInfo = null;

    // current account site reference
    private String siteId;

    // current SSID WiFi access point
    private String wifiSsid;
    /**
     * Set only by the password dialog; for a network with security 0 the dialog is skipped and
     * whatever this holds, null on a fresh start, is passed on to the connect step.
     */
    private String wifiPassword;
    /**
     * Security value of the access point picked from the list; 0 makes the flow skip the password
     * dialog.
     */
    private int securityType;
    /**
     * Holds the BSSID of the access point picked on the Wi-Fi list, later handed to the location
     * step.
     */
    private String deviceBssid;

    // current GTO* AP
    private String deviceId;
    /**
     * deviceId and deviceName are set when a device access point is chosen; deviceName also goes
     * into the result intent on reprovisioning.
     */
    private String deviceName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AddDeviceActivity", "onCreate");
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_add_device);

        // Read from the intent on every creation, which is why it is not written to the
        // saved-state bundle.
        siteId = getIntent().getStringExtra(SITE_ID);

        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The installer-info fragment is the root and gets no back-stack entry, so pressing
            // back on it finishes the activity; commitAllowingStateLoss avoids an exception if
            // state has already been saved.
            transaction.replace(R.id.rl_fragment_container, AddInstallerInfoFragment.newInstance(), "tag_installer_info_fragment");
            transaction.commitAllowingStateLoss();
            requestingLocationUpdates = false;
        }
        else {
            // On recreation the fragment manager restores the fragments itself, so only the
            // pairing fields are read back here; the keys must match those in onSaveInstanceState.
            deviceBssid = savedInstanceState.getString("bundle_device_bssid");
            wifiSsid = savedInstanceState.getString("bundle_wifi_ssid");
            wifiPassword = savedInstanceState.getString("bundle_wifi_password");
            deviceId = savedInstanceState.getString("bundle_device_id");
            deviceName = savedInstanceState.getString("bundle_device_name");
            // getInt returns 0 when the key is missing, which would count as an open network.
            securityType = savedInstanceState.getInt("bundle_security_type");

            // Update the value of requestingLocationUpdates from the Bundle,
            requestingLocationUpdates = savedInstanceState.getBoolean("bundle_requesting_location_updates");
        }

        // Get the WifiManager
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Check to see if the Wifi is enabled on the phone
        if (!wifiManager.isWifiEnabled()) {
            // When Wi-Fi is off the user is told with a long toast and Wi-Fi is switched on before
            // the flow starts.
            Toast.makeText(getApplicationContext(), R.string.turning_wifi_on, Toast.LENGTH_LONG).show();
            wifiManager.setWifiEnabled(true);
        }

        // Order matters: the client first, then the location request, then the settings request
        // that reads locationRequest; swapping the last two would add a null request.
        buildGoogleApiClient();
        createLocationRequest();
        buildLocationSettingsRequest();

        // Location settings are only checked on Android M and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check result arrives later on a task listener, not before onCreate returns.
            checkLocationSettings();
        }
    }

    protected void startLocationUpdates() {
    }

    protected void stopLocationUpdates() {
    }

    @Override
    public void onLocationChanged(Location location) {
    }


    /**
     * Registers this activity for both connection callbacks and the location API; the client is
     * not connected until onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i("AddDeviceActivity", "Location:  Building GoogleApiClient");

        // This class implements the connection callbacks and the connection failed listener,
        // whose methods are triggered on the respective events.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    /**
     * Uses a {@link LocationSettingsRequest.Builder} to build a
     * {@link LocationSettingsRequest} that is used to check
     * if a device's system settings are properly configured for location requests.
     */
    protected void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.setAlwaysShow(true);
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Checks if the device's location settings are adequate for the app's needs, with the
     * result provided through a task.
     */
    protected void checkLocationSettings() {
        // The task completes asynchronously; getResult(ApiException.class) below rethrows a
        // failure as ApiException so the catch block can branch on its status code.
        Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this)
                        .checkLocationSettings(locationSettingsRequest);

        result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied. The client can initialize location
                    // requests here.
                    Log.i("AddDeviceActivity", "Location:  onResult:  All location settings are satisfied.");

                    // Success path: settings are already adequate, so updates start straight away.
                    startLocationUpdates();
                } catch (ApiException exception) {
                    // Only the two codes below are handled; any other status code is dropped
                    // without a log line.
                    switch (exception.getStatusCode()) {
                        case 6:
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a choice of whether or not to change.
                            Log.i("AddDeviceActivity", "Location:  onResult:  Location settings are not satisfied. Show the user a dialog to" +
                                    " upgrade location settings ");

                            try {
                                // Show the dialog and check the result in onActivityResult().
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // The user's choice comes back through onActivityResult with
                                // REQUEST_CODE_CHECK_LOCATION_SETTINGS.
                                resolvable.startResolutionForResult(AddDeviceActivity.this, REQUEST_CODE_CHECK_LOCATION_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                                Log.i("AddDeviceActivity", "Location:  onResult:  PendingIntent unable to execute request.");
                            }
                            break;
                        case 8502:
                            // Location settings are not satisfied. However, we have no way to
                            // change the settings, so we do not show a dialog.
                            Log.i("AddDeviceActivity", "Location:  onResult:  Location settings are inadequate, and cannot be fixed here. Dialog" +
                                    " not created.");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Sets up the location request with the update intervals and a low power priority.
     */
    protected void createLocationRequest() {
        locationRequest = new LocationRequest();

        // Sets the desired interval for active location updates.
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates.
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // Low-power priority, combined with the 10 s and 5 s intervals set above.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    @Override
    public void onBackPressed() {
        // Looks up the fragment for the top back-stack entry by the entry's name, which matches
        // only entries added with a name equal to their tag: switch network, assign location and
        // smart home. Any other top entry gets the default back behaviour, which pops one entry or
        // finishes from the root.
        final FragmentManager fm = getSupportFragmentManager();
        final int count = fm.getBackStackEntryCount();
        Log.d("AddDeviceActivity", "onBackPressed count=" + count);
        if (count >= 1) {
            final FragmentManager.BackStackEntry fragmentRec = fm.getBackStackEntryAt(count - 1);
            final Fragment f = fm.findFragmentByTag(fragmentRec.getName());
            // Back stack from a fresh start is: Wi-Fi list (after hints, if shown), connect AP,
            // switch network. Two pops remove switch network and connect AP, landing on the Wi-Fi
            // list.
            if (f instanceof SwitchNetworkFragment) {
                fm.popBackStack();
                fm.popBackStack();
                return;
            }
            else if (f instanceof AssignLocationFragment) {
                // Three pops remove assign location, switch network and connect AP, so the user
                // lands back on the Wi-Fi list.
                fm.popBackStack();
                fm.popBackStack();
                fm.popBackStack();
                return;
            }
            else if (f instanceof SmartHomeFragment) {
                // Ignore the signal
                return;
            }
        }

        super.onBackPressed();
    }

    // ********************************************************************************************
    // Dealer Info Fragment Section
    // ********************************************************************************************

    // AddInstallerInfoFragment.DealerInfoListener
    // Save the dealer info until the device pairing is done in the remaining steps
    @Override
    public void onDealerInfoNext(Map<String, Object> dealerInfo) {
        // The map is kept as given; saveDealerInfoToFirestore later adds a deviceId entry to this
        // same map and writes it once location assignment completes.
        this.dealerInfo = dealerInfo;

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The tutorial flag from GtoApplication decides whether the hints page comes before the
        // network list.
        if (GtoApplication.getAddDeviceTutorial()){
            transaction.replace(R.id.rl_fragment_container, HelpfulHintsFragment.newInstance(), "tag_helpful_hints_fragment");
        } else {
            transaction.replace(R.id.rl_fragment_container, SelectWiFiNetworkFragment.newInstance(), "tag_select_wifi_network_fragment");
        }

        // Added with a null name, so onBackPressed does not recognise this entry and back simply
        // pops it to return to the installer info.
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDealerInfoToBack() {
        // The installer info is the root with no back-stack entry, so this finishes the activity.
        onBackPressed();
    }


    @Override
    public void onHelpfulHintsFragmentInteraction(int action) {
        // Action 1 pops the hints entry back to installer info; action 2 pushes the network list;
        // other values do nothing.
        if (action == 1) {
            Log.d("AddDeviceActivity", "onHelpfulHintsFragmentInteraction Home");
            onBackPressed();
        }
        else if (action == 2) {
            // Advance to the Select WiFi Network page
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = SelectWiFiNetworkFragment.newInstance();
            // Retained across configuration changes so the fragment instance survives rotation.
            fragment.setRetainInstance(true);
            transaction.replace(R.id.rl_fragment_container, fragment, "tag_select_wifi_network_fragment");
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    // SelectWiFiNetworkFragment.OnFragmentInteractionListener
    @Override
    public void onSelectWiFiNetworkFragmentInteraction(int action, String ssid, AccessPoint accessPoint) {
        // Action 1 goes back; action 2 records the chosen network and either asks for a password
        // or, when security is 0, goes straight to the connect step.
        if (action == 1) {
            onBackPressed();
        }
        else if (action == 2) {
            wifiSsid = ssid;
            securityType = accessPoint.getSecurity();
            deviceBssid = accessPoint.getBSSID();
            if (accessPoint.getSecurity() != 0) {
                showWifiPasswordDialog();
            }
            else {
                showConnectDeviceApFragment();
            }
        }
    }

    // WifiPasswordDialogFragment.OnFragmentInteractionListener
    @Override
    public void onWifiPasswordDialogFragmentInteraction(String wifiPassword) {
        // A null password leaves the flow on the network list; any non-null value, even an empty
        // one, moves on to the connect step.
        if (wifiPassword != null) {
            this.wifiPassword = wifiPassword;
            showConnectDeviceApFragment();
        }
    }

    // WifiSignalDialogFragment.OnFragmentInteractionListener
    @Override
    public void onWeakWifiSignalDialogFragmentInteraction(int action, String ssid, String bssid, String wifiPassword) {
        // Action 8 forwards the chosen SSID, BSSID and password to the connect fragment found by
        // its tag; if that fragment is not in the manager nothing happens.
        if (action == 8) {

            ConnectDeviceApFragment connectDeviceApFragment = (ConnectDeviceApFragment)getSupportFragmentManager().findFragmentByTag("tag_connect_device_ap_fragment");
            if (connectDeviceApFragment != null) {
                connectDeviceApFragment.onDeviceSelected(ssid, bssid, wifiPassword);
            }
        }
        else if (action == 9) {
            // Back from the connect step to the network list, to choose another network.
            getSupportFragmentManager().popBackStack();
        }
    }

    // ConnectDeviceApFragment.ConnectDeviceApListener
    @Override
    public void onConnectDeviceAPFragmentInteraction(int action, String selectedDeviceId, String selectedDeviceName) {
        // Action 0 pops the connect entry, returning to the network list; action 1 records the
        // chosen device and pushes the switch-network step.
        if (action == 0) {
            onBackPressed();
        }
        else if (action == 1) {
            this.deviceId = selectedDeviceId;
            this.deviceName = selectedDeviceName;
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            final Fragment fragment = SwitchNetworkFragment.newInstance(siteId, wifiSsid, deviceId, deviceName);
            fragment.setRetainInstance(true);
            transaction.replace(R.id.rl_fragment_container, fragment, "tag_switch_network_fragment");
            // The entry name equals the tag, which is what lets onBackPressed find this fragment
            // and pop two entries.
            transaction.addToBackStack("tag_switch_network_fragment");
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onHandleHomeWiFiConnected() {
        // Show the notification when the device switches to your selected WiFi network of the device.
        this.showReturnNotification(PAIRING_RETURN_INSTRUCTION_NOTIFICATION_ID, getString(R.string.message_return_after_wifi_connected));
    }

    @Override
    public void onSwitchNetworkFragmentInteraction(int action, boolean reprovisioning, String replacement) {
        // Action 6 either ends the activity at once for a reprovisioned device or moves on to
        // location assignment; action 5 pops two entries back to the network list, the same as
        // pressing back.
        if (action == 6) {
            if (reprovisioning) {
                final Intent intent = new Intent();
                intent.putExtra(NEW_DEVICE_NAME, deviceName);
                intent.putExtra(REPROVISIONED, true);
                intent.putExtra(REPLACEMENT, false);
                // RESULT_OK with REPROVISIONED true and REPLACEMENT false; the replacement
                // argument is not read here.
                setResult(RESULT_OK, intent);
                finish();
            }
            else {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // deviceBssid here is the BSSID captured on the network list.
                final Fragment fragment = AssignLocationFragment.newInstance(wifiSsid, siteId, deviceName, deviceBssid);
                fragment.setRetainInstance(true);
                transaction.replace(R.id.rl_fragment_container, fragment, "tag_assign_location_fragment");
                transaction.addToBackStack("tag_assign_location_fragment");
                transaction.commitAllowingStateLoss();
            }
        }
        else if (action == 5) {
            final FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fm.popBackStack();
        }
    }

    @Override
    public void onHandleDeviceAPConnected() {
        // Show the notification when the phone is connected to the access point of the device.
        this.showReturnNotification(PAIRING_RETURN_INSTRUCTION_NOTIFICATION_ID, getString(R.string.message_return_after_ap_connected));
    }

    // AssignLocationFragment.AssignLocationListener
    @Override
    public void onAssignLocationFragmentInteraction(int action, String deviceName, boolean isHelpShown) {
        // Action 1 pops three entries back to the network list, matching onBackPressed; action 2
        // completes pairing.
        if (action == 1) {
            final FragmentManager fm = getSupportFragmentManager();
            fm.popBackStack();
            fm.popBackStack();
            fm.popBackStack();
        }
        else if (action == 2) {

            // Save the dealer info (including the deviceId)
            // into Firestore under collection("linear-dealers").document("<deviceId>")
            saveDealerInfoToFirestore();

            final Intent intent = new Intent();
            // deviceName here is the method parameter from the fragment, which shadows the field
            // of the same name.
            intent.putExtra(NEW_DEVICE_NAME, deviceName);
            intent.putExtra(REPROVISIONED, false);
            intent.putExtra(REPLACEMENT, false);
            setResult(RESULT_OK, intent);

            // The activity stays open on the smart-home screen; the result set above is delivered
            // when onSmartHomeFragmentInteraction finishes it.
            showSmartHomeFragment();
        }
    }

    // SmartHomeFragment.OnSmartHomeFragmentInteractionListener
    @Override
    public void onSmartHomeFragmentInteraction(int action) {
        // Finishes for any action value, handing back whatever result was set before.
        finish();
    }

    /**
     * Shown as a dialog without a back-stack entry; the password comes back through
     * onWifiPasswordDialogFragmentInteraction.
     */
    private void showWifiPasswordDialog() {
        // show WifiPasswordDialogFragment
        WifiPasswordDialogFragment wifiPasswordDialogFragment = WifiPasswordDialogFragment.newInstance();
        wifiPasswordDialogFragment.setWifiName(wifiSsid);
        wifiPasswordDialogFragment.show(getSupportFragmentManager(), "tag_enter_network_password_fragment");

        Bundle bundle = new Bundle();
        // Logs a select-content analytics event with the SSID as the item id.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, wifiSsid);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void showConnectDeviceApFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Reads the fields at call time, so the SSID, password and security type must already be
        // set by the selection and password steps.
        transaction.replace(R.id.rl_fragment_container, ConnectDeviceApFragment.newInstance(siteId, wifiSsid, wifiPassword, securityType), "tag_connect_device_ap_fragment");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    private void showSmartHomeFragment() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final Fragment fragment = SmartHomeFragment.newInstance();
        fragment.setRetainInstance(true);
        transaction.replace(R.id.rl_fragment_container, fragment, "tag_smart_home_fragment");
        // The named entry lets onBackPressed recognise this screen and swallow back presses on it.
        transaction.addToBackStack("tag_smart_home_fragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Posts a high-importance notification whose tap brings this activity back; SINGLE_TOP with
     * CLEAR_TOP reuses the running instance instead of stacking a new one.
     */
    void showReturnNotification(int notificationId, String notificationText) {
        // Get an instance of the Notification manager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing is shown.
        if (mNotificationManager == null) {
            return;
        }

        String appName = getString(R.string.app_name);
        // The channel id is the app name plus a suffix; for an app name "Pairing" it would be
        // "Pairing_channel".
        String channel_id = appName + "_channel";

        Intent bringFront = new Intent(this, AddDeviceActivity.class);
        bringFront.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                bringFront, PendingIntent.FLAG_ONE_SHOT);

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel_id);
        builder.setSmallIcon(R.drawable.ic_stat_gdo_app);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(notificationText);
        // Tapping the notification also dismisses it.
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(getString(R.string.app_name));
        bigTextStyle.bigText(notificationText);
        builder.setStyle(bigTextStyle);

        // Build the channel
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only on Android O and later; creating one that already exists on a
            // later call raises no error.
            NotificationChannel channel = new NotificationChannel(channel_id, appName, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Notify
        mNotificationManager.notify(notificationId, builder.build());
    }

    // ********************************************************************************************
    // Activity Lifecycle Events
    // ********************************************************************************************

    @Override
    protected void onStart() {
        // Connecting here and disconnecting in onStop ties the client to the time the activity is
        // visible.
        super.onStart();
        // Connect the client.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect the client.
        googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates resume only when the client is connected and the flag, restored from saved
        // state, asks for them.
        if (googleApiClient.isConnected() && requestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (googleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    /**
     * Stores activity data in the Bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // siteId and dealerInfo are not stored: siteId is re-read from the intent, while
        // dealerInfo is null after recreation until onDealerInfoNext runs again, so the Firestore
        // save is skipped.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("bundle_device_bssid", deviceBssid);
        savedInstanceState.putString("bundle_wifi_ssid", wifiSsid);
        savedInstanceState.putString("bundle_wifi_password", wifiPassword);
        savedInstanceState.putString("bundle_device_id", deviceId);
        savedInstanceState.putString("bundle_device_name", deviceName);
        savedInstanceState.putInt("bundle_security_type", securityType);
        savedInstanceState.putBoolean("bundle_requesting_location_updates", requestingLocationUpdates);
    }

    /**
     * Callback received when the location settings dialog has been completed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings-check request code is handled; OK starts location updates and cancel
        // just logs.
        switch (requestCode) {
            case REQUEST_CODE_CHECK_LOCATION_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("AddDeviceActivity", "Location:  onActivityResult:  User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i("AddDeviceActivity", "Location:  onActivityResult:  User chose not to make required location settings changes.");
                        break;
                }
                break;
        }
    }

    // ********************************************************************************************
    // Google API Client Section
    // ********************************************************************************************

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Writes the installer info only when it exists and a discovered device has a guid; the first
     * entry of DeviceManager's discovered list is used and its guid becomes both the document id
     * and the map's deviceId entry.
     */
    private void saveDealerInfoToFirestore() {
        if (this.dealerInfo == null) {
            return;
        }

        String deviceId = null;

        // Each condition guards the next: no manager, null list, empty list, null first entry or
        // null guid all leave deviceId null so nothing is written.
        if (DeviceManager.getInstance() != null &&
                DeviceManager.getInstance().getDiscoveredDevices() != null &&
                DeviceManager.getInstance().getDiscoveredDevices().size() > 0 &&
                DeviceManager.getInstance().getDiscoveredDevices().get(0) != null &&
                DeviceManager.getInstance().getDiscoveredDevices().get(0).getGuid() != null) {
            this.dealerInfo.put("deviceId", DeviceManager.getInstance().getDiscoveredDevices().get(0).getGuid());
            deviceId = DeviceManager.getInstance().getDiscoveredDevices().get(0).getGuid();
        }

        if (deviceId == null) {
            return;
        }

        String environment = "linear-dealers";
        if (environment == null) {
            return;
        }

        // Uses the Firestore instance of the Firebase app named "gdo-data-app"; set replaces any
        // document already stored under this id.
        final Task<Void> firestoreTask = FirebaseFirestore.getInstance(
                FirebaseApp.getInstance("gdo-data-app")).collection(environment).document(deviceId)
                .set(this.dealerInfo);

        // Both listeners only log, so a failed write does not change the pairing flow.
        firestoreTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("AddDeviceActivity", "DocumentSnapshot added");
            }
        });

        firestoreTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w("AddDeviceActivity", "Error adding document", e);
            }
        });
    }
}
