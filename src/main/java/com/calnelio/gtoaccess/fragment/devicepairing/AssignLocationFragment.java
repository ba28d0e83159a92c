/*
 * Finishes pairing a discovered device: it names the device, attaches a location record, sends the
 * updated site configuration to the cloud and then reports back to the host. newInstance supplies
 * the SSID, site id, default device name and BSSID. The BSSID is turned into a UUID that serves as
 * the location's guid, so saving the same device again updates its location instead of adding
 * another. While the fragment is resumed, siteListener watches incoming site configurations and
 * saves again if the device is still missing, up to three times, after which a failure layout
 * replaces the form. A wifi receiver, also registered only while resumed, updates the SSID label
 * and the signal icon.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.callback.CloudCallbackAdapter;
import api.callback.ChannelRegistry;
import api.callback.SiteManagementProtocol;
import api.callback.UuidUtil;

import app.api.site.ContactInfo;
import app.api.site.Maintenance;
import app.api.site.Profile;
import app.api.site.Site2;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class AssignLocationFragment extends BaseLoggedInFragment {

    // the fragment initialization parameters,
    private static final String ARG_WIFI_SSID = "wifi_ssid";
    private static final String ARG_SITE_ID = "site_id";
    private static final String ARG_DEVICE_NAME = "device_name";
    private static final String ARG_DEVICE_BSSID = "device_bssid";
    /**
     * Saved-state keys, so that skipLocation and retryCount survive recreation of the fragment.
     */
    private static final String BUNDLE_SKIP_LOCATION = "bundle_skip_location";
    private static final String BUNDLE_RETRY_COUNT = "bundle_retry_count";

    /**
     * With this at 3, automatic resaves happen while retryCount is 0, 1 and 2; at 3 the failure
     * layout is shown instead.
     */
    private static final int MAX_RETRY_ATTEMPT = 3;

    private String wifiSsid;
    private String siteId;
    private String deviceName;
    private String deviceBssid;
    /**
     * Derived from deviceBssid in onCreate and used as the guid of the ContactInfo, which makes
     * location matching in saveLocation stable for one BSSID.
     */
    private String deviceKey;
    private boolean skipLocation;
    // Views
    private WifiStateReceiver wifiReceiver;
    private LinearLayout assignLayout;
    private LinearLayout failedLayout;
    private TextView networkSsidLabel;
    private EditText deviceNameInput;
    private EditText locationNameInput;
    private EditText addressInput;
    private EditText cityInput;
    private EditText stateInput;
    private EditText postalCodeInput;
    private Spinner countrySpinner;


    private ProgressBar progressBar;
    private LinearLayout nextButton;

    // Other Variables
    private boolean deviceAdded;  // Used to return to caller
    private AssignLocationListener listener;
    private SiteManagementProtocol siteRepository;
    private List<String> countries = new ArrayList<>();
    /**
     * Both are positions in countries; the state and postal hints change only when the selection
     * moves to or from defaultCountry.
     */
    private int selectedCountry;
    private int defaultCountry;
    private AlertDialog waitDialog = null;
    private TextView networkNameView;
    private ImageView wifiLevelIcon;
    /**
     * Counts automatic resaves made by siteListener; the next button resets it to zero.
     */
    private int retryCount = 0;

    public AssignLocationFragment() {
    }


    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @return A new instance of fragment AssignLocationFragment.
     */
    public static AssignLocationFragment newInstance(final String wifiSsid, final String id, final String name, final String bssid) {
        AssignLocationFragment fragment = new AssignLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WIFI_SSID, wifiSsid);
        args.putString(ARG_SITE_ID, id);
        args.putString(ARG_DEVICE_NAME, name);
        args.putString(ARG_DEVICE_BSSID, bssid);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            listener = (AssignLocationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unregisters what onResume registered, so cloud callbacks and wifi broadcasts only arrive
        // while the fragment is resumed.
        SiteManager.getInstance().removeListener(siteListener);
        if (wifiReceiver != null) {
            getActivity().unregisterReceiver(wifiReceiver);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        SiteManager.getInstance().addListener(siteListener);
        // The receiver is created once and registered again on each resume, which pairs with the
        // unregister in onPause.
        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        getActivity().registerReceiver(wifiReceiver, filter);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_SKIP_LOCATION, skipLocation);
        outState.putInt(BUNDLE_RETRY_COUNT, retryCount);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            wifiSsid = getArguments().getString(ARG_WIFI_SSID);
            siteId = getArguments().getString(ARG_SITE_ID);
            deviceName = getArguments().getString(ARG_DEVICE_NAME);
            deviceBssid = getArguments().getString(ARG_DEVICE_BSSID);
        }

        // A missing BSSID is replaced by the current time plus a random number, so the derived key
        // is unique for this pairing and will not match an existing location.
        if (deviceBssid == null || deviceBssid.isEmpty()) {
            deviceBssid = System.currentTimeMillis() + "_" + Math.random();
        }
        this.deviceKey = UuidUtil.nameToUuid(deviceBssid);

        countries = UiUtil.getCountries(getContext());
        defaultCountry = UiUtil.getDefaultCountryPosition(getContext(), countries);
        selectedCountry = defaultCountry;

        siteRepository = ChannelRegistry.getSmpProtocol();

        // retryCount is restored before onCreateView, whose updateViewVisibility call then shows
        // the failure layout again if the limit had already been reached.
        if (savedInstanceState != null) {
            skipLocation = savedInstanceState.getBoolean(BUNDLE_SKIP_LOCATION);
            retryCount = savedInstanceState.getInt(BUNDLE_RETRY_COUNT);
        }
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FirebaseHelper.logEvent(getActivity(), "pairing_view_assign_location_input");
    }


    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_assign_location, container, false);
        networkSsidLabel = view.findViewById(R.id.lbl_network_ssid);
        wifiLevelIcon = view.findViewById(R.id.iv_wifi_level);

        networkNameView = view.findViewById(R.id.txt_network_name);
        networkNameView.setText(wifiSsid);

        deviceNameInput = view.findViewById(R.id.txt_device_name);
        deviceNameInput.addTextChangedListener(new LocationTextWatcher(deviceNameInput));

        locationNameInput = view.findViewById(R.id.dlv_location_name);
        locationNameInput.addTextChangedListener(new LocationTextWatcher(locationNameInput));

        countrySpinner = view.findViewById(R.id.sp_country);

        addressInput = view.findViewById(R.id.txt_address);
        addressInput.addTextChangedListener(new LocationTextWatcher(addressInput));

        cityInput = view.findViewById(R.id.txt_city);
        cityInput.addTextChangedListener(new LocationTextWatcher(cityInput));

        stateInput = view.findViewById(R.id.txt_state);
        stateInput.addTextChangedListener(new LocationTextWatcher(stateInput));

        postalCodeInput = view.findViewById(R.id.txt_postal_code);
        postalCodeInput.addTextChangedListener(new LocationTextWatcher(postalCodeInput));

        // Init Spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, countries);
        adapter.setDropDownViewResource(R.layout.spinner_item_sub_menu);
        countrySpinner.setAdapter(adapter);
        selectedCountry = defaultCountry;
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: with defaultCountry 0, moving from 0 to 5 refreshes hints, and 5 back
                // to 0 does too, but 5 to 7 only updates selectedCountry.
                int oldSelection = selectedCountry;
                if (position != selectedCountry) {
                    selectedCountry = position;

                    if (oldSelection == defaultCountry || position == defaultCountry) {
                        updateHints();  // Refresh field hints if we are or changing to or from default country
                        updateNextButton();
                    }
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });

        nextButton = view.findViewById(R.id.btn_ok);
        TextView nextButtonTextView = view.findViewById(R.id.tv_btn_ok);
        nextButtonTextView.setText(getString(R.string.button_next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirebaseHelper.logEvent(getActivity(), "pairing_click_finish_assign_location");
                // A manual save resets the counter, so each press of next allows three fresh
                // automatic resaves.
                retryCount = 0;
                skipLocation = false;
                saveLocation(skipLocation);
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Action code 1 tells the host to go back; the third argument is false here.
                if (listener != null) {
                    // 1: go back
                    listener.onAssignLocationFragmentInteraction(1, deviceName, false);
                }
            }
        });


        progressBar = view.findViewById(R.id.pb_progress);
        failedLayout = view.findViewById(R.id.ll_failed_to_add);
        assignLayout = view.findViewById(R.id.ll_assign_location);

        // Update views
        countrySpinner.setSelection(selectedCountry);
        updateHints();
        updateViewVisibility();

        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    private void updateHints() {
        if (selectedCountry == defaultCountry) {
            // Show state and zip
            stateInput.setHint(R.string.state);
            postalCodeInput.setHint(R.string.zip_code);
        }
        else {
            // Show Province and Postal Code
            stateInput.setHint(R.string.province);
            postalCodeInput.setHint(R.string.postal_code);
        }
    }


    private void updateViewVisibility() {
        // Both layouts read the same check, so exactly one of the form and the failure message is
        // visible.
        failedLayout.setVisibility(isRetryLimitReached() ? View.VISIBLE : View.GONE);
        assignLayout.setVisibility(isRetryLimitReached() ? View.GONE : View.VISIBLE);
    }


    /**
     * Does nothing when no usable site exists, and shows a dialog and returns when offline;
     * otherwise it updates the site configuration in memory, sends it and opens the wait dialog.
     * The result arrives later through siteListener.
     */
    private void saveLocation(final boolean skipLocation) {
        // A blank input falls back to deviceName, which is the argument at first and the last
        // saved name after a save.
        String name = deviceNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            name = deviceName;
        }

        Site site = SiteManager.getInstance().getSite(siteId);
        // A missing or dummy site is replaced by the first known site; with no sites the save
        // silently stops.
        if (site == null || site.isDummySite()) {
            if (SiteManager.getInstance().getNumSites() <= 0) {
                return;
            }
            site = SiteManager.getInstance().getSite(0);
        }

        // Check network connection
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_no_network_connection).setPositiveButton(R.string.button_ok, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    }).show();
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.INVISIBLE);

        final Site2 siteConfig = site.getSiteConfiguration();
        // Only the first discovered device is paired; the discovered list must not be empty, or
        // get(0) throws.
        Profile profile = DeviceManager.getInstance().getDiscoveredDevices().get(0);

        // If profile is found in site, then overwrite it with the discovered device
        final Profile currentProfile = siteConfig.findDevice(profile.getGuid());
        // Matching by guid means a repeated save replaces the device's profile rather than adding
        // a second copy.
        if (currentProfile != null) {
            siteConfig.replaceDevice(currentProfile, profile);
        }
        else {
            siteConfig.getDevices().add(profile);
        }

        // Add a device name if one is not provided
        if (TextUtils.isEmpty(name)) {
            List<String> defaultDeviceNames = ChannelRegistry.getAcpProtocol().splitDeviceConfig(profile.getPrimaryData());
            if (defaultDeviceNames != null && defaultDeviceNames.size() > 0) {
                if (defaultDeviceNames.get(0).equalsIgnoreCase("GDO")) {
                    name = "Garage Door";
                }
                else {
                    name = defaultDeviceNames.get(0);
                }
            }
        }
        // Stored so that resaves from siteListener and the final host callback use the same name.
        deviceName = name;

        // Set the device name from the text field, or the default name chosen above
        profile.setName(name);
        profile.setMaintenance(new Maintenance());
        // The guid comes from deviceKey, so every save for one BSSID produces a location with the
        // same guid.
        ContactInfo contact = new ContactInfo(deviceKey);

        // Save the wifi ssid
        contact.setContactName(wifiSsid);

        // Save the location info
        if (!skipLocation) {
            // Form fields are stored in ContactInfo slots by position: city in email, state in
            // website, postal code in phone, and the country name in note.
            contact.setName(locationNameInput.getText().toString().trim());
            contact.setContactAddress(addressInput.getText().toString().trim());
            contact.setContactEmail(cityInput.getText().toString().trim());
            contact.setContactWebsite(stateInput.getText().toString().trim());
            contact.setContactPhone(postalCodeInput.getText().toString().trim());
            contact.setContactNote(countries.get(selectedCountry));

            // Save the wifi ssid
            contact.setContactName(wifiSsid);
        }

        // Associate the device with the contact info
        profile.setSiteLocationId(contact.getGuid());

        // Now check if the location exists
        // If so, update it with the new info.  If not, just stick it in the list (this way we don't duplicate any locations)
        List<ContactInfo> contacts = siteConfig.getLocations();

        // Guids are compared without regard to case. Example: contacts [A, K] with contact guid k
        // gives index 1, and that entry is replaced unless skipLocation is set; with no match the
        // contact is appended.
        int index = -1;
        for (int i = 0; i < contacts.size(); i++) {
            if (contact.getGuid().equalsIgnoreCase(contacts.get(i).getGuid())) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            // If user didn't skip location and contact already exists, update it with the new info
            if (!skipLocation) {
                contacts.set(index, contact);
            }
        }
        else {
            // No matching contact, just stick it in the list
            contacts.add(contact);
        }
        // The whole configuration is sent; whether the device was kept is checked later in
        // siteListener.siteConfig.
        siteRepository.updateSiteConfig(siteConfig);

        showWaitDialog();
    }


    private void hideProgress() {
        // Skips UI work when the activity is gone or finishing.
        if ((getActivity() == null) || (getActivity().isFinishing())) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }


    private void showWaitDialog() {

        UiUtil.hideKeyboard(getContext());
        // The dialog is not cancelable, so the user cannot dismiss it until the posted runnable
        // runs.
        waitDialog = new AlertDialog.Builder(getActivity()).create();
        waitDialog.setMessage(getString(R.string.pairing_wait_message));
        waitDialog.setCancelable(false);
        waitDialog.show();

        // With a delay of 0 the runnable runs on a later pass of the main loop, then hides
        // progress, dismisses the dialog and reports action 2 with the saved name.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                waitDialog.dismiss();
                if (listener != null) {
                    FirebaseHelper.logEvent(getActivity(), "pairing_state_assign_location_success");
                    // 2: location assigned
                    listener.onAssignLocationFragmentInteraction(2, deviceName, deviceAdded);
                }
            }
        }, 0);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface AssignLocationListener {

        /**
         * action is 1 for back and 2 for location assigned; the third argument receives
         * deviceAdded on success and false on back.
         */
        void onAssignLocationFragmentInteraction(final int action, final String deviceName, final boolean fromBackPressed);
    }

    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {

        @Override
        public void siteConfig(final Site2 site) {
            // Configurations for other sites are ignored.
            if (!site.getGuid().equalsIgnoreCase(siteId)) {
                return;
            }

            final Activity activity = getActivity();
            if ((activity != null) && !activity.isFinishing()) {
                // The work moves to the UI thread because it touches views and may call
                // saveLocation.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry if the site configuration does not contain the device yet
                        final Profile profile = DeviceManager.getInstance().getDiscoveredDevices().get(0);
                        String deviceId = profile.getGuid();
                        Site site = SiteManager.getInstance().getSite(siteId);
                        if (site != null) {
                            // Look up the device using the id
                            if (site.getHomeDevice(deviceId) == null) {
                                if (!isRetryLimitReached()) {
                                    // Cloud could not save assignments properly. Retrying to recover from error
                                    saveLocation(skipLocation);
                                    retryCount++;
                                }
                                else {
                                    // Cloud could not save assignments properly.
                                    FirebaseHelper.logEvent(getActivity(), "pairing_error_assign_location_fail");
                                    hideProgress();
                                    if (waitDialog != null && waitDialog.isShowing()) {
                                        waitDialog.dismiss();
                                    }
                                    updateViewVisibility();
                                }
                            }
                        }
                    }
                });
            }
            else {
                // When the activity is gone, only the wait dialog is dismissed; no retry is made.
                if (waitDialog != null && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
            }
        }
    };

    // return if reached maximum limit to retry saving assignments on cloud
    private boolean isRetryLimitReached() {
        return (retryCount >= MAX_RETRY_ATTEMPT);
    }

    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For wifi networks the label shows the current SSID and the icon shows the signal
            // level; for any other network type the label is cleared.
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    // Display the network SSID
                    networkSsidLabel.setText(NetworkUtil.getWifiName(getActivity()));
                    int resourceId;
                    int level = NetworkUtil.getWifiLevel(getActivity());
                    // The level is used directly as an index, so it must be within the bounds of
                    // GtoApplication.WIFI_ICONS.
                    resourceId = GtoApplication.WIFI_ICONS[level];
                    wifiLevelIcon.setImageResource(resourceId);
                }
                else {
                    networkSsidLabel.setText("");
                }
            }
        }
    }


    /**
     * The view passed to the constructor is not used; every edit only re-evaluates the next
     * button.
     */
    private class LocationTextWatcher implements TextWatcher {

        private LocationTextWatcher(View view) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }


        @Override
        public void afterTextChanged(Editable s) {
            updateNextButton(); // Show or hide button based on if any text fields changed

        }
    }


    private void updateNextButton() {
        // Next is visible if the device name or location name has text, or if all four address
        // fields are filled. Example: address, city and state filled with an empty postal code and
        // no names hides the button.
        boolean showNext = (!TextUtils.isEmpty(deviceNameInput.getText().toString()) || !TextUtils.isEmpty(locationNameInput.getText().toString())
                || (!TextUtils.isEmpty(addressInput.getText().toString())
                && !TextUtils.isEmpty(cityInput.getText().toString())
                && !TextUtils.isEmpty(stateInput.getText().toString())
                && !TextUtils.isEmpty(postalCodeInput.getText().toString())));
        nextButton.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);
    }

}
