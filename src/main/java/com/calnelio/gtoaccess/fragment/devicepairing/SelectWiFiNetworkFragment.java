/*
 * Shows the nearby 2.4 GHz Wi-Fi networks as a selectable list during device pairing and hands the
 * chosen SSID and AccessPoint to the hosting activity. Scan-result and signal-strength broadcasts
 * call refreshList, which runs three steps in order. First, collectScanResults merges raw scan
 * results into a cache keyed by BSSID. Next, updateAccessPoints turns them into AccessPoint
 * objects, reusing earlier instances. Last, the adapter's row lists are rebuilt and
 * updateSelection re-checks the previously chosen SSID. The receiver and WiFiScanner are started
 * in onResume and released in onPause, and onResume empties the scan caches so each visit builds
 * its list from new scans. The chosen SSID survives recreation through the saved bundle or,
 * failing that, the static lastSelectedSsid.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.api.config.EnvironmentConfig;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.model.AccessPoint;
import com.calnelio.gtoaccess.util.DeviceAPUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.WiFiScanner;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The hosting activity must implement OnFragmentInteractionListener; onAttach throws a
 * ClassCastException otherwise.
 */
public class SelectWiFiNetworkFragment extends BaseLoggedInFragment {

    /**
     * Static, so it outlives this fragment instance. onCreate uses it when state is restored and
     * the saved bundle holds no SSID.
     */
    private static String lastSelectedSsid = "";

    /**
     * Set in onAttach and cleared in onDetach, so both button handlers check it for null before
     * calling.
     */
    private OnFragmentInteractionListener listener;

    /**
     * Stays invisible until a network row is chosen or updateSelection finds the remembered SSID
     * in a refreshed list.
     */
    private LinearLayout nextButton;
    private AccessPointAdapter adapter;
    private ListView listView;
    private WifiManager wifiManager;

    /**
     * Built in onCreate with six Wi-Fi actions, though wifiReceiver rebuilds the list for only two
     * of them.
     */
    private IntentFilter intentFilter;

    /**
     * Null means nothing is selected, and updateSelection then does nothing; it is cleared when a
     * refresh no longer contains the SSID.
     */
    private String selectedSsid;

    /**
     * updateSelection repoints this at the new instance with the same SSID after each refresh, so
     * Next passes the current object.
     */
    private @Nullable AccessPoint selectedAccessPoint;

    /**
     * Shared list that is only read or replaced inside synchronized blocks on itself; other code
     * works on copies from getAccessPointsCopy.
     */
    private final ArrayList<AccessPoint> accessPoints = new ArrayList<>();

    /**
     * Created in onResume or after a permission grant, then paused and dropped in onPause.
     */
    private @Nullable WiFiScanner wifiScanner;

    /**
     * Maps each BSSID to the scanCycle in which it was last seen; kept keyed in step with
     * scanResults and pruned together with it.
     */
    private HashMap<String, Integer> scanCounts = new HashMap<>();
    private HashMap<String, ScanResult> scanResults = new HashMap<>();
    /**
     * Counts calls to collectScanResults since onResume last reset it to 0.
     */
    private Integer scanCycle = 0;

    /**
     * Clears only the visible state; callers that must forget the choice also null selectedSsid
     * and selectedAccessPoint.
     */
    private void resetSelection() {
        nextButton.setVisibility(View.INVISIBLE);
        listView.clearChoices();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the live values view of scanResults, not a copy, so the caller must finish iterating
     * before the next call changes the map.
     */
    private Collection<ScanResult> collectScanResults() {
        // Incremented before the permission check, so a failed read still moves the cycle forward
        // and ages every cached entry.
        scanCycle++;

        final List<ScanResult> results;
        try {
            // The platform throws SecurityException here when the app lacks permission to read
            // scan results.
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            // Not permitted to get scan results.
            scanResults.clear();
            // The cache is emptied so no networks seen before the denial remain, and the now-empty
            // values view is returned.
            return scanResults.values(); // return empty list
        }
        if (results == null) {
            // A null read leaves the cache untouched, so the list keeps showing the networks from
            // earlier cycles.
            return scanResults.values(); // return unmodified list
        }

        // add or replace the current scanned BSSIDs in the scanResults HashMap.  keep a HashMap of the scan number (scanCycle) when we've seen them.
        for (final ScanResult result : results) {
            // Keyed by BSSID, so radios sharing an SSID stay separate entries, and a newer scan
            // replaces that radio's older ScanResult.
            scanResults.put(result.BSSID, result);
            scanCounts.put(result.BSSID, scanCycle);
        }

        // delete BSSIDs not seen in the last 3 scanCycles.
        if (scanCycle > 3) {
            // Example: at scanCycle 5 the threshold is 2, so a BSSID last seen in cycle 2 stays
            // and one last seen in cycle 1 is dropped.
            Integer threshold = (scanCycle - 3);

            // An explicit iterator is used so entries can be removed with i.remove during the loop
            // without a ConcurrentModificationException.
            Iterator i = scanCounts.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry resEntry = (Map.Entry)i.next();
                if ((Integer)resEntry.getValue() < threshold) {
                    ScanResult deadResult = scanResults.get(resEntry.getKey());
                    // Removing the same key from both maps keeps scanResults and scanCounts
                    // holding the same BSSIDs.
                    scanResults.remove(resEntry.getKey());
                    i.remove();
                }
            }
        }

        return scanResults.values();
    }

