/*
 * Shows and operates one device of a site inside a single RecyclerView whose adapter builds the
 * device, activity, technical-info and removal rows. Which rows appear depends on boolean intent
 * extras, and switching bottom tabs relaunches this same activity with other extras. Listeners for
 * device state, event history, channel status and site configuration are added in onResume and
 * removed in onPause; each ignores callbacks for other sites or devices and hands its work to the
 * UI thread. State updates flow into the site's CellData and then to the bound CellView and status
 * text. A double tap sends an operation and arms 20 s state and 40 s operation timeouts on the
 * cell view. Renaming and removing the device both edit the site configuration and send it back
 * through siteConfigManager.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.DefaultDeviceListener;
import api.callback.DefaultHistoryListener;
import api.callback.DeviceListener.ResetReason;
import api.callback.DeviceStateAdapter;
import api.callback.EventReportService;
import api.callback.EventReportService.EventReport;
import api.callback.SiteManagementProtocol;
import app.device.Device;
import app.device.GarageDoor;
import app.device.MultiDevice;
import app.device.SubDevice;
import app.api.site.Profile;
import app.api.site.Site2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calnelio.gtoaccess.adapter.DeviceViewRecyclerAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.DeviceViewDialogFragment;
import com.calnelio.gtoaccess.dialog.NoPermissionToOperateDeviceFragment;
import com.calnelio.gtoaccess.dialog.SelectDeviceTypeDialogFragment;
import com.calnelio.gtoaccess.dialog.UlLockoutDialogFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.util.NetworkUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for controlling a single device of a site, showing its connected devices, recent
 * activity and technical info.
 */
