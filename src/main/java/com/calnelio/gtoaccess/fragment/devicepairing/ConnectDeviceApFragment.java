/*
 * Walks the user through joining the device's Wi-Fi access point and then sends the home network
 * credentials to the device. Tapping the switch control registers wifiReceiver, opens the system
 * Wi-Fi settings and requests a Wi-Fi network through networkCallback, which binds the process to
 * the network once its SSID is a device network. provisioningListener is added in onResume and
 * removed in onPause. When it sees the device network it starts discovery once, checks the found
 * device's site and that the target SSID is visible, then onDeviceSelected and provisionDevice
 * send the credentials. A successful result releases the network binding and reports "next" to the
 * host activity. hasProvisioned and hasInitiatedProvisioning survive recreation through the
 * saved-state bundle.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.callback.AccessPointInfo;
import api.callback.ChannelRegistry;
import api.callback.ConnectionManager;
import api.callback.DefaultDeviceListener;
import app.api.site.BaseRecord;

import com.calnelio.gtoaccess.dialog.WifiSignalDialogFragment;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.DeviceAPUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

/**
 * Fragment that asks the user to switch to the device's access point and then provisions the device.
 * Activities that contain this fragment must implement the
 * {@link ConnectDeviceApListener} interface
 * to handle interaction events.
 */
public class ConnectDeviceApFragment extends BaseLoggedInFragment {
    /**
     * Callbacks the hosting activity must provide; onAttach casts the context to this type and
     * throws ClassCastException if it does not implement it.
     */
    public interface ConnectDeviceApListener {
        // action: 0 - back, 1 - next
        public void onConnectDeviceAPFragmentInteraction(int action, String deviceId, String deviceName);
        /**
         * Called from wifiReceiver when Wi-Fi is connected and DeviceAPUtil recognises the current
         * SSID as a device network.
         */
        public void onHandleDeviceAPConnected();
    }

    private TextView statusText;
    private LinearLayout warningBox;
    private LinearLayout nextButton;
    private LinearLayout pairButtonLayout;
    private LinearLayout foundDeviceLayout;
    private LinearLayout searchingDeviceLayout;
    private ProgressBar progressBar;
    private String siteId;
    private String ssid, password;
    /**
     * Numeric security code from the arguments; provisionDevice maps 0, 1 and 2 to Open, WEP and
     * WPA2, and any other value to WPA2.
     */
    private int securityType = 0;
    /**
     * Set true only by a successful provisioning result; it drives updateLayoutVisibility, blocks
     * a new discovery in networkConnectivityChanged and is written to the saved-state bundle.
     */
    private boolean hasProvisioned = false;
    /**
     * Ensures initiateDeviceProvisioning2 is sent at most once per network switch; the switch tap
     * and deviceNotFoundForProvisioning clear it so the next device-network event starts discovery
     * again.
     */
    private boolean hasInitiatedProvisioning;

    /**
     * deviceName and deviceId are filled in by onDeviceSelected and passed with action 1 to the
     * listener; they stay null until a device is selected.
     */
    private String deviceName;
    private String deviceId;

    private ConnectDeviceApListener listener;


    /**
     * Created by disableSwitchTemporarily; onPause uses it to cancel the pending re-enable of the
     * switch control.
     */
    private Handler handler;

