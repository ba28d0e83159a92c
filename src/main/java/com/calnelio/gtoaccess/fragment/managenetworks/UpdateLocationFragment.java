/*
 * Edits the street address of the site location shared by a group of devices found on one Wi-Fi
 * BSSID, then sends the changed site configuration. onCreate looks up the site and location from
 * the first device id; if there is no location, it creates one with a guid computed from the
 * BSSID. onCreateView fills the form from that location and wires up the country spinner and the
 * update button. Pressing update copies the fields back into the location, points the other
 * devices at it, locks the form and sends the whole site configuration. The form unlocks when a
 * config for this site comes back through the listener registered between onResume and onPause.
 */
package com.calnelio.gtoaccess.fragment.managenetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import app.api.site.ContactInfo;
import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;
import api.callback.UuidUtil;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateLocationFragment extends BaseLoggedInFragment {

    private static final String TAG = "UpdateLocationFragment";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_BSSID = "wifi_bssid";
    private static final String ARG_DEVICE_IDS = "device_ids";

    private String bssid;
    /**
     * The first id picks the site and the location; every later id is re-pointed to that location
     * in updateDeviceCountry.
     */
    private ArrayList<String> deviceIds;

    private UpdateLocationListener listener;

    private EditText nameEditText;
    private Spinner countrySpinner;
    private EditText addressEditText;
    private EditText cityEditText;
    private EditText stateEditText;
    private EditText postalCodeEditText;
    private Button updateButton;
    private ProgressBar progressBar;

    private List<String> countries = new ArrayList<>();
    /**
     * Index into countries for the spinner's current choice; saveLocation stores the country name
     * found at this index.
     */
    private int selectedCountryPosition;
    /**
     * Index of the default country; choosing it shows state and zip hints, any other choice shows
     * province and postal code.
     */
    private int defaultCountryPosition;
    /**
     * True only when onCreate had to create the location. The first update adds it to the site
     * configuration's location list and then clears the flag, so later presses do not add it
     * twice.
     */
    private boolean newLocation;

    private Site site;
    private ContactInfo siteLocation;
    private SiteManagementProtocol siteSaver;

    /**
     * Unlocks the form and tells the host that the update finished once a config for this
     * fragment's site arrives; the work is posted to the UI thread because it touches views.
     */
    private CloudCallbackAdapter siteConfigListener = new CloudCallbackAdapter() {

        @Override
        public void siteConfig(final Site2 siteConfig) {
            // Site guids are compared without regard to case. If no site was found for the device,
            // every config is dropped.
            if (site == null || !siteConfig.getGuid().equalsIgnoreCase(site.getSiteId())) {
                // Ignore configurations of other sites
                return;
            }
            Log.d(TAG, "Received site config: " + siteConfig);

            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        enableInputs();
                        if (listener != null) {
                            listener.onUpdateLocationInfoInteraction();
                        }
                    }

                });
            } else {
                Log.d(TAG, "The activity is not there any more");
            }

        }
    };

    /**
     * The progressBar check skips the work before onCreateView has run, since the views are still
     * unset then.
     */
    private void enableInputs() {
        if (getActivity() != null && !getActivity().isFinishing() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
            nameEditText.setEnabled(true);
            countrySpinner.setEnabled(true);
            addressEditText.setEnabled(true);
            cityEditText.setEnabled(true);
            stateEditText.setEnabled(true);
            postalCodeEditText.setEnabled(true);
            updateButton.setEnabled(true);
        }
    }

    /**
     * Copies the list into the arguments, so later changes to the caller's list do not reach the
     * fragment.
     */
    public static UpdateLocationFragment newInstance(String bssid, List<String> deviceIds) {
        ArrayList<String> deviceIdsCopy = new ArrayList<>(deviceIds);
        UpdateLocationFragment fragment = new UpdateLocationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BSSID, bssid);
        args.putStringArrayList(ARG_DEVICE_IDS, deviceIdsCopy);
        fragment.setArguments(args);
        return fragment;
    }

    public UpdateLocationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bssid = getArguments().getString(ARG_BSSID);
            deviceIds = getArguments().getStringArrayList(ARG_DEVICE_IDS);
        } else {
            bssid = "";
            deviceIds = new ArrayList<>();
        }
        // The arguments must hold at least one device id, because the first one decides both the
        // site and the location.
        String deviceId = deviceIds.get(0);
        site = SiteManager.getInstance().getSiteFromDeviceId(deviceId);

        siteLocation = SiteManager.getInstance().getSiteLocation(deviceId);
        if(siteLocation == null) {
            // The new location's guid is computed from the BSSID.
            String locationGuid = UuidUtil.nameToUuid(bssid);
            Log.d(TAG, "onCreate: create site location with guid: " + locationGuid);
            siteLocation = new ContactInfo(locationGuid);
            Profile device = SiteManager.getInstance().getHomeDevice(deviceId);
            if (device != null) {
                // Only the first device is linked here; the other devices are linked by
                // updateDeviceCountry when the user saves.
                device.setSiteLocationId(siteLocation.getGuid());
            }
            newLocation = true;
        }

        Log.d(TAG, "bssid: " + bssid + "  number of devices: " + deviceIds.size()
                + " site name: " + (site == null? "null" : site.getSiteName())
                + " site location: " + (siteLocation == null? "null" : siteLocation.toString()));

        countries = UiUtil.getCountries(getContext());
        defaultCountryPosition = UiUtil.getDefaultCountryPosition(getContext(), countries);
        selectedCountryPosition = defaultCountryPosition;
        siteSaver = ChannelRegistry.getSmpProtocol();

        // onAttach runs before onCreate, so the listener is already set and the host can switch
        // its title to update-location mode.
        if (listener != null) {
            listener.onUpdateLocationInfoTitleInteraction(UpdateLocationListener.TITLE_MODE_UPDATE_LOCATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update_location, container, false);

        nameEditText = view.findViewById(R.id.txt_location_name);
        // Each required field gets its own watcher, and that watcher enables or disables the
        // update button.
        nameEditText.addTextChangedListener(new RequiredFieldWatcher(nameEditText));
        countrySpinner = view.findViewById(R.id.sp_country);
        addressEditText = view.findViewById(R.id.txt_address);
        addressEditText.addTextChangedListener(new RequiredFieldWatcher(addressEditText));
        cityEditText = view.findViewById(R.id.txt_city);
        cityEditText.addTextChangedListener(new RequiredFieldWatcher(cityEditText));
        stateEditText = view.findViewById(R.id.txt_state);
        stateEditText.addTextChangedListener(new RequiredFieldWatcher(stateEditText));
        postalCodeEditText = view.findViewById(R.id.txt_postal_code);
        postalCodeEditText.addTextChangedListener(new RequiredFieldWatcher(postalCodeEditText));

        updateButton = view.findViewById(R.id.btn_update);
        if (siteLocation != null) {
            // The fields map onto ContactInfo as follows: city to contact email, state to contact
            // website, postal code to contact phone, country to contact note. saveLocation writes
            // them back the same way, so the two must change together.
            nameEditText.setText(siteLocation.getName());
            addressEditText.setText(siteLocation.getContactAddress());
            cityEditText.setText(siteLocation.getContactEmail());
            stateEditText.setText(siteLocation.getContactWebsite());
            postalCodeEditText.setText(siteLocation.getContactPhone());
            // Turns the stored country name into a spinner index, using the default position when
            // no match is found.
            selectedCountryPosition = UiUtil.getCountryPosition(getContext(), siteLocation.getContactNote(), countries, defaultCountryPosition);
        } else {
            selectedCountryPosition = defaultCountryPosition;
        }

        ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item_sub_menu, countries);
        countrySpinner.setAdapter(countryAdapter);
        // The selection is set before the listener is attached. A later onItemSelected for this
        // same position is ignored by the check below.
        countrySpinner.setSelection(selectedCountryPosition);
        updateHints();
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int position, long id) {
                Log.d(TAG, "onItemSelected position = " + position);
                int oldPosition = selectedCountryPosition;
                if (position != selectedCountryPosition) {
                    selectedCountryPosition = position;
                    // Hints change only when the choice moves to or from the default. With default
                    // 0, moving from 3 to 5 keeps the hints, but moving from 0 to 5 switches them.
                    if (oldPosition == defaultCountryPosition || position == defaultCountryPosition) {
                        updateHints();
                    }
                    // A country change alone is enough to allow an update, even if no text was
                    // edited.
                    updateButton.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing to do
            }
        });

        // The setText calls above have already fired the watchers. This line disables the button
        // again, so the form opens disabled until the user changes something.
        updateButton.setEnabled(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The location is changed and devices are re-pointed even when there is no site.
                // The config is sent only when both the site and its configuration exist.
                saveLocation();
                if (site != null && site.getSiteConfiguration() != null) {
                    disableInputs();
                    if(newLocation) {
                        site.getSiteConfiguration().getLocations().add(siteLocation);
                        newLocation = false;
                    }
                    // The inputs stay disabled until siteConfigListener receives a config for this
                    // site.
                    siteSaver.updateSiteConfig(site.getSiteConfiguration());
                }
            }
        });

        // The progress bar is assigned last, and enableInputs relies on it being null until the
        // view exists.
        progressBar = view.findViewById(R.id.pb_progress);

        return view;
    }

    private void updateHints() {
        if (selectedCountryPosition == defaultCountryPosition) {
            stateEditText.setHint(R.string.state);
            postalCodeEditText.setHint(R.string.zip_code);
        } else {
            stateEditText.setHint(R.string.province);
            postalCodeEditText.setHint(R.string.postal_code);
        }
    }

    /**
     * Has no null checks; the only caller is the update button, which exists only after
     * onCreateView.
     */
    private void disableInputs() {
        progressBar.setVisibility(View.VISIBLE);
        nameEditText.setEnabled(false);
        countrySpinner.setEnabled(false);
        addressEditText.setEnabled(false);
        cityEditText.setEnabled(false);
        stateEditText.setEnabled(false);
        postalCodeEditText.setEnabled(false);
        updateButton.setEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement UpdateLocationListener fails at attach time with a
            // ClassCastException.
            listener = (UpdateLocationListener) context;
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
        // Resets the host's title before the fragment is torn down, while the listener is still
        // attached.
        if (listener != null) {
            listener.onUpdateLocationInfoTitleInteraction(
                    UpdateLocationListener.TITLE_MODE_NORMAL);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Paired with addListener in onResume, so configs are received only while the fragment is
        // resumed.
        SiteManager.getInstance().removeListener(siteConfigListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        SiteManager.getInstance().addListener(siteConfigListener);
    }

    private void saveLocation() {
        // Update properties
        siteLocation.setName(nameEditText.getText().toString());
        siteLocation.setContactAddress(addressEditText.getText().toString());
        siteLocation.setContactEmail(cityEditText.getText().toString());
        siteLocation.setContactWebsite(stateEditText.getText().toString());
        siteLocation.setContactPhone(postalCodeEditText.getText().toString());
        // Saves the country as its display name from the countries list, not as an index.
        siteLocation.setContactNote(countries.get(selectedCountryPosition));
        // Update associated devices with the new updated contactInfo
        updateDeviceCountry(siteLocation.getGuid());
    }

    /**
     * Points every device except the first at the given location. Lists that are null or hold one
     * id return at once.
     */
    private void updateDeviceCountry(String siteLocationId){
        if (deviceIds == null || deviceIds.size() <= 1 ){
            return;
        }

        // Starts at 1 because the first device is the one the location was found from, or linked
        // to, in onCreate.
        for (int i = 1; i< deviceIds.size(); i++){
            Profile device = SiteManager.getInstance().getHomeDevice(deviceIds.get(i));
            // Writes only when the device has no location id or has a different one, compared
            // without regard to case.
            if(device != null
                    && (device.getSiteLocationId() == null
                    || !device.getSiteLocationId().equalsIgnoreCase(siteLocationId))) {
                device.setSiteLocationId(siteLocationId);
            }
        }
    }

    /**
     * The view argument is ignored. The button follows whichever field changed last: emptying city
     * disables it, then typing in name enables it again even though city is still empty.
     */
    private class RequiredFieldWatcher implements TextWatcher {

        private RequiredFieldWatcher(View view) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trimming makes a field that holds only spaces count as empty.
            String name = s.toString().trim();
            if (TextUtils.isEmpty(name)) {
                updateButton.setEnabled(false);

            } else {
                updateButton.setEnabled(true);
            }
        }
    }

    public interface UpdateLocationListener {

        /**
         * Title modes passed to onUpdateLocationInfoTitleInteraction. Normal is sent from
         * onDestroy, update-location from onCreate.
         */
        int TITLE_MODE_NORMAL = 0;
        int TITLE_MODE_UPDATE_LOCATION = 2;

        void onUpdateLocationInfoInteraction();

        void onUpdateLocationInfoTitleInteraction(int mode);
    }
}
