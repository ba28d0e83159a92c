/*
 * Sends a new SSID and password to a group of devices, then records which network location each
 * device belongs to in the site configuration. onCreate finds the site configuration from the
 * first device, looks up each device's profile, and finds the location that the first device
 * points to. Pressing update locks the form, clears the result lists and sends a WPA2 provision
 * request to each device. provisionListener, registered between onResume and onPause, records each
 * success on the UI thread. saveNetwork runs when the number of results reaches the number of
 * devices, or when the 60-second timeout fires. It links the devices that succeeded to a location
 * whose contact name equals the SSID, saves the configuration and reports the names of succeeded
 * and failed devices to the host.
 */
package com.calnelio.gtoaccess.fragment.managenetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.site.ContactInfo;
import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.ConnectionManager;
import api.callback.DefaultDeviceListener;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UpdateNetworkFragment extends BaseLoggedInFragment {

    private static final String TAG = "UpdateNetworkFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_SSID = "wifi_ssid";
    private static final String ARG_DEVICE_IDS = "device_ids";

    private String ssid;
    private ArrayList<String> deviceIds;

    private UpdateNetworkListener listener;

    private TextView descriptionView;
    private EditText ssidEditText;
    private EditText passwordEditText;
    private Button updateButton;

    /**
     * Toggled by the show label; decides whether the password is drawn as plain text or masked.
     */
    private boolean passwordVisible;

    private ProgressBar progressBar;

    private SiteManagementProtocol repository;

    /**
     * Stays null when no site is found. saveNetwork then skips all location handling and the save.
     */
    private Site2 siteConfiguration;
    /**
     * The location the first device points to; saveNetwork uses it as a template for a new
     * location.
     */
    private ContactInfo siteLocation;
    /**
     * Lines up index for index with deviceIds and holds whatever getHomeDevice returned for each
     * id.
     */
    private ArrayList<Profile> homeDevices;

    /**
     * Acts only while the progress bar is showing. It unlocks the form first, then saves with
     * whatever results have arrived; devices with no result are counted as failed.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                hideProgress();

                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    Log.d(TAG, "Timeout: finishing with whatever success/fails that we have received.");
                    saveNetwork();
                } else {
                    Log.d(TAG, "Timeout: the fragment is not there anymore.");
                }
            }
        }
    };

    /**
     * Removing before posting keeps at most one timeout pending. The delay is 60 × 1000 = 60,000
     * ms.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.removeCallbacks(timeoutRunnable);
        progressBar.postDelayed(timeoutRunnable, 60 * 1000);

        descriptionView.setEnabled(false);
        ssidEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        updateButton.setEnabled(false);
    }

    public void hideProgress() {
        // The guards let this be called after the activity is gone, or before the views exist,
        // without touching views.
        if (getActivity() != null && !getActivity().isFinishing() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.removeCallbacks(timeoutRunnable);

            descriptionView.setEnabled(true);
            ssidEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            updateButton.setEnabled(true);
        }
    }

    /**
     * Records each device that reports success. The lists are changed only on the UI thread, which
     * is also the thread the click handler uses to clear them.
     */
    private DefaultDeviceListener provisionListener = new DefaultDeviceListener() {

        @Override
        public void deviceProvisionResult(final String deviceId, String ssid) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        successDeviceIds.add(deviceId);

                        Log.d(TAG, "deviceProvisionResult:  " + failedDeviceIds.size() + " failed.  "
                                + successDeviceIds.size() + " suceeded.  "
                                + deviceIds.size() + " total to process.");

                        // With 3 devices, two successes give 0 + 2 = 2, so it keeps waiting; the
                        // third success makes 3 and the network is saved.
                        if (failedDeviceIds.size() + successDeviceIds.size() == deviceIds.size()) {
                            // All devices have been processed.
                            saveNetwork();
                        }
                    }
                });
            } else {
                Log.d(TAG, "The activity is not there any more");
            }
        }
    };

    private List<String> successDeviceIds = new ArrayList<>();
    private List<String> failedDeviceIds = new ArrayList<>();

    public static UpdateNetworkFragment newInstance(String ssid, List<String> deviceIds) {
        // Copies the list into the arguments, so later changes to the caller's list do not reach
        // the fragment.
        ArrayList<String> deviceIdsCopy = new ArrayList<>(deviceIds);
        UpdateNetworkFragment fragment = new UpdateNetworkFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SSID, ssid);
        args.putStringArrayList(ARG_DEVICE_IDS, deviceIdsCopy);
        fragment.setArguments(args);
        return fragment;
    }

    public UpdateNetworkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ssid = getArguments().getString(ARG_SSID);
            deviceIds = getArguments().getStringArrayList(ARG_DEVICE_IDS);
            // homeDevices is created only here, where arguments exist.
            homeDevices = new ArrayList<>();

            SiteManager siteManager = SiteManager.getInstance();
            Site site = null;
            if (siteManager != null) {
                // The first device id decides which site, and so which configuration, is edited.
                site = siteManager.getSiteFromDeviceId(deviceIds.get(0));
            }

            if (deviceIds.size() > 0 && site != null) {
                siteConfiguration = site.getSiteConfiguration();
            }

            if (siteManager != null) {
                for (String deviceId: deviceIds) {
                    Profile device = siteManager.getHomeDevice(deviceId);
                    homeDevices.add(device);
                }
            }

            repository = ChannelRegistry.getSmpProtocol();

            // Get the location(contactInfo) that the device is associated to
            if(homeDevices.size() > 0 && siteConfiguration != null){

                // Takes the first location whose guid matches the first device's location id,
                // compared without regard to case.
                for (ContactInfo location: siteConfiguration.getLocations()) {
                    if (location.getGuid().equalsIgnoreCase(homeDevices.get(0).getSiteLocationId())) {
                        siteLocation = location;
                        break;
                    }
                }
            }

        } else {
            ssid = "";
            deviceIds = new ArrayList<>();
        }
        // onAttach has already run, so the host can switch its title to update-network mode.
        if (listener != null) {
            listener.onUpdateNetworkTitleInteraction(
                    UpdateNetworkListener.TITLE_MODE_UPDATE_NETWORK);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update_network, container, false);

        descriptionView = view.findViewById(R.id.lbl_description);
        descriptionView.setText(R.string.message_update_network);

        ssidEditText = view.findViewById(R.id.txt_ssid);
        // The SSID is filled in before the watcher is attached, so this prefill does not trigger
        // the watcher.
        ssidEditText.setText(ssid);
        ssidEditText.addTextChangedListener(new CredentialsTextWatcher(ssidEditText));
        passwordEditText = view.findViewById(R.id.txt_password);
        passwordEditText.addTextChangedListener(new CredentialsTextWatcher(passwordEditText));
        final TextView showLabel = view.findViewById(R.id.lbl_show);
        showLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                passwordVisible = !passwordVisible;
                if (passwordVisible) {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    showLabel.setText(getString(R.string.hide_password));
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showLabel.setText(getString(R.string.show_password));
                }
                // Puts the cursor after the last character once the input type has changed.
                passwordEditText.setSelection(passwordEditText.getText().length());
            }
        });

        updateButton = view.findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The SSID is trimmed but the password is sent exactly as typed, spaces included.
                String ssid = ssidEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString();
                showProgress();
                // Clears the results after locking the form but before any request goes out, so
                // results from an earlier press are not counted.
                failedDeviceIds.clear();
                successDeviceIds.clear();
                // Each device gets its own provision request with WPA2 security. Successes come
                // back one by one through provisionListener.
                for (String deviceId: deviceIds) {
                    Log.d(TAG, "Sending the updated SSID and password to " + deviceId);
                    ((ChannelRegistry) null).getCmpProtocol().provisionDevice(deviceId, ssid, password, ConnectionManager.SecurityType.WPA2);
                }
            }
        });

        // The progress bar is assigned last; the null checks in hideProgress, onPause and onResume
        // rely on that.
        progressBar = view.findViewById(R.id.pb_progress);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UpdateNetworkListener fails at attach time with a
            // ClassCastException.
            listener = (UpdateNetworkListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // Resets the host's title before teardown, while the listener is still attached.
        if (listener != null) {
            listener.onUpdateNetworkTitleInteraction(UpdateNetworkListener.TITLE_MODE_NORMAL);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if (progressBar != null) {
            // Pausing cancels the pending timeout; it is posted again on resume while the update is
            // in progress.
            progressBar.removeCallbacks(timeoutRunnable);
        }
        // Paired with addListener in onResume, so provision results are received only while the
        // fragment is resumed.
        AppChannelManager.getInstance().removeListener(provisionListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AppChannelManager.getInstance().addListener(provisionListener);
        // A resumed update gets a fresh full 60 seconds, not what was left of the old timer.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.removeCallbacks(timeoutRunnable);
            progressBar.postDelayed(timeoutRunnable, 60 * 1000);
        }
    }

    /**
     * Keeps the button enabled only when both fields hold text. The edited field is trimmed but
     * the other field is checked as is, so a password of only spaces counts as present when the
     * SSID is edited.
     */
    private class CredentialsTextWatcher implements TextWatcher {

        private View view;

        private CredentialsTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // When both SSID and password have contents, enable update button
            String input = s.toString().trim();
            // The view id tells which field changed, and so which other field must also be
            // non-empty.
            switch (view.getId()) {
                case R.id.txt_password:
                    if (TextUtils.isEmpty(input) || TextUtils.isEmpty(ssidEditText.getText().toString())) {
                        updateButton.setEnabled(false);
                    } else {
                        updateButton.setEnabled(true);
                    }
                    break;
                case R.id.txt_ssid:
                    if (TextUtils.isEmpty(input) || TextUtils.isEmpty(passwordEditText.getText().toString())) {
                        updateButton.setEnabled(false);
                    } else {
                        updateButton.setEnabled(true);
                    }
                    break;
            }
        }
    }

    // Called when all devices have been processed or the update timed out
    private void saveNetwork() {
        // Reads the fields again, not the values that were sent; they stay locked while the update
        // is in progress.
        String ssid = ssidEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        List<String> successDeviceNames = new ArrayList<>();
        List<String> failedDeviceNames = new ArrayList<>();

        // Copy of the current location, used when no location matches the SSID
        ContactInfo newContactInfo = new ContactInfo(UUID.randomUUID().toString());
        // The copy takes every field of the current location and only gets a new random guid.
        if (siteLocation != null) {
            newContactInfo.setContactWebsite(siteLocation.getContactWebsite());
            newContactInfo.setContactEmail(siteLocation.getContactEmail());
            newContactInfo.setName(siteLocation.getName());
            newContactInfo.setContactPhone(siteLocation.getContactPhone());
            newContactInfo.setContactAddress(siteLocation.getContactAddress());
            newContactInfo.setContactName(siteLocation.getContactName());
            newContactInfo.setContactNote(siteLocation.getContactNote());
        }
        ContactInfo contactInfo = newContactInfo;
        boolean isNewContact = false;
        // Looks for a location whose contact name equals the SSID exactly, with case counting. The
        // first match is reused and sets isNewContact.
        if (siteConfiguration != null) {
            for (ContactInfo info: siteConfiguration.getLocations()) {
                if(ssid.equals(info.getContactName())) {
                    contactInfo = info;
                    isNewContact = true;
                    break;
                }
            }
        }

        // With no match, the copy is added and given the SSID as its contact name, so a later save
        // with the same SSID finds and reuses it.
        if(!isNewContact && siteConfiguration != null){
            // This SSID is new, so create a new entry.
            siteConfiguration.getLocations().add(contactInfo);
            contactInfo.setContactName(ssid);
        }

        // Points each device that succeeded at the chosen location's guid and collects its display
        // name.
        for (String deviceId : successDeviceIds) {
            // Save association between the provisioned device and the new site location name(SSID).
            String name = SiteManager.getInstance().getDeviceName(deviceId);
            Profile device = SiteManager.getInstance().getHomeDevice(deviceId);
            device.setSiteLocationId(contactInfo.getGuid());
            successDeviceNames.add(name);
        }

        for (String deviceId : failedDeviceIds) {
            String name = SiteManager.getInstance().getDeviceName(deviceId);
            failedDeviceNames.add(name);
        }

        // If some devices have been found out of range, let's consider them failed.
        for (String deviceId : deviceIds) {
            if (!failedDeviceIds.contains(deviceId) && !successDeviceIds.contains(deviceId)) {
                String name = SiteManager.getInstance().getDeviceName(deviceId);
                failedDeviceNames.add(name);
            }
        }

        // Save edit
        if (siteConfiguration != null) {
            // Sends the whole configuration, including any location added above.
            repository.updateSiteConfig(siteConfiguration);
        }
        if (listener != null) {
            // The first argument is true when the entered SSID equals the one passed in the
            // arguments; for example, arguments "Home" and entered "Home" give true.
            listener.onUpdateNetworkFragmentInteraction(this.ssid.equals(ssid), ssid, password,
                    successDeviceNames, failedDeviceNames);
        }
    }

    public interface UpdateNetworkListener {

        /**
         * Title modes passed to onUpdateNetworkTitleInteraction. Normal is sent from onDestroy,
         * update-network from onCreate.
         */
        int TITLE_MODE_NORMAL = 0;
        int TITLE_MODE_UPDATE_NETWORK = 1;

        void onUpdateNetworkFragmentInteraction(boolean update, String ssid, String password,
                                                List<String> successDeviceName,
                                                List<String> failedDeviceNames);

        void onUpdateNetworkTitleInteraction(int mode);
    }
}