public class DeviceViewActivity extends BaseLoggedInFragmentActivity implements
        CellView.OnTapListener,
        SelectDeviceTypeDialogFragment.OnFragmentInteractionListener,
        DeviceViewDialogFragment.OnFragmentInteractionListener,
        DeviceViewRecyclerAdapter.OnBuildInfoListener,
        DeviceViewRecyclerAdapter.OnCellInitListener,
        CellView.OnCellViewListener,
        CellData.UlLockoutListener {

    /**
     * Intent extra keys. onCreate reads all of them and handleBottomNavigationItem writes them
     * when it relaunches this activity for the other tab.
     */
    public static final String SITE_ID = "site_id";
    public static final String DEVICE_ID = "device_id";
    public static final String IS_LANDING_PAGE = "landing_page";
    public static final String IS_DEVICES = "devices";
    public static final String IS_ACTIVITIES = "activities";
    public static final String IS_TECH_INFO = "tech_info";
    public static final String IS_DEVICE_INFO = "device_info";
    public static final String IS_REMOVE_BUTTON = "remove_button";

    private static final String TAG = "DeviceViewActivity";
    /**
     * Created once in the first onResume and then reused; it is registered on every onResume and
     * unregistered on every onPause, so at most one registration is active at a time.
     */
    private WifiStateReceiver wifiReceiver;
    private ImageView vacationModeIcon;
    private ImageView vacationInfoIcon;
    private ImageView wifiLevelIcon;
    private TextView deviceNameLabel;
    private ImageView editNameIcon;
    private LinearLayout deviceNameLayout;
    private EditText deviceNameEdit;
    private ProgressBar progressBar;

    private RecyclerView deviceRecyclerView;
    private DeviceViewRecyclerAdapter adapter;

    /**
     * These initial values are replaced in onCreate. There only the devices tab and the remove
     * button default to true when their extra is absent; activities, tech info and device info
     * default to false.
     */
    private boolean showDevicesTab = true,
            showActivitiesTab = true,
            showTechInfo = true,
            showDeviceInfo = true,
            showRemoveButton = true;

    /**
     * Replaced by applySiteConfig on every resume and on every matching configuration; it becomes
     * null when SiteManager no longer knows the site.
     */
    private Site site;
    private String siteId;
    /**
     * Profile of the shown device in the current site. applySiteConfig swaps it for the new
     * profile, and a null result means the device was removed from the site.
     */
    private Profile homeDevice;
    private String deviceId;
    /**
     * When true, leaving goes to NavigationActivity rather than the previous screen, and initViews
     * first builds the site's cells and their default states.
     */
    private boolean landingPage;

    /**
     * Vibration length in milliseconds for a refused operation: no permission, UL lockout, or no
     * bound cell view.
     */
    public static final int CANNOT_OPERATE_VIBRATE_MILLISECONDS = 50;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread; it only delays the follow-up history request.
     */
    private Handler handler = new Handler();

    /**
     * Receives device-state notifications once onResume registers it with AccessControlManager;
     * onPause removes it again.
     */
    private DeviceStateAdapter accessControlListener = new DeviceStateAdapter() {
        /**
         * Handles updates of device states by applying the incremental changes to the proper cells,
         * so that the UI should reflect them
         */
        @Override
        public void deviceState(String siteId, String deviceId, long timestamp, final DeviceStateType deviceState, final HashMap<String, List<DeviceAttribute>> currentState) {
            // Notifications for any other site or device are dropped, so only the shown device's
            // cells change.
            if (!DeviceViewActivity.this.siteId.equals(siteId) ||
                    !DeviceViewActivity.this.deviceId.equals(deviceId)) {
                return ;
            }

            Log.d(TAG, "deviceState");

            Log.d(TAG, "** Received device state " + deviceState + " for device " + deviceId + " in site " + (siteId.length() > 0 ? siteId : "<none>"));
            Log.d(TAG, "DeviceStateCallbackType: " + deviceState);

            for (String key : currentState.keySet()) {
                Log.d(TAG, "  " + key + ": " + currentState.get(key));
            }

            // A finishing activity skips the UI work, because its adapter and views are about to
            // go away.
            if (isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }

            // Cell data and views are only touched on the UI thread; runOnUiThread runs the block
            // right away when the callback is already on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Map.Entry<String, List<DeviceAttribute>> entry : currentState.entrySet()) {
                        String subDeviceTag = entry.getKey();
                        List<DeviceAttribute> attributeList = entry.getValue();
                        // Each map key is a sub-device tag. A missing CellData means that
                        // sub-device has no cell in this site, so its attributes are skipped.
                        CellData cellData = site.getCellData(deviceId, subDeviceTag);
                        if (cellData == null) {
                            Log.d(TAG, "deviceState: No cellData for " + deviceId + " sub-device: " + subDeviceTag);
                            continue;
                        }
                        // Any state reply cancels the pending state timeout, which otherwise would
                        // request the state again. The view is null when the cell is not bound to
                        // a visible holder.
                        CellView cellView = findCellView(cellData.mIndex);
                        if (cellView != null) {
                            cellView.removeTimeoutForDeviceState();
                        }
                        // The cell and its status are redrawn only when applying the attributes
                        // changed something, which avoids needless rebinds on repeated identical
                        // states.
                        boolean changed = cellData.applyDeviceStateUpdate(attributeList, deviceState);
                        if (changed) {
                            updateCellView(cellData);
                        }
                    }
                    /*
                    Ask for a new event report after device state event is processed, if the user
                    has permission to operate the device.
                     */
                    if (deviceState == DeviceStateType.Event &&
                            site.isDeviceOperableByUserInThisSite(homeDevice.getGuid())) {
                        handler.postDelayed(new Runnable(){
                            public void run() {
                                eventReportManager.requestHistory(siteId, deviceId, MAXIMUM_EVENT_REPORTS);
                            }
                        }, 3000);
                    }
                }
            });
        }

    };

    /**
     * Linear search over the adapter's current view holders for the main or connected cell whose
     * CellData has the given mIndex. Returns the first match, or null when no bound holder carries
     * that cell.
     */
    private CellView findCellView(int index) {
        for (RecyclerView.ViewHolder viewHolder : adapter.getDeviceViewHolders()) {

            if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice) {
                CellView cellView = ((DeviceViewRecyclerAdapter.ViewHolderMainDevice) viewHolder).getBubbleView();
                if (cellView == null) continue;
                CellData cellData = cellView.getCellData();
                if (cellData.mIndex == index) {
                    return cellView;
                }
            } else if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) {
                CellView cellView = ((DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) viewHolder).getBubbleView();
                if (cellView == null) continue;
                CellData cellData = cellView.getCellData();
                if (cellData.mIndex == index) {
                    return cellView;
                }
            }
        }
        return null;
    }

    /**
     * Upper bound on events asked for in each history request, both on resume and after a device
     * event.
     */
    public static final int MAXIMUM_EVENT_REPORTS = 75;

    /**
     * Receives event history after onResume registers it with eventReportManager, and passes the
     * filtered list to the adapter.
     */
    private DefaultHistoryListener eventHistoryListener = new DefaultHistoryListener() {
        @Override
        public void onHistory(String siteId, String deviceId, final List<EventReport> eventReports) {
            if (!DeviceViewActivity.this.siteId.equals(siteId) ||
                    !DeviceViewActivity.this.deviceId.equals(deviceId)) {
                return ;
            }

            Log.d(TAG, "receivedEventHistory");
            Log.d(TAG, "Received " + eventReports.size() + " event reports from site: " + siteId + " device: " + deviceId);
            for (EventReport event : eventReports) {
                Log.d(TAG, event.toString());
            }
            // Removes, in place, every report whose status contains "R.STATE". The i-- re-checks
            // the slot that the removal filled. Example: [A(R.STATE), B(R.STATE), C] removes A at
            // i=0, goes back to i=0, removes B, and then keeps C.
            for (int i = 0; i < eventReports.size(); i++) {
                if (eventReports.get(i).status.contains("R.STATE")) {
                    eventReports.remove(i);
                    i--;
                }
            }
            if (isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }

            // The same list object, already filtered, is passed to the adapter on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.updateEventReports(eventReports);
                }
            });
        }
    };

    /**
     * Refreshes the device's visual state in the adapter when the device goes offline or welcomes
     * the user; callbacks for other devices are ignored.
     */
    private DefaultDeviceListener appChannelListener = new DefaultDeviceListener() {
        @Override
        public void deviceOffline(String deviceId, ResetReason reason) {
            if (!DeviceViewActivity.this.deviceId.equals(deviceId)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter stays null until initViews runs, which does not happen while
                    // onCreate is still waiting for a site configuration.
                    if (adapter != null) {
                        adapter.updateVisualState(deviceId);
                    }
                }
            });
        }

        @Override
        public void userWelcomedToDevice(String siteId, String deviceId) {
            if (!DeviceViewActivity.this.deviceId.equals(deviceId)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.updateVisualState(deviceId);
                    }
                }
            });
        }
    };

    /**
     * Site management channel taken from ChannelRegistry in onCreate. It requests site
     * configuration and device details, and sends configuration changes such as renames and
     * removals.
     */
    private SiteManagementProtocol siteConfigManager;

    /**
     * Receives cloud callbacks from SiteManager between onResume and onPause: device details for
     * the tech-info rows and site configuration updates.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {

        // Answer to the requestDeviceDetails call in onRequestBuildInfo. Every field is set on the
        // adapter first and then updateTechnicalInfo runs once, so the rows are redrawn with the
        // full set.
        @Override
        public void deviceDetails(String siteId, String accessControlDeviceId, final String deviceId, final String profileId, final String profileVersion, final String serialNumber, String name, final String SSID, final String BSSID, final String MACAddress, final String IPAddress, final String buildNumber, final String buildDate) {
            if (!DeviceViewActivity.this.siteId.equals(siteId) ||
                    !DeviceViewActivity.this.deviceId.equals(deviceId)) {
                return;
            }
            if (isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.setBuildNumber(buildNumber);
                        adapter.setBuildDate(buildDate);
                        adapter.setProfileID(profileId);
                        adapter.setProfileVersion(profileVersion);
                        adapter.setSerialNumber(serialNumber);
                        adapter.setDeviceID(deviceId);
                        adapter.setBSSID(BSSID);
                        adapter.setSSID(SSID);
                        adapter.setIPAddress(IPAddress);
                        adapter.setMACAddress(MACAddress);
                        adapter.updateTechnicalInfo();
                    }
                }
            });
        }

        @Override
        public void siteConfig(final Site2 config) {
            // Dummy sites never take configuration updates, nor does a removed site.
            if (site == null || site.isDummySite()) {
                return;
            }
            // The configuration's GUID is compared with the site id ignoring case; configurations
            // for other sites are ignored.
            if (config.getGuid().equalsIgnoreCase(site.getSiteId())) {
                Log.d(TAG, "Received site config: " + config.toText());

                if (isFinishing()) {
                    Log.d(TAG, "The activity is not there any more");
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the logged-in user is no longer in the site's user list, the activity
                        // leaves at once and builds nothing.
                        if (config.findUser(GtoApplication.getLoggedInUserId()) == null) {
                            Log.d(TAG, "siteConfig: User is no longer a member of " + config.getGuid());
                            navigateBack();
                            return;
                        }
                        // Hides the progress bar shown by onDeviceViewDialogFragmentInteraction
                        // while a removal is pending.
                        progressBar.setVisibility(View.GONE);
                        applySiteConfig();
                    }
                });
            }
        }

    };

    /**
     * Re-reads the site and the device profile, then either leaves with a toast when the device
     * was removed or hidden, or rebinds the adapter to the fresh data. Called from onResume and
     * for each matching configuration.
     */
    private void applySiteConfig() {
        this.site = SiteManager.getInstance().getSite(siteId);
        if (site == null) {
            Log.d(TAG, "siteConfig: Site is null " + siteId);
            navigateBack();
            return;
        }
        // The previous profile is kept so that, if the label is still empty, the toast can still
        // name the removed device.
        Profile formerHomeDevice = homeDevice;
        homeDevice = site.getHomeDevice(deviceId);
        if (homeDevice == null || !site.isDeviceVisibleByUserInThisSite(homeDevice.getGuid())) {
            Log.d(TAG, "siteConfig: Device is deleted or no longer visible to the user, go back to site view");
            String deviceName = deviceNameLabel.getText().toString();
            // An empty label means initViews never set it, so the name comes from SiteManager
            // using the former profile.
            if (deviceName.isEmpty()) {
                deviceName = SiteManager.getInstance().getDeviceName(formerHomeDevice);
            }
            Toast.makeText(this, homeDevice == null ?
                            getString(R.string.device_deleted_toast, deviceName) :
                            getString(R.string.device_no_longer_visible_toast, deviceName),
                    Toast.LENGTH_LONG).show();
            // Only a deletion saves the home-device local data again; a device that is merely
            // hidden from this user keeps its stored data.
            if (homeDevice == null) {
                SiteViewGroup.saveHomeDeviceLocalData(site);
            }
            navigateBack();
        } else {
            Log.d(TAG, "siteConfig: Device still exists");
            deviceNameLabel.setText(homeDevice.getName());
            // The adapter gets the new Site object, reloads its data from it and redraws every
            // row, because any part of the configuration may have changed.
            adapter.setSite(site);
            adapter.getData(getApplicationContext());
            adapter.notifyDataSetChanged();
            // A MultiDevice found under this id is asked to refresh.
            Device d = Device.findDevice(deviceId);
            if (d instanceof MultiDevice) {
                ((MultiDevice)d).requestRefresh();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing once super.onCreate returns, no views or extras are
        // set up.
        if (isFinishing()) {
            return;
        }

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_device_view);

        // The first-time overlay image hides the content until it is tapped. The tap clears the
        // stored flag so that the overlay does not appear again.
        if (GtoApplication.getFteDevice()) {
            findViewById(R.id.device_view_content).setVisibility(View.GONE);
            findViewById(R.id.fte_device_image).setVisibility(View.VISIBLE);
            findViewById(R.id.fte_device_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.fte_device_image).setVisibility(View.GONE);
                    findViewById(R.id.device_view_content).setVisibility(View.VISIBLE);
                    GtoApplication.saveFteDevice(false);
                }
            });

        }

        // Missing boolean extras fall back to the defaults given here, which show the devices tab
        // with its remove button.
        Intent intent = getIntent();
        siteId = intent.getStringExtra(SITE_ID);
        deviceId = intent.getStringExtra(DEVICE_ID);
        landingPage = intent.getBooleanExtra(IS_LANDING_PAGE, false);
        showDevicesTab = intent.getBooleanExtra(IS_DEVICES, true);
        showActivitiesTab = intent.getBooleanExtra(IS_ACTIVITIES, false);
        showTechInfo = intent.getBooleanExtra(IS_TECH_INFO, false);
        showDeviceInfo = intent.getBooleanExtra(IS_DEVICE_INFO, false);
        showRemoveButton = intent.getBooleanExtra(IS_REMOVE_BUTTON, true);

        // Without the site or the device profile there is nothing to show, so the activity leaves
        // before any view is looked up.
        site = SiteManager.getInstance().getSite(siteId);
        if (site == null) {
            navigateBack();
            return;
        }

        homeDevice = site.getHomeDevice(deviceId);
        if (homeDevice == null) {
            navigateBack();
            return;
        }

        TextView title = findViewById(R.id.lbl_title);
        title.setText(R.string.device_menu);

        vacationModeIcon = findViewById(R.id.iv_vacation_mode);
        vacationInfoIcon = findViewById(R.id.iv_vacation_info);
        wifiLevelIcon = findViewById(R.id.iv_wifi_level);
        deviceNameLabel = findViewById(R.id.lbl_device_name);
        editNameIcon = findViewById(R.id.iv_edit_device_name);
        deviceNameLayout = findViewById(R.id.ll_device_name);
        deviceNameEdit = findViewById(R.id.txt_device_name);

        progressBar = findViewById(R.id.pb_progress);

        ChannelRegistry.getAcpProtocol();
        // eventReportManager must be set here, since onResume and onPause call it without a null
        // check.
        eventReportManager = ChannelRegistry.getErpProtocol();
        siteConfigManager = ChannelRegistry.getSmpProtocol();

        // Without a site configuration only a request is sent here. The views are then built only
        // when a configuration is already present.
        if (site.getSiteConfiguration() == null) {
            Log.d(TAG, "onCreate: retrieve site configuration from database");
            siteConfigManager.requestSiteConfig(siteId);
        } else {
            initViews();
        }
    }

    /**
     * Builds the header (name, favorite, vacation icons), the RecyclerView with its adapter, the
     * back button and the bottom navigation for the current tab.
     */
    private void initViews() {
        // On a landing page the site's cells may not exist yet, so they are created and every cell
        // missing a view state or main state gets a closed/off default.
        if (landingPage) {
            site.initCells();

            // A device hidden from this user is never shown; the activity leaves before anything
            // is bound.
            if (!site.isDeviceVisibleByUserInThisSite(deviceId)) {
                navigateBack();
                return;
            }

            for (CellData cellData : site.getCellDataList()) {
                if (cellData != null) {
                    if (cellData.getCellViewState() == null) {
                        cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                    }
                    if (cellData.getMainState() == null) {
                        cellData.initMainState();
                    }
                }
            }
        }

        // Starts empty; onHistory later fills the activity rows through
        // adapter.updateEventReports.
        ArrayList<EventReport> eventReportList = new ArrayList<>();

        deviceNameLabel.setText(homeDevice.getName());
        deviceNameEdit.setText(homeDevice.getName());
        deviceNameLabel.setVisibility(View.VISIBLE);
        // Only the site owner sees the edit icon, and the tap handler below checks ownership
        // again.
        if (UserManager.isLoggedInUserOwner(site)) {
            editNameIcon.setVisibility(View.VISIBLE);
        } else {
            editNameIcon.setVisibility(View.INVISIBLE);
        }
        deviceNameEdit.setVisibility(View.INVISIBLE);
        // For owners, a tap on the name area copies the label into the field, switches to edit
        // mode and asks for the soft keyboard.
        deviceNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.isLoggedInUserOwner(site)) {
                    deviceNameEdit.setText(deviceNameLabel.getText().toString());
                    setNameEditMode(true);
                    InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(deviceNameEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // The keyboard's Done action saves the name; other actions return false so the default
        // handling continues.
        deviceNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveDeviceName();
                    handled = true;
                }
                return handled;
            }
        });

        // Losing focus also saves, so tapping elsewhere commits the edit just as Done does.
        deviceNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean b) {
                Log.d(TAG, "setOnFocusChangeListener: view " + view + "  hasFocus " + b);
                if (view == deviceNameEdit && !b) {
                    saveDeviceName();
                }
            }
        });

        // The favorite and vacation icons belong to the devices tab and are hidden on the
        // activities tab.
        ImageView favorite_icon = findViewById(R.id.iv_favorite);
        if (showDevicesTab) {
            favorite_icon.setVisibility(View.VISIBLE);
            vacationModeIcon.setVisibility(View.VISIBLE);
            FavoriteUtil.favoriteDevice(this, favorite_icon, siteId, site.getSiteName(),
                    deviceId);
        } else {
            favorite_icon.setVisibility(View.INVISIBLE);
            vacationModeIcon.setVisibility(View.INVISIBLE);
        }

        // Captured as final for the vacation click handler below, which logs and returns when it
        // is null. A zero icon alignment is set to 2 here.
        final CellData cellData = site.getCellData(deviceId);
        if (cellData != null && cellData.mIndicatorIconAlign == 0) {
            cellData.mIndicatorIconAlign = 2;
        }

        vacationInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVacationHelp();
            }
        });
        // Draws the icon from the current vacationMode. onCellInitialized corrects it once the
        // main cell is bound.
        updateVacationModeIcon();
        // Vacation toggle: it refuses with vibration and a dialog when the user cannot operate the
        // device or the cell is UL locked out. Otherwise it flips the flag and sends it to a
        // GarageDoor proxy.
        vacationModeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cellData == null) {
                    Log.e(TAG, "onClick: mVacationMode: cellData is null");
                    return;
                }
                Log.d(TAG, "onClick: mVacationMode: " + vacationMode + " mSubDeviceTag: " + cellData.getSubDeviceTag());

                if (!site.isDeviceOperableByUserInThisSite(cellData.getDeviceId())) {
                    UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
                    NoPermissionToOperateDeviceFragment dialog = NoPermissionToOperateDeviceFragment.newInstance();
                    dialog.show(getSupportFragmentManager(), "");
                    return;
                }

                if (cellData.isUlLockout()) {
                    UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
                    UlLockoutDialogFragment ulLockoutFragment = UlLockoutDialogFragment.newInstance();
                    ulLockoutFragment.show(getSupportFragmentManager(), "");
                    return;
                }

                // The icon follows the flipped flag at once. Later status refreshes in
                // updateViewHolderStatus reload the flag from cellData.isVacationMode().
                vacationMode = !vacationMode;
                SubDevice subDeviceProxy = cellData.getSubDeviceProxy();
                if (subDeviceProxy instanceof GarageDoor) {
                    ((GarageDoor) subDeviceProxy).setVacation(vacationMode);
                }
                updateVacationModeIcon();
            }
        });

        deviceRecyclerView = findViewById(R.id.rv_device_view);

        // Vertical list with DividerDecoration drawing a line under each row.
        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        deviceRecyclerView.addItemDecoration(new DividerDecoration(getResources()));

        // The adapter gets the tab flags and an empty event list, and this activity serves as its
        // callback listeners, so cell init and build-info requests come back here.
        adapter = new DeviceViewRecyclerAdapter(this, site, homeDevice, siteConfigManager, showDevicesTab, showActivitiesTab, showTechInfo, showDeviceInfo, showRemoveButton, getSupportFragmentManager(), eventReportList, this, this, this);
        deviceRecyclerView.setAdapter(adapter);

        // The header back button saves the adapter's device items before leaving, as onBackPressed
        // does.
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick: button back");
                adapter.saveDeviceItems();
                navigateBack();
            }
        });

        // Item 0 is highlighted on the devices tab and item 1 otherwise, so the selection matches
        // the rows shown.
        BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
        if (showDevicesTab) {
            navigation.getMenu().getItem(0).setChecked(true);
        } else {
            navigation.getMenu().getItem(1).setChecked(true);
        }
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                handleBottomNavigationItem(item);
                return true;
            }
        });
    }

    /**
     * Tapping the tab already shown does nothing. Any other tab restarts this activity with
     * CLEAR_TOP and finishes the current one. Example: from the devices tab, Activity sets
     * IS_DEVICES false, IS_ACTIVITIES, IS_TECH_INFO and IS_DEVICE_INFO true, and IS_REMOVE_BUTTON
     * false. Going back to devices sends only the ids, so onCreate's defaults apply.
     */
    private void handleBottomNavigationItem(MenuItem item) {
        Log.d(TAG, "handleBottomNavigationItemSelected: " + item.getTitle());

        if (item.getItemId() == R.id.action_activity) {
            if (showActivitiesTab) {
                return;
            }
        } else {
            if (showDevicesTab) {
                return;
            }
        }

        // Device items are saved before the activities-tab instance goes away.
        if (showActivitiesTab) {
            adapter.saveDeviceItems();
        }
        Intent intent = new Intent(this, DeviceViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(DeviceViewActivity.SITE_ID, siteId);
        intent.putExtra(DeviceViewActivity.DEVICE_ID, deviceId);
        intent.putExtra(DeviceViewActivity.IS_LANDING_PAGE, landingPage);

        if (item.getItemId() == R.id.action_activity) {
            intent.putExtra(DeviceViewActivity.IS_DEVICES, false);
            intent.putExtra(DeviceViewActivity.IS_ACTIVITIES, true);
            intent.putExtra(DeviceViewActivity.IS_TECH_INFO, true);
            intent.putExtra(DeviceViewActivity.IS_DEVICE_INFO, true);
            intent.putExtra(DeviceViewActivity.IS_REMOVE_BUTTON, false);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Draws a divider below each child of the RecyclerView.
     */
    private static class DividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * Loaded once from resources and reused for every row on every draw.
         */
        private Drawable divider;

        public DividerDecoration(Resources resources) {
            divider = resources.getDrawable(R.drawable.recycler_view_divider);
        }

        /**
         * Each divider spans the padded width and starts right below the child's bottom margin.
         * Example: child bottom 200, bottom margin 8 and intrinsic height 2 give a divider from
         * 208 to 210.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)child.getLayoutParams();
                int top = child.getBottom() + lp.bottomMargin;
                int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * Updates the header Wi-Fi icon on network state changes while registered between onResume and
     * onPause.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive: " + action);
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only Wi-Fi network info updates the icon; the level picks the entry in
                // WIFI_ICONS_HEADER.
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    String ssid = NetworkUtil.getWifiName(DeviceViewActivity.this);
                    int wifiLevel = NetworkUtil.getWifiLevel(DeviceViewActivity.this);
                    Log.d(TAG, "wifi ssid: " + ssid + "  wifi level: " + wifiLevel);
                    wifiLevelIcon.setImageResource(GtoApplication.WIFI_ICONS_HEADER[wifiLevel]);
                }
            }
        }
    }

    /**
     * A landing page has no screen behind it, so NavigationActivity is started at this site's
     * position first; in every case this activity finishes.
     */
    private void navigateBack() {
        if (landingPage) {
            int sitePosition = SiteManager.getInstance().getSitePosition(siteId);
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.putExtra("site_position", sitePosition);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Cancels both pending timeouts on every bound main or connected cell view. onPause calls it
     * so that no timeout fires while the activity is paused.
     */
    private void removeCellTimeouts() {
        CellView cellView;
        for (RecyclerView.ViewHolder viewHolder : adapter.getDeviceViewHolders()) {
            cellView = null;
            if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice) {
                cellView = ((DeviceViewRecyclerAdapter.ViewHolderMainDevice) viewHolder).getBubbleView();
            } else if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) {
                cellView = ((DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) viewHolder).getBubbleView();
            }
            if (cellView != null) {
                cellView.removeTimeoutForDeviceState();
                cellView.removeTimeoutForDeviceOperation();
            }
        }
    }

    /**
     * Fires 20 s after an operation starts while the cell is still in action, and asks for the
     * device state again.
     */
    private class StateTimeout extends CellView.TimeoutForDeviceState {
        final CellData cellData;
        StateTimeout(CellData cellData) {
            this.cellData = cellData;
        }

        @Override
        public void run() {
            if (cellData != null) {
                Log.d(TAG, "TimeoutForDeviceState: requests device state for: " + cellData.getDeviceId());
                cellData.requestDeviceState(true);
            }
        }
    }

    /**
     * Fires 40 s after an operation starts. If the cell is still in one of the in-action states,
     * it settles it to open/on or closed/off from isOpenOrOn, redraws it and requests the state; a
     * cell that has already settled is left alone.
     */
    private class OperationTimeout extends CellView.TimeoutForDeviceOperation {
        final CellData cellData;

        OperationTimeout(CellData cellData) {
            this.cellData = cellData;
        }

        @Override
        public void run() {
            if (cellData == null) {
                return;
            }
            if (cellData.getCellViewState() == CellView.State.IN_ACTION ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {

                Log.d(TAG, "TimeoutForDeviceOperation: ends operation/animation for: " + cellData.getDeviceId() + " " + cellData.getCellViewState());
                if (cellData.isOpenOrOn()) {
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                } else {
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                }
                updateCellView(cellData);

                Log.d(TAG, "TimeoutForDeviceOperation: requests device state for: " + cellData.getDeviceId());
                cellData.requestDeviceState(true);
            }
        }
    }

    /**
     * Detaches this activity as UL lockout listener from main-device cells only, mirroring
     * onCellInitialized, which attaches it only for the main device.
     */
    private void clearUlLockoutListeners() {
        for (RecyclerView.ViewHolder viewHolder : adapter.getDeviceViewHolders()) {
            CellView cellView = null;
            if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice) {
                cellView = ((DeviceViewRecyclerAdapter.ViewHolderMainDevice) viewHolder).getBubbleView();
            }
            if (cellView == null || cellView.getCellData() == null) {
                continue;
            }
            cellView.getCellData().setUlLockoutListener(null);
        }
    }

    private void resumeDeviceOperationTimeouts(CellView cellView) {
        // Re-arms the state (20 s) and operation (40 s) timeouts for the time still remaining.
        CellData cellData = cellView.getCellData();
        // Time elapsed since the operation started; a start time in the future counts as zero.
        // Example: IN_ACTION started 15 s ago re-arms the state timeout in 5 s and the operation
        // timeout in 25 s. At 30 s only the operation timeout comes back, in 10 s. At 45 s nothing
        // is armed.
        long sinceTimeouts = System.currentTimeMillis() - cellData.mTimeOutForOperationStarts;
        if (sinceTimeouts < 0) {
            sinceTimeouts = 0;
        }

        if (cellData.getCellViewState() == CellView.State.IN_ACTION) {
            if (sinceTimeouts < 20000L) {
                Log.d(TAG, "resumeDeviceOperationTimeouts: device state and operation timeouts");
                CellView.TimeoutForDeviceState stateTimeout = new StateTimeout(cellData);
                cellView.setTimeoutForDeviceState(stateTimeout);
                cellView.postDelayed(stateTimeout, 20000L - sinceTimeouts);
                CellView.TimeoutForDeviceOperation operationTimeout = new OperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(operationTimeout);
                cellView.postDelayed(operationTimeout, 40000L - sinceTimeouts);
            } else if (sinceTimeouts < 40000L) {
                Log.d(TAG, "resumeDeviceOperationTimeouts: Operation timeout from State.IN_ACTION");
                CellView.TimeoutForDeviceOperation operationTimeout = new OperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(operationTimeout);
                cellView.postDelayed(operationTimeout, 40000L - sinceTimeouts);
            }
        } else if ((cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) &&
                (sinceTimeouts < 40000L)) {
            Log.d(TAG, "resumeDeviceOperationTimeouts: Operation timeout");
            CellView.TimeoutForDeviceOperation deviceOperation = new OperationTimeout(cellData);
            cellView.setTimeoutForDeviceOperation(deviceOperation);
            cellView.postDelayed(deviceOperation, 40000L - sinceTimeouts);
        }
    }

    /**
     * Redraws the bound view of the cell through SiteViewGroup, then refreshes its status text.
     * The view passed on is whatever findCellView finds, possibly null.
     */
    private void updateCellView(CellData cellData) {
        if (cellData == null) {
            return;
        }
        Log.d(TAG, "updateCellView: " + cellData);
        CellView cellView = findCellView(cellData.mIndex);
        SiteViewGroup.updateCellView(cellView, site);
        refreshCellStatus(cellData);
    }

    /**
     * Rewrites the status line of a main or connected holder from its CellData. A holder without a
     * bubble view is left as is.
     */
    private void updateViewHolderStatus(RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderMainDevice) {
            DeviceViewRecyclerAdapter.ViewHolderMainDevice mainDevice = (DeviceViewRecyclerAdapter.ViewHolderMainDevice) viewHolder;
            if (mainDevice.getBubbleView() == null) {
                return;
            }
            CellData cellData = mainDevice.getBubbleView().getCellData();
            // The current text is passed in so that the adapter can derive the new status from it.
            String currentStatus = mainDevice.getDeviceStatus().getText().toString();
            String deviceStatus = adapter.getDeviceStatus(true, cellData, currentStatus);
            mainDevice.getDeviceStatus().setText(deviceStatus);
            adapter.updateErrorAndWarningText(mainDevice, cellData);
            // The main device's holder also syncs the vacation flag and icon with the cell data.
            vacationMode = cellData.isVacationMode();
            updateVacationModeIcon();
        } else if (viewHolder instanceof DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) {
            DeviceViewRecyclerAdapter.ViewHolderConnectedDevice connectedDevice = (DeviceViewRecyclerAdapter.ViewHolderConnectedDevice) viewHolder;
            if (connectedDevice.getBubbleView() == null) {
                return;
            }
            CellData cellData = connectedDevice.getBubbleView().getCellData();
            String currentStatus = connectedDevice.getDeviceStatus().getText().toString();
            String deviceStatus = adapter.getDeviceStatus(false, cellData, currentStatus);
            connectedDevice.getDeviceStatus().setText(deviceStatus);
            // Connected devices also get their light slider updated from the cell data.
            adapter.updateLightSlider(connectedDevice, connectedDevice.getBubbleView().getCellData());
        }
    }

    /**
     * Looks up the cell's adapter position and refreshes the holder at that index in
     * getDeviceViewHolders. A negative position means the cell is not shown in this view, and it
     * is only logged.
     */
    private void refreshCellStatus(CellData cellData) {
        int position = adapter.getPosition(cellData);
        if (position < 0) {
            Log.d(TAG, "updateStatus: Cell is no longer present in view.  Currently viewing " + deviceNameLabel.getText() + ", trying to update cellData " + cellData);
            return;
        }
        updateViewHolderStatus(adapter.getDeviceViewHolders().get(position));
    }

    /**
     * Event report channel from ChannelRegistry, assigned in onCreate before any onResume uses it.
     */
    private EventReportService eventReportManager;

    /**
     * Undoes onResume: removes all four listeners and the Wi-Fi receiver, leaves name edit mode,
     * cancels cell timeouts and drops lockout listeners, so nothing calls into a paused activity.
     */
    @Override
    protected void onPause() {
        AccessControlManager.getInstance().removeListener(accessControlListener);
        eventReportManager.removeHistoryListener(eventHistoryListener);
        AppChannelManager.getInstance().removeListener(appChannelListener);
        SiteManager.getInstance().removeListener(siteListener);
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }

        setNameEditMode(false);
        removeCellTimeouts();
        clearUlLockoutListeners();
        super.onPause();
    }

    /**
     * Adds the listeners and the Wi-Fi receiver, then re-applies the site configuration, so
     * changes made while paused show up. Event history is requested only for users who may operate
     * the device.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        AccessControlManager.getInstance().addListener(accessControlListener, false);
        eventReportManager.addHistoryListener(eventHistoryListener);
        AppChannelManager.getInstance().addListener(appChannelListener);
        SiteManager.getInstance().addListener(siteListener);

        if (wifiReceiver == null) {
            wifiReceiver = new WifiStateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiReceiver, intentFilter);

        // This call may finish the activity and set site to null, which is why the history request
        // below checks site first.
        applySiteConfig();

        Log.d(TAG, "requestRecentEventHistory");
        if (site != null && site.isDeviceOperableByUserInThisSite(this.deviceId)) {
            eventReportManager.requestHistory(siteId, deviceId, MAXIMUM_EVENT_REPORTS);
        }
    }

    /**
     * Swaps the name label and the edit field. Leaving edit mode hides the keyboard and shows the
     * edit icon again only to the owner.
     */
    private void setNameEditMode(boolean editMode) {
        if (editMode) {
            deviceNameEdit.setVisibility(View.VISIBLE);
            deviceNameLabel.setVisibility(View.INVISIBLE);
            editNameIcon.setVisibility(View.INVISIBLE);
            deviceNameEdit.requestFocus();
        } else {
            UiUtil.hideKeyboard(this);
            editNameIcon.setVisibility(site != null && UserManager.isLoggedInUserOwner(site) ?
                    View.VISIBLE : View.INVISIBLE);
            deviceNameLabel.setVisibility(View.VISIBLE);
            deviceNameEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Operates the device after the permission and UL lockout checks. With a bound cell view it
     * marks the cell IN_ACTION, records the start time for resumeDeviceOperationTimeouts and arms
     * both timeouts. operateDevice runs before the view lookup, so without a bound view the
     * command still goes out and only a vibration follows.
     */
    @Override
    public void onDoubleTap(CellData cellData) {
        Log.d(TAG, "onDoubleTap: " + cellData);

        if (!site.isDeviceOperableByUserInThisSite(cellData.getDeviceId())) {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
            NoPermissionToOperateDeviceFragment dialog = NoPermissionToOperateDeviceFragment.newInstance();
            dialog.show(getSupportFragmentManager(), "");
            return;
        }

        if (cellData.isUlLockout()) {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
            UlLockoutDialogFragment ulLockoutFragment = UlLockoutDialogFragment.newInstance();
            ulLockoutFragment.show(getSupportFragmentManager(), "");
            return;
        }

        cellData.operateDevice();
        CellView cellView = findCellView(cellData.mIndex);
        if (cellView != null) {
            cellData.setCellViewState(CellView.State.IN_ACTION);
            cellData.mTimeOutForOperationStarts = System.currentTimeMillis();
            cellData.mIsCommandInitiator = true;
            cellView.startInAction();
            // Earlier timeouts are removed first, so that each cell has only one pending state and
            // operation timeout at a time.
            cellView.removeTimeoutForDeviceState();
            cellView.removeTimeoutForDeviceOperation();
            CellView.TimeoutForDeviceState stateTimeout = new StateTimeout(cellData);
            cellView.setTimeoutForDeviceState(stateTimeout);
            // The state timeout at 20 s and the operation timeout at 40 s match the limits that
            // resumeDeviceOperationTimeouts uses.
            cellView.postDelayed(stateTimeout, 20000L);
            CellView.TimeoutForDeviceOperation operationTimeout = new OperationTimeout(cellData);
            cellView.setTimeoutForDeviceOperation(operationTimeout);
            cellView.postDelayed(operationTimeout, 40000L);
        } else {
            UiUtil.vibrate(CANNOT_OPERATE_VIBRATE_MILLISECONDS);
        }
    }

    @Override
    public void onSingleTap(CellData cellData) {
        Log.d(TAG, "onSingleTap");
    }

    /**
     * Opens the device-type picker with the cell's index; gate types get the gate list. Garage and
     * light cells never open the picker.
     */
    @Override
    public void onLongPress(CellData cellData) {
        Log.d(TAG, "onLongPress");
        if (cellData == null) {
            return;
        }

        boolean isGate = (cellData.mDeviceType == CellView.DeviceType.GATE
                || cellData.mDeviceType == CellView.DeviceType.SWING_GATE
                || cellData.mDeviceType == CellView.DeviceType.DUAL_SWING_GATE);

        if (cellData.mDeviceType == CellView.DeviceType.GARAGE ||
                cellData.mDeviceType == CellView.DeviceType.LIGHT)
            return;

        SelectDeviceTypeDialogFragment dialog = SelectDeviceTypeDialogFragment.newInstance(isGate, cellData.mIndex);
        dialog.show(getSupportFragmentManager(), "Select a device type");
    }

    /**
     * Position is the cell mIndex passed by onLongPress. A real type change updates the icon and
     * then stores the type in the home-device local data. Without local data the change is shown
     * but not saved; otherwise the whole device list of the site is written to the database.
     */
    @Override
    public void onSelectDeviceTypeFragmentInteraction(CellView.DeviceType deviceType, int position) {
        Log.d(TAG, "deviceType = " + deviceType + "  index = " + position);
        CellData cellData = site.getCellData(position);
        if (cellData != null && cellData.mDeviceType != deviceType) {
            cellData.mDeviceType = deviceType;
            adapter.updateDeviceIcon(cellData);

            String siteId = site.getSiteId();
            HomeDeviceLocalData homeDeviceLocalData = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
            if (homeDeviceLocalData == null) {
                return;
            }
            homeDeviceLocalData.setType(cellData.mDeviceType);
            List<HomeDeviceLocalData>  deviceLocalDataList = DeviceManager.getInstance().getHomeDevices(siteId);
            DatabaseUtil.updateDeviceLocalData(siteId, site.getSiteName(), deviceLocalDataList);
        }
    }

    /**
     * When a cell's animation ends, its status text is refreshed from the final state.
     */
    @Override
    public void onAnimationEnded(CellData cellData) {
        refreshCellStatus(cellData);
    }

    /**
     * Called by the adapter as each cell view is bound. It syncs the vacation flag for the main
     * device, makes this activity the view's listener, and resumes any running animation and
     * timeouts for an operation that was already running.
     */
    @Override
    public void onCellInitialized(final CellView cellView, boolean isMainDevice) {
        Log.d(TAG, "onCellInitialized");

        CellData cellData = cellView.getCellData();
        if (isMainDevice) {
            vacationMode = cellData.isVacationMode();
            updateVacationModeIcon();
        }
        cellView.setCellViewListener(this);

        SiteViewFragment.resumeDeviceOperationAnimation(cellView);
        resumeDeviceOperationTimeouts(cellView);
        if (isMainDevice) {
            cellView.getCellData().setUlLockoutListener(this);
        }
    }

    /**
     * Requests the device details unless going to the device options, then scrolls to the
     * given position if it is valid.
     */
    @Override
    public void onRequestBuildInfo(boolean goToDeviceOptions, int viewPosition) {
        if (!goToDeviceOptions) {
            // The reply arrives in siteListener.deviceDetails, which fills the tech-info rows.
            siteConfigManager.requestDeviceDetails(homeDevice.getGuid());
        }
        if (viewPosition >= 0) {
            deviceRecyclerView.smoothScrollToPosition(viewPosition);
        }
    }

    /**
     * Shows the on or off vacation image to match vacationMode.
     */
    private void updateVacationModeIcon() {
        if (vacationMode) {
            vacationModeIcon.setImageResource(R.drawable.ic_vacation_on);
        } else {
            vacationModeIcon.setImageResource(R.drawable.ic_vacation_off);
        }
    }

    /**
     * Vacation state of the main device as shown in the header. It is loaded from cell data on
     * cell init and status refresh, and flipped by the vacation icon.
     */
    private boolean vacationMode;

    /**
     * Help dialog for vacation mode; its OK button only dismisses it.
     */
    private void showVacationHelp() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.help_vacation_mode)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Trims the typed name. An empty or unchanged name, or a missing profile, only leaves edit
     * mode. Otherwise the label and profile get the new name and the whole site configuration is
     * sent. Example: "  Front Gate " is saved as "Front Gate".
     */
    void saveDeviceName() {
        String name = deviceNameEdit.getText().toString().trim();
        if (name == null ||
                homeDevice == null ||
                name.equals(deviceNameLabel.getText()) ||
                name.isEmpty()) {
            setNameEditMode(false);
            return;
        }

        deviceNameLabel.setText(name);
        setNameEditMode(false);
        homeDevice.setName(name);

        // Without a loaded configuration the new name stays only in the label and profile.
        Site2 config = site.getSiteConfiguration();
        if (config != null) {
            siteConfigManager.updateSiteConfig(config);
        }
    }

    /**
     * A main-device cell reports that UL lockout was switched on, so the lockout dialog is shown.
     */
    @Override
    public void ulLockoutEnabled() {
        UlLockoutDialogFragment ulLockoutFragment = UlLockoutDialogFragment.newInstance();
        ulLockoutFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * A confirmed removal shows the progress bar, removes the profile from the configuration's
     * device list and sends it. The updated configuration comes back through siteListener, which
     * hides the progress and lets applySiteConfig show the deleted toast and leave.
     */
    @Override
    public void onDeviceViewDialogFragmentInteraction(boolean confirm) {
        if (confirm) {
            Site2 config = site.getSiteConfiguration();
            if (config != null) {
                progressBar.setVisibility(View.VISIBLE);
                config.getDevices().remove(homeDevice);
                siteConfigManager.updateSiteConfig(config);
            }
        }
    }

    public static final int REQUEST_CODE_SHOW_DEVICE_VIEW = 2;

    /**
     * Leaves the name edit mode if it is active; otherwise returns to NavigationActivity when
     * this activity was opened as the landing page.
     */
    @Override
    public void onBackPressed() {
        // Device items are saved on every back press. In edit mode the field is reset to the
        // label, so unsaved typing is dropped.
        adapter.saveDeviceItems();

        if (deviceNameEdit.getVisibility() == View.VISIBLE) {
            deviceNameEdit.setText(deviceNameLabel.getText());
            setNameEditMode(false);
        } else if (landingPage) {
            navigateBack();
        } else {
            super.onBackPressed();
        }
    }
}
