/*
 * Runs the main screen after login: a tab-switched fragment container, a navigation drawer that
 * lists the members of the selected site with footer actions, and a two-button group-edit bar. The
 * selected site is held only as an index, sitePosition, into SiteManager's list. updateDrawer
 * reads the site back from that index, rebuilds the drawer for it and replaces the container with
 * a sites fragment for that position. Fragments call back through the listener interfaces; the
 * activity answers by finding a fragment by its tag or by sending local broadcasts. The
 * SiteManager and AppChannelManager listeners are added in onResume and removed in onPause.
 */
package com.calnelio.gtoaccess.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.api.site.PendingInvitation;
import app.api.site.Site2;
import app.api.site.SiteVersionKey;
import app.api.site.UserPermission;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.ChannelRegistry.NetworkType;
import api.callback.DefaultDeviceListener;
import api.callback.DeviceListener.ChannelState;
import api.callback.SiteManagementProtocol;

import com.google.android.material.tabs.TabLayout;
import net.hockeyapp.android.CrashManager;
import com.calnelio.gtoaccess.adapter.DrawerMemberListAdapter;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteAlreadyCreatedDialogFragment;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.fragment.AllDevicesFragment;
import com.calnelio.gtoaccess.fragment.MainMenuFragment;
import com.calnelio.gtoaccess.fragment.SiteViewContainerFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

/**
 * Acts as the interaction listener for every hosted fragment and dialog fragment. It is also the
 * single click listener for the drawer footer entries, the drawer and places buttons and the two
 * group-edit buttons, all of which are dispatched by view id in onClick.
 */