    /**
     * Groups several values under one key; get returns an immutable empty list for unknown keys,
     * so callers may loop over it without a null check but must not add to it.
     */
    private static class MultiValueMap<K, V> {
        final private HashMap<K, List<V>> map = new HashMap<>();

        List<V> get(K key) {
            final List<V> list = map.get(key);
            return list == null ? Collections.<V>emptyList() : list;
        }

        void put(K key, V val) {
            final List<V> list = map.get(key);
            if (list == null) {
                // A new key gets its own small list, created and stored before the first value
                // goes in.
                final List<V> newList = new ArrayList<>(3);
                map.put(key, newList);
                newList.add(val);
            } else {
                list.add(val);
            }
        }
    }

    /**
     * Searches the cached copy linearly; a match is removed so a later scan result cannot claim
     * the same instance, and is updated with the new result. Without a match a new AccessPoint is
     * built, so instances persist across refreshes.
     */
    private AccessPoint findOrCreateAccessPoint(ScanResult result, List<AccessPoint> cached) {
        final int NUM = cached.size();
        for (int i = 0; i < NUM; i++) {
            if (cached.get(i).matches(result)) {
                AccessPoint accessPoint = cached.remove(i);
                accessPoint.update(result);
                return accessPoint;
            }
        }
        return new AccessPoint(result);
    }

    public static SelectWiFiNetworkFragment newInstance() {
        return new SelectWiFiNetworkFragment();
    }

    public SelectWiFiNetworkFragment() {
    }

    /**
     * Dispatches on the row type the adapter assigned: 0 is the Wi-Fi-disabled row, 1 the
     * empty-list message and 2 a network. isEnabled returns false for type 1, so ListView normally
     * delivers no click for it.
     */
    private void onItemSelected(final int position) {
        final int itemType = adapter.getItemViewType(position);

        switch (itemType) {
            case 0:
                // this is the "turn on wifi" button
                Toast.makeText(getActivity(), R.string.turning_wifi_on, Toast.LENGTH_LONG).show();
                // The list is not rebuilt here; it changes once a scan-results or RSSI broadcast
                // calls refreshList.
                wifiManager.setWifiEnabled(true);
                break;

            case 1:
                // this is the "no wifi networks in list" message
                break;

            case 2:
                // this is an access point
                Object point = adapter.getPoint(position);
                // Type 2 rows always hold an AccessPoint in accessPointItems; the type check
                // guards the cast.
                if((point != null) && (point instanceof AccessPoint)) {
                    AccessPoint apPoint = (AccessPoint) point;
                    selectedSsid = apPoint.getSSIDStr();
                    selectedAccessPoint = apPoint;
                    nextButton.setVisibility(View.VISIBLE);
                }
                break;

            default: // should never happen, but just in case...
                break;
        }
    }

    /**
     * Runtime permissions exist only from API 23, so earlier versions return at once. Both
     * requests use code 4, so onRequestPermissionsResult treats either grant the same way, and two
     * requests go out in a row when both groups are missing.
     */
    private void requestWifiPermissions() {
        if (Build.VERSION.SDK_INT < 23 /* Build.VERSION_CODES.M*/ ) {
            return;
        }
        if ((getActivity().checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE}, 4);
        }
        if ((getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                || (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 4);
        }
    }

    /**
     * The order matters: the access points are rebuilt before the copy is taken, and the adapter
     * is repopulated and notified before updateSelection, so the checked index refers to rows that
     * already exist.
     */
    private void refreshList() {
        updateAccessPoints();
        final List<AccessPoint> copy = getAccessPointsCopy();
        adapter.populate(copy);
        adapter.notifyDataSetChanged();
        updateSelection(copy);
    }

