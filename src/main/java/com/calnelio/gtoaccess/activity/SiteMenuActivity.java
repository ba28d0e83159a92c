/*
 * Shows the member menu of one site and carries out removals of members, pending invitations and
 * devices, plus deleting or leaving the whole site. The inner adapter builds parallel row lists
 * from the site's configuration, while the activity reacts to taps, swipes and dialog answers. A
 * removal changes the local configuration, records the item in a pending list and sends the
 * configuration through the site service. The later siteConfig callback rebuilds the rows,
 * compares the pending lists with the new configuration and shows a toast for each confirmed
 * removal. Results from child activities are stored as flags in onActivityResult and shown as
 * toasts in onResume.
 */
package com.calnelio.gtoaccess.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.api.site.BaseRecord;
import app.api.site.PendingInvitation;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.UserPermission;

import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementListener;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.SiteMenuDialogFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.calnelio.gtoaccess.view.SwipeDismissListViewTouchListener;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog listener so that SiteMenuDialogFragment can report a confirmed item
 * removal (with list and screen positions) or a confirmed site removal or leave (without
 * positions).
 */
public class SiteMenuActivity extends BaseLoggedInFragmentActivity implements SiteMenuDialogFragment.OnFragmentInteractionListener {
    /**
     * Intent extra key that names the site; onCreate looks up the site with this id through
     * SiteManager.
     */
    public static final String SITE_ID = "site_id";
    /**
     * Marker strings that onItemClick compares with String row objects to choose between the
     * add-device and invite-member screens.
     */
    public static final String ADD_DEVICE = "add_device";
    public static final String INVITE_NEW_MEMBER = "invite_new_member";
    public static final int REQUEST_CODE_REMOVE_OR_LEAVE_SITE = 2;

    /**
     * Reloaded from SiteManager in onResume, so it points to the current site instance after a
     * child screen returns.
     */
    private Site mSite;
    /**
     * Role of the logged-in user in this site; the parameterless dialog callback uses it to choose
     * between deleting the site and quitting it.
     */
    private UserManager.MemberRole mMemberRole;
    private ListView mListView;
    private SiteMenuAdapter mAdapter;
    private SwipeDismissListViewTouchListener mSwipeListener;
    private SiteManagementProtocol mSiteService;
    private ProgressBar mProgressBar;
    /**
     * Items removed locally whose removal has been sent but not yet seen in a siteConfig callback;
     * the take* methods drain these lists one entry per callback.
     */
    private List<Profile> mRemovedDevices;
    private List<UserPermission> mRemovedMembers;
    private List<PendingInvitation> mRemovedInvitees;
    /**
     * Set by onActivityResult from child results and read and cleared by onResume, which runs
     * after it, so each result toast is shown once.
     */
    private boolean mNewDeviceAdded;
    private String mNewDeviceName;
    private boolean mReprovisioned;
    private boolean mReplacement;
    private boolean mNewMemberAdded;
    private String mNewMemberName;
    /**
     * Screen index (child index in the ListView) of the row last confirmed for removal; -1 means
     * no swipe has been confirmed yet, and siteConfig then skips the reset.
     */
    private int mLastPosition = -1;
    private boolean mRoleChanged;

