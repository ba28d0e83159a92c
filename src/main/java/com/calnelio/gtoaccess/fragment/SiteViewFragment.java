/*
 * Shows one site's devices twice: as a grid of cells in a SiteViewGroup and as a swipeable list in
 * a DeviceListAdapter. The user can operate devices by double tap, by the per-type shortcut rows
 * or from a bottom sheet, and live updates keep the cells current. The Site is looked up by
 * position from SiteManager in onCreate, onCreateView and onResume. onResume registers the site,
 * device-state and channel listeners plus two local broadcast receivers, and onPause removes them,
 * so callbacks reach the views only between those two calls. Operating a device marks its cell
 * IN_ACTION and posts a 20000 ms state-request timeout and a 40000 ms operation timeout on the
 * cell view; onResume re-posts whatever time remains. Renaming, the home image, and adding or
 * removing devices compare the logged-in user id with the owner id in the site configuration.
 */
package com.calnelio.gtoaccess.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.DefaultDeviceListener;
import api.callback.AcpHandler.DeviceAction;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import api.callback.DeviceListener.ResetReason;
import api.callback.DeviceStateAdapter;
import api.callback.SiteManagementProtocol;
import app.api.site.Photo;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.SiteContact;
import app.device.DimmableLight;
import app.device.GarageDoor;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.calnelio.gtoaccess.activity.DeviceViewActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.ReorderSitesActivity;
import com.calnelio.gtoaccess.activity.SiteMenuActivity;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter.CellDataWrapper;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.NoPermissionToOperateDeviceFragment;
import com.calnelio.gtoaccess.dialog.SiteNameDialogFragment;
import com.calnelio.gtoaccess.dialog.UlLockoutDialogFragment;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.SpecialEventManager;
import com.calnelio.gtoaccess.manager.SpecialEventManager.SpecialEvent;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.calnelio.gtoaccess.util.UiUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.linearproaccess.smartcontrol.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link Fragment} containing a scrollable view of all the devices in a given {@link Site}.
 */