    /**
     * The loop index equals the adapter row because populate adds one row per access point in list
     * order. Example: for a copy [A, B, C] with "B" selected, selectedIndex ends at 1 and row 1 is
     * checked. A miss clears both the visible check and the stored selection.
     */
    private void updateSelection(final List<AccessPoint> copy) {
        if (selectedSsid != null) {
            int selectedIndex = 0;
            boolean rowFound = false;
            for (final AccessPoint accessPoint : copy) {
                if ((accessPoint.getSSIDStr() != null) && accessPoint.getSSIDStr().equals(selectedSsid)) {
                    rowFound = true;

                    selectedAccessPoint = accessPoint;
                    break;
                }
                selectedIndex++;
            }
            if (rowFound) {
                Log.d("SelectWiFiNetworkFragmt", "updateSelection:  SSID " + selectedSsid + " was found at position " + selectedIndex);
                listView.setItemChecked(selectedIndex, true);
                nextButton.setVisibility(View.VISIBLE);
            } else {
                Log.d("SelectWiFiNetworkFragmt", "updateSelection:  SSID " + selectedSsid + " was not found.  Clearing selection");
                resetSelection();

                selectedSsid = null;
                selectedAccessPoint = null;
            }
        }

    }

    /**
     * @return a copy of the current list of access points
     */
    public List<AccessPoint> getAccessPointsCopy() {
        // Copying under the lock keeps callers from seeing a half-swapped list while
        // updateAccessPoints replaces the contents.
        synchronized (accessPoints) {
            return new ArrayList<>(accessPoints);
        }
    }