    /**
     * Does nothing while finishing or before onCreate has found the progress bar, because async
     * callbacks can arrive at either point.
     */
    private void hideProgress() {
        if (!isFinishing()) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so these callbacks only reach the activity
     * while it is in the foreground.
     */
    private CloudCallbackAdapter mSiteListener = new CloudCallbackAdapter() {

        @Override
        public void deleteSiteResult(String siteId, final SiteManagementListener.DeleteSiteResult result) {
            // Callbacks cover every site, so results for other site ids are ignored; the id match
            // ignores case.
            if (!mSite.getSiteId().equalsIgnoreCase(siteId)) {
                return;
            }
            if (isFinishing()) {
                Log.d("SiteMenuActivity", "The activity is not there any more");
                return;
            }

            // The result may arrive on another thread, and finishing or showing a dialog has to
            // run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A successful delete or quit returns RESULT_OK to the caller; any other
                    // result hides the spinner and shows dialog type 5 with the enum constant's
                    // name as its text.
                    if (result == SiteManagementListener.DeleteSiteResult.SiteDeleted) {
                        Log.d("SiteMenuActivity", "Removed site");
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        hideProgress();
                        SiteMenuDialogFragment fragment = SiteMenuDialogFragment.newInstance(5, result.name());
                        fragment.show(getSupportFragmentManager(), "Remove site error");
                    }
                }
            });
        }

        @Override
        public void siteConfig(final Site2 config) {
            // Only configs whose guid matches this site (ignoring case) are handled.
            if (!config.getGuid().equalsIgnoreCase(mSite.getSiteId())) {
                return;
            }
            Log.d("SiteMenuActivity", "Received site config: " + config.toText());
            if (isFinishing()) {
                Log.d("SiteMenuActivity", "The activity is not there any more");
                return;
            }

            // The list, toasts and finish are all UI work, so they are posted to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null permission means the logged-in user is no longer listed in the new
                    // config, after leaving or being removed, so the else branch closes the screen
                    // with RESULT_OK.
                    UserPermission permission = config.findUser(GtoApplication.getLoggedInUserId());

                    // Still a member, so the role is recomputed, because a role change in the new
                    // config changes which rows appear and which can be swiped.
                    if (permission != null) {
                            Log.d("SiteMenuActivity", "Update ListView");
                            mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
                            hideProgress();
                            mAdapter.setSite(mSite);
                            mAdapter.rebuildItems(getApplicationContext());
                            mAdapter.notifyDataSetChanged();

                            // Puts back the swiped row at the saved screen index so its remove
                            // area closes, except when a member was just added.
                            if (!mNewMemberAdded && mLastPosition >= 0) {
                                mSwipeListener.resetView(mListView.getChildAt(mLastPosition));
                            }

                            // Each take* call returns at most one confirmed removal, so a single
                            // callback shows at most one toast per kind.
                            Profile removedDevice = takeRemovedDevice();
                            if (removedDevice != null) {
                                String msg = getString(R.string.device_deleted_toast, removedDevice.getName());
                                Toast.makeText(SiteMenuActivity.this, msg, Toast.LENGTH_LONG).show();
                                SiteViewGroup.saveHomeDeviceLocalData(mSite);
                            }
                            UserPermission removedMember = takeRemovedMember();
                            if (removedMember != null) {
                                String msg = getString(R.string.member_deleted_toast, removedMember.getName());
                                Toast.makeText(SiteMenuActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                            PendingInvitation removedInvitee = takeRemovedInvitee();
                            if (removedInvitee != null) {
                                String msg = getString(R.string.pending_invitee_deleted_toast, removedInvitee.getName());
                                Toast.makeText(SiteMenuActivity.this, msg, Toast.LENGTH_LONG).show();
                            }
                    }  else {
                        // Ends the screen because a non-member cannot see this site's menu.
                        Log.d("SiteMenuActivity", "User no longer a member of " + config.getGuid());
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    };

    /**
     * Returns a recorded removed device whose guid (case-insensitive) is not found in the current
     * device list and drops it from mRemovedDevices. It returns null when the list is empty or no
     * entry qualifies, and entries still listed stay pending.
     */
    private Profile takeRemovedDevice() {
        if (mRemovedDevices.size() == 0) {
            return null;
        }
        List<Profile> devices = mSite.getSiteConfiguration().getDevices();
        boolean found = false;
        for (Profile ld : mRemovedDevices) {
            for (Profile d : devices) {
                if (ld.getGuid().equalsIgnoreCase(d.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedDevices.remove(ld);
                return ld;
            }
        }
        return null;
    }

    /**
     * Works like takeRemovedDevice, but compares recorded members with the configuration's user
     * list.
     */
    private UserPermission takeRemovedMember() {
        if (mRemovedMembers.size() == 0) {
            return null;
        }
        List<UserPermission> members = mSite.getSiteConfiguration().getUsers();
        boolean found = false;
        for (UserPermission lm : mRemovedMembers) {
            for (UserPermission m : members) {
                if (lm.getGuid().equalsIgnoreCase(m.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedMembers.remove(lm);
                return lm;
            }
        }
        return null;
    }

    /**
     * Works like takeRemovedDevice, but compares recorded invitees with the configuration's
     * pending invitations.
     */
    private PendingInvitation takeRemovedInvitee() {
        if (mRemovedInvitees.size() == 0) {
            return null;
        }
        List<PendingInvitation> invitees = mSite.getSiteConfiguration().getInvitations();
        boolean found = false;
        for (PendingInvitation li : mRemovedInvitees) {
            for (PendingInvitation i : invitees) {
                if (li.getGuid().equalsIgnoreCase(i.getGuid())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mRemovedInvitees.remove(li);
                return li;
            }
        }
        return null;
    }

    /**
     * Request code 1 is add device, 2 is invite member and 3 is member view, as started in
     * onItemClick. Only RESULT_OK is stored, and codes 1 and 2 also need a non-null data intent.
     * Toasts are shown later in onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("SiteMenuActivity", "onActivityResult: requestCode = " + requestCode + "  resultCode = " + resultCode);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                mNewDeviceAdded = true;
                mNewDeviceName = data.getStringExtra("new_device_name");
                mReprovisioned = data.getBooleanExtra("reprovisioned", false);
                mReplacement = data.getBooleanExtra("replacement", false);
                Log.d("SiteMenuActivity", "onActivityResult: mNewDeviceName = " + mNewDeviceName
                      + "  mReprovisioned = " + mReprovisioned + " mReplacement = " + mReplacement);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // Without data nothing is recorded, so no invitation toast is shown.
            if (data != null) {
                mNewMemberAdded = true;
                mNewMemberName = data.getStringExtra("new_member_name");
                Log.d("SiteMenuActivity", "onActivityResult: mNewMemberName = " + mNewMemberName);
            }
        } else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // The flag is only cleared in onResume; the list is rebuilt there in any case.
            mRoleChanged = true;
        }
    }

    /**
     * Looks up the site, creates the pending-removal lists and the adapter, then connects taps,
     * swipes and the back button. The site listener is added later in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before the layout or any field is set up if the activity is already finishing.
        if (isFinishing()) {
            return;
        }

        Log.d("SiteMenuActivity", "onCreate");
        setContentView(R.layout.activity_site_menu);

        Intent intent = getIntent();
        String siteId = intent.getStringExtra(SITE_ID);
        mSite = SiteManager.getInstance().getSite(siteId);
        // If the site id is unknown, the screen closes at once with RESULT_OK, as it does when the
        // user has left the site.
        if (mSite == null) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        // Created only after the site is found, so the take* methods can rely on these lists being
        // non-null when a callback arrives.
        mRemovedDevices = new ArrayList<>();
        mRemovedMembers = new ArrayList<>();
        mRemovedInvitees = new ArrayList<>();
        mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
        mSiteService = ChannelRegistry.getSmpProtocol();

        TextView title = (TextView) findViewById(R.id.lbl_title);
        title.setText(mSite.getSiteName());

        mListView = (ListView) findViewById(R.id.lv_site_menu);
        mAdapter = new SiteMenuAdapter(this, mSite, mMemberRole);
        mListView.setAdapter(mAdapter);
        // Opens a screen according to the runtime type of the clicked row's object. Members and
        // invitations open MemberViewActivity with request code 3, and the marker strings open the
        // add-device (1) or invite (2) screens. A row whose object is null starts nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("SiteMenuActivity", "onItemClick: position = " + position);
                Object obj = mAdapter.getItemAt(position);
                if (obj instanceof Profile) {
                    Profile device = (Profile) obj;
                    String deviceId = device.getGuid();
                    Intent intent = new Intent(SiteMenuActivity.this, DeviceViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("landing_page", false);
                    startActivity(intent);
                } else if (obj instanceof UserPermission) {
                    UserPermission member = (UserPermission) obj;
                    String userId = member.getGuid();
                    Intent intent = new Intent(SiteMenuActivity.this, MemberViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("user_id", userId);
                    intent.putExtra("is_pending_invitation", false);
                    // The member screen offers removal only when canManageUser allows it for this
                    // id, so it matches what a swipe would allow.
                    intent.putExtra("show_remove_member", mAdapter.canManageUser(userId));
                    startActivityForResult(intent, 3);
                } else if (obj instanceof PendingInvitation) {
                    PendingInvitation pendingInvitation = (PendingInvitation) obj;
                    String inviteId = pendingInvitation.getGuid();
                    Intent intent = new Intent(SiteMenuActivity.this, MemberViewActivity.class);
                    intent.putExtra("site_id", mSite.getSiteId());
                    intent.putExtra("invite_id", inviteId);
                    intent.putExtra("is_pending_invitation", true);
                    intent.putExtra("show_remove_member", mAdapter.canManageUser(inviteId));
                    startActivityForResult(intent, 3);
                } else if (obj instanceof String) {
                    String s = (String) obj;
                    if (s.equals(ADD_DEVICE)) {
                        Intent intent = new Intent(SiteMenuActivity.this, AddDeviceActivity.class);
                        intent.putExtra("site_id", mSite.getSiteId());
                        startActivityForResult(intent, 1);
                    } else if (s.equals(INVITE_NEW_MEMBER)) {
                        Intent intent = new Intent(SiteMenuActivity.this, InviteMemberActivity.class);
                        intent.putExtra("site_id", mSite.getSiteId());
                        startActivityForResult(intent, 2);
                    }
                }
                // The slide transition is applied after every click, including clicks that start
                // no activity.
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Swipe handling: canDismiss decides which rows can be swiped open, and tapping the
        // revealed remove control opens a confirmation dialog. Its answer comes back through
        // onSiteMenuDialogFragmentInteraction with both positions.
        mSwipeListener = new SwipeDismissListViewTouchListener(mListView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(int position) {
                // Delegates to the adapter, so only an owner can swipe type-2 rows and only a
                // manager can swipe member and invitation rows.
                return mAdapter.canDismissAt(position);
            }

            @Override
            public void onDismiss(ListView listView, int[] reverseSortedPositions) {
            }

            @Override
            public boolean canRemove(int position) {
                return true;
            }

            @Override
            public void onTapRemove(int position, int screenPosition) {
                Log.d("SiteMenuActivity", "onTapRemove: " + position + "  screenPosition: " + screenPosition);
                // Dialog type 6 is chosen for device rows and type 1 for all others; the name is
                // left empty for rows that are none of the three record types.
                Object item = mAdapter.getItemAt(position);
                String itemName = "";
                int dialogType = 1;
                if (item instanceof Profile) {
                    dialogType = 6;
                    itemName = ((Profile) item).getName();
                } else if (item instanceof UserPermission) {
                    itemName = ((UserPermission) item).getName();
                } else if (item instanceof PendingInvitation) {
                    itemName = ((PendingInvitation) item).getName();
                }

                SiteMenuDialogFragment fragment = SiteMenuDialogFragment.newInstance(dialogType, itemName, mSite.getSiteName(), position, screenPosition);
                fragment.show(getSupportFragmentManager(), "Remove");
            }

            @Override
            public void onTapFavorite(int position, int screenPosition) {
            }
        });
        // The same object is both the touch listener and the source of the scroll listener, so it
        // can react to scrolling while a swipe is in progress.
        mListView.setOnTouchListener(mSwipeListener);
        mListView.setOnScrollListener(mSwipeListener.makeScrollListener());

        View view = findViewById(R.id.btn_back);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SiteMenuActivity", "onClick: button back");

                // Finishes without setting a result, unlike the site-gone paths, which set
                // RESULT_OK.
                finish();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
    }

    /**
     * Stops site callbacks while in the background; they are registered again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("SiteMenuActivity", "onPause");
        SiteManager.getInstance().removeListener(mSiteListener);
    }

    /**
     * Re-reads the site and role, rebuilds the rows, registers the site listener, then shows one
     * toast for each stored child result and clears its flag.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("SiteMenuActivity", "onResume: mHasNewDevice: " + mNewDeviceAdded
              + "  mHasNewMember: " + mNewMemberAdded + "  mRoleChanged: " + mRoleChanged);
        // The site is fetched again by id because it may have changed or been removed while a
        // child screen was open; if it is gone, the screen closes with RESULT_OK.
        mSite = SiteManager.getInstance().getSite(mSite.getSiteId());
        if (mSite == null) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        mMemberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), mSite);
        mAdapter.setSite(mSite);
        mAdapter.rebuildItems(getApplicationContext());
        mAdapter.notifyDataSetChanged();
        // The listener is added after the first rebuild, so later config callbacks rebuild from
        // this current site.
        SiteManager.getInstance().addListener(mSiteListener);
        // A reprovisioned result takes priority over a replacement, and either takes priority over
        // the plain added message. For example, if both extras are true, only the reprovisioned
        // toast is shown.
        if (mNewDeviceAdded) {
            if (mReprovisioned) {
                Toast.makeText(this, getString(R.string.device_reprovisioned, mNewDeviceName), Toast.LENGTH_LONG).show();
            } else if (mReplacement) {
                Toast.makeText(this, getString(R.string.device_replaced, mNewDeviceName), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.device_added, mNewDeviceName), Toast.LENGTH_LONG).show();
            }
            mNewDeviceAdded = false;
            mNewDeviceName = null;
            mReprovisioned = false;
            mReplacement = false;
        }
        if (mNewMemberAdded) {
            String msg = getString(R.string.invitation_sent, mNewMemberName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            mNewMemberAdded = false;
            mNewMemberName = null;
        }
        // The role flag only needs clearing, because the rebuild above already shows the new role.
        if (mRoleChanged) {
            mRoleChanged = false;
        }
    }

    /**
     * Keeps five parallel lists (type, label, status, icons, object) that share one index per row.
     * rebuildItems refills them, and getView draws each row from them by type.
     */
    private class SiteMenuAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Row type codes serve both as ListView view types and as behaviour selectors.
         * rebuildItems produces 4 (member header), 5 (member), 6 (pending invitation) and 7
         * (remove/leave row).
         */
        private List<Integer> itemTypes;
        private List<String> labels;
        private List<String> statusTexts;
        private List<List<Integer>> iconResIds;
        private List<Object> itemObjects;
        private int headerBackground;
        private int headerText;
        private int dividerColor;
        private int menuBackground;
        private int removeBackground;
        private Site site;
        private UserManager.MemberRole memberRole;

        /**
         * Only replaces the reference; callers must call rebuildItems and notifyDataSetChanged
         * afterwards for the rows to change.
         */
        void setSite(Site site) {
            this.site = site;
            Log.d("SiteMenuActivity", "setSite: " + this.site);
        }

        private class ViewHolder {
            TextView headName;
            TextView name;
            TextView status;
            ImageView iconFirst;
            ImageView iconSecond;
            Button removeButton;

            View contentView;
            View removeContainer;
        }

        /**
         * Sets all seven parts on every call, because ListView reuses row views across types and a
         * part left over from the last use would otherwise stay visible. The head name and name
         * become INVISIBLE and keep their space; the other parts become GONE and collapse.
         */
        private void applyRowVisibility(ViewHolder holder, boolean showHeadName, boolean showName, boolean showStatus, boolean showIconFirst, boolean showIconSecond,
                boolean showRemoveButton, boolean showRemoveContainer) {
            if (showHeadName) {
                holder.headName.setVisibility(View.VISIBLE);
            } else {
                holder.headName.setVisibility(View.INVISIBLE);
            }

            if (showName) {
                holder.name.setVisibility(View.VISIBLE);
            } else {
                holder.name.setVisibility(View.INVISIBLE);
            }

            if (showStatus) {
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            if (showIconFirst) {
                holder.iconFirst.setVisibility(View.VISIBLE);
            } else {
                holder.iconFirst.setVisibility(View.GONE);
            }

            if (showIconSecond) {
                holder.iconSecond.setVisibility(View.VISIBLE);
            } else {
                holder.iconSecond.setVisibility(View.GONE);
            }

            if (showRemoveButton) {
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.removeButton.setVisibility(View.GONE);
            }

            if (showRemoveContainer) {
                holder.removeContainer.setVisibility(View.VISIBLE);
            } else {
                holder.removeContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Resolves the five row colours once from resources, then builds the initial rows.
         */
        public SiteMenuAdapter(Context context, Site site, UserManager.MemberRole role) {
            itemTypes = new ArrayList<>();
            labels = new ArrayList<>();
            statusTexts = new ArrayList<>();
            iconResIds = new ArrayList<>();
            itemObjects = new ArrayList<>();
            this.context = context;
            inflater = LayoutInflater.from(context);
            headerBackground = ContextCompat.getColor(context, android.R.color.transparent);
            headerText = ContextCompat.getColor(context, R.color.screen_title_text);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            menuBackground = ContextCompat.getColor(context, R.color.site_menu_background);
            removeBackground = ContextCompat.getColor(context, R.color.list_item_remove_background);
            this.site = site;
            this.memberRole = role;

            rebuildItems(context);

            Log.d("SiteMenuActivity", "MemberRole: " + role);
        }

        /**
         * Type 2 rows can be swiped only by the owner. Member and invitation rows can be swiped
         * only when canManageUser allows it for that record's guid. All other types return false.
         */
        boolean canDismissAt(int position) {
            if (itemTypes.get(position) == 2) {
                if (memberRole == UserManager.MemberRole.OWNER) {
                    return true;
                } else {
                    return false;
                }
            } else if (itemTypes.get(position) == 5 || itemTypes.get(position) == 6) {
                // Rows of type 5 and 6 hold UserPermission or PendingInvitation objects, which are
                // treated here as BaseRecord for their guid.
                BaseRecord br = (BaseRecord) itemObjects.get(position);
                return canManageUser(br.getGuid());
            }
            return false;
        }

        /**
         * Nobody can manage their own entry, an administrator cannot manage the owner, and only
         * owners and administrators can manage at all. For example, an admin on the owner's id
         * gets false, on a regular member's id true, and a regular member always gets false.
         */
        public boolean canManageUser(String userId) {
            if (userId.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
                return false;
            }
            if (memberRole == UserManager.MemberRole.ADMINISTRATOR) {
                if (userId.equalsIgnoreCase(site.getSiteConfiguration().getOwnerId())) {
                    return false;
                }
            }
            if (memberRole == UserManager.MemberRole.OWNER || memberRole == UserManager.MemberRole.ADMINISTRATOR) {
                return true;
            }
            return false;
        }

        /**
         * Returns the record behind a row, unlike getItem, which returns only the position.
         */
        Object getItemAt(int position) {
            return itemObjects.get(position);
        }

        /**
         * Recomputes the role, then refills all lists. Owners and admins see every member and
         * every pending invitation; anyone else sees only their own row. For example, an owner
         * with 3 members and 1 invitation gets 1 header + 3 + 1 + 1 remove row = 6 rows, while a
         * regular member gets 3.
         */
        void rebuildItems(Context context) {
            // The role is refreshed here so that canDismissAt, canManageUser and the remove/leave
            // row all use the current configuration.
            memberRole = UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), site);
            labels.clear();
            statusTexts.clear();
            itemTypes.clear();
            iconResIds.clear();
            itemObjects.clear();
            List<Integer> icons;

            //-----Member list.---------------------------------------------------------
            icons = new ArrayList<Integer>();
            labels.add(context.getString(R.string.site_members));
            statusTexts.add(null);
            itemTypes.add(4);
            iconResIds.add(icons);
            itemObjects.add(null);

            //------Member list-------------------------------------------------------
            Site2 config = site.getSiteConfiguration();
            // Without a configuration, it asks the service for one and stops after the header. The
            // siteConfig callback rebuilds once the config arrives.
            if (config == null) {
                ChannelRegistry.getSmpProtocol().requestSiteConfig(site.getSiteId());
                return;
            }
            // Without a logged-in user, no member can be matched, so again only the header row is
            // kept.
            if (GtoApplication.getLoggedInUserId() == null) {
                return;
            }

            List<UserPermission> members = config.getUsers();
            String ownerId = config.getOwnerId();

            // The status label tells owner, admin and regular apart, each in a variant for the
            // user's own row. The owner check comes first, so the owner is never shown as an
            // admin.
            for (UserPermission m : members) {
                String name = m.getName();
                String status = null;
                boolean itsMe = GtoApplication.getLoggedInUserId().equalsIgnoreCase(m.getGuid());

                if (m.getGuid().equalsIgnoreCase(ownerId)) {
                    status = itsMe ? getString(R.string.member_type_me_owner) : getString(R.string.member_type_owner);
                } else {
                    if (m.isAdmin()) {
                        status = itsMe ? getString(R.string.member_type_me_admin) : getString(R.string.member_type_admin);
                    } else {
                        status = itsMe ? getString(R.string.member_type_me_regular) : getString(R.string.member_type_regular);
                    }
                }
                Log.d("SiteMenuActivity", "name: " + name + "  id: " + m.getGuid() + "  loggedUserId: " + GtoApplication.getLoggedInUserId());
                // Rows are added only for owners and admins, or when the row is the viewer's own
                // (guid compared ignoring case).
                if (memberRole == UserManager.MemberRole.OWNER || memberRole == UserManager.MemberRole.ADMINISTRATOR
                    || m.getGuid().equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {      // A regular member only knows himself
                    labels.add(name);
                    statusTexts.add(status);
                    itemTypes.add(5);
                    icons = new ArrayList<Integer>();
                    icons.add(R.drawable.unlocked_icon);
                    iconResIds.add(icons);
                    itemObjects.add(m);
                }
            }
            // Invitations are listed only for managers; their status shows only whether the
            // invited role is admin or regular.
            if (memberRole == UserManager.MemberRole.OWNER || memberRole == UserManager.MemberRole.ADMINISTRATOR) {
                List<PendingInvitation> invites = site.getSiteConfiguration().getInvitations();
                for (PendingInvitation i : invites) {
                    labels.add(i.getName());
                    if (i.isAdmin()) {
                        statusTexts.add(getString(R.string.member_type_pending_admin));
                    } else {
                        statusTexts.add(getString(R.string.member_type_pending_regular));
                    }
                    itemTypes.add(6);
                    icons = new ArrayList<Integer>();
                    icons.add(R.drawable.unlocked_icon);
                    iconResIds.add(icons);
                    itemObjects.add(i);
                }
            }
            // The last row removes (owner) or leaves (others) the site.
            labels.add(null);
            statusTexts.add(null);
            itemTypes.add(7);
            iconResIds.add(new ArrayList<Integer>());
            itemObjects.add(null);
        }

        /**
         * The row count comes from labels; every list gets exactly one entry per row, so any of
         * them would give the same number.
         */
        @Override
        public int getCount() {
            return labels.size();
        }

        /**
         * Returns the position, not the record; code that needs the record uses getItemAt.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * ListView requires every getItemViewType value to be below this count; the type codes 0
         * to 9 all fit under 10.
         */
        @Override
        public int getViewTypeCount() {
            return 10;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        /**
         * Header rows (type 4) are disabled, so they can't be tapped. Member, invitation and
         * remove/leave rows stay enabled.
         */
        @Override
        public boolean isEnabled(int position) {
            int type = itemTypes.get(position);
            return type == 2 || type == 5 || type == 6 ||
                    type == 7 || type == 8 || type == 9;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view tag, then sets visibility,
         * colours, text and icons according to the row's type code.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when none can be reused; its child views are looked up
            // once and cached in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.site_menu_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.headName = (TextView) convertView.findViewById(R.id.lbl_head_name);
                viewHolder.name = (TextView) convertView.findViewById(R.id.lbl_name);
                viewHolder.status = (TextView) convertView.findViewById(R.id.lbl_status);
                viewHolder.iconFirst = (ImageView) convertView.findViewById(R.id.iv_icon_first);
                viewHolder.iconSecond = (ImageView) convertView.findViewById(R.id.iv_icon_second);
                viewHolder.removeButton = (Button) convertView.findViewById(R.id.btn_remove_or_leave_site);

                viewHolder.contentView = convertView.findViewById(R.id.rl_content);
                viewHolder.removeContainer = convertView.findViewById(R.id.ll_remove);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            int type = getItemViewType(position);
            // Types 0, 1 and 4 show only the head label. Type 0 uses the large text style with a
            // transparent background, and types 1 and 4 use the divider colour.
            if (type == 0) {
                applyRowVisibility(viewHolder, true, false, false, false, false, false, false);

                convertView.setBackgroundColor(headerBackground);
                viewHolder.headName.setText(labels.get(position));
                if (Build.VERSION.SDK_INT < 23) {
                    viewHolder.headName.setTextAppearance(context, android.R.style.TextAppearance_Large);
                } else {
                    viewHolder.headName.setTextAppearance(android.R.style.TextAppearance_Large);
                }
                viewHolder.headName.setTextColor(headerText);
            } else if (type == 1 || type == 4) {
                applyRowVisibility(viewHolder, true, false, false, false, false, false, false);
                convertView.setBackgroundColor(dividerColor);
                viewHolder.headName.setText(labels.get(position));
            } else if (type == 2) {
                // Shows the name, both icons and the remove container. With exactly one icon it
                // applies the visibility again to hide the second icon; with none, both stay as
                // they were laid out.
                applyRowVisibility(viewHolder, false, true, false, true, true, false, true);

                viewHolder.contentView.setBackgroundColor(menuBackground);
                viewHolder.removeContainer.setBackgroundColor(removeBackground);
                viewHolder.name.setText(labels.get(position));
                List<Integer> icons = iconResIds.get(position);
                if (icons.size() == 1) {
                    applyRowVisibility(viewHolder, false, true, false, true, false, false, true);
                    viewHolder.iconFirst.setImageResource(icons.get(0));
                } else if (icons.size() > 1) {
                    viewHolder.iconFirst.setImageResource(icons.get(0));
                    viewHolder.iconSecond.setImageResource(icons.get(1));
                }
            } else if (type == 5 || type == 6) {
                // Member and invitation rows show the name, the status and one icon, with the
                // remove area available for swiping.
                applyRowVisibility(viewHolder, false, true, true, true, false, false, true);

                viewHolder.contentView.setBackgroundColor(menuBackground);
                viewHolder.removeContainer.setBackgroundColor(removeBackground);
                // Sets top and bottom padding of the name to zero and keeps the side padding, so
                // the name and status fit together in the row.
                viewHolder.name.setPadding(viewHolder.name.getPaddingLeft(), 0, viewHolder.name.getPaddingRight(), 0);
                viewHolder.name.setText(labels.get(position));
                if (statusTexts.get(position) != null) {
                    viewHolder.status.setText(statusTexts.get(position));
                }
                List<Integer> icons = iconResIds.get(position);
                // rebuildItems always adds exactly one icon for types 5 and 6, so index 0 exists.
                viewHolder.iconFirst.setImageResource(icons.get(0));
            } else if (type == 8 || type == 9) {
                applyRowVisibility(viewHolder, false, true, false, true, false, false, false);

                List<Integer> icons = iconResIds.get(position);
                viewHolder.contentView.setBackgroundColor(menuBackground);
                viewHolder.name.setText(labels.get(position));
                viewHolder.iconFirst.setImageResource(icons.get(0));
            } else if (type == 3) {
                applyRowVisibility(viewHolder, false, true, false, false, false, false, false);

                viewHolder.contentView.setBackgroundColor(menuBackground);
                viewHolder.name.setText(labels.get(position));
            } else if (type == 7) {       //Remove Site or Leave Site
                applyRowVisibility(viewHolder, false, false, false, false, false, true, false);

                if (memberRole == UserManager.MemberRole.OWNER) {
                    viewHolder.removeButton.setText(R.string.button_remove_site);
                } else {
                    viewHolder.removeButton.setText(R.string.button_leave_site);
                }
                viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("SiteMenuActivity", "onClick: Remove/Leave Site");
                        // A dummy site returns here, so no dialog is shown.
                        if (site.isDummySite()) {
                            return;
                        }
                        if (memberRole == UserManager.MemberRole.OWNER) {
                            Site2 config = site.getSiteConfiguration();
                            // An owner of a site with no devices and only one member gets dialog
                            // type 3. For example, 0 devices and 2 members fall through to type 2.
                            if (config.getDevices().size() == 0) {
                                List<UserPermission> members = config.getUsers();
                                if (members.size() == 1) {
                                    SiteMenuDialogFragment fragment = SiteMenuDialogFragment.newInstance(3, site.getSiteName());
                                    fragment.show(getSupportFragmentManager(), "Remove site");
                                    return;
                                }
                            }

                            SiteMenuDialogFragment fragment = SiteMenuDialogFragment.newInstance(2, site.getSiteName());
                            fragment.show(getSupportFragmentManager(), "Remove site warning");
                        } else {
                            // Non-owners get dialog type 4. A confirmation arrives in the
                            // parameterless onSiteMenuDialogFragmentInteraction, which calls
                            // quitSite.
                            SiteMenuDialogFragment fragment = SiteMenuDialogFragment.newInstance(4, site.getSiteName());
                            fragment.show(getSupportFragmentManager(), "Leave site");
                        }
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Handles a confirmed item removal: it changes the local configuration, records the item for
     * the toast logic in siteConfig and sends the changed configuration to the service.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(boolean removed, int position, int screenPosition) {
        if (removed) {
            Log.d("SiteMenuActivity", "onSiteMenuDialogFragmentInteraction: removed = true position = " + position);
            // Saves the screen index so siteConfig can reset this swiped row once the server
            // answers.
            mLastPosition = screenPosition;
            mProgressBar.setVisibility(View.VISIBLE);
            Site2 config = mSite.getSiteConfiguration();
            // The list position from the dialog indexes the adapter rows, which must not have been
            // rebuilt since the swipe for this to find the same item.
            Object item = mAdapter.getItemAt(position);
            int index = -1;
            if (item instanceof Profile) {
                List<Profile> devices = config.getDevices();
                Profile device = (Profile) item;
                // Devices are matched by guid, ignoring case. The entry taken from the
                // configuration is stored, not the row object, and is then removed from the list
                // by index.
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getGuid().equalsIgnoreCase(device.getGuid())) {
                        index = i;
                        break;
                    }
                }
                if (index == -1) {
                    Log.w("SiteMenuActivity", "No such home device in SiteConfiguration.");
                    return;
                }
                mRemovedDevices.add(devices.get(index));
                devices.remove(index);
            } else if (item instanceof UserPermission) {
                UserPermission user = (UserPermission) item;
                // removeUser reports false when the guid is not in the site; the method then
                // returns without recording anything or sending an update.
                if (!mSite.removeUser(user.getGuid())) {
                    Log.w("SiteMenuActivity", "No such user in SiteConfiguration.");
                    return;
                }
                mRemovedMembers.add(user);
            } else if (item instanceof PendingInvitation) {
                PendingInvitation invitee = (PendingInvitation) item;
                if (!mSite.removePendingInvitee(invitee.getGuid())) {
                    Log.w("SiteMenuActivity", "No such pending invitation in SiteConfiguration.");
                    return;
                }
                mRemovedInvitees.add(invitee);
            }

            // The whole configuration is sent; the outcome comes back through the siteConfig
            // callback, which hides the progress bar.
            mSiteService.updateSiteConfig(config);
        }
    }

    /**
     * Handles a confirmed site removal or leave. The result comes back as deleteSiteResult or as a
     * siteConfig in which the user is no longer listed.
     */
    @Override
    public void onSiteMenuDialogFragmentInteraction(boolean removed) {
        if (removed) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Uses the role stored in the activity. Only an owner deletes the site; everyone else
            // quits it.
            if (mMemberRole == UserManager.MemberRole.OWNER) {
                mSiteService.deleteSite(mSite.getSiteId(), false);
            } else {
                mSiteService.quitSite(mSite.getSiteId());
            }
        }
    }
}