    /**
     * Registered by requestWifiNetwork for any Wi-Fi network, so it filters by SSID itself;
     * binding routes this process's traffic over the device network instead of the system default.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.i("ConnectDeviceAPFragment", "onAvailable");

            // The callback can fire after the fragment has left its activity, so it returns when
            // there is no live activity to get the system service from.
            if(getActivity() == null || getActivity().isFinishing() ) {
                return;
            }

            ConnectivityManager connectivityManager =
                    (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null){
                return;
            }

            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            if(info == null){
                return;
            }

            // The SSID comes from NetworkUtil rather than from the Network object; when it is not
            // a device network the current binding is left unchanged.
            String connectedSSID = NetworkUtil.getWifiName(getActivity());

            if(DeviceAPUtil.isDeviceNetwork(connectedSSID)) {
                Log.i("ConnectDeviceAPFragment", "onAvailable isDeviceNetwork " + connectedSSID);

                // bindProcessToNetwork needs api 23+, older versions use setProcessDefaultNetwork
                if (Build.VERSION.SDK_INT >= 23) {
                    // Clearing the binding first makes the new network replace any earlier
                    // binding.
                    connectivityManager.bindProcessToNetwork(null);
                    connectivityManager.bindProcessToNetwork(network);
                }
                else{
                    //noinspection deprecation
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    //noinspection deprecation
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
            }else{
                Log.i("ConnectDeviceAPFragment", "onAvailable is Not DeviceNetwork" + connectedSSID);
            }
        }
    };

    /**
     * Registered when the user taps the switch control; unregistered once provisioningListener
     * sees the device network, and again in onDestroy.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(getActivity() == null || getActivity().isFinishing() ) {
                return;
            }

            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if(connMgr == null)
                return;

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Only connected Wi-Fi is acted on; mobile data, disconnected or null network states
            // are ignored.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                    // Wifi is connected
                    if(DeviceAPUtil.isDeviceNetwork(NetworkUtil.getWifiName(getActivity())) ) {
                        listener.onHandleDeviceAPConnected();
                    }else{
                        // wifi connected but it was not the device AP, so remove the notification
                        NotificationManager notificationManager = (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        if(notificationManager == null){
                            return;
                        }
                        notificationManager.cancel(1001);
                    }
                }
            }
        }
    };

    /**
     * Shows either the found-device layout (when hasProvisioned) or the searching layout plus pair
     * button (otherwise); called when the view is built and after a failed provisioning.
     */
    private void updateLayoutVisibility() {
        foundDeviceLayout.setVisibility(hasProvisioned ? View.VISIBLE : View.GONE);
        searchingDeviceLayout.setVisibility(hasProvisioned ? View.GONE : View.VISIBLE);
        pairButtonLayout.setVisibility(hasProvisioned ? View.GONE : View.VISIBLE);
    }