    /**
     * Rebuilds the shared list from the cached scan results. It clears config on the previous
     * instances, drops hidden, ad-hoc, device and 5 GHz networks, and lets existing entries with
     * the same SSID absorb each result. Remaining results reuse or create AccessPoints. The sorted
     * result then replaces the field under the lock.
     */
    public void updateAccessPoints() {
        final List<AccessPoint> cached = getAccessPointsCopy();

        // This local shadows the field; the field changes only in the synchronized swap at the
        // end.
        final ArrayList<AccessPoint> accessPoints = new ArrayList<>();

        // Reused instances are reset first, so no earlier configuration carries into this refresh.
        for (AccessPoint accessPoint : cached)
            accessPoint.clearConfig();


        // Scoped to this call, so SSID grouping starts empty on every refresh.
        final MultiValueMap<String, AccessPoint> apMap = new MultiValueMap<>();
        final Collection<ScanResult> results = collectScanResults();

        if (results != null) {
            for (final ScanResult result : results) {
                // Ignore hidden, ad-hoc and device networks.
                if (result.SSID == null || result.SSID.length() == 0
                        || result.capabilities.contains("[IBSS]")
                        || DeviceAPUtil.isDeviceNetwork(AccessPoint.removeDoubleQuotes(result.SSID))) {
                    continue;
                }

                // don't add 5GHz networks, only the 2.4GHz ones
                if (NetworkUtil.is5GHz(result.frequency)) {
                    continue;
                }

                boolean found = false;
                // An AccessPoint already built in this pass gets the first chance to take the
                // result; update returning true means it did and no new entry is made.
                for (AccessPoint accessPoint : apMap.get(result.SSID)) {
                    if (accessPoint.update(result)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Reusing the cached instance keeps object identity stable across refreshes
                    // for rows that are still present.
                    AccessPoint accessPoint = findOrCreateAccessPoint(result, cached);
                    accessPoints.add(accessPoint);
                    apMap.put(accessPoint.getSSIDStr(), accessPoint);
                }
            }
        }


        // Order follows AccessPoint's natural ordering, which sets the row order in the adapter
        // and the indices used by updateSelection.
        Collections.sort(accessPoints);

        // look up each of the original access points in the updated list.
        for (AccessPoint accessPointOld : this.accessPoints) {
            if (accessPointOld.getSSIDStr() == null) {
                continue;
            }

            final String testSsid = accessPointOld.getSSIDStr();
            for (AccessPoint accessPointNew : accessPoints) {
                if ((accessPointNew.getSSIDStr() != null) && accessPointNew.getSSIDStr().equals(testSsid)) {
                    break;
                }
            }
        }

        // Clear and addAll happen inside one lock, so getAccessPointsCopy sees either the old list
        // or the new one.
        synchronized (this.accessPoints) {
            this.accessPoints.clear();
            this.accessPoints.addAll(accessPoints);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SelectWiFiNetworkFragmt", "onCreate");
        // The WifiManager is taken from the application context rather than the activity.
        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(null != wifiScanner) {
            wifiScanner.setWiFiManager(getContext(), wifiManager);
        }
        // Six actions are registered, but wifiReceiver only acts on scan results and RSSI changes;
        // the rest are only logged.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        // A restored instance starts with empty caches. The bundle SSID read here is used, and
        // lastSelectedSsid only when the bundle holds none.
        if (savedInstanceState != null) {
            selectedSsid = savedInstanceState.getString("ssid");
            accessPoints.clear();
            scanCounts.clear();
            scanResults.clear();

            if (selectedSsid == null) {
                selectedSsid = lastSelectedSsid;  // use the SSID remembered when Next was tapped
            }
        }
        // Always cleared here; updateSelection sets it again from the SSID once the list is built.
        selectedAccessPoint = null;
        Log.d("SelectWiFiNetworkFragmt", "OnCreate:  mCurrentSsid is " + selectedSsid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_wifi_network, container, false);

        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setVisibility(View.INVISIBLE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Remembered statically so a recreated instance whose bundle has no SSID can
                    // fall back to it in onCreate.
                    lastSelectedSsid = selectedSsid;
                    listener.onSelectWiFiNetworkFragmentInteraction(OnFragmentInteractionListener.ID_DATA_ENTRY, selectedSsid, selectedAccessPoint);
                }
            }
        });

        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Back carries no selection, so both the SSID and the access point are passed
                    // as null.
                    listener.onSelectWiFiNetworkFragmentInteraction(OnFragmentInteractionListener.ID_BACK, null, null);
                }
            }
        });

        // make the web link tappable and underlined
        {
            TextView textView = (TextView) view.findViewById(R.id.select_wifi_network_web_link);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the support URL of the current environment configuration in whatever
                    // app handles ACTION_VIEW.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().supportUrl)));
                }
            });
        }

        // Runs before permissions are requested, so on a first visit it may find no results and
        // the adapter shows only the empty-list row.
        updateAccessPoints();
        final List<AccessPoint> copy = getAccessPointsCopy();

        // The adapter is created once per view; later refreshes repopulate it instead of replacing
        // it.
        adapter = new AccessPointAdapter(getActivity(), wifiManager, copy);
        listView = view.findViewById(R.id.lv_networks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentAdapterView, View parentView, int position, long id) {
                Log.d("SelectWiFiNetworkFragmt", "onItemClick: position = " + position);
                onItemSelected(position);
            }
        });

        // Re-checks a restored SSID against the first list so a selection carried across
        // recreation shows right away.
        updateSelection(copy);

        // Asked after the view exists; a grant leads to refreshList and a forced scan in
        // onRequestPermissionsResult.
        requestWifiPermissions();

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
        Log.d("SelectWiFiNetworkFragmt", "onPause");
        // Pairs with registerReceiver in onResume, so no broadcasts reach the list while paused.
        getActivity().unregisterReceiver(wifiReceiver);

        // The scanner is paused and dropped, and onResume creates a fresh one.
        if (null != wifiScanner) {
            wifiScanner.pause();
            wifiScanner = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any denied entry stops here with no refresh; an empty grantResults array passes the loop
        // and triggers the refresh.
        if (requestCode == 4) {
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // Rerun whole load cycle now that we have permission
            refreshList();
            if (null == wifiScanner) {
                // Creates a scanner when onPause has dropped the previous one or onResume has not
                // yet created one.
                wifiScanner = new WiFiScanner(getContext(), wifiManager);
            }
            wifiScanner.forceScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("SelectWiFiNetworkFragmt", "onResume");
        nextButton.setVisibility(View.INVISIBLE);

        // Clears the checked row but keeps selectedSsid, so the next refresh can check it again.
        resetSelection();


        // Emptying both caches and zeroing scanCycle means networks seen before the pause do not
        // linger, and pruning starts over once more than three cycles have run.
        scanResults.clear();
        scanCounts.clear();
        scanCycle = 0;

        // Registered each resume and unregistered each pause, keeping the receiver's lifetime tied
        // to the visible fragment.
        getActivity().registerReceiver(wifiReceiver, intentFilter);

        if (null == wifiScanner) {
            wifiScanner = new WiFiScanner(getContext(), wifiManager);
        }
        wifiScanner.resume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d("SelectWiFiNetworkFragmt", "onSaveInstanceState");

        // Only a non-empty SSID is saved; otherwise onCreate falls back to lastSelectedSsid.
        if ((selectedSsid != null) && !selectedSsid.isEmpty()) {
            outState.putString("ssid", selectedSsid);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs the analytics event each time the view is created.
        FirebaseHelper.logEvent(getActivity(), "pairing_view_wifi_list");
    }

    /**
     * ID_BACK is sent with null SSID and access point; ID_DATA_ENTRY carries the current
     * selection.
     */
    public interface OnFragmentInteractionListener {
        int ID_BACK = 1;
        int ID_DATA_ENTRY = 2;

        void onSelectWiFiNetworkFragmentInteraction(int id, String ssid, @Nullable AccessPoint accessPointRecord);
    }

    // adapter for the listview
    private class AccessPointAdapter extends BaseAdapter {
        // data
        private List<Integer> itemTypes = new ArrayList<>(); //no wifi, no wifi networks in list, network ap
        /**
         * Together with itemTypes and the lists below, these are parallel lists indexed by row
         * position; populate appends to all of them once per row, so they always have the same
         * length.
         */
        private List<String> titles = new ArrayList<>();
        private List<String> subtitles = new ArrayList<>();
        private List<Integer> subtitleColors = new ArrayList<>();
        private List<Integer> icons = new ArrayList<>();
        private List<Object> accessPointItems = new ArrayList<>();

        private LayoutInflater inflater;

        // wifi manager - needed to determine wifi state
        private WifiManager wifiManager;

        private Context context;

        /**
         * Level 1 gets the fair color, levels 0 and -1 the weak color, and any other level the
         * normal text color.
         */
        private final int weakSignalColor;
        private final int fairSignalColor;
        private final int textColor;

        /**
         * ListView Adapter Constructor
         *
         * @param wifiManager wifi manager - needed to determine wifi state
         * @param fillData    fill the UI with data
         */
        public AccessPointAdapter(Context context, WifiManager wifiManager, final List<AccessPoint> fillData) {
            // The inflater and string lookups use the context passed in, while the colors below
            // come from the fragment's own context, so the fragment must be attached.
            this.inflater = LayoutInflater.from(context);
            this.wifiManager = wifiManager;
            this.context = context;

            weakSignalColor = ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(), R.color.password_strength_weak);
            fairSignalColor = ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(), R.color.edit_text_focused_underline);
            textColor = ContextCompat.getColor(SelectWiFiNetworkFragment.this.getContext(), R.color.text);

            populate(fillData);
        }


        /**
         * Populate data structures in this Adapter from List of AccessPoints
         * @param accessPoints  List of Access Points
         */
        private void populate(final List<AccessPoint> accessPoints) {
            // Example: with Wi-Fi on and three networks there are three type 2 rows; with none
            // there is one type 1 row; with Wi-Fi off there is one type 0 row whatever the list
            // holds.
            this.itemTypes.clear();
            this.accessPointItems.clear();

            this.titles.clear();
            this.subtitles.clear();
            this.subtitleColors.clear();
            this.icons.clear();

            // Wi-Fi state is read when the rows are built, so it takes the next populate for an
            // enable or disable to show.
            if (this.wifiManager.isWifiEnabled()) {
                int entries = 0;

                for (AccessPoint accessPoint : accessPoints) {
                    itemTypes.add(2);
                    titles.add(accessPoint.getSSIDStr());

                    // The subtitle and its color depend on the signal level; for other levels the
                    // connected string may be null or empty, which getView draws as a name-only
                    // row.
                    switch (accessPoint.getLevel()) {
                        case 1:
                            subtitles.add(context.getString(R.string.weak_wifi_signal));
                            subtitleColors.add(fairSignalColor);
                            break;

                        case 0:
                        case -1:
                            subtitles.add(context.getString(R.string.very_weak_wifi_signal));
                            subtitleColors.add(weakSignalColor);
                            break;

                        default:
                            subtitles.add(accessPoint.getConnectedString());
                            subtitleColors.add(textColor);
                    }

                    icons.add(accessPoint.getWifiIcon());
                    accessPointItems.add(accessPoint);

                    entries++;
                }

                if (entries == 0) {
                    // no entries in list
                    itemTypes.add(1);
                    titles.add(context.getString(R.string.no_wifi_networks_in_list));
                    // A null subtitle is harmless because type 1 rows show only the single message
                    // line.
                    subtitles.add(null);
                    subtitleColors.add(textColor);
                    // Placeholder that keeps icons aligned with the other lists; type 0 and 1 rows
                    // never set an image from it.
                    icons.add(0);
                    accessPointItems.add(null);
                }
            } else {
                // wifi is disabled
                itemTypes.add(0);
                titles.add(context.getString(R.string.wifi_disabled));
                subtitles.add(context.getString(R.string.wifi_tap_to_enable));
                subtitleColors.add(textColor);
                icons.add(0);
                accessPointItems.add(null);
            }
        }


        /**
         * Caches the row's child views in the row tag so recycled rows skip the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView messageText;

            LinearLayout nameLayout;
            TextView nameText;
            TextView subnameText;

            ImageView iconView;
        }

        /**
         * Set the visibility of UI elements
         *
         * @param holder      view holder
         * @param hasMessage  true for a simple message display
         * @param hasTwoLines true for 2 lines of text
         * @param hasIcon     true to display an icon
         */
        private void setRowVisibility(ViewHolder holder, boolean hasMessage, boolean hasTwoLines, boolean hasIcon){
            // messageText serves single-line rows and nameLayout two-line rows; every bind sets
            // all three flags because recycled rows keep their last visibility.
            if (hasMessage) {
                holder.messageText.setVisibility(View.VISIBLE);
            } else {
                holder.messageText.setVisibility(View.GONE);
            }

            if (hasTwoLines) {
                holder.nameLayout.setVisibility(View.VISIBLE);
            } else {
                holder.nameLayout.setVisibility(View.GONE);
            }

            if (hasIcon) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
        }

        /**
         * Returns null for type 0 and 1 rows, which hold no access point.
         */
        Object getPoint(int position) {
            return accessPointItems.get(position);
        }

        /*
         * BaseAdapter Overrides
         */

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns, here 0 to 2, or ListView's recycling
            // can break.
            return 3;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the row title, not the AccessPoint; getPoint gives the access point.
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the Wi-Fi-disabled row and network rows can be clicked; the empty-list message
            // cannot.
            final int itemViewType = itemTypes.get(position);

            switch(itemViewType) {
                case 0:
                case 2:
                    return true;

                default:
                    return false;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

             // All three row types share one layout, so any recycled view can be rebound once the
             // visibility is reset.
             if (convertView == null) {
                 convertView = inflater.inflate(R.layout.wifi_list_item, null);

                 holder = new ViewHolder();
                 holder.messageText = convertView.findViewById(R.id.txt_text);
                 holder.nameLayout = convertView.findViewById(R.id.ll_name);
                 holder.nameText = convertView.findViewById(R.id.txt_name);
                 holder.subnameText = convertView.findViewById(R.id.txt_subname);
                 holder.iconView = convertView.findViewById(R.id.iv_icon);

                 convertView.setTag(holder);
               } else {
                 holder = (ViewHolder) convertView.getTag();
             }

            final int itemViewType = this.getItemViewType(position);

            switch(itemViewType){
                case 0:
                    // this is the "turn on wifi" button
                    setRowVisibility(holder, false, true, true);

                    holder.nameText.setText(titles.get(position));
                    holder.subnameText.setText(subtitles.get(position));
                    holder.subnameText.setTextColor(subtitleColors.get(position));
                    break;

                case 1:
                    setRowVisibility(holder, true, false, false);
                    holder.messageText.setText(titles.get(position)); // "no wifi networks in list"
                    break;

                case 2:
                    // this is an access point

                    if ((subtitles.get(position) != null) && !subtitles.get(position).isEmpty()) {
                        // name with subtitle
                        setRowVisibility(holder, false, true, true);

                        holder.nameText.setText(titles.get(position));
                        holder.subnameText.setText(subtitles.get(position));
                        holder.subnameText.setTextColor(subtitleColors.get(position));
                    } else {
                        // name only
                        setRowVisibility(holder, true, false, true);
                        holder.messageText.setText(titles.get(position));
                    }

                    // Only network rows set an image from the icons list.
                    holder.iconView.setImageResource(icons.get(position));
                    break;

                default:
                    break;
            }

            return convertView;
        }

    } // end AccessPointAdapter class


    /**
     * Only scan-results and RSSI broadcasts rebuild the list; it runs only while registered, from
     * onResume to onPause.
     */
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SelectWiFiNetworkFragmt", "BroadcastReceiver:  onReceive " + intent.getAction());
            final String action = intent.getAction();

            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                refreshList();
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                refreshList();
            }
        }
    };


}
