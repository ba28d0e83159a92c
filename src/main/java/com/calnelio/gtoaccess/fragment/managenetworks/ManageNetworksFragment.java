package com.calnelio.gtoaccess.fragment.managenetworks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.api.site.ContactInfo;
import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.AcpHandler;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.DeviceStateAdapter;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Lists the logged-in user's own devices grouped under the network (BSSID) they sit on. The list
 * is rebuilt whenever site or device state changes while the fragment is resumed.
 */
public class ManageNetworksFragment extends BaseLoggedInFragment  {
    private static final String TAG = ManageNetworksFragment.class.getSimpleName();

    /**
     * The list adapter
     */
    private NetworkListAdapter adapter;

    /**
     * The interaction listener for when a user taps on an item
     */
    private ManageNetworkListener listener;

    /**
     * This listener is used to get device details and site config callbacks.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {

        @Override
        public void deviceDetails(String ownerId, String siteId, final String deviceId,
                                  String deviceType, String deviceName, String deviceSSID,
                                  String siteLocationId, final String SSID, final String BSSID,
                                  String firmwareVersion,
                                  String profileVersion, String flags, String deviceData) {

            // Callbacks can arrive after the fragment has left its activity. Without one there is
            // no UI thread to post to, so the update is dropped.
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }

            // "Move" the device to its new seat
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Received new device info: " + " BSSID " + BSSID + ", SSID " + SSID + ", deviceId " + deviceId);
                    // Only moves a device that is already listed. A device seen here for the first
                    // time is not added until the next full rebuild.
                    adapter.moveDevice(
                            adapter.devicesByNetwork, deviceId, BSSID,
                            adapter.ssidByBssid, SSID);

                    adapter.rebuildItems(activity);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void siteConfig(final Site2 siteConfig) {

            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }

            // Rebuild the adapter content
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Updating data and notifying adapter");
                    // A new site configuration replaces the whole device map. ssidByBssid is
                    // refilled in place and keeps older entries.
                    adapter.devicesByNetwork = adapter.buildNetworkMap(adapter.ssidByBssid);
                    adapter.rebuildItems(activity);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * This is the device state listener. Just rebuild and notify the adapter.
     */
    private DeviceStateAdapter accessControlListener = new DeviceStateAdapter() {

        @Override
        public void deviceState(String friendlyName, String deviceId, long siteConfigVersion,
                                final AcpHandler.DeviceStateType state,
                                HashMap<String, List<AcpHandler.DeviceAttribute>> attributeMap) {

            final Activity activity = getActivity();

            if (activity == null || activity.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Updating data and notifying adapter");
                    // Any device state change rebuilds the device map and rows, because visibility
                    // and names may have changed.
                    adapter.devicesByNetwork = adapter.buildNetworkMap(adapter.ssidByBssid);
                    adapter.rebuildItems(activity);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    };


    public static ManageNetworksFragment newInstance() {
        return new ManageNetworksFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ManageNetworkListener, or attaching fails with
            // ClassCastException.
            listener = (ManageNetworkListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");        }

        ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");


        // Get the SMP and ACP handlers.
        ChannelRegistry.getSmpProtocol();
        ChannelRegistry.getAcpProtocol();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manage_networks, container, false);

        // This is what we will show
        ListView listView = (ListView)view.findViewById(R.id.lv_networks);

        // This is the list. Set it up and assign the adapter for the list view
        adapter = new NetworkListAdapter(getActivity());

        listView.setAdapter(adapter);
        // A tap on a network header (the only rows enabled) opens the network's update
        listView.setOnItemClickListener((parent, row, position, id) -> adapter.notifyItemSelected(position, true));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Paired with onResume, so the callbacks only touch the adapter while the fragment is
        // resumed.
        SiteManager.getInstance().removeListener(siteListener);
        AccessControlManager.getInstance().removeListener(accessControlListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        SiteManager.getInstance().addListener(siteListener);

        AccessControlManager.getInstance().addListener(accessControlListener, true);
    }

    /**
     * The interaction interface that calls back into the main activity
     */
    public interface ManageNetworkListener {
        void onManageNetworkFragmentInteraction(
                String networkOrSiteName, String networkId, List<String> deviceIds,
                boolean isBssid);
    }


    /**
     * The list adapter manages the list of networks and devices
     */
    private class NetworkListAdapter extends BaseAdapter {
        /**
         * The four item lists run in parallel: index i in each describes row i. Every row must
         * append to all four together, or getView reads mismatched entries.
         */
        private List<Integer> itemTypes = new ArrayList<>();
        private List<String> itemTexts = new ArrayList<>();
        private List<List<Integer>> itemIconIds = new ArrayList<>();
        private List<Object> itemData = new ArrayList<>();
        private LayoutInflater inflater;

        private int headerBackgroundColor, transparentColor;

        /**
         * The device ids mapped by network BSSID. There is an entry for each
         * network BSSID mapped to one or more devices.
         */
        Map<String, List<String>> devicesByNetwork;

        /**
         * This is the list of SSIDs keyed by BSSID. This is used to put the SSID
         * next to its BSSID.
         */
        Map<String, String> ssidByBssid = new HashMap<>();
        /**
         * Appends deviceId to the BSSID's list, creating the list on first use. The SSID for that
         * BSSID is overwritten every time.
         */
        private void addDevice(
                Map<String, List<String>> devicesByNetwork, String deviceId,
                String BSSID, Map<String, String> ssidByBssid, String SSID) {
            List<String> devices = devicesByNetwork.get(BSSID);
            if (devices == null) {
                devices = new ArrayList<>();
                devicesByNetwork.put(BSSID, devices);
            }
            devices.add(deviceId);

            // Add or replace the SSID
            ssidByBssid.put(BSSID, SSID);
        }

        /**
         * Notify the listener and let the hosting activity know that they
         * are interacting with the item
         * @param position
         */
        private void notifyItemSelected(int position, boolean isBssid) {

            // Call any listeners
            if (listener != null) {
                // The header text is taken from getItem, and the device list from the row's item
                // data. A row without a list gives an empty one.
                Object obj = ManageNetworksFragment.this.adapter.getItem(position);
                String itemText = "";
                if (obj != null && obj instanceof String) {
                    itemText = (String)obj;
                }

                // Now get the device list
                obj = ManageNetworksFragment.this.adapter.getItemData(position);
                List<String> deviceList;
                if (obj != null && obj instanceof List<?>) {
                    deviceList = (List<String>) obj;
                } else {
                    deviceList = new ArrayList<>();
                }

                // This is the first device on the list
                String device = null;
                if (deviceList.size() > 0) {
                    device = deviceList.get(0);
                }

                // Find the network now
                String network = findNetworkForDevice(device);

                listener.onManageNetworkFragmentInteraction(
                        itemText, network, deviceList, isBssid);
            }
        }


        /**
         * Find the network whose device list contains the given device.
         * @param device The device id to look for
         * @return The network BSSID, or null if no network holds the device
         */
        private String findNetworkForDevice(String device) {
            String name = null;

            // Returns the first match found while iterating the HashMap keys. That order is
            // unspecified if a device were listed under two networks.
            for (String networkName : devicesByNetwork.keySet()) {
                List<String> devices = devicesByNetwork.get(networkName);
                if (devices != null && devices.contains(device)) {
                    name = networkName;
                    break;
                }
            }


            return name;
        }

        /**
         * @param ssidByBssid This will be filled in here.
         * @return The map of devices by network BSSID.
         *  Create the list of networks and devices mapped
         * to those networks.
         */
        private Map<String, List<String>> buildNetworkMap(Map<String, String> ssidByBssid) {

            Map<String, List<String>> devicesByBssid = new HashMap<String, List<String>>();

            // Let's build a list of networks in the config file
            for (String siteId : SiteManager.getInstance().getSiteIds()) {

                Site site = SiteManager.getInstance().getSite(siteId);

                // Test for null or just not created
                Site2 siteConfiguration = site == null ? null : site.getSiteConfiguration();
                // Skips dummy sites, sites without a configuration and sites whose owner id
                // differs, ignoring case, from the logged-in user. Only owned sites are listed.
                if (site == null || site.isDummySite() ||
                        site.getSiteConfiguration() == null ||
                        !GtoApplication.getLoggedInUserId().equalsIgnoreCase(
                                site.getSiteConfiguration().getOwnerId())) {
                    continue;
                }

                // Set up the site's cells
                SiteManager.getInstance().initCells(site);


                // Add all the devices of the site to the network they are located on
                for (Profile device : site.getSiteConfiguration().getDevices()) {

                    // Deal only with devices that are visible to this user in this site
                    if (!site.isDeviceVisibleByUserInThisSite(device.getGuid())) {
                        continue;
                    }

                    // Look up the location
                    for (ContactInfo location : siteConfiguration.getLocations()) {
                        String BSSID = location.getGuid();
                        String SSID = location.getContactName();
                        // A location with an empty contact name is still listed, under a fixed
                        // placeholder SSID.
                        if (SSID.equalsIgnoreCase("")) {
                            SSID = "UNIDENTIFIED NETWORK";
                        }
                        // The device's location id is matched against the location BSSID without
                        // case. The map key is the device's own string. A device with no matching
                        // location is logged but not added.
                        if (device.getSiteLocationId().equalsIgnoreCase(BSSID)) {
                            addDevice(
                                    devicesByBssid, device.getGuid(), device.getSiteLocationId(),
                                    ssidByBssid, SSID);
                            break;
                        }
                    }
                    Log.d(TAG, "Add device to list '" + device.getName() +
                            "'  deviceId " + device.getGuid() + ", bssid " +
                            device.getSiteLocationId() + ".");
                }
            }


            // The map is full
            return devicesByBssid;
        }

        /**
         * This device moves from the networks it is on to the given network.
         * @param devicesByNetwork devices mapped by network id
         * @param deviceId The device id to move
         * @param BSSID The network to add the device to
         * @param ssidByBssid The SSIDs looked up by BSSID
         * @param SSID The SSID of the network associated with the BSSID
         */
        private void moveDevice(Map<String, List<String>> devicesByNetwork, String deviceId, String BSSID,
                                Map<String, String> ssidByBssid, String SSID) {

            // First we remove the device from any old networks, then we add to the
            // new one
            int removed = 0;
            // Counts how many network lists held the device. When the count is 0 nothing is added,
            // so an unknown device is never inserted here.
            for (Iterator<String> it = devicesByNetwork.keySet().iterator(); it.hasNext(); ) {
                String net = it.next();
                List<String> devices = devicesByNetwork.get(net);
                if (devices == null) {
                    continue;
                }

                // See if the device is there
                if (devices.remove(deviceId)) {
                    removed += 1;
                    if (devices.isEmpty()) {
                        it.remove();
                    }
                }
            }

            // If we did something, we are going to add it
            for (int i = 0; i < removed; i++) {
                addDevice(devicesByNetwork, deviceId, BSSID, ssidByBssid, SSID);
            }
        }


        /**
         * Builds the map and rows immediately, so the list is populated before the first callback
         * arrives.
         */
        public NetworkListAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            headerBackgroundColor =
                ContextCompat.getColor(context, R.color.sub_menu_header_background);
            transparentColor = ContextCompat.getColor(
                context, android.R.color.transparent);


            // Create the list of networks for each site
            devicesByNetwork = buildNetworkMap(ssidByBssid);

            // Generate the initial item list
            rebuildItems(context);
        }

        /**
         * Add the network header, the device header, and the devices
         * to this list with the appropriate formatting information
         * @param context  The context where the info will appear
         */
        private void rebuildItems(Context context) {

            // For now, just throw it all away and start from scratch
            itemTypes.clear();
            itemData.clear();
            itemTexts.clear();
            itemIconIds.clear();

            List<String> networkList = new ArrayList<>(devicesByNetwork.keySet());

            // Sort the networks in SSID order, but be sure to put the ones without an SSID on the end
            Collections.sort(networkList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    int result = 0;

                    String SSID1 = ssidByBssid.get(o1);
                    String SSID2 = ssidByBssid.get(o2);

                    if (SSID2 == null && SSID1 == null) {
                        result = 0;
                    } else if (SSID2 != null && SSID1 != null && SSID2.isEmpty() && SSID1.isEmpty()) {
                        result = 0;
                    } else if (SSID1 == null) {
                        result = 1;
                    } else if (SSID2 == null) {
                        result = -1;
                    } else {
                        result = SSID1.compareTo(SSID2);
                    }

                    return result;
                }
            });


            // The number of networks that actually have devices worth displaying
            int networkCount = 0;

            // This is an empty list
            List<Integer> emptyIconList = new ArrayList<>();

            // Walk through the networks
            for (String bssid : networkList) {

                // A network row needs a list in the map. Keys without one are skipped.
                List<String> devices = devicesByNetwork.get(bssid);

                // If there are no devices, there is no point in putting up a header
                if (devices == null) {
                    continue;
                }


                // Use the SSID as the network name when there is one
                String ssid = ssidByBssid.get(bssid);
                // A network with an SSID gets a type 0 header with the pin icon even when its
                // device list is empty. Its data is the device list passed on when selected.
                if (ssid != null && !ssid.isEmpty()) {
                    List<Integer> iconList = new ArrayList<>();
                    iconList.add(R.drawable.ic_communication_pin_drop_white_18dp);
                    itemTexts.add(ssid);
                    itemTypes.add(0);
                    itemIconIds.add(iconList);
                    itemData.add(devices);
                } else if (devices.isEmpty()) {
                    // No network id and no devices - at all
                    continue;
                } else {

                    // We have no SSID for this network, but there are devices
                    String networkName = bssid.isEmpty() ?
                            context.getString(R.string.unidentified_network_ssid) : bssid;
                    itemTexts.add(networkName);
                    itemTypes.add(1);
                    itemIconIds.add(emptyIconList);
                    itemData.add(devices);
                }

                networkCount++;


                // How many devices displayed for this network
                int deviceCount = 0;

                // Sort the device ids
                Collections.sort(devices, String.CASE_INSENSITIVE_ORDER);

                // Display the first level devices for this site
                for (String deviceId : devices) {

                    // Ids with no home device profile are skipped and do not count towards
                    // deviceCount.
                    Profile device = SiteManager.getInstance().getHomeDevice(deviceId);
                    if (device == null) {
                        continue;
                    }

                    List<String> nameTags = ChannelRegistry.getAcpProtocol().
                            splitDeviceConfig(device.getPrimaryData());


                    // In case the device does not have a user name
                    if (TextUtils.isEmpty(device.getName())) {
                        // Without a user-given name, the first sub-device tag becomes the row
                        // text.
                        itemTexts.add(nameTags.get(0));
                    } else {
                        itemTexts.add(device.getName());
                    }

                    // This is a device
                    itemTypes.add(2);

                    // Add the device to the item data
                    itemData.add(deviceId);

                    // Put up the icons
                    List<Integer> deviceIconList = new ArrayList<>();
                    // Icons follow the tag order. Unknown tags add no icon.
                    for (String nameTag : nameTags) {
                        if (nameTag.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())) {
                            deviceIconList.add(R.drawable.ic_gdo_black_36dp_2);
                        } else if (nameTag.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name())) {
                            deviceIconList.add(R.drawable.ic_gate_black_36dp_2);
                        } else if (nameTag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {
                            deviceIconList.add(R.drawable.ic_lightbulb_black_36dp_2);
                        } else if (nameTag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name())) {
                            deviceIconList.add(R.drawable.ic_auxbutton_black_36dp_2);
                        }
                    }
                    itemIconIds.add(deviceIconList);

                    deviceCount++;
                }

                // A network whose devices were all skipped gets a type 3 "no devices" row, with
                // null data, under its header.
                if (deviceCount == 0) {
                    // We did not have any devices displayed for this site
                    itemTexts.add(context.getString(R.string.no_devices_in_list));
                    itemIconIds.add(emptyIconList);
                    itemTypes.add(3);
                    itemData.add(null);
                }
            }

