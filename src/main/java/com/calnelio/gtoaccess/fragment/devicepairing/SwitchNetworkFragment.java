/*
 * Asks the user to switch to the home Wi-Fi network named in the arguments, then probes for the
 * device being paired and decides whether it is new or already part of the site. A Wi-Fi change,
 * reported by the channel listener, the connectivity broadcast or onResume, starts a timed search
 * when the SSID matches the home network, and probing then leads to a device details or site
 * config request. The integer provisionStep is the state shared by all callbacks: 0 while
 * searching, 1 while waiting for site config, 2 when a new device is identified, 3 when it is
 * already in the site. Results go to the host activity through Listener, and onDestroy removes the
 * listeners, receiver, timer and handler callbacks.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.DefaultDeviceListener;
import api.callback.DeviceListener;
import api.callback.SiteManagementProtocol;

import app.api.site.Profile;
import app.api.site.Site2;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DeviceAPUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.Timer;
import java.util.TimerTask;

public class SwitchNetworkFragment extends BaseLoggedInFragment {

    private TextView descriptionText;
    private LinearLayout nextButton;
    private TextView nextButtonText;
    /**
     * Home network SSID from the arguments; each connectivity path compares the current SSID
     * against it case-insensitively.
     */
    private String wifiSsid = null;
    private String siteId = null;
    private String deviceId;
    private ProgressBar progressBar;
    private Listener listener;
    private SiteManagementProtocol controller;
    private LinearLayout searchingLayout;
    private LinearLayout foundDeviceLayout;
    private LinearLayout alreadyAddedLayout;
    /**
     * Created once per onCreate and shared by each search; startSearch schedules a fresh ProbeTask
     * on it and onDestroy cancels it.
     */
    private Timer timer;
    private TimerTask timerTask;
    private ImageView warningIcon;
    /**
     * Pairing state read by every callback; it is saved under "bundle_have_provisioned" so a
     * recreated fragment resumes at the same step, and callbacks ignore results that arrive
     * outside the step they belong to.
     */
    private int provisionStep = 0;
    /**
     * Created in onCreate on the main thread, so runnables posted to it, progress ticks from the
     * timer thread and network rechecks, run on the UI thread.
     */
    private Handler handler = null;
    /**
     * Counts network rechecks; reset only in onCreate, so one fragment instance makes at most five
     * delayed rechecks in total.
     */
    private int retryCount = 0;
    /**
     * Wall-clock start of the current search, used by progressRunnable to turn elapsed seconds
     * into progress.
     */
    private long startTime;

    /**
     * Registered only when the user taps the switch-network label, as a second way besides the
     * channel listener to notice that Wi-Fi has connected.
     */
    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                    String ssid = NetworkUtil.getWifiName(getActivity());

                    // On the home network the host takes over; on any other Wi-Fi network the
                    // notification with id 1001 is cancelled.
                    if (wifiSsid.equalsIgnoreCase(ssid)) {
                        listener.onHandleHomeWiFiConnected();
                    } else {
                        NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.cancel(1001);
                        }
                    }
                }
            }
        }
    };

    public SwitchNetworkFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SwitchNetworkFragment.
     */
    public static SwitchNetworkFragment newInstance(final String siteId, final String wifiSsid, final String deviceId, final String deviceName) {
        SwitchNetworkFragment fragment = new SwitchNetworkFragment();
        Bundle args = new Bundle();
        args.putString("site_id", siteId);
        args.putString("wifi_ssid", wifiSsid);
        args.putString("device_id", deviceId);
        args.putString("device_name", deviceName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clearing the discovered list first makes isNewDevice treat every device as new within this
     * search. Removing the pending timeout before posting a new one restarts the 60 second window
     * instead of stacking timeouts.
     */
    private void startSearch() {
        DeviceManager.getInstance().clearDiscoveredDevices();

        progressBar.setVisibility(View.VISIBLE);
        progressBar.removeCallbacks(timeoutRunnable);
        progressBar.postDelayed(timeoutRunnable, 60000);
        // A cancelled TimerTask cannot be scheduled again, so each search builds a new ProbeTask
        // and cancels the previous one, leaving one ticking task at a time.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new ProbeTask();
        startTime = System.currentTimeMillis();
        timer.scheduleAtFixedRate(timerTask, 0, 1000);

        nextButton.setVisibility(View.INVISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        descriptionText.setText(R.string.connecting_to_device);
        descriptionText.setGravity(Gravity.CENTER);
    }

    private void stopSearch() {
        // Skipped when the activity is gone, so no view is touched after the fragment is torn
        // down.
        if(getActivity()==null || getActivity().isFinishing())
            return;

        // progressBar is null before onCreateView, when nothing has been started that needs
        // stopping.
        if(progressBar!=null) {
            if (timerTask != null) {
                timerTask.cancel();
            }
            progressBar.setVisibility(View.GONE);
            progressBar.removeCallbacks(timeoutRunnable);
            hideWarning();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement Listener; a mismatch fails at attach rather than at
            // the first callback.
            listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Log.d("SwitchNetworkFragment", "onCreate");

        if (getArguments() != null) {
            siteId = getArguments().getString("site_id");
            wifiSsid = getArguments().getString("wifi_ssid");
            deviceId = getArguments().getString("device_id");
            getArguments().getString("device_name");
        }

        // Protocol used to request site config and device details; the answers come back through
        // siteListener.
        controller = ChannelRegistry.getSmpProtocol();

        if (state != null) {
            // Restores the step saved in onSaveInstanceState so updateUi shows the matching
            // screen.
            provisionStep = state.getInt("bundle_have_provisioned");
        }

        // Both listeners are added here and removed in onDestroy, so they live as long as the
        // fragment, not its view.
        AppChannelManager.getInstance().addListener(appChannelListener);
        SiteManager.getInstance().addListener(siteListener);

        // timer to set a progress bar synchronously
        retryCount = 0;
        timer = new Timer();
        if(handler == null) {
            handler = new Handler();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle state) {
        View view = inflater.inflate(R.layout.fragment_switch_network, container, false);

        TextView wifiInfo = (TextView)view.findViewById(R.id.lbl_body_text);
        wifiInfo.setText(getString(R.string.message_switch_to_home_network,wifiSsid));

        descriptionText = (TextView) view.findViewById(R.id.lbl_description);
        warningIcon = (ImageView) view.findViewById(R.id.iv_warning);

        nextButton = (LinearLayout) view.findViewById(R.id.btn_next);
        nextButtonText = (TextView) view.findViewById(R.id.btn_next_text);

        // Continue the pairing flow; provisioning continues unless a new device was found
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSwitchNetworkFragmentInteraction(6, provisionStep != 2, null);
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSwitchNetworkFragmentInteraction(
                            5, false, null);
                }
            }
        });

        view.findViewById(R.id.lbl_switch_network).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiver is registered before opening the system Wi-Fi settings so the
                // switch back is noticed while this screen is in the background; it is
                // unregistered on the next Wi-Fi change or in onDestroy.
                getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                FirebaseHelper.logEvent(getActivity(),"pairing_click_switch_provider_network");
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        searchingLayout = (LinearLayout) view.findViewById(R.id.ll_searching_for_device);

        foundDeviceLayout = (LinearLayout) view.findViewById(R.id.ll_found_device);
        alreadyAddedLayout = (LinearLayout) view.findViewById(R.id.ll_found_device_already_added);

        // Applies the restored provisionStep; with step 2 this hands straight over to the host.
        updateUi();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("SwitchNetworkFragment", "onDestroy");

        AppChannelManager channelManager = AppChannelManager.getInstance();
        channelManager.removeListener(appChannelListener);
        SiteManager manager = SiteManager.getInstance();
        manager.removeListener(siteListener);

        // Stops device probing and pending rechecks before the timer is cancelled, so no new work
        // is scheduled for a destroyed fragment.
        cancelProbe();

        if (timer != null) {
            timer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }

        if (getActivity() != null) {
            // The receiver may already have been unregistered by networkConnectivityChanged, or
            // never registered if the label was not tapped, so IllegalArgumentException is
            // expected here.
            try {
                getActivity().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("SwitchNetworkFragment", "Network receiver was not registered");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("SwitchNetworkFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SwitchNetworkFragment", "onResume");

        // A warning from an earlier attempt is cleared so the check below starts from a neutral
        // state.
        if (warningIcon.getVisibility() == View.VISIBLE) {
            hideWarning();
        }

        // When returning from Wi-Fi settings, the current SSID is fed into the same handler the
        // channel uses, so the search can start even if no connectivity event was delivered.
        String ssid = NetworkUtil.getWifiName(getContext());
        if(ssid!=null && !ssid.isEmpty()) {
            appChannelListener.networkConnectivityChanged(ChannelRegistry.NetworkType.WiFi, ssid);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("SwitchNetworkFragment", "onSaveInstanceState");
        outState.putInt("bundle_have_provisioned", provisionStep);
    }

    private void showMessage(String message) {
        descriptionText.setVisibility(View.VISIBLE);
        warningIcon.setVisibility(View.VISIBLE);
        descriptionText.setText(message);
        descriptionText.setGravity(Gravity.LEFT);
    }

    /**
     * Linear scan of DeviceManager's discovered list; the id must be non-null, which
     * isCurrentDevice guarantees at each call here.
     */
    private boolean isNewDevice(final String deviceId) {
        for (Profile device : DeviceManager.getInstance().getDiscoveredDevices()) {
            if (deviceId.equalsIgnoreCase(device.getGuid())) {
                Log.d("SwitchNetworkFragment", "Not new device: discovered earlier");
                return false;
            }
        }
        return true;
    }
    private boolean isCurrentDevice(final String deviceId) {
        return (deviceId != null && deviceId.equalsIgnoreCase(this.deviceId));
    }

    /**
     * A null network or a still-connecting one posts retryCheckRunnable 10 seconds later, which
     * calls back here up to the retry limit; only a connected network starts probing for the
     * device id, passing 60 to startDeviceProbing.
     */
    private void checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            Log.i("SwitchNetworkFragment", "Network is null");
            handler.postDelayed(retryCheckRunnable, 10000L);
        } else if (networkInfo.isConnected()) {
            Log.i("SwitchNetworkFragment", "Network is connected");
            ChannelRegistry.getCmpProtocol().startDeviceProbing(60, deviceId);
        } else if (networkInfo.isConnectedOrConnecting()) {
            Log.i("SwitchNetworkFragment", "Network is still connecting retrying after 10000");
            handler.postDelayed(retryCheckRunnable, 10000L);
        } else {
            Log.e("SwitchNetworkFragment", "Network status is unknown");
        }
    }
    private void updateUi() {
        // A new device hands over to the listener, an already added device shows the
        // finish button, otherwise the search view stays with the next button hidden.
        switch(provisionStep) {
            case 2:
                // provisionStep is 2 in this case, so continueProvision is always false.
                listener.onSwitchNetworkFragmentInteraction(6, provisionStep!=2,
                        null);
                break;
            case 3:
                foundDeviceLayout.setVisibility(View.GONE);
                alreadyAddedLayout.setVisibility(View.VISIBLE);
                searchingLayout.setVisibility(View.GONE);
                nextButtonText.setText(R.string.finish);
                nextButton.setVisibility(View.VISIBLE);
                break;
            default:
                foundDeviceLayout.setVisibility(View.GONE);
                alreadyAddedLayout.setVisibility(View.GONE);
                searchingLayout.setVisibility(View.VISIBLE);
                nextButtonText.setText(R.string.button_next);
                nextButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Stopping probing together with removing pending rechecks keeps a later recheck from starting
     * probing again.
     */
    private void cancelProbe() {
        ChannelRegistry.getCmpProtocol().stopDeviceProbing();
        if(handler!=null) {
            handler.removeCallbacks(retryCheckRunnable);
        }
    }

    private void hideWarning() {
        setWarning(false, -1);
    }

    /**
     * messageId is used only when visible is true; hideWarning passes -1 for it.
     */
    private void setWarning(final boolean visible, final int messageId) {
        if (visible) {
            descriptionText.setVisibility(View.VISIBLE);
            warningIcon.setVisibility(View.VISIBLE);
            descriptionText.setGravity(Gravity.LEFT);
            descriptionText.setText(messageId);
        } else {
            descriptionText.setVisibility(View.GONE);
            warningIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Handles Wi-Fi changes and probe replies reported by the channel manager.
     */
    private DefaultDeviceListener appChannelListener = new DefaultDeviceListener() {
        @Override
        public void networkConnectivityChanged(ChannelRegistry.NetworkType networkType, String ssid) {
            if (networkType != ChannelRegistry.NetworkType.WiFi) {
                return;
            }

            try{
                // Any Wi-Fi change ends the need for the broadcast receiver; unregistering one
                // that is not registered throws IllegalArgumentException, which is logged.
                getActivity().unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("SwitchNetworkFragment", e.getMessage(), e);
            }
            Log.d("SwitchNetworkFragment", "networkConnectivityChanged: now " + networkType +
                    (networkType == ChannelRegistry.NetworkType.WiFi ? " SSID: " + ssid : "") +
                    " mHaveProvisioned: " + provisionStep);

            // Only the searching step reacts; once the device is being confirmed or identified,
            // network changes are ignored.
            if (provisionStep != 0) {
                return;
            }

            if (wifiSsid.equalsIgnoreCase(ssid)) {
                // It is our home network
                if(progressBar.getVisibility()!=View.VISIBLE) {
                    // Starting only when the bar is hidden keeps a repeated event from resetting
                    // the progress and the timeout.
                    startSearch();
                }
                checkNetwork();
            } else if (DeviceAPUtil.isDeviceNetwork(ssid)) {
                // It could be device's AP if it goes into join mode

                // we are done waiting
                stopSearch();
                hideWarning();
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                // we are done waiting
                stopSearch();
                // Must come after stopSearch, whose hideWarning would otherwise clear this
                // warning.
                setWarning(true, R.string.onboard_warning_wrong_network);

                nextButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void deviceRespondedToProbe(final String probeId, final String deviceId, final boolean isSiteMember, final DeviceListener.OtaState otaState) {
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d("SwitchNetworkFragment", "The activity is not there any more");
                return;
            }

            // Probe replies may arrive off the main thread, so the provisionStep checks and view
            // changes run on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only handle the discovered devices if it is discovered in step 0
                    if(provisionStep!=0)
                        return;

                    if (isCurrentDevice(deviceId)) {
                            // Three outcomes: a site member moves to step 1 and requests site
                            // config; a device not yet discovered requests details with the step
                            // unchanged; a device already discovered in this search does nothing.
                            if(isSiteMember) {
                                Log.d("SwitchNetworkFragment", "deviceRespondedToProbe: isSiteMember is true. " +
                                        "Now requesting an updated site config to verify it is in the site " + deviceId);
                                // The device reports site membership, but the local site config might not be updated yet
                                cancelProbe();
                                provisionStep = 1;
                                // The answer reaches siteListener.siteConfig, which acts only
                                // while provisionStep is 1.
                                controller.requestSiteConfig(siteId);
                            } else if (isNewDevice(deviceId)) {
                                Log.d("SwitchNetworkFragment", "deviceRespondedToProbe: This is a new device.  Requesting details for deviceId = " + deviceId);
                                // Device is not in config yet. This is just a double check
                                controller.requestDeviceDetails(deviceId);
                            }
                    }
                }
            });
        }
    };

    /**
     * Receives cloud answers to the requests made through controller.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter(){
        @Override
        public void deviceDetails(final String requestId, final String serviceTag, final String deviceId,
                                  final String commonName, final String version, final String model,
                                  final String encryptionKey, final String orderNumber, final String part,
                                  final String hardware, final String software, final String date,
                                  final String address) {

            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d("SwitchNetworkFragment", "The activity is not there any more");
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only handle the discovered devices if it is discovered in step 0
                    if(provisionStep!=0)
                        return;

                    // Details for other devices, or for one already recorded in this search, are
                    // ignored, so duplicate answers add one profile only.
                    if (isCurrentDevice(deviceId)) {
                        if(isNewDevice(deviceId)) {
                            Profile profile = new Profile(deviceId);
                            profile.setProfileId(commonName);
                            // The version string is parsed as a float and truncated, so "2.7"
                            // becomes 2.
                            profile.setProfileVersion((int)Float.valueOf(version).floatValue());
                            profile.setPrimaryData(encryptionKey);
                            DeviceManager.getInstance().addDiscoveredDevice(profile);

                            // If new device get identified then we can stop the search
                            stopSearch();
                            cancelProbe();
                            // Setting step 2 before updateUi makes it hand over to the host with
                            // continueProvision false.
                            provisionStep = 2;
                            updateUi();
                        }
                    }
                }
            });
        }

        @Override
        public void siteConfig(final Site2 config) {
            // Configs for other sites are dropped before any other check.
            if(!config.getGuid().equalsIgnoreCase(siteId))
                return;

            Log.d("SwitchNetworkFragment", "Received site config: " + config);

            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d("SwitchNetworkFragment", "The activity is not there any more");
                return;
            }

            // Only a config requested after a site-member probe reply is used; in any other step
            // it is ignored.
            if (provisionStep != 1) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Site site = SiteManager.getInstance().getSite(siteId);
                    if (site != null) {
                        // Going back to step 0 lets deviceDetails, which acts only in step 0,
                        // accept the answer to this request.
                        if(site.getHomeDevice(deviceId)==null) {
                            // It is unlikely, but treat as a new device
                            Log.d("SwitchNetworkFragment", "Received site config but device wasn't present!  Treating this as a new discovery. Request device details now.");
                            provisionStep = 0;
                            controller.requestDeviceDetails(deviceId);
                        } else {
                            // If the site has no configuration yet, the step stays 1 and the next
                            // siteConfig call checks again.
                            if (site.getSiteConfiguration() != null) {
                                Log.d("SwitchNetworkFragment", "Received site config and the device is present.  We're done.");
                                cancelProbe();
                                provisionStep = 3;
                                stopSearch();
                                updateUi();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Runs on the Timer thread once a second and only posts progressRunnable to the handler, so
     * the progress bar is updated on the UI thread.
     */
    private class ProbeTask extends TimerTask {
        @Override
        public void run() {
            handler.post(progressRunnable);
        }
    }

    Runnable retryCheckRunnable = new Runnable() {
        @Override
        public void run() {
            retryCount++;
            // Runs 1 to 5 call checkNetwork; after that the count only grows and nothing posts
            // this runnable again, which ends the retry chain.
            if (retryCount <= 5L) {
                checkNetwork();
            }
        }
    };

    Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Whole seconds elapsed; integer division drops the fraction, so 1999 ms counts as 1.
            long timeElapsed = ((System.currentTimeMillis() - startTime) / (1000));
            // Maps 60 seconds onto 0 to 100, matching the timeout: 30 s gives 30*100/60 = 50 and
            // 60 s gives 100. The cast applies to timeElapsed before the multiplication.
            int progress = (int) timeElapsed * 100 / 60;
            progressBar.setProgress(progress);
        }
    };

    /**
     * Posted on progressBar 60 seconds after a search starts and removed by stopSearch; a hidden
     * bar means the search already ended, so the timeout does nothing.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(progressBar==null || progressBar.getVisibility()!=View.VISIBLE) {
                return;
            }

            stopSearch();

            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d("SwitchNetworkFragment", "Timeout: the fragment is not there anymore.");
                return;
            }

            // Shows the warning icon with left-aligned text like setWarning, but with a ready
            // string.
            showMessage(getString(R.string.message_unable_to_connect));
        }
    };

    /**
     * Implemented by the host activity; the back button sends action 5, while the next button and
     * updateUi send action 6.
     */
    public interface Listener {
        void onSwitchNetworkFragmentInteraction(final int action, final boolean continueProvision, final String device);
        void onHandleHomeWiFiConnected();
    }
}