    /**
     * Undoes the dimming from disableSwitchTemporarily; the getView check skips the update when
     * the fragment's view has already been destroyed.
     */
    private Runnable enableSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            if (getView() != null) {
                switchNetworkView.setEnabled(true);
                switchNetworkView.setAlpha(1.0f);
            }
        }
    };

    /**
     * Reverses requestWifiNetwork: unregisters networkCallback and clears the process binding so
     * traffic returns to the default network. Unregistering a callback that is not registered
     * throws IllegalArgumentException, which is logged, so this can run before every new request,
     * on success and in onDestroy.
     */
    private void releaseNetworkCallback(){
        if(getActivity() == null) {
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            if (Build.VERSION.SDK_INT >= 23) {
                connectivityManager.bindProcessToNetwork(null);
            } else {
                //noinspection deprecation
                ConnectivityManager.setProcessDefaultNetwork(null);
            }
        }catch (IllegalArgumentException e){
            Log.e("ConnectDeviceAPFragment", e.getMessage(), e );
        }
    }
    /**
     * Handles network changes and device provisioning events.
     * Provisioning is initiated once the wifi switches to the device network.
     */
    private DefaultDeviceListener provisioningListener = new DefaultDeviceListener() {
        @Override
        public void networkConnectivityChanged(ChannelRegistry.NetworkType networkType, String networkName) {
            // Only Wi-Fi changes matter; mobile or other network types are ignored.
            if (networkType != ChannelRegistry.NetworkType.WiFi)
                return;

            boolean isDeviceNetworkChangeEvent = DeviceAPUtil.isDeviceNetwork(networkName);
            if (!isDeviceNetworkChangeEvent) {
                // wifi changed but it wasn't the device AP, so just hide the progress bar and wait for user action
                hideProgressBar();
                return;
            }

            // Once the device network is reached the broadcast receiver is no longer needed; an
            // IllegalArgumentException from a receiver that was never registered or already
            // removed is logged.
            try {
                getActivity().unregisterReceiver(wifiReceiver);
            }catch (IllegalArgumentException e){
                Log.e("ConnectDeviceAPFragment", e.getMessage(), e );
            }

            // Example: returning from settings on the device AP triggers discovery once; a
            // repeated event while hasInitiatedProvisioning is true only hides the progress bar.
            if(!hasInitiatedProvisioning && !hasProvisioned) {
                ChannelRegistry.getCmpProtocol().initiateDeviceProvisioning2();
                hasInitiatedProvisioning = true;
            }else{
                hideProgressBar();
            }
        }

        @Override
        public void deviceFoundForProvisioning(final String deviceUId, final String deviceType, final String siteId, final List<AccessPointInfo> accessPoints) {
            // Provisioning events may arrive on any thread, so after checking the activity is
            // still alive the UI work is posted with runOnUiThread.
            Activity currentActivity = getActivity();
            if (currentActivity == null || currentActivity.isFinishing()) {
                return;
            }

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FirebaseHelper.logEvent(getActivity(), "pairing_status_gdo_found");

                    // The visibility check runs only when the device reports no site or the same
                    // site as this fragment (case-insensitive); a device from another site skips
                    // it, and onDeviceSelected shows the wrong-device error.
                    if (TextUtils.isEmpty(siteId) || siteId.equalsIgnoreCase(ConnectDeviceApFragment.this.siteId)) {
                        // the device must be able to see the network it is going to be given
                        boolean networkVisible = false;
                        // Example: ssid "Home" matches an access point reported as "HOME" because
                        // of equalsIgnoreCase; if no entry matches, or ssid is null, the dialog is
                        // shown and provisioning is not started.
                        for (AccessPointInfo accessPoint : accessPoints) {
                            if (ssid != null && ssid.equalsIgnoreCase(accessPoint.getSsid())) {
                                networkVisible = true;
                                break;
                            }
                        }
                        if (!networkVisible) {
                            WifiSignalDialogFragment.newInstance(ssid, deviceUId, deviceType, siteId,
                                    R.string.dialog_no_wifi_signal_title,
                                    R.string.dialog_no_wifi_signal_body_text)
                                    .show(getFragmentManager(), "No wifi signal");
                            return;
                        }
                    }
                    ConnectDeviceApFragment.this.onDeviceSelected(deviceUId, deviceType, siteId);
                }
            });
        }

        @Override
        public void deviceNotFoundForProvisioning() {
            Activity currentActivity = getActivity();
            if (currentActivity == null || currentActivity.isFinishing()) {
                return;
            }

            // Cleared so the next device-network event starts discovery again.
            hasInitiatedProvisioning = false;

            FirebaseHelper.logEvent(getActivity(), "pairing_error_gdo_not_found");

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(R.string.message_no_device_found);
                }
            });
        }

        @Override
        public void deviceProvisioningResult(final boolean success, final String message) {
            Activity currentActivity = getActivity();
            if (currentActivity == null || currentActivity.isFinishing()) {
                hideProgressBar();
                return;
            }

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(success) {
                        FirebaseHelper.logEvent(getActivity(), "pairing_status_provision_success");

                        // The binding is released before moving on, so later traffic uses the
                        // default network again.
                        releaseNetworkCallback();

                        hasProvisioned = true;
                        // Action 1 means "next" for the host activity, which receives the id and
                        // name chosen in onDeviceSelected.
                        listener.onConnectDeviceAPFragmentInteraction(1, deviceId, deviceName);

                    } else{
                        Bundle bundle = new Bundle();
                        bundle.putString("provision_fail_reason", message);

                        FirebaseHelper.logEvent(getActivity(), "pairing_error_provision_failed", bundle);
                        // On failure the flag is reset and the searching layout returns, so the
                        // user can switch networks and try again.
                        hasProvisioned = false;
                        updateLayoutVisibility();
                        showErrorDialog(R.string.message_error_giving_credentials);
                    }
                }
            });
        }
    };

    /**
     * Converts securityType and sends the stored ssid and password to the discovered device; the
     * outcome arrives later in provisioningListener.deviceProvisioningResult.
     */
    private boolean provisionDevice() {
        ConnectionManager.SecurityType securityTypeParam;
        switch (securityType) {
            case 0:
                securityTypeParam = ConnectionManager.SecurityType.Open;
                break;
            case 1:
                securityTypeParam = ConnectionManager.SecurityType.WEP;
                break;
            case 2:
                securityTypeParam = ConnectionManager.SecurityType.WPA2;
                break;
            // Example: a securityType of 3 is logged and treated as WPA2.
            default:
                Log.d("ConnectDeviceAPFragment", "provisionDiscoveredDevice:  Unknown security type " + securityType );
                securityTypeParam = ConnectionManager.SecurityType.WPA2;
                break;
        }

        FirebaseHelper.logEvent(getActivity(), "pairing_status_provision_started");

        // Cleared before sending, so a result from an earlier attempt cannot leave the found
        // layout showing.
        hasProvisioned = false;
        ChannelRegistry.getCmpProtocol().provisionDiscoveredDevice(ssid, password, securityTypeParam);
        return true;
    }

    private View switchNetworkView;

    private void requestWifiNetwork() {
        if(getActivity() == null || getActivity().isFinishing() ) {
            return;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return;
        }

        // Asks for any Wi-Fi transport network; networkCallback decides whether it is the device
        // network.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        connectivityManager.requestNetwork(request, networkCallback);
    }

    /**
     * Dims the switch control to 20% opacity and disables it for 5000 ms; since onViewCreated
     * calls this, the control becomes usable five seconds after the screen appears.
     */
    private void disableSwitchTemporarily() {
        switchNetworkView.setAlpha(0.2f);
        switchNetworkView.setEnabled(false);
        // The Handler is bound to the calling thread's looper, here the main thread, so
        // enableSwitchRunnable can touch views.
        handler = new Handler();
        handler.postDelayed(enableSwitchRunnable, 5000);
    }

    private void hideProgressBar(){
        if(getActivity() == null || getActivity().isFinishing() ) {
            return;
        }
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * message is a string resource id and is read only when visible is true, which is why
     * hideWarning can pass -1.
     */
    private void setWarningVisible(boolean visible, int message) {
        if (visible) {
            hideProgressBar();
            warningBox.setVisibility(View.VISIBLE);
            statusText.setText(message);
        } else {
            warningBox.setVisibility(View.GONE);
        }
    }

    /**
     * The progress bar is hidden first so it does not keep spinning behind the dialog; OK only
     * dismisses the dialog.
     */
    private void showErrorDialog(int message){
        hideProgressBar();
        new AlertDialog.Builder(this.getActivity())
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void hideWarning() {
        setWarningVisible(false, -1);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param siteId id of the site the device belongs to.
     * @param ssid network name given to the device.
     * @param password network password given to the device.
     * @param securityType network security type: 0 - open, 1 - WEP, 2 - WPA2.
     * @return A new instance of fragment ConnectDeviceApFragment.
     */
    public static ConnectDeviceApFragment newInstance(String siteId, String ssid, String password, int securityType) {
        // The values go into the arguments bundle, which is restored with the fragment after
        // recreation, and are read back in onCreate.
        ConnectDeviceApFragment fragment = new ConnectDeviceApFragment();
        Bundle args = new Bundle();
        args.putString("site_id", siteId);
        args.putString("ssid", ssid);
        args.putString("password", password);
        args.putInt("security", securityType);
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectDeviceApFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ConnectDeviceApListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            siteId = arguments.getString("site_id");
            ssid = arguments.getString("ssid");
            password = arguments.getString("password");
            securityType = arguments.getInt("security");
        }
        // Restores the two flags so a recreated fragment neither restarts discovery nor loses the
        // found-device state.
        if ( savedInstanceState != null ) {
            hasProvisioned = savedInstanceState.getBoolean("bundle_have_provisioned");
            hasInitiatedProvisioning = savedInstanceState.getBoolean("bundle_have_initiated_provisioning");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_connect_device_ap, container, false);
        statusText = (TextView)rootView.findViewById(R.id.lbl_description);
        warningBox = (LinearLayout) rootView.findViewById(R.id.ll_warning);

        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_progress);
        nextButton = (LinearLayout) rootView.findViewById(R.id.btn_next);

        // set some static stuff
        ((TextView)rootView.findViewById(R.id.lbl_message_switch)).setText(R.string.message_switch_to_device_ap);
        ((TextView)rootView.findViewById(R.id.lbl_message_switch_secondary)).setText(R.string.message_switch_to_device_ap_secondary);
        ((ImageView)rootView.findViewById(R.id.iv_image_start)).setImageResource(R.drawable.press_pair_button_wall_controller);

        nextButton.setVisibility(View.INVISIBLE);
        // Reports action 1 with the current deviceId and deviceName, which are null until a device
        // has been selected.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConnectDeviceAPFragmentInteraction(1, deviceId, deviceName);
                }
            }
        });

        // Action 0 means "back"; no device details are passed.
        rootView.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConnectDeviceAPFragmentInteraction(0, null, null);
                }
            }
        });

        switchNetworkView = rootView.findViewById(R.id.lbl_switch_network);
        // Registers the connectivity receiver, opens Wi-Fi settings, clears the initiation flag so
        // the next device-network event starts discovery, shows the progress bar, and renews the
        // network request.
        switchNetworkView.findViewById(R.id.lbl_switch_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // listen for wifi changes while the user switches network

                getActivity().registerReceiver(wifiReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                FirebaseHelper.logEvent(getActivity(), "pairing_click_switch_gdo_network");

                // let the user switch to the device network
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));

                hasInitiatedProvisioning = false;
                progressBar.setVisibility(View.VISIBLE);
                // Releasing first keeps only one registration of networkCallback;
                // ConnectivityManager rejects registering the same callback twice.
                releaseNetworkCallback();
                requestWifiNetwork();
            }

        });

        searchingDeviceLayout = (LinearLayout) rootView.findViewById(R.id.ll_searching_for_device);
        foundDeviceLayout = (LinearLayout) rootView.findViewById(R.id.ll_found_device);
        pairButtonLayout = (LinearLayout) rootView.findViewById(R.id.ll_pair_button);

        // Applies the possibly restored hasProvisioned value to the freshly inflated views.
        updateLayoutVisibility();

        return rootView;
    }

    /**
     * Both teardown steps tolerate never having been registered, because each
     * IllegalArgumentException is caught and logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(wifiReceiver);
        }catch (IllegalArgumentException e){
            Log.e("ConnectDeviceAPFragment", e.getMessage(), e );
        }
        releaseNetworkCallback();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * While paused no provisioning events reach provisioningListener, and the pending switch
     * re-enable is cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();

        // stop listening for provisioning events
        AppChannelManager.getInstance().removeListener(provisioningListener);

        handler.removeCallbacks(enableSwitchRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        hideWarning();

        // Paired with removeListener in onPause, so the listener is registered only while the
        // fragment is resumed.
        AppChannelManager.getInstance().addListener(provisioningListener);

        // pass the current wifi to the listener in case we are already on the device network
        String currentWifi = NetworkUtil.getWifiName(this.getContext());
        if (currentWifi != null && !currentWifi.isEmpty()) {
            provisioningListener.networkConnectivityChanged(ChannelRegistry.NetworkType.WiFi, currentWifi);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("bundle_have_provisioned", hasProvisioned);
        outState.putBoolean("bundle_have_initiated_provisioning", hasInitiatedProvisioning);
    }

    /**
     * Logs the screen view and starts the five-second disable of the switch control.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent(getActivity(), "pairing_view_switch_gdo_network");
        disableSwitchTemporarily();
    }

    /**
     * Chooses a display name, stores the device id and starts provisioning. With no site id, the
     * device type id is compared case-insensitively with three fixed ids: two give "Garage Door",
     * one gives "Gate", anything else gives an empty name. With a site id equal to this
     * fragment's, the name comes from that site's home device record, or is empty if there is
     * none. Any other site id shows the wrong-device error and provisions nothing.
     */
    public void onDeviceSelected(String deviceUId, String deviceTypeUId, String siteId) {
        BaseRecord device = null;
        if (TextUtils.isEmpty(siteId)) {
            if ("A5D1A1A8-0B43-4EC4-B924-A8EB3E8C6D86".equalsIgnoreCase(deviceTypeUId) ||
                    "C185BCF5-8276-4451-B0B4-A2613C82FC9E".equalsIgnoreCase(deviceTypeUId)) {
                deviceName = "Garage Door";
            }
            else if ("9DE8EFE6-2A1C-4291-96B3-BE5B45892335".equalsIgnoreCase(deviceTypeUId)) {
                deviceName = "Gate";
            } else {
                deviceName = "";
            }
            deviceId = deviceUId;
            hideWarning();
            if (!provisionDevice()) {
                showErrorDialog(R.string.message_error_giving_credentials);
            }
        }
        else {
            if (siteId.equalsIgnoreCase(this.siteId)) {
                device = SiteManager.getInstance().getSite(siteId).getHomeDevice(deviceUId);
                if (null != device) {
                    deviceName = device.getName();
                } else {
                    deviceName = "";
                }
                deviceId = deviceUId;
                hideWarning();
                if (!provisionDevice()) {
                    showErrorDialog(R.string.message_error_giving_credentials);
                }
            }
            else {
                showErrorDialog(R.string.message_wrong_device);
            }
        }
    }
}