            // With no network shown at all, the list holds a single type 3 row, so it is never
            // empty.
            if (networkCount == 0) {
                // We did not have any networks displayed for this user
                itemTexts.add(context.getString(R.string.no_devices_in_list));
                itemIconIds.add(emptyIconList);
                itemTypes.add(3);
                itemData.add(null);
            }
        }

        private void setRowVisibility(
                ViewHolder viewHolder, boolean networkNameVisible, boolean nameLayoutVisible,
                boolean firstIconVisible, boolean secondIconVisible, boolean dividerVisible) {

            if (networkNameVisible) {
                viewHolder.networkNameText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.networkNameText.setVisibility(View.GONE);
            }

            if (nameLayoutVisible) {
                viewHolder.nameLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameLayout.setVisibility(View.GONE);
            }

            if (firstIconVisible) {
                viewHolder.firstIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.firstIcon.setVisibility(View.GONE);
            }

            if (secondIconVisible) {
                viewHolder.secondIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.secondIcon.setVisibility(View.GONE);
            }

            if (dividerVisible) {
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.divider.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getCount() {
            return itemTexts.size();
        }

        @Override
        public Object getItem(int position) {
            return itemTexts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        Object getItemData(int position) {
            return itemData.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Must cover the four row types 0–3 used in itemTypes so ListView recycles views per
            // type.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            boolean isEnabled = true;

            // Only SSID headers (type 0) are enabled. Device, unnamed-network and empty rows
            // cannot be selected.
            if (itemTypes.get(position) != 0) {
                isEnabled = false;
            }

            return isEnabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                // Recycled views keep their old visibility, icons and background, so every case
                // below sets all of them again.
                convertView = inflater.inflate(R.layout.manage_networks_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.divider = convertView.findViewById(R.id.v_custom_divider);

                // Find the name layout
                viewHolder.nameLayout = (LinearLayout)convertView.findViewById(R.id.ll_name);

                TextView device = (TextView) convertView.findViewById(R.id.txt_name);
                TextView location = (TextView) convertView.findViewById(R.id.txt_subtext);

                // Network header portion of this item
                viewHolder.networkNameText = (TextView) convertView.findViewById(R.id.lbl_networkname);
                viewHolder.firstIcon = (ImageView) convertView.findViewById(R.id.iv_icon_first);
                viewHolder.secondIcon = (ImageView) convertView.findViewById(R.id.iv_icon_second);


                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Types 0 and 1 are network headers, type 2 is a device and
            // type 3 is a "no devices" row
            switch (getItemViewType(position)) {
                case 0:

                    // Show the name and device icon
                    viewHolder.networkNameText.setText(itemTexts.get(position));
                    setRowVisibility(viewHolder, true, false, true, true, false);

                    // Make the background grey
                    convertView.setBackgroundColor(headerBackgroundColor);

                    // Only one icon here, the location pin

                    viewHolder.firstIcon.setImageResource(itemIconIds.get(position).get(0));

                    // Respond to the click
                    final int target = position;
                    // The pin icon of a type 0 header selects its location (a tap on the row, its
                    // network). The target position is captured at bind time.
                    final float iconSize = getResources().getDimension(R.dimen.large_margin);
                    viewHolder.firstIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notifyItemSelected(target, false);
                        }
                    });
                    break;

                case 1:
                    // Show the name only
                    viewHolder.networkNameText.setText(itemTexts.get(position));
                    setRowVisibility(viewHolder, true, false, false, false, false);

                    // Make the background grey
                    convertView.setBackgroundColor(headerBackgroundColor);
                    break;

                case 2:
                    // We show the divider here as long as the item does not follow a network header
                    boolean hasDivider = false;
                    if (position >= 1) {
                        // A device row directly under a header (type 0 or 1) shows no divider.
                        // Later device rows do.
                        if (!(getItemViewType(position - 1) == 0 ||
                                getItemViewType(position - 1) == 1)) {
                            hasDivider = true;
                        }
                    }

                    // Show the name and device icons, hide the name layout
                    setRowVisibility(viewHolder, true, false, itemIconIds.get(position).size() > 0,
                            itemIconIds.get(position).size() > 1, hasDivider);

                    // Make the background transparent
                    convertView.setBackgroundColor(transparentColor);

                    viewHolder.networkNameText.setText(itemTexts.get(position));

                    List<Integer> iconResourceIds = itemIconIds.get(position);
                    // With two or more icons, the first view shows the second entry and the second
                    // view the first. Entries past the second are not shown.
                    if (iconResourceIds.size() == 1) {
                        viewHolder.firstIcon.setImageResource(iconResourceIds.get(0));
                    } else if (iconResourceIds.size() > 1) {
                        viewHolder.firstIcon.setImageResource(iconResourceIds.get(1));
                        viewHolder.secondIcon.setImageResource(iconResourceIds.get(0));
                    }
                    break;

                case 3:
                    // Show the name only
                    viewHolder.networkNameText.setText(itemTexts.get(position));
                    setRowVisibility(viewHolder, true, false, false, false, false);

                    // Make the background transparent
                    convertView.setBackgroundColor(transparentColor);
                    break;
            }

            // Return the view
            return convertView;
        }

        /**
         * Holds the views of one list row
         */
        class ViewHolder {
            View divider;
            LinearLayout nameLayout;
            TextView networkNameText;
            ImageView firstIcon;
            ImageView secondIcon;
        }
    }
}