public class SiteViewFragment extends BaseLoggedInFragment implements CellView.OnTapListener,
        SiteNameDialogFragment.OnFragmentInteractionListener, FavoriteUtil.OnSiteSetFavoriteListener,
        CellData.UlLockoutListener {

    /**
     * Codes carried in EXTRA_BUTTON_PRESSED. siteActionReceiver acts only on BUTTON_CANCEL and
     * BUTTON_SAVE. BUTTON_GROUP_EDIT is sent to the host listener when group edit starts.
     */
    public static final int BUTTON_GROUP_EDIT = 1;
    public static final int BUTTON_CANCEL = 2;
    public static final int BUTTON_SAVE = 3;
    public static final int BUTTON_EDIT_SITE_NAME = 4;
    public static final String EXTRA_BUTTON_PRESSED = "button_pressed";
    public static final String EXTRA_SITE_ID = "site_id";
    /**
     * Actions of the two local broadcasts that this fragment listens for between onResume and
     * onPause.
     */
    public static final String END_GROUP_EDIT = "end_group_edit";
    public static final String BACK_BUTTON_PRESSED = "back_button_pressed";
    /**
     * Static so that the static SiteImageLoader can log without holding a fragment reference.
     */
    private static final String logTag3 = SiteViewFragment.class.getSimpleName();
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String SITE_POSITION = "site_position";
    public static final String RETAIN_DATA = "retain_data";

    /**
     * Re-fetched from SiteManager by sitePosition in onCreate, onCreateView and onResume, so it
     * follows whichever site sits at that position at those moments.
     */
    public Site mSite;

    public SwipeDismissListViewTouchListener mSwipeDismissListViewTouchListener;

    /**
     * Used to push site configuration changes, site creation and profile requests. It is obtained
     * from ChannelRegistry in onCreate.
     */
    private SiteManagementProtocol dataStore;
    /**
     * Index of this site in SiteManager. It is also used as the site's identity when comparing
     * with the favorite site's order.
     */
    private int sitePosition;
    /**
     * When true and there is no saved instance state, onResume restores the scroll position that
     * SiteManager stored for this site.
     */
    private boolean retainData;

    private TextView allDevicesText;
    private ListView deviceListView;
    private OnFragmentInteractionListener listener;
    private RelativeLayout siteViewLayout;
    private ImageView groupEditButton;
    private ImageView groupEditButton2;
    private ImageView homeImageView;
    private ProgressBar imageProgressBar;
    private LinearLayout homeImageSelectLayout;
    private SiteViewGroup siteViewGroup;
    private DeviceListAdapter deviceListAdapter;
    private TextView siteNameView;
    private ImageView siteMenuButton;
    private ImageView favoriteButton;
    private LinearLayout siteNameLayout;
    private LinearLayout shortcutLayout;
    private LinearLayout gdoShortcutLayout;
    private LinearLayout lightShortcutLayout;
    private LinearLayout gateShortcutLayout;

    /**
     * True while the grid is in group edit. It blocks openDeviceView and double-tap operations,
     * and it makes onResume return early after registering its listeners.
     */
    private boolean groupEditMode;

    /**
     * Filled from the add-device result in onActivityResult. onResume shows a single toast from
     * these values and then clears them.
     */
    private boolean deviceAdded;
    private String newDeviceName;
    private boolean deviceReprovisioned;
    private boolean deviceReplaced;

    private View rootView;
    /**
     * Kept from onCreate so that onResume can restore the grid scroll saved under "site_scroll_y".
     */
    private Bundle savedState;

    /**
     * Handles END_GROUP_EDIT. Any other registered SiteViewFragment also receives this broadcast,
     * so each instance ignores site ids other than its own. Cancel rebuilds the cells from the
     * site model, which throws away the edited layout; Save keeps the edited layout and stores it
     * locally.
     */
    private BroadcastReceiver siteActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default 0 matches none of the button codes, so an intent without the extra does
            // nothing.
            int buttonPressed = intent.getIntExtra(EXTRA_BUTTON_PRESSED, 0);
            String siteId = intent.getStringExtra(EXTRA_SITE_ID);
            if (!mSite.getSiteId().equalsIgnoreCase(siteId))
                return;
            if (buttonPressed == BUTTON_CANCEL) {
                setGroupEditMode(false);
                // The model is rebuilt first, then re-bound and laid out again, so the grid goes
                // back to the unedited arrangement.
                mSite.initCells();
                siteViewGroup.setSiteData(mSite);
                siteViewGroup.initCells();
                updateShortcutVisibility();
            } else if (buttonPressed == BUTTON_SAVE) {
                setGroupEditMode(false);
                // Save does not rebuild from the model. It refreshes the current cells and
                // persists their arrangement through saveHomeDeviceLocalData.
                siteViewGroup.refresh();
                siteViewGroup.saveHomeDeviceLocalData();
                updateShortcutVisibility();
            }
        }
    };

    /**
     * Forwards BACK_BUTTON_PRESSED broadcasts to onBackPressed, whose body is empty in this class.
     */
    private BroadcastReceiver backButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBackPressed();
        }
    };

    /**
     * Site-level callbacks registered with SiteManager. Any work that touches views is posted to
     * the UI thread first.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {
        @Override
        public void siteConfig(Site2 site2) {
            // ignore config for site other than this site
            if (!site2.getGuid().equalsIgnoreCase(mSite.getSiteId())) {
                return;
            } else {
                // Re-binds the same mSite object to the grid, name, edit controls, header image,
                // shortcuts and list. The adapter is re-initialised and set again so that its rows
                // are rebuilt from the new configuration.
                runIfAttached("siteConfig", new Runnable() {
                    @Override
                    public void run() {
                        siteViewGroup.setSiteData(mSite);
                        siteViewGroup.initCells();
                        siteNameView.setText(mSite.getSiteName());
                        updateSiteNameEditVisibility();
                        updateHomeImage();
                        updateShortcutVisibility();
                        deviceListAdapter.init();
                        deviceListView.setAdapter(deviceListAdapter);
                        updateDeviceListVisibility();
                    }
                });
            }
        }

        @Override
        public void userProfile(final SiteContact profile) {
            // The profile is applied only while an activity exists and is not finishing. Otherwise
            // the update is dropped.
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The profile is stored before updateHomeImage runs, because that method
                        // reads it to pick a birthday image.
                        UserManager.getInstance().setUserProfile(profile);
                        updateHomeImage();

                    }
                });
            }
        }
    };

    /**
     * Device-state callbacks from AccessControlManager. They update the list bubbles and the
     * matching grid cells for this site only.
     */
    private DeviceStateAdapter deviceStateListener = new DeviceStateAdapter() {

        @Override
        public void deviceState(String siteId, final String deviceId,
                                long timestamp, final DeviceStateType type,
                                final HashMap<String, List<DeviceAttribute>> attributes) {
            // ignore device state for site other than this site
            if (!siteId.equalsIgnoreCase(mSite.getSiteId()))
                return;

            runIfAttached("deviceState", new Runnable() {
                @Override
                public void run() {
                    // update each subdevice's state
                    for (Map.Entry<String, List<DeviceAttribute>> entry : attributes
                            .entrySet()) {
                        // Each map key is a subdevice tag. Its attributes go both to the list row
                        // bubbles and to the grid cell for that device and tag.
                        String subDeviceTag = entry.getKey();
                        deviceListAdapter.updateBubbleViews(deviceId, subDeviceTag, entry.getValue());
                        CellData cellData = mSite.getCellData(deviceId, subDeviceTag);
                        // A subdevice without cell data is skipped for the grid, but its list row
                        // was already updated above.
                        if (cellData == null)
                            continue;

                        // get the cell corresponding to this cell data
                        // before its data is updated below since they use
                        // references to the same object
                        CellView cellView = siteViewGroup.getCellView(
                                cellData.mGroup, cellData.mPosition);

                        // A state reply has arrived, so the pending state-request timeout is
                        // cancelled. The operation timeout stays in place until the operation
                        // finishes or times out.
                        if (cellView != null)
                            cellView.removeTimeoutForDeviceState();

                        // The new state is applied to the model first. updateCellView then redraws
                        // the cell from that data.
                        cellData.applyDeviceStateUpdate(entry.getValue(), type);
                        siteViewGroup.updateCellView(cellData);
                    }
                    updateDeviceListVisibility();
                }
            });
        }
    };

    /**
     * Channel callbacks from AppChannelManager. Only devices that belong to this site lead to a
     * redraw of their list row and grid cell.
     */
    private DefaultDeviceListener channelListener = new DefaultDeviceListener() {

        @Override
        public void deviceOffline(final String deviceId, ResetReason resetReason) {

            // Some device is offline. If it is a device of this site, update the corresponding
            // cell's visual state.
            if (mSite.getHomeDevice(deviceId) == null)
                return;

            // Offline devices are redrawn in both views. The list-link visibility is then
            // re-evaluated.
            runIfAttached("deviceOffline", new Runnable() {
                @Override
                public void run() {
                    deviceListAdapter.updateVisualState(deviceId);
                    if (siteViewGroup != null) {
                        siteViewGroup.updateVisualState(deviceId);
                    }
                    updateDeviceListVisibility();
                }
            });
        }

        @Override
        public void userWelcomedToDevice(String siteId, final String deviceId) {
            // Check if the device with the specified id is in this site; if so, we go ahead to
            // update the visual state of the corresponding cell.
            if (mSite.getHomeDevice(deviceId) == null)
                return;

            // Same refresh as deviceOffline, triggered when the user is welcomed to a device of
            // this site.
            runIfAttached("userWelcomedToDevice", new Runnable() {
                @Override
                public void run() {
                    deviceListAdapter.updateVisualState(deviceId);
                    if (siteViewGroup != null) {
                        siteViewGroup.updateVisualState(deviceId);
                    }
                    updateDeviceListVisibility();
                }
            });
        }
    };

    /**
     * Public no-argument constructor, so the framework can re-create the fragment. Its values
     * arrive through the arguments bundle set by newInstance.
     */
    public SiteViewFragment() {
    }

    /**
     * This method should be used to create instances of this fragment.
     *
     * @param sitePosition position of this fragment in the set of site view fragments
     * @return an instance of this fragment
     */
    public static SiteViewFragment newInstance(int sitePosition, boolean retainData) {
        // Both values go into the arguments bundle so they survive re-creation of the fragment;
        // onCreate reads them back.
        SiteViewFragment fragment = new SiteViewFragment();
        Bundle b = new Bundle();
        b.putInt(SITE_POSITION, sitePosition);
        b.putBoolean(RETAIN_DATA, retainData);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Re-syncs a cell's animation with the wall clock after its view was rebuilt, using the start
     * times kept in CellData. Each in-action phase either resumes from its stored start or, once
     * its length has passed, moves on to the next phase or to rest. Example: opening with
     * mTimeOpen 10000 and 11000 ms elapsed is under 12750, so it becomes IN_ACTION_OPEN_OR_ON with
     * the completion animation resumed. At 13000 ms it rests as DEFAULT_OPEN_OR_ON or
     * DEFAULT_CLOSE_OR_OFF, according to isOpenOrOn. The icon is refreshed at the end in every
     * case.
     */
    public static void resumeDeviceOperationAnimation(CellView cellView) {
        // resume animation
        CellData cellData = cellView.getCellData();
        // elapsed time of running animation
        long timeAnimationElapsed;
        // A start time later than now gives a negative value. It is treated as zero, meaning the
        // animation has just started.
        timeAnimationElapsed = System.currentTimeMillis() - cellData.mAnimationStartTime;
        if (timeAnimationElapsed < 0)
            timeAnimationElapsed = 0;

        if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
            if (timeAnimationElapsed < cellData.mTimeOpen) {
                // Still within the opening time, so the view resumes the opening animation from
                // its original start time.
                cellView.setAnimationStartTime(cellData.mAnimationStartTime);
            } else if (timeAnimationElapsed < cellData.mTimeOpen
                    + 2750) {
                cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                cellView.setCompleteAnimationStartTime(cellData.mAnimationCompleteStartTime);
            } else {
                if (cellData.isOpenOrOn())
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                else
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
        } else if (cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
            // Closing begins with a pulse of length mTimeClosePulse, timed from its own start.
            // While the pulse runs, the main closing animation is set to start at pulse start plus
            // pulse length. Example: a pulse that started 1000 ms ago with a 3000 ms length
            // resumes, and closing is scheduled 2000 ms from now.
            long timeClosePulseElapsed;
            timeClosePulseElapsed = System.currentTimeMillis() - cellData.mAnimationClosePulseStartTime;
            if (timeClosePulseElapsed < 0)
                timeClosePulseElapsed = 0;

            if (timeClosePulseElapsed < cellData.mTimeClosePulse) {
                cellView.setAnimationClosePulseStartTime(cellData.mAnimationClosePulseStartTime);
                cellView.setAnimationStartTime(cellData.mAnimationClosePulseStartTime + cellData.mTimeClosePulse);
            } else if (timeAnimationElapsed < cellData.mTimeClose) {
                cellView.setAnimationStartTime(cellData.mAnimationStartTime);
            } else if (timeAnimationElapsed < cellData.mTimeClose
                    + 2750) {
                cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                cellView.setCompleteAnimationStartTime(cellData.mAnimationCompleteStartTime);
            } else {
                if (cellData.isOpenOrOn())
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                else
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
        } else if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON
                || cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
            // The completion animation of a finished open or close runs for 2750 ms from
            // mAnimationCompleteStartTime. After that the cell rests according to isOpenOrOn.
            long timeCompleteAnimElapsed = System.currentTimeMillis() - cellData.mAnimationCompleteStartTime;
            if (timeCompleteAnimElapsed < 0)
                timeCompleteAnimElapsed = 0;

            if (timeCompleteAnimElapsed < 2750) {
                cellView.setCompleteAnimationStartTime(cellData.mAnimationCompleteStartTime);
            } else {
                if (cellData.isOpenOrOn())
                    cellData.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                else
                    cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
        }
        // Runs after every branch, so the icon always matches the state that was just chosen,
        // including states that were advanced above.
        ImageAssets.getInstance().updateDeviceIcon(cellData);
        cellView.updateCellIcon();
    }

    /**
     * Cell gestures are turned off while editing, so taps and double taps cannot open or operate
     * devices during the edit.
     */
    private void setGroupEditMode(boolean enable) {
        groupEditMode = enable;
        updateEditModeUi(enable);
        siteViewGroup.setGroupEditMode(enable);
        siteViewGroup.enableCellViewGestureDetector(!enable);
    }

    private void showSiteNameDialog() {
        SiteNameDialogFragment fragment = SiteNameDialogFragment.newInstance();
        // The current name is given to the dialog. The result comes back through
        // onSiteNameDialogFragmentInteraction, since this fragment is passed as the listener.
        fragment.setRenameListenerAndSiteName(this, mSite.getSiteName());
        fragment.show(getChildFragmentManager(), "tag_site_name_dialog_fragment");
    }

    private void showOnlyOwnerAddDialog() {
        // Shown by startAddDevice when the logged-in user is not the site owner. The OK button
        // only closes the dialog.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.only_owner_add)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                    }
                }).show();
    }

    /**
     * Sends createSite with the logged-in user id and the given name.
     */
    private void saveSiteName(String siteName) {
        dataStore.createSite(GtoApplication.getLoggedInUserId(), siteName);
    }

    /**
     * For a dummy site the name is shown and stored locally at once. In every case, dummy or not,
     * a createSite request is then sent.
     */
    public void createNewSiteAndSetName(String name) {
        if (mSite.isDummySite()) {
            siteNameView.setText(name);
            mSite.setSiteName(name);
        }
        saveSiteName(name);
    }

    /**
     * Picks the header image in priority order: a birthday image from the user profile, then a
     * special-event image, then the site's own image URL. The site image is read first from
     * Picasso's offline cache, and fetched from the network only on a cache miss. SiteImageLoader
     * also checks Last-Modified so that a changed image gets reloaded. An empty URL or "no_image"
     * starts no image load.
     */
    private void updateHomeImage() {
        String imageUrl = null;
        if (mSite.getSiteConfiguration() != null && mSite.getSiteConfiguration().findImage(mSite.getSiteId()) != null)
            imageUrl = mSite.getSiteConfiguration().findImage(mSite.getSiteId()).getUrl();

        SpecialEvent specialEvent = null;
        // Any exception while checking for special events is logged, and the method carries on as
        // if there were no event.
        try {
            specialEvent = SpecialEventManager.getInstance().isSpecialEvent(getActivity());
        } catch (Exception e) {
            Log.e(logTag3, e.getMessage());
        }
        SpecialEvent birthdayEvent = null;
        // The birthday check needs a user profile. With no profile, only special events and the
        // site image are considered.
        if (UserManager.getInstance().getUserProfile() != null)
            birthdayEvent = SpecialEventManager.getInstance().isBirthday(UserManager.getInstance().getUserProfile().getExtra());

        if (birthdayEvent != null) {
            RequestCreator imageRequest = Picasso.get()
                    .load(birthdayEvent.getResId());
            imageRequest.placeholder(R.drawable.sample_house);
            imageRequest.into(homeImageView);
        } else if (specialEvent != null) {
            RequestCreator imageRequest = Picasso.get()
                    .load(specialEvent.getResId());
            imageRequest.placeholder(R.drawable.sample_house);
            imageRequest.into(homeImageView);
        } else if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("no_image")) {
            RequestCreator imageRequest = Picasso.get()
                    .load(imageUrl);
            // OFFLINE serves only from Picasso's cache. onError below therefore means the image
            // was not cached, and a network load follows.
            imageRequest.networkPolicy(NetworkPolicy.OFFLINE);
            imageRequest.placeholder(R.drawable.sample_house);
            imageRequest.into(homeImageView, new Callback() {

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    // The progress bar is shown only for the network fallback and is hidden again
                    // on both success and failure.
                    imageProgressBar.setVisibility(View.VISIBLE);
                    RequestCreator imageRequest = Picasso.get()
                            .load(mSite.getSiteConfiguration().findImage(mSite.getSiteId()).getUrl());
                    imageRequest.placeholder(R.drawable.sample_house);
                    imageRequest.into(homeImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            imageProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            });

            // Check the Last-Modified header of the remote image for a new version
            new SiteImageLoader(sitePosition, this, imageProgressBar, homeImageView).execute();
        }
    }

    /**
     * Cancel device operation timeouts on the visible cells in the
     * {@link SiteViewGroup} of this fragment if any.
     */
    private void clearDeviceOperationTimeouts() {
        // cancel device operation timeout for any cell in action
        if (siteViewGroup != null)
            siteViewGroup.removeDeviceOperationTimeouts();
    }

    /**
     * Update the visual state of any cell in an action state if necessary and
     * start a device operation timeout.
     */
    private void resumeInActionCells() {
        // Only cells in one of the five IN_ACTION states that still have a cell view are handled.
        // The animation is resumed first, which may move a cell into a later or resting state, and
        // the timeouts below follow that updated state.
        for (CellData cellData : mSite.getCellDataList()) {
            if (null == cellData)
                continue;

            // get the cell corresponding to this cell data before its data is
            // updated in resumeDeviceOperationAnimation()
            CellView cellView = null;
            if (cellData.getCellViewState() == CellView.State.IN_ACTION ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                // The view is fetched before resumeDeviceOperationAnimation changes the cell data,
                // because the lookup uses the data's group and position.
                cellView = siteViewGroup.getCellView(cellData.mGroup, cellData.mPosition);
            }

            if (null == cellView)
                continue;

            resumeDeviceOperationAnimation(cellView);

            // time elapsed from start of operation to now
            long timeElapsed;
            // Time since markCellInAction started the operation. It is used to post only what
            // remains of each timeout. Example: 15000 ms elapsed gives a state request in 5000 ms
            // and an operation timeout in 25000 ms.
            timeElapsed = (System.currentTimeMillis()
                    - cellData.mTimeOutForOperationStarts);
            if (timeElapsed < 0)
                timeElapsed = 0;

            // cellView is in IN_ACTION state
            if (cellData.getCellViewState() == CellView.State.IN_ACTION) {
                if (timeElapsed < 20000L) {
                    // set up device state timeout and operation timeout for
                    // when the visual operation is running
                    DeviceStateTimeout timeoutDeviceState = new DeviceStateTimeout(cellData);
                    cellView.setTimeoutForDeviceState(timeoutDeviceState);
                    cellView.postDelayed(timeoutDeviceState,
                            20000L
                                    - timeElapsed);

                    // set up device operation timeout
                    DeviceOperationTimeout timeoutDeviceOperation = new DeviceOperationTimeout(cellData);
                    cellView.setTimeoutForDeviceOperation(timeoutDeviceOperation);
                    cellView.postDelayed(timeoutDeviceOperation,
                            40000L - timeElapsed);
                } else if (timeElapsed < 40000L) {
                    // set up device operation timeout
                    DeviceOperationTimeout timeoutDeviceOperation = new DeviceOperationTimeout(cellData);
                    // Between 20000 and 40000 ms elapsed, only the rest of the operation timeout
                    // is posted. At 40000 ms or more nothing is posted, and the cell is left to
                    // state updates.
                    cellView.setTimeoutForDeviceOperation(timeoutDeviceOperation);
                    cellView.postDelayed(timeoutDeviceOperation,
                            40000L - timeElapsed);
                }
            } else if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                // Opening and closing phases get only the remaining operation timeout, with no
                // state-request timeout. Cells in a completion state get no timeout here.
                if (timeElapsed < 40000L) {
                    // re-get cellview to avoid a stale, deregistered timeout
                    cellView = siteViewGroup.getCellView(cellData.mGroup, cellData.mPosition);

                    // set up device operation timeout
                    DeviceOperationTimeout timeoutDeviceOperation = new DeviceOperationTimeout(cellData);
                    cellView.setTimeoutForDeviceOperation(timeoutDeviceOperation);
                    cellView.postDelayed(timeoutDeviceOperation,
                            40000L - timeElapsed);
                }
            }
        }
    }

    /**
     * Run the provided {@link Runnable} on the UI thread if this fragment is
     * attached to an activity.
     */
    private void runIfAttached(final String logTag, final Runnable r) {
        // r runs only if an activity exists and is not finishing. Otherwise the update is dropped,
        // and the next onResume rebuilds the views from the model.
        final Activity activity = getActivity();

        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Reads the picked file, shrinks it, turns it upright by its EXIF angle, encodes it as base64
     * JPEG and stores it in the site configuration. The configuration is then pushed with
     * updateSiteConfigWithOption(..., true). Nothing happens if the file cannot be decoded or the
     * site has no configuration.
     */
    private void setHomeImageFromFile(String filePath) {
        int exifDegree = Photo.getExifRotation(filePath);

        Bitmap mBitmap = BitmapFactory.decodeFile(filePath);
        if (mBitmap != null && mSite.getSiteConfiguration() != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // first scale the bitmap down to height 400
            if (mBitmap.getHeight() > 400) {
                // Height is capped at 400 with the aspect ratio kept. Example: 3000x4000 becomes
                // 300x400, and 4000x3000 becomes 533x400 because integer division drops the
                // fraction.
                int newHeight = 400;
                int newWidth = mBitmap.getWidth() * newHeight / mBitmap.getHeight();
                mBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, false);
            }

            // further scale the bitmap down to width 750
            if (mBitmap.getWidth() > 750) {
                // The width cap runs after the height cap. Example: 2000x500 first becomes
                // 1600x400, then 750x187.
                int newWidth = 750;
                int newHeight = mBitmap.getHeight() * newWidth / mBitmap.getWidth();
                mBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, false);
            }
            // Rotation happens after scaling, so only the reduced bitmap is copied. For 90 or 270
            // degrees, width and height swap after the caps were applied.
            if (exifDegree != 0) {
                Matrix m = new Matrix();
                m.preRotate(exifDegree);
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, false);
            }
            // JPEG at quality 100. The base64 string of these bytes is what goes into the site
            // configuration.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedString = Base64.encodeToString(b, Base64.DEFAULT);
            mSite.getSiteConfiguration().setImage(mSite.getSiteId(), encodedString);
            dataStore.updateSiteConfigWithOption(mSite.getSiteConfiguration(), true);
        }
    }

    /**
     * Reads the arguments, keeps any saved state for onResume, and looks up the site before any
     * view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve the site position and the retain flag from the arguments
        Bundle args = getArguments();
        if (args != null) {
            sitePosition = args.getInt(SITE_POSITION);
            retainData = args.getBoolean(RETAIN_DATA);
        }

        // Kept only when non-null. A fresh start leaves savedState null, so onResume falls back to
        // the retained scroll position.
        if (savedInstanceState != null)
            savedState = savedInstanceState;

        // Position-based lookup. mSite is fetched again in onCreateView and onResume.
        mSite = SiteManager.getInstance().getSite(sitePosition);

        buildLogTag();

        // The protocol is obtained once here and used by every later config, name and profile
        // request.
        dataStore = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views and wires their listeners. Data-dependent refreshes run again in
        // onResume, after the site is re-fetched.
        rootView = inflater.inflate(R.layout.fragment_site_view, container, false);

        siteViewLayout = rootView.findViewById(R.id.site_view_layout);

        TextView distanceView = rootView.findViewById(R.id.tvDistanceView);
        homeImageView = rootView.findViewById(R.id.homeImageView);
        imageProgressBar = rootView.findViewById(R.id.pb_site_image);
        // Runs before mSite is re-fetched further down, so it uses the Site looked up in onCreate.
        updateHomeImage();

        homeImageSelectLayout = rootView.findViewById(R.id.homeImageSelect);
        homeImageSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 is shared by the permission request and the image picker.
                // onRequestPermissionsResult relaunches the picker with it, and onActivityResult
                // treats it as the site image.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 3);
                } else {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 3);
                }
            }
        });
        // Owner-only controls are set up only when the site has a configuration.
        if (mSite.getSiteConfiguration() != null)
            updateSiteNameEditVisibility();

        allDevicesText = rootView.findViewById(R.id.txt_all_devices);
        // The existing paint flags are OR-ed with the underline flag, so the flags already set are
        // kept.
        allDevicesText.setPaintFlags(allDevicesText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        allDevicesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionSheet(v);
            }
        });

        siteViewGroup = rootView.findViewById(R.id.svg_site);
        siteViewGroup.setOnTapListener(this);

        // Re-fetched and its cells initialised before binding, so the grid is built from fresh
        // cell data.
        mSite = SiteManager.getInstance().getSite(sitePosition);
        mSite.initCells();

        siteViewGroup.setSiteData(mSite);
        siteViewGroup.initCells();

        deviceListView = rootView.findViewById(R.id.device_list);

        deviceListAdapter = new DeviceListAdapter(getActivity(), this);

        updateDeviceListVisibility();

        // Only the site owner gets the add-device footer. A null user id can never match, so that
        // case is treated as not owner.
        if (mSite.getSiteConfiguration() != null) {
            String userId = GtoApplication.getLoggedInUserId();
            String ownerId = null;
            if (userId != null)
                ownerId = mSite.getSiteConfiguration().getOwnerId();
            // check if user is owner of site
            boolean bIsOwner = userId != null && userId.equalsIgnoreCase(ownerId);
            if (bIsOwner) {
                View footerView = inflater.inflate(R.layout.footer_add_device, null);
                footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the footer is ignored while the navigation drawer is open.
                        if (!NavigationActivity.isDrawerOpen())
                            startAddDevice();
                    }
                });
                // The footer is added as not selectable, so tapping it uses only its own click
                // listener and not onItemClick.
                deviceListView.addFooterView(footerView, null, false);
            }
        }
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A plain row tap opens the device screen through the Menu action.
                onDeviceListSelected(position, SelectAction.Menu);
            }
        });

        // Swipe handling is set up after the adapter is in place, because it is attached to
        // deviceListView.
        setupSwipeToDismiss();

        siteNameView = rootView.findViewById(R.id.lbl_site_name);
        if (!TextUtils.isEmpty(mSite.getSiteName()))
            siteNameView.setText(mSite.getSiteName());
        // A long press on the name opens the places to reorder, at this one; the activity takes the result.
        siteNameView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(getActivity(), ReorderSitesActivity.class);
                intent.putExtra(ReorderSitesActivity.ARG_ITEM_POSITION, sitePosition);
                getActivity().startActivityForResult(intent, ReorderSitesActivity.REQUEST_CODE_REORDER_SITES);
                return true;
            }
        });

        // The site menu opens only for a site with a non-empty id.
        siteMenuButton = rootView.findViewById(R.id.iv_site_menu);
        siteMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String siteId = mSite.getSiteId();
                if (!TextUtils.isEmpty(siteId)) {
                    Intent intent = new Intent(getActivity(), SiteMenuActivity.class);
                    intent.putExtra(EXTRA_SITE_ID, siteId);
                    // Started from the parent fragment with request code 2, so the result goes to
                    // the parent rather than to this fragment.
                    getParentFragment().startActivityForResult(intent, 2);
                    getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
                }
            }
        });

        favoriteButton = rootView.findViewById(R.id.iv_favorite);
        // FavoriteUtil wires the star button, with this fragment as listener; favoriteSet is
        // called back when the site becomes the favorite.
        FavoriteUtil.favoriteSite(favoriteButton, mSite, sitePosition, this);

        groupEditButton = rootView.findViewById(R.id.iv_group_edit);
        groupEditButton = rootView.findViewById(R.id.iv_group_edit);
        groupEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupEditMode(true);
            }
        });
        // Returning false leaves the long press unconsumed.
        groupEditButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        groupEditButton2 = rootView.findViewById(R.id.iv_group_edit2);
        groupEditButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setGroupEditMode(true);
            }
        });
        groupEditButton2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // The three shortcut rows share one layout. Title and button labels for lights and gates
        // are set in updateShortcutVisibility.
        shortcutLayout = rootView.findViewById(R.id.ll_shortcut);
        gdoShortcutLayout = rootView.findViewById(R.id.inc_shortcut_one);
        lightShortcutLayout = rootView.findViewById(R.id.inc_shortcut_two);
        gateShortcutLayout = rootView.findViewById(R.id.inc_shortcut_three);

        // GDO Open shortcut. It opens every shown, operable GDO whose state is known and that is
        // not already open, marking each cell in action before sending the command. If no device
        // qualifies, the phone vibrates briefly for 50 as feedback.
        View btnOpen = gdoShortcutLayout.findViewById(R.id.btn_open_or_on);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vibrate = true;
                for (CellData cellData : mSite.getCellDataList()) {
                    if (DeviceManager.isGdo(cellData.mDeviceType)
                            && cellData.isDeviceStateKnown()
                            && !cellData.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                            && cellData.mShow) {
                        vibrate = false;
                        markCellInAction(cellData);
                        cellData.operateDevice(DeviceAction.Open);
                    }
                }
                if (vibrate)
                    UiUtil.vibrate(50);
            }
        });

        // GDO Close shortcut. It uses the same filter but picks GDOs that are currently open, and
        // it also vibrates when none qualify.
        View btnClose = gdoShortcutLayout.findViewById(R.id.btn_close_or_off);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vibrate = true;
                for (CellData cellData : mSite.getCellDataList()) {
                    if (DeviceManager.isGdo(cellData.mDeviceType)
                            && cellData.isDeviceStateKnown()
                            && cellData.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                            && cellData.mShow) {
                        vibrate = false;
                        markCellInAction(cellData);
                        cellData.operateDevice(DeviceAction.Close);
                    }
                }
                if (vibrate)
                    UiUtil.vibrate(50);
            }
        });

        // The light row delegates to operateAllLights. Unlike the GDO and gate rows, that method
        // also commands lights whose cells are not shown.
        btnOpen = lightShortcutLayout.findViewById(R.id.btn_open_or_on);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(true);
            }
        });

        btnClose = lightShortcutLayout.findViewById(R.id.btn_close_or_off);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(false);
            }
        });

        // Gate Open shortcut. It uses the same filter as the GDO buttons, but selects by
        // DeviceManager.isGate.
        btnOpen = gateShortcutLayout.findViewById(R.id.btn_open_or_on);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vibrate = true;
                for (CellData cellData : mSite.getCellDataList()) {
                    if (DeviceManager.isGate(cellData.mDeviceType)
                            && cellData.isDeviceStateKnown()
                            && !cellData.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                            && cellData.mShow) {
                        vibrate = false;
                        markCellInAction(cellData);
                        cellData.operateDevice(DeviceAction.Open);
                    }
                }
                if (vibrate)
                    UiUtil.vibrate(50);
            }
        });

        // Gate Close shortcut. It acts only on gates that are currently open.
        btnClose = gateShortcutLayout.findViewById(R.id.btn_close_or_off);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean vibrate = true;
                for (CellData cellData : mSite.getCellDataList()) {
                    if (DeviceManager.isGate(cellData.mDeviceType)
                            && cellData.isDeviceStateKnown()
                            && cellData.isOpenOrOn()
                            && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                            && cellData.mShow) {
                        vibrate = false;
                        markCellInAction(cellData);
                        cellData.operateDevice(DeviceAction.Close);
                    }
                }
                if (vibrate)
                    UiUtil.vibrate(50);
            }
        });

        return rootView;
    }

    /**
     * The host activity must implement OnFragmentInteractionListener. Otherwise the cast fails and
     * is re-thrown with a message that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a detached activity. Every use checks it for null.
        listener = null;
    }

    /**
     * Used by the bottom sheet. Doors are selected by the GarageDoor subdevice type, and a command
     * goes only to doors not already in the target state. Doors whose cells are hidden still get
     * the command; only the in-action marking is skipped for them. A null cell list, or no door
     * that qualifies, gives a 50 vibration.
     */
    private void operateAllDoors(boolean open) {
        boolean vibrate = true;
        List<CellData> cdList = mSite.getCellDataList();
        if (cdList != null) {
            for (CellData cellData : cdList) {
                if (cellData.getSubDeviceProxy() instanceof GarageDoor
                        && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                        && cellData.isDeviceStateKnown()
                        && cellData.isOpenOrOn() != open) {
                    vibrate = false;
                    if (cellData.mShow)
                        markCellInAction(cellData);

                    cellData.operateDevice(open ? DeviceAction.Open : DeviceAction.Close);
                }
            }
        }
        if (vibrate)
            UiUtil.vibrate(50);
    }

    /**
     * Same pattern as operateAllDoors, for DimmableLight subdevices with On and Off. Unlike that
     * method, it assumes the cell list is non-null.
     */
    private void operateAllLights(boolean on) {
        boolean vibrate = true;
        for (CellData cellData : mSite.getCellDataList()) {
            if (cellData.getSubDeviceProxy() instanceof DimmableLight
                    && mSite.isDeviceOperableByUserInThisSite(cellData.getDeviceId())
                    && cellData.isDeviceStateKnown()
                    && cellData.isOpenOrOn() != on) {
                vibrate = false;
                if (cellData.mShow)
                    markCellInAction(cellData);

                cellData.operateDevice(
                        on ? DeviceAction.On : DeviceAction.Off);

            }
        }
        if (vibrate)
            UiUtil.vibrate(50);
    }

    /**
     * Request 3 is the home image picker. Request 1 is the add-device screen, whose outcome is
     * only recorded here and shown in onResume.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        if (request == 3) {  //Site Image
            if (result == Activity.RESULT_OK && data != null) {
                // Let's read picked image data - its URI
                Uri pickedImage = data.getData();
                // Let's read picked image path using content resolver
                String[] filePath = {MediaStore.Images.Media.DATA};
                // The content URI is turned into a file path through the MediaStore DATA column,
                // because setHomeImageFromFile decodes from a path.
                Cursor cursor = getContext().getContentResolver().query(pickedImage, filePath, null, null, null);
                cursor.moveToFirst();
                String imagePath = cursor.getString(cursor.getColumnIndex(filePath[0]));
                cursor.close();

                // Now we need to set the GUI ImageView data with data read from the picked file.
                imageProgressBar.setVisibility(View.VISIBLE);
                // The progress bar shown above is not hidden in this method.
                setHomeImageFromFile(imagePath);
            }
        }

        // check for adding device result
        if (request == 1 && result == Activity.RESULT_OK && data != null) {
            // Results without data, or not RESULT_OK, leave the flags unchanged, so no toast
            // appears.
            deviceAdded = true;
            newDeviceName = data
                    .getStringExtra("new_device_name");
            deviceReprovisioned = data.getBooleanExtra(
                    "reprovisioned", false);
            deviceReplaced = data.getBooleanExtra(
                    "replacement", false);
        }
    }

    public void onBackPressed() {
    }

    /**
     * Shows or hides the home-image picker and the rename pencil depending on ownership. It
     * returns early, changing nothing, when there is no configuration or no logged-in user.
     */
    private void updateSiteNameEditVisibility() {

        Site2 site2 = mSite.getSiteConfiguration();
        if (site2 == null)
            return;

        if (GtoApplication.getLoggedInUserId() == null)
            return;

        boolean bIsOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(
                site2.getOwnerId());

        ImageView siteNameEdit = rootView.findViewById(R.id.iv_site_name_edit);
        if (bIsOwner) {
            homeImageSelectLayout.setVisibility(View.VISIBLE);

            // site name text view
            siteNameEdit.setVisibility(View.VISIBLE);
            // The rename click listener is attached only in the owner branch.
            siteNameLayout = rootView.findViewById(R.id.layoutSiteName);
            siteNameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSiteNameDialog();
                }
            });
        } else {
            homeImageSelectLayout.setVisibility(View.INVISIBLE);
            siteNameEdit.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Bottom sheet with four bulk actions. Each action sends its commands and then dismisses the
     * sheet.
     */
    private void showActionSheet(View v) {
        // Inflate the menu
        LayoutInflater layoutInflater
                = (LayoutInflater) getActivity().getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.dialog_action_sheet, null);


        // Create the bottom sheet
        final BottomSheetDialog bottomSheet = new BottomSheetDialog(getActivity());
        bottomSheet.setContentView(popupView);

        RelativeLayout openAllDoors = bottomSheet.findViewById(R.id.btn_open_all_doors);
        openAllDoors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllDoors(true);
                bottomSheet.dismiss();
            }
        });

        RelativeLayout closeAllDoors = bottomSheet.findViewById(R.id.btn_close_all_doors);
        closeAllDoors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllDoors(false);
                bottomSheet.dismiss();
            }
        });

        RelativeLayout lightsOn = bottomSheet.findViewById(R.id.btn_turn_on_all_lights);
        lightsOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(true);
                bottomSheet.dismiss();
            }
        });

        RelativeLayout lightsOff = bottomSheet.findViewById(R.id.btn_turn_off_all_lights);
        lightsOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operateAllLights(false);
                bottomSheet.dismiss();
            }
        });

        bottomSheet.show();
    }

    /**
     * Position of this site in SiteManager, as passed to newInstance.
     */
    public int getPosition() {
        return sitePosition;
    }

    /**
     * Does nothing in group edit mode or without an activity. When info is true, the extras ask
     * the device screen to show activities, tech info and device info instead of the device list,
     * with no remove button.
     */
    private void openDeviceView(CellData cell, boolean info) {
        if (!groupEditMode) {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), DeviceViewActivity.class);
                // CLEAR_TOP brings an existing device screen to the top instead of stacking
                // another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(EXTRA_SITE_ID, mSite.getSiteId());
                intent.putExtra("device_id", cell.getDeviceId());
                intent.putExtra("landing_page", false);
                if (info) {
                    intent.putExtra("devices", false);
                    intent.putExtra("activities", true);
                    intent.putExtra("tech_info", true);
                    intent.putExtra("device_info", true);
                    intent.putExtra("remove_button", false);
                }
                // Started through the parent fragment.
                getParentFragment().startActivity(intent);
            }
        }
    }

    /**
     * Only the site owner may add a device. Others see a dialog, and an empty user id does nothing
     * at all.
     */
    private void startAddDevice() {
        String loggedInUserId = GtoApplication.getLoggedInUserId();
        if (TextUtils.isEmpty(loggedInUserId)) {
            return;
        }

        if (!loggedInUserId.equalsIgnoreCase(
                mSite.getSiteConfiguration().getOwnerId())) {
            showOnlyOwnerAddDialog();
            return;
        }

        FirebaseHelper.logEvent(getActivity(), "pairing_click_add_device");

        Intent intent = new Intent(getContext(), AddDeviceActivity.class);
        intent.putExtra(EXTRA_SITE_ID, mSite.getSiteId());
        // Request code 1 matches the add-device branch in onActivityResult. The launch goes
        // through the parent fragment.
        getParentFragment().startActivityForResult(intent, 1);
    }

    /**
     * Puts a cell into the in-action state and starts its two timeouts. A cell that has no view,
     * or is not in a DEFAULT resting state, is left unchanged.
     */
    private void markCellInAction(CellData cellData) {
        CellView cellView = siteViewGroup.getCellView(cellData.mGroup, cellData.mPosition);
        if (cellView != null) {
            // if this operation was not already detected to be in lockout, set the state to
            // IN_ACTION, mark it as command initiator & set device operation timeout; otherwise, do nothing
            if (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON
                    || cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF) {
                cellData.setCellViewState(CellView.State.IN_ACTION);
                // This start time is the baseline resumeInActionCells uses to post only the time
                // left after a resume.
                cellData.mTimeOutForOperationStarts = System.currentTimeMillis();
                cellData.mIsCommandInitiator = true;

                cellView.startInAction();

                // remove existing timeouts for device state and operation if any
                cellView.removeTimeoutForDeviceState();
                cellView.removeTimeoutForDeviceOperation();

                // set up timeout for device state response
                DeviceStateTimeout timeoutDeviceState = new DeviceStateTimeout(cellData);
                cellView.setTimeoutForDeviceState(timeoutDeviceState);
                // The state request fires at 20000 ms and the operation timeout at 40000 ms.
                // resumeInActionCells re-posts the remainder of each after a resume.
                cellView.postDelayed(timeoutDeviceState,
                        20000L);

                // set up timeout for completing device operation
                DeviceOperationTimeout timeoutDeviceOperation = new DeviceOperationTimeout(cellData);
                cellView.setTimeoutForDeviceOperation(timeoutDeviceOperation);
                cellView.postDelayed(timeoutDeviceOperation,
                        40000L);
            }
        }
    }

    /**
     * A single tap opens the device screen with its default pages. openDeviceView ignores it in
     * group edit.
     */
    @Override
    public void onSingleTap(CellData cell) {
        openDeviceView(cell, false);
    }

    /**
     * Checks run in order: group edit, user permission, then UL lockout. The command is sent
     * before the cell is marked in action.
     */
    @Override
    public void onDoubleTap(CellData cell) {
        if (groupEditMode)
            return; // don't operate device when in edit mode

        // user is not allowed to operate this device
        if (!mSite.isDeviceOperableByUserInThisSite(cell.getDeviceId())) {
            UiUtil.vibrate(50);
            NoPermissionToOperateDeviceFragment.newInstance().show(getChildFragmentManager(), "");
            return;
        }

        if (cell.isUlLockout()) {
            UiUtil.vibrate(50);
            UlLockoutDialogFragment.newInstance().show(getChildFragmentManager(), "");
            return;
        }

        // reached this point when no ul-lockout exists, so we can command the device
        cell.operateDevice();

        // update visual state to in-action and set operation timeout
        markCellInAction(cell);
    }

    /**
     * Required by CellView.OnTapListener; a long press does nothing here.
     */
    @Override
    public void onLongPress(CellData cell) {
        // no custom response to long press
    }

    @Override
    public void onPause() {
        // Undoes the registrations made in onResume. Pending timeouts are removed, and the UL
        // lockout listeners are set to null so that lockout dialogs do not open from a paused
        // fragment.
        SiteManager.getInstance().removeListener(siteListener);
        AccessControlManager.getInstance().removeListener(deviceStateListener);
        AppChannelManager.getInstance().removeListener(channelListener);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(siteActionReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(backButtonReceiver);
        clearDeviceOperationTimeouts();
        setUlLockoutListeners(null);
        deviceListAdapter.onPause();
        super.onPause();
    }

    /**
     * Only request code 3 is handled. An empty result array means the request was cancelled and
     * nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i, 3);
                }
            }
        }
    }

    /**
     * Registers listeners first, then returns early in group edit so that the edited layout is not
     * rebuilt. Otherwise it shows any pending add-device toast, re-fetches the site, rebuilds the
     * grid and list, resumes in-action cells, restores the scroll, requests fresh device state and
     * installs the lockout listeners.
     */
    @Override
    public void onResume() {
        super.onResume();

        // register listener for site configuration and user profile updates
        SiteManager.getInstance().addListener(siteListener);
        // The profile is requested only when none is loaded yet. It arrives through
        // siteListener.userProfile.
        if (mSite != null && UserManager.getInstance().getUserProfile() == null)
            dataStore.requestUserProfile(null);

        // register listener to get device state updates to keep state of
        // corresponding cell view current
        AccessControlManager.getInstance().addListener(deviceStateListener, false);
        AppChannelManager.getInstance().addListener(channelListener);

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(siteActionReceiver,
                new IntentFilter(END_GROUP_EDIT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(backButtonReceiver,
                new IntentFilter(BACK_BUTTON_PRESSED));

        // Returning here skips mSite.initCells below, which would otherwise replace the layout
        // being edited.
        if (groupEditMode)
            return;

        // Reprovisioned wins over replaced; otherwise the plain added message is shown. All four
        // fields are cleared so the toast appears only once.
        if (deviceAdded) {
            if (deviceReprovisioned) {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.device_reprovisioned, newDeviceName),
                        Toast.LENGTH_LONG).show();
            } else if (deviceReplaced) {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.device_replaced, newDeviceName),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.device_added, newDeviceName),
                        Toast.LENGTH_LONG).show();
            }
            deviceAdded = false;
            newDeviceName = null;
            deviceReprovisioned = false;
            deviceReplaced = false;
        }

        mSite = SiteManager.getInstance().getSite(sitePosition);
        buildLogTag();

        // The star is filled only when the favorite site's order equals this fragment's position.
        Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
        if (favoriteSite == null || favoriteSite.getOrder() != sitePosition)
            favoriteButton.setImageResource(R.drawable.ic_star_line_154_drawable);
        else
            favoriteButton.setImageResource(R.drawable.ic_star_line_154_fill_drawable);

        mSite.initCells();

        siteViewGroup.setSiteData(mSite);
        siteViewGroup.initCells();
        siteNameView.setText(mSite.getSiteName());
        updateShortcutVisibility();
        // Must run after the grid is rebuilt, because it looks up the new cell views to resume
        // animations and timeouts.
        resumeInActionCells();
        deviceListAdapter.onResume();
        deviceListAdapter.init();
        deviceListView.setAdapter(deviceListAdapter);

        // restore the saved or retained scroll position
        int siteScrollY = 0;
        // Saved instance state takes priority. The SiteManager copy is used only when retainData
        // is set, and a value of 0 or less leaves the scroll unchanged.
        if (savedState != null)
            siteScrollY = savedState.getInt("site_scroll_y");
        else if (retainData)
            siteScrollY = SiteManager.getInstance().loadScrollY(mSite.getSiteId());

        if (siteScrollY > 0)
            siteViewGroup.scrollTo(0, siteScrollY);

        // Asks every device for fresh state. The replies arrive through deviceStateListener and
        // update the cells.
        mSite.requestStateForAllDevicesInSite();

        // Installed last, after initCells has created the cell data that will hold this listener.
        setUlLockoutListeners(this);
        updateDeviceListVisibility();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (siteViewGroup != null) {
            int scrollY = siteViewGroup.getScrollY();
            outState.putInt("site_scroll_y", scrollY);
            // Also stored in SiteManager under the site id, which onResume reads back when
            // retainData is set.
            SiteManager.getInstance().saveScrollY(mSite.getSiteId(), scrollY);
        }
    }

    /**
     * Update visibility based on whether devices exist or not.
     */
    private void updateDeviceListVisibility() {
        // The "all devices" link is shown only when the adapter has two or more items.
        if (deviceListAdapter.getCount() > 1) {
            allDevicesText.setVisibility(View.VISIBLE);
        } else {
            allDevicesText.setVisibility(View.GONE);
        }
    }

    /**
     * Entering edit hides the header buttons and shortcuts and tells the host listener. Leaving
     * edit restores them, with the site buttons following the dummy-site rule.
     */
    private void updateEditModeUi(boolean enable) {
        if (enable) {
            siteViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
            siteMenuButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
            groupEditButton.setVisibility(View.INVISIBLE);
            groupEditButton2.setVisibility(View.INVISIBLE);
            shortcutLayout.setVisibility(View.INVISIBLE);
            // The host is told through BUTTON_GROUP_EDIT, and the site name stops reacting to long
            // press while editing.
            if (listener != null)
                listener.onSiteViewFragmentInteraction(BUTTON_GROUP_EDIT);
            siteNameView.setLongClickable(false);
        } else {
            siteViewLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.site_view_background));
            updateSiteButtonsVisibility();
            groupEditButton.setVisibility(View.VISIBLE);
            // The shortcut row comes back only when the site has more than one cell.
            if (mSite.getCellDataList().size() > 1)
                shortcutLayout.setVisibility(View.VISIBLE);
            siteNameView.setLongClickable(true);
        }
    }

    /**
     * With more than one cell view, each shortcut row appears only when its device type has more
     * than one cell. The light and gate rows also get their titles and On/Off or Open/Close labels
     * here. With one cell or none, every shortcut and both edit buttons are hidden.
     */
    private void updateShortcutVisibility() {
        if (siteViewGroup.isMoreThanOneCellView()) {
            boolean bShowShortcutGDO = siteViewGroup.isMoreThanOneGDOCellView();
            boolean bShowShortcutLight = siteViewGroup.isMoreThanOneLightCellView();
            boolean bShowShortcutGate = siteViewGroup.isMoreThanOneGateCellView();

            if (bShowShortcutGDO) {
                gdoShortcutLayout.setVisibility(View.VISIBLE);
            } else {
                gdoShortcutLayout.setVisibility(View.GONE);
            }

            if (bShowShortcutLight) {
                lightShortcutLayout.setVisibility(View.VISIBLE);
                TextView title = lightShortcutLayout.findViewById(R.id.lbl_title);
                title.setText(R.string.all_lights);

                Button btnOpen = lightShortcutLayout.findViewById(R.id.btn_open_or_on);
                btnOpen.setText(R.string.on);

                Button btnClose = lightShortcutLayout.findViewById(R.id.btn_close_or_off);
                btnClose.setText(R.string.off);
            } else {
                lightShortcutLayout.setVisibility(View.GONE);
            }

            if (bShowShortcutGate) {
                gateShortcutLayout.setVisibility(View.VISIBLE);
                TextView title = gateShortcutLayout.findViewById(R.id.lbl_title);
                title.setText(R.string.all_gates);

                Button btnOpen = gateShortcutLayout.findViewById(R.id.btn_open_or_on);
                btnOpen.setText(R.string.open);

                Button btnClose = gateShortcutLayout.findViewById(R.id.btn_close_or_off);
                btnClose.setText(R.string.close);
            } else {
                gateShortcutLayout.setVisibility(View.GONE);
            }

            // When no type qualifies, the GDO row is made INVISIBLE, not GONE. Unlike GONE,
            // INVISIBLE keeps the row's space in the layout.
            if (!bShowShortcutGDO && !bShowShortcutLight && !bShowShortcutGate)
                gdoShortcutLayout.setVisibility(View.INVISIBLE);
        } else {
            gdoShortcutLayout.setVisibility(View.INVISIBLE);
            lightShortcutLayout.setVisibility(View.GONE);
            gateShortcutLayout.setVisibility(View.GONE);
            groupEditButton.setVisibility(View.INVISIBLE);
            groupEditButton2.setVisibility(View.GONE);
        }

        // Runs in every branch, so the menu and favorite buttons always follow the dummy-site
        // rule.
        updateSiteButtonsVisibility();
    }

    /**
     * Dummy sites hide the site menu and favorite buttons.
     */
    private void updateSiteButtonsVisibility() {
        if (mSite.isDummySite()) {
            siteMenuButton.setVisibility(View.INVISIBLE);
            favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            siteMenuButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only CellDataWrapper rows are handled. The cell for Menu and Info is the GDO data, or the
     * light data when there is no GDO, and a row with neither does nothing. Gdo and Light go
     * through onDoubleTap, so they get the same edit-mode, permission and lockout checks as a grid
     * double tap.
     */
    public void onDeviceListSelected(int position, SelectAction selectAction) {
        Object listItem = deviceListAdapter.getItem(position);
        if (listItem instanceof CellDataWrapper) {
            CellData cellData;
            CellDataWrapper wrapper = (CellDataWrapper) listItem;
            cellData = wrapper.gdoData;
            if (cellData == null)
                cellData = wrapper.lightData;
            if (cellData == null)
                return;

            switch (selectAction) {
                case Menu:
                    openDeviceView(cellData, false);
                    break;
                case Info:
                    openDeviceView(cellData, true);
                    break;
                case Gdo:
                    onDoubleTap(wrapper.gdoData);
                    break;
                case Light:
                    onDoubleTap(wrapper.lightData);
                    break;
            }
        }
    }

    /**
     * A name that is empty or unchanged is ignored. A dummy site changes only locally. For a real
     * site the name is written to the local database and, when a configuration exists, pushed to
     * the server.
     */
    @Override
    public void onSiteNameDialogFragmentInteraction(String s) {
        if (!s.equals(mSite.getSiteName()) && !s.isEmpty()) {
            siteNameView.setText(s);
            mSite.setSiteName(s);
            if (!mSite.isDummySite()) {
                DatabaseUtil.updateSiteConfiguration(mSite.getSiteId(), s,
                        mSite.getSequenceNumber(), mSite.getSiteConfiguration());
                if (mSite.getSiteConfiguration() != null)
                    dataStore.updateSiteConfig(mSite.getSiteConfiguration());
            }
        }
    }

    @Override
    public void onSiteNameDialogCancelledInteraction(String s) {
    }

    /**
     * Builds the swipe handler for list rows: tapping favorite marks the device, and tapping
     * remove asks for confirmation before removing it. It is then attached to the list as both
     * touch listener and scroll listener.
     */
    private void setupSwipeToDismiss() {
        mSwipeDismissListViewTouchListener = new SwipeDismissListViewTouchListener(
                deviceListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canRemove(int position) {
                        String userId = GtoApplication.getLoggedInUserId();
                        String ownerId = mSite.getSiteConfiguration().getOwnerId();
                        // check if user is owner of site
                        boolean bIsOwner = userId.equalsIgnoreCase(ownerId);
                        if (bIsOwner) {
                            return true;
                        }
                        return true;
                    }

                    // The position passed in is used directly as the adapter position of the row.
                    @Override
                    public void onTapFavorite(int position, int buttonIndex) {
                        Object listItem = deviceListAdapter.getItem(position);
                        setFavoriteDevice(listItem);
                    }

                    // Non-owners get an "only owner" message, and the row slides back on OK or
                    // cancel. Owners see a confirmation that names the site and the device.
                    @Override
                    public void onTapRemove(final int position, int buttonIndex) {
                        String userId = GtoApplication.getLoggedInUserId();
                        String ownerId = mSite.getSiteConfiguration().getOwnerId();
                        // check if user is owner of site
                        boolean bIsOwner = userId.equalsIgnoreCase(ownerId);
                        if (!bIsOwner) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("")
                                    .setMessage(
                                            R.string.only_owner)
                                    .setPositiveButton(
                                            R.string.button_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    mSwipeDismissListViewTouchListener
                                                            .resetView(deviceListAdapter.mViews.get(position));
                                                }
                                            })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(
                                                        DialogInterface dialog) {
                                                    mSwipeDismissListViewTouchListener
                                                            .resetView(deviceListAdapter.mViews.get(position));
                                                }
                                            }).show();
                        } else {
                            // The row view is captured before the dialog opens, so the Cancel and
                            // back handlers can reset that same row.
                            final View rowView = deviceListAdapter.mViews.get(position);
                            final Object listItem = deviceListAdapter.getItem(position);
                            TextView tvDeviceName = rowView
                                    .findViewById(R.id.txt_device_name_operate);
                            // The message uses the names as shown on screen: the site name label
                            // and the row's device name.
                            String message = getString(
                                    R.string.remove_device_description,
                                    siteNameView.getText(),
                                    tvDeviceName.getText());

                            new AlertDialog.Builder(getContext())
                                    .setIcon(null)
                                    .setTitle(R.string.remove_device_title)
                                    .setMessage(
                                            message)
                                    .setPositiveButton(
                                            R.string.button_remove,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // Confirming sends the removal. The list rebuilds
                                                    // when the updated site configuration comes back
                                                    // through siteListener.
                                                    removeDevice(listItem);
                                                }
                                            })
                                    .setNegativeButton(
                                            R.string.button_cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    mSwipeDismissListViewTouchListener
                                                            .resetView(rowView);
                                                }
                                            })
                                    .setOnCancelListener(
                                            new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(
                                                        DialogInterface dialog) {
                                                    mSwipeDismissListViewTouchListener
                                                            .resetView(rowView);
                                                }
                                            }).show();

                        }
                    }

                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                    }
                });
        mSwipeDismissListViewTouchListener.leaveButtonsAlone(true);
        mSwipeDismissListViewTouchListener.setFraction(3);
        deviceListView.setOnTouchListener(mSwipeDismissListViewTouchListener);
        deviceListView.setOnScrollListener(mSwipeDismissListViewTouchListener.makeScrollListener());
    }

    /**
     * Called by FavoriteUtil once this site is set as the favorite. The host listener gets the
     * site's position.
     */
    @Override
    public void favoriteSet() {
        if (listener != null)
            listener.onSiteViewFragmentInteraction(true, sitePosition);
    }

    /**
     * Marks the row's device as favorite, re-sorts the configuration's devices, and pushes the
     * configuration only if the device is in its device list. Nothing happens when the fragment
     * has no activity.
     */
    private void setFavoriteDevice(Object listItem) {
        if (listItem instanceof CellDataWrapper) {
            CellData cellData;
            Context context = getActivity();
            if (context == null) {
                return;
            }
            CellDataWrapper wrapper = (CellDataWrapper) listItem;
            cellData = wrapper.gdoData;
            if (cellData == null)
                cellData = wrapper.lightData;

            FavoriteUtil.setFavoriteDevice(getActivity(), null,
                    mSite.getSiteId(), mSite.getSiteName(), cellData.getDeviceId());

            // Permanently store sorted list of devices
            Site2 site2 = mSite.getSiteConfiguration();
            if (site2 != null) {
                FavoriteUtil.sortFavoriteDevices(site2);
                List<Profile> devices = site2.getDevices();
                if (devices != null) {
                    for (Profile device : devices) {
                        if (cellData.getDeviceId().equalsIgnoreCase(device.getGuid())) {
                            dataStore.updateSiteConfig(site2);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the first profile whose guid matches the row's device id, ignoring case, and pushes
     * the updated configuration. The loop breaks right after the removal, so iteration never
     * continues over the changed list.
     */
    private void removeDevice(Object listItem) {
        if (!(listItem instanceof CellDataWrapper))
            return;

        CellData cellData;
        CellDataWrapper wrapper = (CellDataWrapper) listItem;
        cellData = wrapper.gdoData;
        if (cellData == null)
            cellData = wrapper.lightData;

        Site2 site2 = mSite.getSiteConfiguration();
        if (site2 != null) {
            List<Profile> devices = site2.getDevices();
            for (Profile device : devices) {
                if (cellData.getDeviceId().equalsIgnoreCase(device.getGuid())) {
                    devices.remove(device);
                    dataStore.updateSiteConfig(site2);
                    break;
                }
            }
        }
    }

    /**
     * Only GDO and DSwing subdevices get the listener. Passing null, as onPause does, clears it.
     * The call does nothing when there is no site or no cell list.
     */
    private void setUlLockoutListeners(CellData.UlLockoutListener l) {
        if (mSite == null || mSite.getCellDataList() == null)
            return;

        for (CellData cellData : mSite.getCellDataList()) {
            if (cellData != null && (
                    (cellData.getSubDeviceTag().equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())
                            || cellData.getSubDeviceTag().equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name()))))
                cellData.setUlLockoutListener(l);
        }
    }

    /**
     * Called through CellData.UlLockoutListener, and shows the same lockout dialog as a blocked
     * double tap.
     */
    @Override
    public void ulLockoutEnabled() {
        UlLockoutDialogFragment.newInstance().show(getChildFragmentManager(), "");
    }

    private void buildLogTag() {
        String siteId = mSite.getSiteId();
        String idx = String.valueOf(sitePosition);
        String className = SiteViewFragment.class.getSimpleName();
        String mLogTag = className + "[" + siteId + "][" + idx + "]";
    }

    /**
     * Action passed to onDeviceListSelected: Menu and Info open the device screen, and Gdo and
     * Light operate that row's device.
     */
    public enum SelectAction {
        Menu, Info, Gdo, Light, Maint
    }

    /**
     * Implemented by the host activity, which onAttach checks. This class calls the int form with
     * BUTTON_GROUP_EDIT and the boolean form when the site is made favorite.
     */
    public interface OnFragmentInteractionListener {
        void onSiteViewFragmentInteraction(int modeString);

        void onSiteViewFragmentInteraction(boolean favorite, int position);

        void onSiteViewFragmentInteraction(int modeString, boolean showSearchBar);
    }

    /**
     * Checks the Last-Modified header of the site image in the background and, if it changed,
     * reloads the image past all caches. The fragment and views are held through weak references
     * so the task does not keep them alive. The site is looked up again by index in each phase.
     */
    private static class SiteImageLoader extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<SiteViewFragment> fragmentRef;
        private WeakReference<ProgressBar> progressBarRef;
        private WeakReference<ImageView> imageViewRef;
        int siteIndex;

        public SiteImageLoader(int siteIndex, SiteViewFragment fragment, ProgressBar progressBar, ImageView imageView) {
            this.siteIndex = siteIndex;
            fragmentRef = new WeakReference<>(fragment);
            progressBarRef = new WeakReference<>(progressBar);
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                Site site = SiteManager.getInstance().getSite(siteIndex);
                URL url = new URL(site.getSiteConfiguration().findImage(site.getSiteId()).getUrl());
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                // getHeaderFieldDate returns the default 0 when the header is missing or cannot be
                // parsed, and the result is then false.
                long lastModified = connection.getHeaderFieldDate("Last-Modified", 0);
                if (lastModified != 0) {
                    // The new value is saved on the Site, so the next check compares against it.
                    // Only a change triggers a reload.
                    if (site.mBitmapModified != lastModified) {
                        site.mBitmapModified = lastModified;
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing configuration or image, is logged and gives
                // false.
                Log.e(logTag3, e.getMessage());
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Nothing is done if the fragment was collected or its activity is gone or finishing.
            SiteViewFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            Site site = SiteManager.getInstance().getSite(siteIndex);
            if (site.getSiteConfiguration() != null && site.getSiteConfiguration().findImage(site.getSiteId()) != null) {
                final ProgressBar progressBar = progressBarRef.get();
                final ImageView imageView = imageViewRef.get();
                if (imageView != null && progressBar != null) {
                    if (success) {
                        progressBar.setVisibility(View.VISIBLE);
                        RequestCreator imageRequest = Picasso.get()
                                .load(site.getSiteConfiguration().findImage(site.getSiteId()).getUrl());
                        // Both the disk and the memory cache are skipped, so Picasso downloads the
                        // changed image. The download also replaces the cached copy read earlier
                        // with OFFLINE.
                        imageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                        imageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                        imageRequest.into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Without a change, only the progress bar is hidden. It may still be
                        // visible from the picker or from the network fallback.
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Posted 20000 ms after an operation starts. If no state update has removed it by then, it
     * asks the device for its state again.
     */
    private class DeviceStateTimeout extends CellView.TimeoutForDeviceState {

        final CellData data;

        DeviceStateTimeout(CellData cd) {
            data = cd;
        }

        @Override
        public void run() {
            if (data != null)
                data.requestDeviceState(true);
        }
    }

    /**
     * Posted 40000 ms after an operation starts. If the cell is still in IN_ACTION or in an
     * opening or closing phase, it reports the timeout to CellData, rests the cell by its last
     * known state, redraws it and requests fresh state. Cells in a completion or resting state are
     * left alone.
     */
    private class DeviceOperationTimeout extends CellView.TimeoutForDeviceOperation {

        final CellData data;

        DeviceOperationTimeout(CellData cd) {
            data = cd;
        }

        @Override
        public void run() {
            if (data == null)
                return;

            if (data.getCellViewState() == CellView.State.IN_ACTION
                    || data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON
                    || data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                data.currentOperationTimedOut();

                if (data.isOpenOrOn()) {
                    data.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
                } else {
                    data.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
                }

                // An inner class, so it reaches this fragment's siteViewGroup to redraw the cell.
                siteViewGroup.updateCellView(data);

                data.requestDeviceState(true);
            }
        }

    }

}