public class NavigationActivity extends AppCompatActivity
        implements SiteViewContainerFragment.OnFragmentInteractionListener,
        MainMenuFragment.OnFragmentInteractionListener, AllDevicesFragment.OnFragmentInteractionListener,
        SiteViewFragment.OnFragmentInteractionListener, SiteNameDialogFragment.OnFragmentInteractionListener,
        SiteAlreadyCreatedDialogFragment.OnFragmentInteractionListener, View.OnClickListener {
    private static final String TAG = "NavigationActivity";
    /**
     * Index into SiteManager's site list for the site on screen. onCreate sets it from the
     * favorite site, an intent extra or saved state, and onSiteChanged, place selection and device
     * moves change it. updateDrawer, endGroupEdit and onSaveInstanceState each look the site up
     * again by this index.
     */
    private int sitePosition;
    private TabLayout tabLayout;
    /**
     * Turned on by a fragment through onSiteViewFragmentInteraction with button code 4. While it
     * is true, back is broadcast to the fragments instead of navigating, and sendBackButtonPressed
     * turns it off again.
     */
    private boolean backButtonEnabled = false;
    private TextView groupEditLeftButton;
    private TextView groupEditRightButton;
    /**
     * True while the group-edit buttons are shown; back then ends the edit with code 2 instead of
     * navigating.
     */
    private boolean inGroupEdit;
    /**
     * Holds the most recently shown no-network dialog so a later connectivity change can dismiss
     * it.
     */
    AlertDialog noNetworkDialog = null;
    /**
     * Static so that isDrawerOpen can be asked without an instance; onDestroy clears it only when
     * it still points at this activity's layout.
     */
    private static DrawerLayout drawerLayout;
    /**
     * Null until the first updateDrawer call; from then on its being non-null is what tells
     * updateDrawer that the footer has already been added.
     */
    private ListView drawerListView = null;

    private Site currentSite = null;
    private DrawerMemberListAdapter drawerAdapter = null;

    private TextView myPlacesButton;

    /**
     * Request codes passed to startActivityForResult. Pending-invitation rows use
     * FROM_CHANGE_SITE_REQ, invite and manage-members share FROM_INVITE_NEW_MEMBER_REQ, the places
     * screen uses FROM_DEVICE_ADD_REQ, and AddDeviceActivity uses FROM_CREATE_NEW_SITE_REQ.
     */
    private static final int FROM_CREATE_NEW_SITE_REQ = 1;
    private static final int FROM_INVITE_NEW_MEMBER_REQ = 2;
    private static final int FROM_CHANGE_SITE_REQ = 3;
    private static final int FROM_MY_PROFILE_REQ = 4;
    private static final int FROM_DEVICE_MOVE_REQ = 5;
    private static final int FROM_DEVICE_ADD_REQ = 6;
    /**
     * Used both as the intent extra read in onCreate and as the saved-state key written in
     * onSaveInstanceState.
     */
    public static final String SITE_POSITION = "site_position";

    public static final String NAVIGATION_FROM_FTE = "navigation_from_fte";
    /**
     * Public and static, so one value is shared by every instance. onCreate sets it from the
     * NAVIGATION_FROM_FTE extra, and both site-name dialog outcomes clear it.
     */
    public static Boolean isFTE = false;

    private void refreshState() {
    }

    /**
     * Registered with AppChannelManager in onResume and removed in onPause. Backend and device
     * channel changes both go through handleChannelState, while connectivity changes show or
     * dismiss the no-network dialog.
     */
    private DefaultDeviceListener appChannelListener = new DefaultDeviceListener() {
        @Override
        public void backendChannelStateChanged(ChannelState state, String networkId) {
            handleChannelState(state);
        }

        @Override
        public void deviceChannelStateChanged(String macAddr, ChannelState state,
                                              String networkId) {
            handleChannelState(state);
        }

        @Override
        public void networkConnectivityChanged(NetworkType networkType,
                                               String networkName) {
            // The SSID is appended to the log only when the new network type is WiFi.
            Log.d(TAG, "networkConnectivityChanged: now " + networkType + ((networkType == NetworkType.WiFi) ?
                    " SSID: " + networkName : ""));
            // Every NoNetwork report builds and shows a new dialog; any other type only dismisses
            // the held dialog when it is still showing.
            if (networkType == NetworkType.NoNetwork) {
                showNoNetworkDialog();
            } else if (noNetworkDialog != null && noNetworkDialog.isShowing()) {
                noNetworkDialog.dismiss();
            }
        }

        private void handleChannelState(final ChannelState state) {
            // Callbacks that arrive while the activity is finishing are dropped, so no UI work is
            // posted to an activity that is going away.
            if (NavigationActivity.this.isFinishing()) {
                Log.d(TAG, "The activity is not there any more");
                return;
            }
            // Only the Open state leads to a refresh. It is posted through runOnUiThread, so it
            // runs on the UI thread whichever thread delivers the callback.
            switch (state) {
                case Open:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshState();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows a single-button alert for a string resource; the OK handler is empty because the
     * dialog closes itself when its button is clicked.
     */
    private void showMessageDialog(int message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                .show();
    }

    /**
     * Counts the sites whose owner id matches the logged-in user id, ignoring case. When that
     * count reaches 10 it shows the too-many-sites alert itself and returns true, so callers only
     * need to stop. With no logged-in user it returns false and shows nothing. Example: 12 sites,
     * 10 of them owned by the user, gives true; 9 owned gives false.
     */
    private boolean isSiteLimitReached() {
        if (GtoApplication.getLoggedInUserId() == null) {
            return false;
        }

        //count of site already created by the logged in user
        int sioteCreateByUser = 0;

        //check if any site were already created by the user.
        //based on the ownerId
        for (int i = 0; i < SiteManager.getInstance().getNumSites(); i++) {
            Site site = SiteManager.getInstance().getSite(i);
            // Sites with no configuration or no owner id are skipped rather than counted, and the
            // null checks keep the comparison from throwing.
            if ((site != null) && (site.getSiteConfiguration() != null) &&
                    (site.getSiteConfiguration().getOwnerId() != null) &&
                    (site.getSiteConfiguration().getOwnerId().equalsIgnoreCase(GtoApplication.getLoggedInUserId()))) {
                sioteCreateByUser++;
            }
        }

        if (sioteCreateByUser >= 10) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.too_many_sites)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show();

            return true;
        }

        return false;
    }

    /**
     * Rebuilds everything that depends on sitePosition. It rereads currentSite, makes a fresh
     * member adapter for that site, adds the footer only on the first call, rewires the item and
     * button listeners, and finally replaces the fragment container with a sites fragment for the
     * position. It is called from onCreate, the siteConfig callback, onSiteChanged and place
     * selection.
     */
    private void updateDrawer() {
        Log.d(TAG, "updateDrawer");
        // This must be read before drawerListView is reassigned below. A non-null list view means
        // an earlier call already added the footer, and without the check each call would add one
        // more footer.
        boolean footerViewAdded = drawerListView != null;
        currentSite = SiteManager.getInstance().getSite(sitePosition);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerListView = (ListView) findViewById(R.id.drawer_site_member_list);
        drawerAdapter = new DrawerMemberListAdapter(this, currentSite);

        if (!footerViewAdded) {
            View footerLayout = LayoutInflater.from(this).inflate(R.layout.drawer_footer_layout, null);
            footerLayout.findViewById(R.id.invite_new_member_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.create_new_site_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.geotrigger_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.automatic_timing_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.manager_members_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.manage_networks_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.app_info_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.settings_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.send_feedback_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.installer_layout).setOnClickListener(this);
            footerLayout.findViewById(R.id.logout_layout).setOnClickListener(this);

            // Added with isSelectable false, so item clicks come only from the adapter's member
            // rows; the footer entries work through their own click listeners instead.
            drawerListView.addFooterView(footerLayout, null, false);
        }

        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // The row object decides the action. A UserPermission row opens the user's
                // profile, and a PendingInvitation row opens the member view for that invitation
                // on the current site. Any other row only closes the drawer.
                Object object = drawerAdapter.getItem(position);
                if (object instanceof UserPermission) {
                    startActivityForResult(new Intent(NavigationActivity.this, MyProfileActivity.class), FROM_MY_PROFILE_REQ);
                } else if (object instanceof PendingInvitation) {
                    String inviteId = ((PendingInvitation) object).getGuid();
                    Intent intent = new Intent(NavigationActivity.this, MemberViewActivity.class);
                    intent.putExtra("site_id", currentSite.getSiteId());
                    intent.putExtra("invite_id", inviteId);
                    intent.putExtra("is_pending_invitation", true);
                    startActivityForResult(intent, FROM_CHANGE_SITE_REQ);
                }
                drawerLayout.closeDrawer(Gravity.START);
            }
        });

        findViewById(R.id.drawer_button).setOnClickListener(this);
        myPlacesButton = (TextView) findViewById(R.id.my_places_button);
        myPlacesButton.setOnClickListener(this);

        SiteManager.getInstance().getNumSites();

        myPlacesButton.setVisibility(View.VISIBLE);

        // Replacing the container makes the sites fragment start again at the current sitePosition
        // instead of keeping the one it showed before.
        showFragment("Sites", false);
    }

    /**
     * Returns false when no drawer layout is held, for example after onDestroy has cleared it.
     */
    public static boolean isDrawerOpen() {
        if (drawerLayout == null) {
            return false;
        } else {
            return drawerLayout.isDrawerOpen(Gravity.START);
        }
    }

    private void showNoNetworkDialog() {
        noNetworkDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_no_network_connection)
                .setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }

                        })
                .show();
    }

    private void initThirdPartyServices() {
        // Registers the crash manager with this id; onResume calls this on every resume.
        CrashManager.register(this, "YOUR_APP_ID");
    }

    /**
     * Clears the flag before sending, so one back press is forwarded once and later presses fall
     * through to the other branches of onBackPressed.
     */
    private void sendBackButtonPressed() {
        backButtonEnabled = false;

        Intent intent = new Intent("back_button_pressed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Hides both edit buttons and broadcasts end_group_edit with the button code and the id of the
     * site at sitePosition. Callers pass BUTTON_CANCEL, BUTTON_SAVE or, from back, 2.
     */
    private void endGroupEdit(int buttonPressed) {
        inGroupEdit = false;

        groupEditLeftButton.setVisibility(View.GONE);
        groupEditRightButton.setVisibility(View.GONE);

        Intent intent = new Intent("end_group_edit");
        intent.putExtra("button_pressed", buttonPressed);
        intent.putExtra("site_id", SiteManager.getInstance().getSite(sitePosition).getSiteId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * On each touch-down, if the focused view is an EditText and the raw touch point lies outside
     * that view's global visible rect, the back signal is broadcast. For example, a field at
     * (0,100)-(500,200) and a tap at (250,400) broadcasts. The event is always passed on to super,
     * so the touched view still gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) { // only for EditText
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    sendBackButtonPressed();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Reads the label from the package manager and casts it to String; if this package can't be
     * found, a fixed fallback name is returned.
     */
    private String getAppName() {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPackageName(), 0);
            CharSequence csName = pm.getApplicationLabel(ai);
            return (String) csName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return "Unknown Application";
        }
    }

    public String getAppVersion() {
        try {
            return (getPackageManager().getPackageInfo(this.getPackageName(), 0)).versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            return "Unknown Version";
        }
    }

    /**
     * Returns an empty string when no user profile is loaded, and sendFeedback then sends nothing.
     * Otherwise it builds a block with the display name, device model, OS release, carrier,
     * network type and user id. Null values become N/A, and the location line is always N/A.
     */
    public String getUserDataString() {
        String result = "";

        if (UserManager.getInstance().getUserProfile() != null) {
            String userName = UserManager.getInstance().getUserProfile().getDisplayName();

            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
            String carrier = null;
            if (telephonyManager != null) {
                carrier = telephonyManager.getNetworkOperatorName();
            }

            // Fall back when no operator name is available.
            if (null == carrier || 0 == carrier.length()) {
                carrier = "Unknown";
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = null;
            if (connectivityManager != null) {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            }
            String networkType;
            // Only a connected active network is reported, as type name plus subtype name such as
            // "MOBILE LTE"; anything else reads Not Reachable.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                networkType = activeNetwork.getTypeName() + " " + activeNetwork.getSubtypeName();
            } else {
                networkType = "Not Reachable";
            }

            String userID = GtoApplication.getLoggedInUserId();

            result = "----------\n" +
                    "User: " + ((userName == null) ? "N/A" : userName) + "\n" +
                    "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                    "OS: Android v" + Build.VERSION.RELEASE + "\n" +
                    "Carrier: " + carrier + "\n" +
                    "Network Type: " + networkType + "\n" +
                    "UserID: " + ((userID == null) ? "N/A" : userID) + "\n" +
                    "Lat/Long/Accuracy: " + "N/A" + "\n" +
                    "----------";


        }

        return result;
    }

    /**
     * Builds a mailto intent to the feedback address. The subject reads "<app name> v<version>:
     * <subject>" and the body is the start text followed by the user data block. The intent is
     * offered through a chooser, and nothing happens when the user data block is empty.
     */
    public void sendFeedback() {
        String user_data = getUserDataString();

        if (!TextUtils.isEmpty(user_data)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.feedback_email), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getAppName() + " v" + getAppVersion() + ": " + getString(R.string.feedback_subject));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feedback_body_start) + user_data);
            // The flags are set on the mail intent itself, which the chooser then wraps.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(Intent.createChooser(intent, getString(R.string.send_feedback)));
        }
    }

    /**
     * True only when a fragment with this tag exists and is currently visible; a missing fragment
     * counts as not visible.
     */
    private boolean isFragmentVisible(String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        return ((fragment != null) && fragment.isVisible());
    }

    /**
     * The owner id defaults to an empty string when the site has no configuration. An empty or
     * null login id gives false, and otherwise the ids are compared ignoring case, so a null owner
     * id also gives false. currentSite must be set before this is called.
     */
    private boolean isLoggedInUserOwner() {
        String ownerId = "";
        Site2 config = currentSite.getSiteConfiguration();
        if (config != null) {
            ownerId = config.getOwnerId();
        }

        String loggedInId = GtoApplication.getLoggedInUserId();
        return TextUtils.isEmpty(loggedInId) ? false : loggedInId.equalsIgnoreCase(ownerId);
    }


    /**
     * Maps a title to its fragment and replaces the container under a fixed tag, which other
     * methods use to find the fragment. Tab texts must match these titles exactly, because any
     * other title commits an empty transaction.
     */
    private void showFragment(String menuTitle, boolean isMotionUpdate) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (menuTitle) {
            case "Main Menu":
                transaction.replace(R.id.fl_fragment_container, MainMenuFragment.newInstance(),
                        "tag_main_menu_fragment");
                break;

            case "Sites":

                transaction.replace(R.id.fl_fragment_container,
                        SiteViewContainerFragment.newInstance(sitePosition, isMotionUpdate),
                        "tag_site_view_container_fragment");
                break;

            case "Device List":
                transaction.replace(R.id.fl_fragment_container,
                        AllDevicesFragment.newInstance(), "tag_all_devices_fragment");
                break;
        }

        // commitAllowingStateLoss lets this run from callbacks after the state has been saved
        // without throwing; such a change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Posts the runnable to the UI thread unless the activity is finishing, in which case it only
     * logs the method name.
     */
    private void runOnUiThreadIfAlive(String methodName, Runnable runnable) {
        if (isFinishing()) {
            Log.d(TAG, methodName + ": Activity gone");
        } else {
            runOnUiThread(runnable);
        }

    }

    /**
     * Registered with SiteManager in onResume and removed in onPause. A new site configuration
     * rebuilds the drawer, and a site-list change asks the sites container fragment to show its
     * site-name dialog. The name from the configuration is only logged.
     */
    private CloudCallbackAdapter siteListener =
            new CloudCallbackAdapter() {
                @Override
                public void siteConfig(Site2 siteConfig) {
                    final String site2Name = siteConfig.getName();
                    Log.d(TAG, "siteConfig: Received site config: " + site2Name);
                    runOnUiThreadIfAlive("siteConfig", new Runnable() {
                        @Override
                        public void run() {
                            updateDrawer();
                        }
                    });
                }

                @Override
                public void siteList(List<SiteVersionKey> newSiteKeys) {
                    Log.d(TAG, "SMPAdapter siteList change");
                    runOnUiThreadIfAlive("siteList", new Runnable() {
                        @Override
                        public void run() {
                            SiteViewContainerFragment fragment = (SiteViewContainerFragment) getSupportFragmentManager()
                                    .findFragmentByTag("tag_site_view_container_fragment");
                            if (fragment != null) {
                                fragment.showSiteNameDialog();
                            }
                        }
                    });
                }
            };

    /**
     * Called with the name entered in the site-name dialog. If the sites container exists, it
     * reloads its pager, creates the site with that name and posts a toast, using an empty string
     * when the name is null. isFTE is cleared either way. When no site holds any device yet,
     * AddDeviceActivity is opened for the id of currentSite as it stands at this point.
     */
    @Override
    public void onSiteNameDialogFragmentInteraction(String siteName) {
        Log.d(TAG, "onSiteNameDialogFragmentInteraction: " + siteName);

        SiteViewContainerFragment fragment = (SiteViewContainerFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_site_view_container_fragment");

        if (fragment != null) {
            fragment.reloadViewpager();
            fragment.createNewSiteAndSetName(siteName);

            UiUtil.postToast(getString(R.string.site_created_toast,
                    siteName == null ? "" : siteName));
        }

        isFTE = false;

        // Prompt to add a device when there are none yet.
        int devices = SiteManager.getInstance().getNumOfDevicesInAllSites();
        if (devices == 0) {
            Log.d(TAG, "No devices");
            Intent intent = new Intent(this, AddDeviceActivity.class);
            intent.putExtra("site_id", currentSite.getSiteId());
            startActivityForResult(intent, FROM_CREATE_NEW_SITE_REQ);
            return;
        }
    }

    @Override
    public void onAllDevicesFragmentInteraction() {
    }

    /**
     * Only button code 1 starts group edit by showing both edit buttons; other codes are ignored.
     */
    @Override
    public void onSiteViewFragmentInteraction(int buttonPressed) {
        if (buttonPressed == 1) {
            inGroupEdit = true;

            groupEditLeftButton.setVisibility(View.VISIBLE);
            groupEditRightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only button code 4 changes anything: it sets whether the next back press is broadcast to the
     * fragments.
     */
    @Override
    public void onSiteViewFragmentInteraction(int buttonPressed, boolean enable) {
        Log.d(TAG, "onSiteViewFragmentInteraction: buttonPressed = " + buttonPressed + "  enabled = " + enable);
        if (buttonPressed == 4) {
            backButtonEnabled = enable;
        }
    }

    @Override
    public void onSiteAlreadyCreatedDialogFragmentInteraction() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.my_places_button:
                startActivityForResult(new Intent(this, PlacesViewActivity.class), FROM_DEVICE_ADD_REQ);
                break;

            // When the limit is reached, the alert is already showing, so this returns early and
            // leaves the drawer open.
            case R.id.create_new_site_layout:

                if (isSiteLimitReached()) {
                    return;
                }

                // The dialog reports back through onSiteNameDialogFragmentInteraction when a name
                // is entered and through onSiteNameDialogCancelledInteraction when it is
                // cancelled.
                DialogFragment siteNameDialCff = SiteNameDialogFragment.newInstance();
                siteNameDialCff.setCancelable(true);
                siteNameDialCff.show(getSupportFragmentManager(), "tag_site_name_dialog_fragment");
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.invite_new_member_layout:
                // Inviting is limited to the site owner; everyone else gets the explanation dialog
                // and the drawer closes.
                if (!isLoggedInUserOwner()) {
                    showMessageDialog(R.string.only_owner_invite);
                    drawerLayout.closeDrawer(Gravity.START);

                } else {
                    Intent intent = new Intent(this, InviteMemberActivity.class);
                    intent.putExtra("site_id", currentSite.getSiteId());
                    startActivityForResult(intent, FROM_INVITE_NEW_MEMBER_REQ);
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;

            case R.id.manager_members_layout:
                // Because this variable is declared inside the switch block, later cases assign it
                // without declaring it again. Manage members has no owner check and shares the
                // invite request code, so a RESULT_OK carrying new_member_name also shows the
                // invitation toast.
                Intent intent = new Intent(this, SiteMenuActivity.class);
                intent.putExtra("site_id", currentSite.getSiteId());
                startActivityForResult(intent, FROM_INVITE_NEW_MEMBER_REQ);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.manage_networks_layout:

                if (!isLoggedInUserOwner()) {
                    showMessageDialog(R.string.only_owner_manage_network);
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    startActivity(new Intent(this, ManageNetworksActivity.class));
                    drawerLayout.closeDrawer(Gravity.START);
                }

                break;

            case R.id.installer_layout:
                startActivity(new Intent(this, InstallerInformationActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.geotrigger_layout:
                intent = new Intent(this, SetupNotificationsActivity.class);
                // Both notification entries open the same screen and are told apart only by
                // request_type, 1 here and 2 for automatic timing.
                intent.putExtra("request_type", 1);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.automatic_timing_layout:
                intent = new Intent(this, SetupNotificationsActivity.class);
                intent.putExtra("request_type", 2);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.send_feedback_layout:
                sendFeedback();
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.settings_layout:
                startActivity(new Intent(this, SettingsActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.app_info_layout:
                startActivity(new Intent(this, AppInfoActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                break;

            case R.id.logout_layout:
                // Logging out first removes this phone from every site and pushes each changed
                // configuration through the site management protocol. Only after that does it log
                // out, open the welcome screen and finish, so the updates are sent while still
                // logged in.
                SiteManagementProtocol smp = ChannelRegistry.getSmpProtocol();
                for (int j = 0; j < SiteManager.getInstance().getNumSites(); j++) {
                    Site site = SiteManager.getInstance().getSite(j);
                    site.removeMobileDevice();
                    Site2 config = site.getSiteConfiguration();
                    if (config != null) {
                        smp.updateSiteConfig(config);
                    }
                }
                GtoApplication.logout();
                startActivity(new Intent(this, WelcomeActivity.class));
                drawerLayout.closeDrawer(Gravity.START);
                finish();
                break;

            case R.id.group_edit_left_button:
                endGroupEdit(SiteViewFragment.BUTTON_CANCEL);
                break;

            case R.id.group_edit_right_button:
                endGroupEdit(SiteViewFragment.BUTTON_SAVE);
                break;

            case R.id.drawer_button:
                // The adapter is pointed at the current site and reloads its members before the
                // drawer opens, so the list reflects any site change since the last rebuild.
                drawerAdapter.setSite(currentSite);
                drawerAdapter.loadSiteMembers();
                drawerAdapter.notifyDataSetChanged();
                drawerListView.invalidateViews();
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a refresh to the sites container only when update is true and that fragment exists.
     */
    @Override
    public void onSiteViewFragmentInteraction(boolean update, int motionEventType) {
        if (update) {
            SiteViewContainerFragment fragment = (SiteViewContainerFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_site_view_container_fragment");
            if (fragment != null) {
                fragment.refreshViewpager(update, motionEventType);
            }
        }
    }

    /**
     * Sets up the layout, the edit buttons and the tabs, then chooses sitePosition. A favorite
     * site's order wins over the SITE_POSITION extra, and with neither it stays 0. When the system
     * restores the activity, the saved position overrides both, and the saved scroll offset is put
     * back into SiteManager for that site before logging in again. updateDrawer then builds the
     * drawer and the sites fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        isFTE = getIntent().getBooleanExtra(NAVIGATION_FROM_FTE, false);
        // The device count is read here only for the log line below.
        int devices = SiteManager.getInstance().getNumOfDevicesInAllSites();
        Log.d(TAG, "onCreate, from FTE = " + isFTE.toString() + " devices:" + devices);
        setContentView(R.layout.activity_navigation);
        groupEditLeftButton = (TextView) findViewById(R.id.group_edit_left_button);
        groupEditLeftButton.setOnClickListener(this);
        groupEditRightButton = (TextView) findViewById(R.id.group_edit_right_button);
        groupEditRightButton.setOnClickListener(this);
        // Each tab shows the fragment that showFragment keeps under the tab's title, also when it
        // is tapped again after back or a site change showed the sites in its place.
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getText().toString(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                onTabSelected(tab);
            }
        });
        Site favorite = SiteManager.getInstance().getFavoriteSite();
        int requestedPosition = getIntent().getIntExtra(SITE_POSITION, -1);
        if (null != favorite) {
            sitePosition = favorite.getOrder();
        } else if (requestedPosition >= 0) {
            sitePosition = requestedPosition;
        }

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate:  NavigationActivity is restarted by the system");
            // getInt falls back to 0 if the key is missing, which would select the first site.
            sitePosition = savedInstanceState.getInt(SITE_POSITION);
            int savedScrollPos = savedInstanceState.getInt("site_scroll_y");
            String siteid = SiteManager.getInstance().getSite(sitePosition).getSiteId();

            SiteManager.getInstance().saveScrollY(siteid, savedScrollPos);
            GtoApplication.loginWithKnownCredentials();
        }
        updateDrawer();
    }


    /**
     * Clears the static reference only when it still points at this activity's drawer layout, so a
     * newer instance that already set its own layout keeps it.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (drawerLayout == findViewById(R.id.drawer_layout)) {
            drawerLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Undoes onResume: removes both listeners and saves the home device's local data before the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        SiteManager.getInstance().removeListener(siteListener);
        SiteManager.getInstance().saveHomeDeviceLocalData();
        AppChannelManager.getInstance().removeListener(appChannelListener);
    }

    /**
     * Reloads currentSite from sitePosition, registers both listeners and requests the site list.
     * The reply comes back through siteListener.siteList, which is why the listener is added
     * before the request is sent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        currentSite = SiteManager.getInstance().getSite(sitePosition);
        initThirdPartyServices();
        AppChannelManager.getInstance().addListener(appChannelListener);
        refreshState();
        SiteManager.getInstance().addListener(siteListener);
        SiteManagementProtocol p = ChannelRegistry.getSmpProtocol();
        p.requestSiteList();
    }

    /**
     * Stores the tab index, sitePosition, the site's id, its scroll offset and the login email.
     * onCreate reads back sitePosition and site_scroll_y when it is restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
        if (tabLayout != null) {
            outState.putInt("tab_position", tabLayout.getSelectedTabPosition());
        }
        outState.putInt(SITE_POSITION, sitePosition);
        String site_id = SiteManager.getInstance().getSite(sitePosition).getSiteId();
        outState.putString("site_id", site_id);

        outState.putInt("site_scroll_y",
                SiteManager.getInstance().loadScrollY(site_id));

        outState.putString("logged_in_email", GtoApplication.getLoggedInEmail());
    }

    /**
     * Positions 0 to 5 map to the menu screens, and position 4 logs out and finishes. The slide
     * transition is applied after every position, including unknown ones that start nothing.
     */
    @Override
    public void onMainMenuFragmentInteraction(int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, MyProfileActivity.class));
                break;

            case 1:
                startActivity(new Intent(this, SetupNotificationsActivity.class));
                break;

            case 2:
                startActivity(new Intent(this, ManageNetworksActivity.class));
                break;

            case 3:
                startActivity(new Intent(this, AppInfoActivity.class));
                break;

            case 4:
                GtoApplication.logout();
                startActivity(new Intent(this, WelcomeActivity.class));
                finish();
                break;

            case 5:
                startActivity(new Intent(this, DeveloperOptionsActivity.class));
                break;

            default:
                break;
        }

        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + "  resultCode = " + resultCode);

        // After a move with RESULT_OK, the new position comes from the result, or the current one
        // is kept when the extra is absent. The sites container is then refreshed at that
        // position.
        if ((requestCode == FROM_DEVICE_MOVE_REQ) && (resultCode == RESULT_OK)) {
            if (data != null) {
                sitePosition = data.getIntExtra("display item position", sitePosition);
            }
            Log.d(TAG, "onActivityResult: mPosition = " + sitePosition);

            SiteViewContainerFragment fragment = (SiteViewContainerFragment) getSupportFragmentManager()
                    .findFragmentByTag("tag_site_view_container_fragment");
            if (fragment != null) {
                fragment.refreshViewpager(sitePosition);
            }

        } else if (requestCode == FROM_MY_PROFILE_REQ) {
            Log.d(TAG, "onActivityResult: done with profile view");
        } else if ((requestCode == FROM_INVITE_NEW_MEMBER_REQ) && (resultCode == RESULT_OK)) {
            if (data != null) {
                String memberName = data.getStringExtra("new_member_name");
                Log.d(TAG, "onActivityResult: memberName = " + memberName);
                Toast.makeText(this, getString(R.string.invitation_sent, memberName), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == FROM_DEVICE_ADD_REQ) {
            // This local shadows the field, so the field is written through this. A value of -1
            // means no place was chosen. Example: field 2 and result 2 leaves everything alone,
            // while result 0 sets the field to 0 and rebuilds the drawer.
            int sitePosition = -1;
            if (data != null) {
                sitePosition = data.getIntExtra("site_index_selected", -1);
            }
            Log.d(TAG, "onActivityResult: done with place selection: " + sitePosition);
            if (sitePosition != -1) {
                if (sitePosition != this.sitePosition) {
                    this.sitePosition = sitePosition;
                    updateDrawer();
                }
            }
        }
    }

    /**
     * Back is handled in a fixed order: end group edit, then forward to the fragments, then return
     * to the sites view from any other fragment, then close the drawer. Only when none of these
     * apply does the activity's default back run.
     */
    @Override
    public void onBackPressed() {
        if (inGroupEdit) {
            endGroupEdit(2);
        } else if (backButtonEnabled) {
            sendBackButtonPressed();
        } else if (!isFragmentVisible("tag_site_view_container_fragment")) {
            // Return to the sites view from any other fragment.
            showFragment("Sites", false);
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called by the sites container when the user moves to another site. It stores the index and
     * rebuilds the drawer, which also replaces the container with a fresh sites fragment at that
     * position.
     */
    @Override
    public void onSiteChanged(int position) {
        this.sitePosition = position;
        updateDrawer();
    }

    /**
     * Acts only when the sites container exists and SiteManager reports no non-dummy site. It then
     * reloads the pager and creates a site, passing the given siteId as the name and in the toast.
     * isFTE is cleared in every case.
     */
    @Override
    public void onSiteNameDialogCancelledInteraction(String siteId) {
        SiteViewContainerFragment fragment = (SiteViewContainerFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_site_view_container_fragment");

        if (fragment != null && !SiteManager.getInstance().hasNonDummySite()) {
            fragment.reloadViewpager();
            fragment.createNewSiteAndSetName(siteId);

            UiUtil.postToast(getString(R.string.site_created_toast,
                    siteId == null ? "" : siteId));
        }

        isFTE = false;
    }
}
