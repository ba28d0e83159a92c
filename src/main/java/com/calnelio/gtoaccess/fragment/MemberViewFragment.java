/*
 * Shows one member of a site, either a user or a pending invitee, as a scrolling list with a role
 * section, per-device view and operate switches, and an optional remove button. The host calls
 * setData before the fragment is created. onCreate then looks up the site in SiteManager, and
 * onCreateView builds a MemberAdapter whose loadItems fills three parallel row lists. Switch
 * listeners edit the member record in place and push the whole site configuration through the
 * static siteConfigStore. Between onResume and onPause, siteListener rebuilds the rows whenever a
 * configuration for this site arrives.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.api.site.BaseRecord;
import app.api.site.PendingInvitation;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.UserPermission;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MemberViewDialogFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The member view fragment allows a site administrator or owner to
 * 1. remove a user.
 * 2. change user role.
 * 3. set user permissions.
 */
public class MemberViewFragment extends BaseLoggedInFragment
        implements OnBackPressedListener, MemberViewDialogFragment.OnFragmentInteractionListener{
    /**
     * Set by setData and restored from the saved state; onCreate and every reloadSite use it to
     * look the site up in SiteManager.
     */
    private String siteId;
    /**
     * Replaced on each reloadSite and handed to the adapter, so the adapter and this fragment read
     * the same Site object after a reload.
     */
    private Site site;
    /**
     * Passed to the adapter when it is built; it decides whether loadItems appends the
     * remove-button row.
     */
    private boolean showRemoveButton = false;
    /**
     * When true, the adapter's canChangeRole and canChangeDevicePermissions both return false, so
     * every role and device switch is bound disabled.
     */
    private boolean readOnly = false;
    /**
     * Identifies the user or pending invitee being shown; canChangeRole compares it
     * case-insensitively with the logged-in user's id to block changing one's own role.
     */
    private String memberId;
    private MemberAdapter adapter;
    private TextView nameLabel = null;
    /**
     * Static, so it is shared by every instance of this fragment; onCreate assigns it, and it must
     * be set before any switch saves or reloadSite runs.
     */
    private static SiteManagementProtocol siteConfigStore;
    private ListView memberListView;

    /**
     * Registered in onResume and removed in onPause, so configuration pushes only rebuild the list
     * while the fragment is in the foreground.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter(){
        @Override
        public void siteConfig(final Site2 config) {
            // Configurations for other sites are dropped; the guid comparison ignores case.
            if(!config.getGuid().equalsIgnoreCase(site.getSiteId())) return;
            Log.d("MemberViewFragment", "Received site config: "+config.toText());
            Activity activity = MemberViewFragment.this.getActivity();
            // The callback can arrive after the fragment has left its activity, when getActivity
            // returns null; returning here avoids posting UI work to a missing or closing
            // activity.
            if(activity == null || activity.isFinishing()) {
                Log.d("MemberViewFragment", "The activity is not there any more");
                return;
            }
            // The callback does not run on the UI thread, so the adapter rebuild is posted to it;
            // ListView adapters may only change on that thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the logged-in user is no longer in the new configuration, the list keeps
                    // its last rows instead of being rebuilt against a site the user has left.
                    UserPermission userPermission = config.findUser(GtoApplication.getLoggedInUserId());
                    if (userPermission == null) {
                        // The user is no longer a member of the site
                        Log.d("MemberViewFragment", "siteConfig: User is no longer a member of " + config.getGuid());
                        return;
                    }
                    reloadSite();
                }
            });
        }
    };

    /**
     * Flattens the member screen into rows: position i has a view type in viewTypes, a label in
     * labels and an optional item in items (the member, a device Profile or null). loadItems keeps
     * the three lists the same length, and getView picks its bindings by type. The allViewable and
     * allOperable flags drive the all-devices switches and are recomputed as permissions change.
     */
    class MemberAdapter extends BaseAdapter {
        /**
         * Type ids 0 to 8 must stay below getViewTypeCount, because ListView uses them as indexes
         * when it recycles row views.
         */
        private static final int ADMINROLE_VIEW_TYPE = 0;
        private static final int OWNERROLE_VIEW_TYPE = 1;
        private static final int USERROLE_VIEW_TYPE = 2;
        private static final int DIVIDER_VIEW_TYPE = 3;
        private static final int DEVICEPERMISSIONLABEL_VIEW_TYPE = 4;
        private static final int ALL_DEVICES_VIEW_TYPE = 5;
        private static final int NODEVICES_VIEW_TYPE = 6;
        private static final int DEVICE_VIEW_TYPE = 7;
        private static final int REMOVEBUTTON_VIEW_TYPE = 8;

        private LayoutInflater inflater;
        private List<Integer> viewTypes = new ArrayList<>();
        private List<String> labels = new ArrayList<>();
        private List<Object> items = new ArrayList<>();
        private Site site;
        private String memberId;
        private boolean showRemoveButton;
        private boolean readOnly;
        /**
         * Always either a UserPermission or a PendingInvitation. Every permission read or write
         * branches on instanceof, and the else branch casts to PendingInvitation.
         */
        private BaseRecord member;
        /** The configuration the member was read from, which the changes to him are saved in. */
        private Site2 memberConfig;
        /**
         * Role of the member shown, set in loadItems and updated by the role listener, which uses
         * it to tell whether a switch change is a real role change.
         */
        private UserManager.MemberRole memberRole;
        private UserManager.MemberRole loggedInRole;
        /**
         * True when every device counted is shown (allViewable) or operable (allOperable). For
         * example, with two devices, one Operable and one Visible, allViewable is true and
         * allOperable is false.
         */
        private boolean allViewable;
        private boolean allOperable;
        /**
         * Colors are resolved once here so getView does not look them up for every row it binds.
         */
        private int transparentColor;
        private int dividerColor;

        public MemberAdapter(Context context, Site site, String memberId, boolean showRemoveButton, boolean readOnly){
            inflater = LayoutInflater.from(context);
            transparentColor = ContextCompat.getColor(context, android.R.color.transparent);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);

            this.site = site;
            this.memberId = memberId;
            this.readOnly = readOnly;
            this.showRemoveButton = showRemoveButton;
            // The rows are built in the constructor so that getCount is already correct when the
            // ListView first asks for it after setAdapter.
            loadItems(context);
        }

        /**
         * Role switches are enabled only if the member is not the owner, the logged-in user is not
         * a regular member, the member is not the logged-in user and the view is not read-only.
         * For example, an administrator looking at another regular user gets true, but the same
         * administrator looking at themselves gets false.
         */
        private boolean canChangeRole() {
            if (memberRole == UserManager.MemberRole.OWNER) {
                return false;
            } else if (loggedInRole == UserManager.MemberRole.REGULAR) {
                return false;
            } else if (memberId.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
                return false;
            } else if (readOnly) {
                return false;
            }
            return true;
        }

        /**
         * Per-device switches can only be changed for a regular member, and only by an
         * administrator or owner. An administrator member gets false here, because promotion
         * already grants Operable on every device.
         */
        private boolean canChangeDevicePermissions() {
            if (memberRole == UserManager.MemberRole.OWNER) {
                return false;
            } else if (readOnly) {
                return false;
            }

            boolean isAdminOrOwner = UserManager.isLoggedInUserAdminOrOwner(site);
            return isAdminOrOwner && memberRole == UserManager.MemberRole.REGULAR;
        }

        /**
         * Only swaps the reference; the rows still reflect the old site until loadItems runs
         * again, as reloadSite does straight after.
         */
        private void setSite(Site site) {
            this.site = site;
            Log.d("MemberViewFragment", "setSite: "+this.site);
        }

        /**
         * A single inflated layout holds every row variant, and setRowVisibility shows the part
         * that fits the type. The three listeners are created once per inflated view and then
         * reused whenever the view is recycled.
         */
        class ViewHolder {
            TextView deviceNameText;
            View permissionColumn;
            View devicePermissionRow;
            SwitchCompat viewSwitch;
            SwitchCompat operateSwitch;
            View ownerRow;
            View userRow;
            SwitchCompat userSwitch;
            SwitchCompat adminSwitch;
            TextView nameText;
            View adminRow;
            Button removeButton;

            CompoundButton.OnCheckedChangeListener roleListener;
            CompoundButton.OnCheckedChangeListener viewListener;
            CompoundButton.OnCheckedChangeListener operateListener;

            /**
             * getView detaches the view and operate listeners while it sets checked states in
             * code, so binding a row never counts as a user change and never saves; it reattaches
             * them afterwards.
             */
            private void setListenersEnabled(boolean listenersEnabled) {
                viewSwitch.setOnCheckedChangeListener(listenersEnabled ? viewListener : (CompoundButton.OnCheckedChangeListener)null);
                operateSwitch.setOnCheckedChangeListener(listenersEnabled ? operateListener : (CompoundButton.OnCheckedChangeListener)null);
            }
        }

        /**
         * The name text, device permission row and permission column turn INVISIBLE and keep their
         * space, while the role rows and the remove button turn GONE and collapse.
         */
        private void setRowVisibility(ViewHolder holder,
                                      boolean userRowVisible,
                                      boolean ownerRowVisible,
                                      boolean nameRowVisible,
                                      boolean adminRowVisible,
                                      boolean devicePermissionRowVisible,
                                      boolean permissionColumnVisible,
                                      boolean removeButtonVisible
                                      ) {
            if(nameRowVisible) holder.nameText.setVisibility(View.VISIBLE);
            else holder.nameText.setVisibility(View.INVISIBLE);
            if(userRowVisible) holder.userRow.setVisibility(View.VISIBLE);
            else holder.userRow.setVisibility(View.GONE);
            if(ownerRowVisible) holder.ownerRow.setVisibility(View.VISIBLE);
            else holder.ownerRow.setVisibility(View.GONE);
            if(adminRowVisible) holder.adminRow.setVisibility(View.VISIBLE);
            else holder.adminRow.setVisibility(View.GONE);
            if(devicePermissionRowVisible) holder.devicePermissionRow.setVisibility(View.VISIBLE);
            else holder.devicePermissionRow.setVisibility(View.INVISIBLE);
            if(permissionColumnVisible) holder.permissionColumn.setVisibility(View.VISIBLE);
            else holder.permissionColumn.setVisibility(View.INVISIBLE);
            if(removeButtonVisible) holder.removeButton.setVisibility(View.VISIBLE);
            else holder.removeButton.setVisibility(View.GONE);
        }

        /**
         * Rebuilds both flags from every device in the site configuration, including devices that
         * loadItems did not list as rows. It redraws only when a flag actually flips, so the
         * all-devices switches follow without redrawing on every change. With no devices, both
         * flags end true.
         */
        private void refreshPermissionFlags() {
            boolean prevAllViewable = allViewable;
            boolean prevAllOperable = allOperable;
            allViewable = true;
            allOperable = true;
            List<Profile> devices = site.getSiteConfiguration().getDevices();
            for(Profile device : devices) {
                UserPermission.Visibility permission;
                if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                else permission = ((PendingInvitation)member).getAccess(device.getGuid());
                if (!permission.isOperable()) allOperable = false;
                if (!permission.isShown()) allViewable = false;
            }
            if(allOperable != prevAllOperable || allViewable != prevAllViewable) notifyDataSetChanged();
        }

        private void saveSiteConfiguration() {
            // Pushes the whole site configuration, which carries the member's permissions, to the
            // store after each change: the one the member was read from, as a newer one that
            // arrives meanwhile on the channel's thread lacks the change until the rows reload.
            Site2 siteConfig = memberConfig;
            siteConfigStore.updateSiteConfig(siteConfig);
        }

        @Override
        public int getCount(){
            // labels, viewTypes and items always grow together in loadItems, so any one of them
            // gives the row count.
            return labels.size();
        }

        @Override
        public boolean isEnabled(int position){
            // Every type except DIVIDER_VIEW_TYPE is enabled, so the section headings cannot be
            // clicked or selected.
            int type = viewTypes.get(position);
            return type == ADMINROLE_VIEW_TYPE
                    || type == OWNERROLE_VIEW_TYPE
                    || type == USERROLE_VIEW_TYPE
                    || type == ALL_DEVICES_VIEW_TYPE
                    || type == NODEVICES_VIEW_TYPE
                    || type == DEVICE_VIEW_TYPE
                    || type == DEVICEPERMISSIONLABEL_VIEW_TYPE
                    || type == REMOVEBUTTON_VIEW_TYPE;
        }

        @Override
        public Object getItem(int position){
            // Returns the position itself; row data comes from items by position instead.
            return position;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getViewTypeCount(){
            // Must equal the number of distinct type constants, 0 to 8; a type id at or above this
            // value would break ListView's view recycling.
            return 9;
        }

        @Override
        public int getItemViewType(int position){
            return viewTypes.get(position);
        }

        /**
         * A new view gets a ViewHolder whose listeners close over that holder and are stored with
         * setTag; a recycled view reuses its holder. The switch below then shows the part for the
         * row type and binds its data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            final ViewHolder viewHolder;
            if(convertView == null){
                convertView = inflater.inflate(R.layout.member_view_list_item, null);
                viewHolder = new ViewHolder();

                viewHolder.nameText = (TextView)convertView.findViewById(R.id.lbl_name);
                viewHolder.deviceNameText = (TextView)convertView.findViewById(R.id.txt_device_name);
                viewHolder.adminRow = convertView.findViewById(R.id.rl_administrator);
                viewHolder.ownerRow = convertView.findViewById(R.id.rl_owner);
                viewHolder.userRow = convertView.findViewById(R.id.rl_user);
                viewHolder.permissionColumn = convertView.findViewById(R.id.rl_permission_column);
                viewHolder.devicePermissionRow = convertView.findViewById(R.id.rl_device_permission);
                viewHolder.removeButton = (Button)convertView.findViewById(R.id.btn_remove_member);

                // Role
                RelativeLayout adminGroup = (RelativeLayout)convertView.findViewById(R.id.rl_administratorGroup);
                viewHolder.adminSwitch = (SwitchCompat)convertView.findViewById(R.id.rb_administrator);
                viewHolder.userSwitch = (SwitchCompat)convertView.findViewById(R.id.rb_user);
                // The administrator and user switches mirror each other. Setting the opposite
                // switch calls this listener again for that switch. Whichever call first sees the
                // member's old role makes the change and updates memberRole, so the other call
                // finds nothing to do.
                viewHolder.roleListener = new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        int checkId = buttonView.getId();
                        boolean isAdmin = false;
                        if(checkId == R.id.rb_administrator) {
                            viewHolder.userSwitch.setChecked(!isChecked);
                            isAdmin = isChecked;
                        } else if(checkId == R.id.rb_user) {
                            viewHolder.adminSwitch.setChecked(!isChecked);
                            isAdmin = !isChecked;
                        }
                        Log.d("MemberViewFragment", "onCheckedChanged: iconAdministrator isChecked: "+isAdmin);
                        // Acts only when the requested role differs from memberRole. For example,
                        // turning administrator on for a REGULAR member promotes them, while the
                        // echo call from the mirrored switch, which now sees ADMINISTRATOR, does
                        // nothing.
                        if((isAdmin && memberRole == UserManager.MemberRole.REGULAR) ||
                                !isAdmin && memberRole == UserManager.MemberRole.ADMINISTRATOR) {
                            // Do role change
                            if(member instanceof UserPermission) ((UserPermission)member).setAdmin(isAdmin);
                            else if(member instanceof PendingInvitation) ((PendingInvitation)member).setAdmin(isAdmin);
                            memberRole = isAdmin ? UserManager.MemberRole.ADMINISTRATOR : UserManager.MemberRole.REGULAR;
                            // Promotion grants Operable on every device in the configuration;
                            // demotion leaves the member's device permissions as they were.
                            if(isAdmin) {
                                // Set all devices to be operable
                                List<Profile> devices = site.getSiteConfiguration().getDevices();
                                for(Profile device : devices) {
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                                    else ((PendingInvitation)member).updateAccess(device.getGuid(), UserPermission.Visibility.Operable);
                                }
                            }
                            // Saves first, then recomputes the aggregate flags, then redraws so
                            // the device switches show the new permissions and their new enabled
                            // state, because canChangeDevicePermissions depends on memberRole.
                            saveSiteConfiguration();
                            refreshPermissionFlags();
                            notifyDataSetChanged();
                        }
                    }
                };
                viewHolder.adminSwitch.setOnCheckedChangeListener(viewHolder.roleListener);
                viewHolder.userSwitch.setOnCheckedChangeListener(viewHolder.roleListener);

                viewHolder.viewSwitch = (SwitchCompat)convertView.findViewById(R.id.cb_view_device);
                // Device rows tag the switch with their Profile; a switch without a Profile tag is
                // handled as the all-devices switch.
                viewHolder.viewListener = new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        int type = buttonView.getTag() instanceof Profile ? DEVICE_VIEW_TYPE : ALL_DEVICES_VIEW_TYPE;
                        boolean update = false;
                        if (type == ALL_DEVICES_VIEW_TYPE) {
                            // This is "View all devices" checkbox
                            Log.d("MemberViewFragment", "onCheckedChanged: all viewing: "+isChecked);
                            // Checking raises only Invisible devices to Visible and leaves
                            // operable ones as they are. Unchecking hides every shown device and
                            // also clears allOperable, because a hidden device cannot be operable.
                            allViewable = isChecked;
                            // Hiding all devices also clears the all operable flag
                            List<Profile> devices = site.getSiteConfiguration().getDevices();
                            if (!isChecked && allOperable) {
                                allOperable = false;
                                update = true;
                            }
                            for (Profile device : devices) {
                                UserPermission.Visibility permission;
                                if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                                else permission = ((PendingInvitation)member).getAccess(device.getGuid());
                                if (isChecked) {
                                    if (!permission.isInvisible()) continue;
                                    update = true;
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Visible);
                                }else {
                                    if (!permission.isShown()) continue;
                                    update = true;
                                    if(member instanceof UserPermission)((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Invisible);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Invisible);
                                    if (allViewable) {
                                        allViewable = false;
                                        update = true;
                                    }
                                }
                            }
                            // Saves and redraws only if some permission or flag actually changed,
                            // so flipping the switch to the state it already describes pushes
                            // nothing.
                            if (update) {
                                saveSiteConfiguration();
                                notifyDataSetChanged();
                                Log.d("MemberViewFragment", "**** all viewing");
                            }
                        } else {
                            Profile device = (Profile)buttonView.getTag();
                            UserPermission.Visibility permission;
                            if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                            else permission = ((PendingInvitation) member).getAccess(device.getGuid());
                            Log.d("MemberViewFragment", "onCheckedChanged: viewing: "+isChecked+" "+device.getName() + "  permission: "+permission);
                            // Showing a single device can complete the set, so
                            // refreshPermissionFlags may turn the all-devices view switch on.
                            if (isChecked) {
                                if (permission.isInvisible()) {
                                    if(member instanceof UserPermission)((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Visible);
                                    refreshPermissionFlags();
                                    saveSiteConfiguration();
                                    Log.d("MemberViewFragment", "***** viewing checked");
                                }
                            } else {
                                if (permission.isShown()) {
                                    // Hiding a device also removes its operate right. If the
                                    // device was operable, or allOperable was set, the list is
                                    // redrawn so the operate switches turn off as well.
                                    if (allOperable || permission.isOperable()) {
                                        allOperable = false;
                                        update = true;
                                    }
                                    if (allViewable) {
                                        allViewable = false;
                                        update = true;
                                    }
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Invisible);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Invisible);
                                    if(update) notifyDataSetChanged();
                                    saveSiteConfiguration();
                                    Log.d("MemberViewFragment", "***** viewing unchecked");
                                }
                            }
                        }
                    }
                };
                viewHolder.viewSwitch.setOnCheckedChangeListener(viewHolder.viewListener);

                viewHolder.operateSwitch = (SwitchCompat)convertView.findViewById(R.id.cb_operate_device);
                // Mirror image of the view listener for the operate switches: operating requires
                // viewing, and removing operate only drops a device to Visible.
                viewHolder.operateListener = new CompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                        int type = buttonView.getTag() instanceof Profile ? DEVICE_VIEW_TYPE : ALL_DEVICES_VIEW_TYPE;
                        boolean update = false;
                        if (type == ALL_DEVICES_VIEW_TYPE) {
                            Log.d("MemberViewFragment", "onCheckedChanged: all operable: "+isChecked);
                            allOperable = isChecked;
                            List<Profile> devices = site.getSiteConfiguration().getDevices();
                            // Making every device operable also makes every device shown, so
                            // allViewable is raised with it.
                            if(isChecked && !allViewable) {
                                allViewable = true;
                                update = true;
                            }
                            for(Profile device : devices) {
                                UserPermission.Visibility permission;
                                if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                                else permission = ((PendingInvitation) member).getAccess(device.getGuid());
                                if (isChecked) {
                                    if (permission == UserPermission.Visibility.Operable) continue;
                                    update = true;
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                                    else ((PendingInvitation)member).updateAccess(device.getGuid(), UserPermission.Visibility.Operable);
                                } else {
                                    // Unchecking the all-devices operate switch downgrades only
                                    // Operable devices to Visible; hidden devices stay hidden.
                                    if (permission != UserPermission.Visibility.Operable) continue;
                                    update = true;
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    else ((PendingInvitation)member).updateAccess(device.getGuid(), UserPermission.Visibility.Visible);
                                }
                            }

                            if (update) {
                                saveSiteConfiguration();
                                notifyDataSetChanged();
                                Log.d("MemberViewFragment", "***** all operable");
                            }
                        } else {
                            Profile device = (Profile)buttonView.getTag();
                            UserPermission.Visibility permission;
                            if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                            else permission = ((PendingInvitation) member).getAccess(device.getGuid());
                            Log.d("MemberViewFragment", "onCheckedChanged: operable: "+isChecked+" "+device.getName() + "  permission: "+permission);
                            if (isChecked) {
                                // Granting operate on a device also makes it shown. If it was
                                // Invisible, the list is redrawn below so the row's view switch
                                // turns on too.
                                if (permission != UserPermission.Visibility.Operable) {
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Operable);
                                    refreshPermissionFlags();
                                    saveSiteConfiguration();
                                    Log.d("MemberViewFragment", "***** operable checked");
                                }
                                if (permission == UserPermission.Visibility.Invisible) {
                                    notifyDataSetChanged();
                                    Log.d("MemberViewFragment", "***** operable change viewing");
                                }
                            } else {
                                // Only an Operable device is downgraded, and to Visible, not
                                // Invisible; allOperable is cleared so the all-devices operate
                                // switch turns off.
                                if (permission == UserPermission.Visibility.Operable) {
                                    if (allOperable) {
                                        allOperable = false;
                                        update = true;
                                    }
                                    if(member instanceof UserPermission) ((UserPermission)member).updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    else ((PendingInvitation) member).updateAccess(device.getGuid(), UserPermission.Visibility.Visible);
                                    if (update) notifyDataSetChanged();
                                    saveSiteConfiguration();
                                    Log.d("MemberViewFragment", "***** operable unchecked");
                                }
                            }
                        }
                    }
                };
                viewHolder.operateSwitch.setOnCheckedChangeListener(viewHolder.operateListener);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder)convertView.getTag();
            }
            // Recycled views can come from any row type, so each case sets the background color
            // and the full set of visibilities again rather than relying on the previous binding.
            switch(this.getItemViewType(position)){
                case DIVIDER_VIEW_TYPE:
                    convertView.setBackgroundColor(dividerColor);
                    setRowVisibility(viewHolder, false, false, true, false, false, false, false);
                    viewHolder.nameText.setText(labels.get(position));
                    break;
                case USERROLE_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, true, false, false, false, false, false, false);
                    break;
                case OWNERROLE_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, true, false, false, false, false, false);
                    break;
                case ADMINROLE_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, true, false, false, false);
                    // The item for the role row is the member itself, a UserPermission or a
                    // PendingInvitation.
                    Object item = items.get(position);
                    boolean isAdmin = false;
                    if(item instanceof UserPermission) isAdmin = ((UserPermission)item).isAdmin();
                    else isAdmin = ((PendingInvitation)item).isAdmin();
                    // The role listener stays attached during these setChecked calls. It acts only
                    // when the new state differs from memberRole, so restoring the member's
                    // current role does not save anything.
                    viewHolder.adminSwitch.setOnClickListener(null);
                    viewHolder.userSwitch.setOnClickListener(null);
                    viewHolder.adminSwitch.setChecked(isAdmin);
                    viewHolder.adminSwitch.setEnabled(canChangeRole());
                    viewHolder.userSwitch.setChecked(!isAdmin);
                    viewHolder.userSwitch.setEnabled(canChangeRole());
                    viewHolder.adminSwitch.setOnCheckedChangeListener(viewHolder.roleListener);
                    viewHolder.userSwitch.setOnCheckedChangeListener(viewHolder.roleListener);
                    break;
                case DEVICEPERMISSIONLABEL_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, false, false, true, false);
                    break;
                case ALL_DEVICES_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, false, true, false, false);
                    viewHolder.deviceNameText.setText(labels.get(position));

                    // Listeners are detached so that setting the aggregate states below does not
                    // run the all-devices logic and rewrite every device.
                    viewHolder.setListenersEnabled(false);
                    viewHolder.viewSwitch.setEnabled(canChangeDevicePermissions());
                    viewHolder.viewSwitch.setChecked(allViewable);
                    viewHolder.operateSwitch.setEnabled(canChangeDevicePermissions());
                    viewHolder.operateSwitch.setChecked(allOperable);
                    viewHolder.setListenersEnabled(true);
                    break;
                case DEVICE_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, false, true, false, false);
                    viewHolder.deviceNameText.setText(labels.get(position));

                    Profile device = (Profile)items.get(position);
                    UserPermission.Visibility permission;
                    if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                    else permission = ((PendingInvitation)member).getAccess(device.getGuid());
                    viewHolder.setListenersEnabled(false);
                    viewHolder.viewSwitch.setEnabled(canChangeDevicePermissions());
                    // Each switch is tagged with its device before being checked, so that later
                    // user toggles reach the per-device branch of the listeners.
                    viewHolder.viewSwitch.setTag(device);
                    viewHolder.viewSwitch.setChecked(permission.isShown());
                    viewHolder.operateSwitch.setEnabled(canChangeDevicePermissions());
                    viewHolder.operateSwitch.setTag(device);
                    viewHolder.operateSwitch.setChecked(permission.isOperable());
                    viewHolder.setListenersEnabled(true);
                    break;
                case NODEVICES_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, false, true, false, false);
                    viewHolder.deviceNameText.setText(R.string.no_devices_member_view);
                    // This row hides both switches and shows a fixed "no devices" text in place of
                    // a device name.
                    viewHolder.operateSwitch.setVisibility(View.INVISIBLE);
                    viewHolder.viewSwitch.setVisibility(View.INVISIBLE);
                    break;
                case REMOVEBUTTON_VIEW_TYPE:
                    convertView.setBackgroundColor(transparentColor);
                    setRowVisibility(viewHolder, false, false, false, false, false, false, true);
                    // Opens a confirmation dialog with the site and member names; the removal
                    // itself happens in onMemberViewDialogFragmentInteraction.
                    viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("MemberViewFragment", "onClick: Remove Member");
                            MemberViewDialogFragment dlgFragment = MemberViewDialogFragment.newInstance(site.getSiteName(), member.getName());
                            dlgFragment.show(getChildFragmentManager(), "Remove Member");
                        }
                    });
                    break;
            }
            return convertView;
        }

        /**
         * Rebuilds every row from the current site. The order is: the user-permission heading, one
         * role row, the device-permissions heading, a blank column-header row, an all-devices row
         * for a non-regular logged-in user, one row per device the logged-in user can see, a
         * no-devices row if nothing device-related was added, and an optional remove-button row.
         * If the member is not found, the lists stay empty and the list shows nothing.
         */
        void loadItems(Context context) {
            labels.clear();
            viewTypes.clear();
            items.clear();

            loggedInRole = UserManager.getLoggedInUserRole(site);

            // Captured together with the member, so that saves push the same configuration object
            // the member record was read from.
            memberConfig = site.getSiteConfiguration();
            member = site.getUserOrPendingInvitee(memberId);
            if(member == null) return;

            memberRole = UserManager.getMemberRole(member, site);
            labels.add(context.getString(R.string.user_permission));
            viewTypes.add(DIVIDER_VIEW_TYPE);
            items.add(null);
            // An owner member gets a fixed owner row. Otherwise an administrator or owner viewing
            // the member gets the switchable role row, and anyone else gets a fixed regular-user
            // row.
            if (memberRole == UserManager.MemberRole.OWNER) {
                labels.add(context.getString(R.string.member_type_owner));
                viewTypes.add(OWNERROLE_VIEW_TYPE);
                items.add(member);
            }else if(UserManager.isLoggedInUserAdminOrOwner(site)) {
                labels.add(context.getString(R.string.member_type_admin));
                viewTypes.add(ADMINROLE_VIEW_TYPE);
                items.add(member);
            }else{
                labels.add(context.getString(R.string.member_type_regular));
                viewTypes.add(USERROLE_VIEW_TYPE);
                items.add(member);
            }

            labels.add(context.getString(R.string.device_permissions));
            viewTypes.add(DIVIDER_VIEW_TYPE);
            items.add(null);

            // Blank row for the permission column header
            labels.add(null);
            viewTypes.add(DEVICEPERMISSIONLABEL_VIEW_TYPE);
            items.add(null);

            // Only admin or owner has all devices row
            boolean hasDevice = false;
            // The all-devices row also sets hasDevice. An administrator or owner on a site with no
            // devices therefore sees that row alone and no "no devices" row.
            if(loggedInRole != UserManager.MemberRole.REGULAR){
                labels.add(context.getString(R.string.all_devices2));
                viewTypes.add(ALL_DEVICES_VIEW_TYPE);
                items.add(null);
                hasDevice = true;
            }
            // We always assume true for all
            allOperable= true;
            allViewable = true;
            List<Profile> devices = site.getSiteConfiguration().getDevices();
            for(Profile device : devices) {
                if(!site.isDeviceVisibleByUserInThisSite(device.getGuid())) continue;
                // The first token of the device's primary data serves as the label only when the
                // device has no name.
                List<String> tokens = ChannelRegistry.getAcpProtocol().splitDeviceConfig(device.getPrimaryData());
                if (TextUtils.isEmpty(device.getName())) labels.add(tokens.get(0));
                else labels.add(device.getName());
                UserPermission.Visibility permission;
                if(member instanceof UserPermission) permission = ((UserPermission)member).getVisibility(device.getGuid());
                else permission = ((PendingInvitation)member).getAccess(device.getGuid());
                Log.d("MemberViewFragment", "Device: "+device.getName() + "  permission: "+permission);
                if(!permission.isOperable()) allOperable = false;
                if(!permission.isShown()) allViewable = false;
                viewTypes.add(DEVICE_VIEW_TYPE);
                items.add(device);
                hasDevice = true;
            }
            if(!hasDevice){
                labels.add(null);
                viewTypes.add(NODEVICES_VIEW_TYPE);
                items.add(null);
            }
            if(showRemoveButton){
                labels.add(null);
                viewTypes.add(REMOVEBUTTON_VIEW_TYPE);
                items.add(null);
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MemberViewFragment.
     */
    public static MemberViewFragment newInstance(){
        // Takes no arguments; the caller must call setData before the fragment is created, or
        // onCreate looks up a null site id.
        return new MemberViewFragment();
    }

    public MemberViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Log.d("MemberViewFragment", "onCreate");
        // Assigned on every creation; because the field is static, the latest instance's value is
        // the one all instances use.
        siteConfigStore = ChannelRegistry.getSmpProtocol();
        // Values from setData live only in the instance fields, so after the fragment is recreated
        // they are read back from the keys written in onSaveInstanceState.
        if(savedInstanceState != null) {
            siteId = savedInstanceState.getString("siteId");
            showRemoveButton = savedInstanceState.getBoolean("showRemoveButton");
            readOnly = savedInstanceState.getBoolean("readOnly");
            memberId = savedInstanceState.getString("memberId");
        }
        site = SiteManager.getInstance().getSite(siteId);
        if(site == null) return;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("siteId", siteId);
        outState.putBoolean("showRemoveButton", showRemoveButton);
        outState.putBoolean("readOnly", readOnly);
        outState.putString("memberId", memberId);
    }

    /**
     * Fills the name label and attaches a new adapter built from the site resolved in onCreate, so
     * that site must already be set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_member_view, container, false);

        // Update Name cell
        nameLabel = (TextView)view.findViewById(R.id.lbl_user_name);
        // Get the user object
        BaseRecord member = site.getUserOrPendingInvitee(memberId);
        if(member != null) nameLabel.setText(member.getName());

        adapter = new MemberAdapter(getContext(), site, memberId, showRemoveButton, readOnly);
        memberListView = (ListView)view.findViewById(R.id.lv_member_view);
        memberListView.setAdapter(adapter);
        // Row clicks only log; all edits come from the switches and the remove button inside the
        // rows.
        memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("MemberViewFragment", "onItemClick: position = "+position);
                // Do nothing
            }
        });

        return view;
    }

    @Override
    public boolean onBackPressed(){
        // Returns false, so this fragment does not consume the back press.
        return false;
    }

    @Override
    public void onMemberViewDialogFragmentInteraction(boolean result){
        Log.d("MemberViewFragment", "onMemberViewDialogFragmentInteraction: removeAll "+result);

        // Do the work of removing the user
        boolean bOK = site.removeUserOrPendingInvitee(memberId);
        if(bOK) {
            // Remove member successfully
            Log.d("MemberViewFragment", "onMemberViewDialogFragmentInteraction: Deleted member or invitee");
            if(!site.isDummySite()){
                siteConfigStore.updateSiteConfig(site.getSiteConfiguration());
            }
        }else {
            Log.d("MemberViewFragment", "onMemberViewDialogFragmentInteraction: Error attempting to delete member or invitee.  mMemberId "+memberId);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment stops receiving site
        // configurations.
        SiteManager.getInstance().removeListener(this.siteListener);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registers before reloading so that a configuration arriving in response to the reload's
        // request is not missed.
        SiteManager.getInstance().addListener(this.siteListener);
        reloadSite();
    }

    /**
     * Asks the store for the site list, re-reads the site from SiteManager, refreshes the member's
     * name and rebuilds the adapter's rows. If the site is no longer known, the current rows are
     * left in place.
     */
    private void reloadSite() {
        siteConfigStore.requestSiteList();
        site = SiteManager.getInstance().getSite(siteId);
        if(site == null) {
            Log.d("MemberViewFragment", "siteConfig: Site is null " + siteId);
            return;
        }
        Log.d("MemberViewFragment", "Update ListView");
        // Update user name just in case it has changed.
        updateMemberName();
        // Regenerate the memberListView
        adapter.setSite(site);
        adapter.loadItems(getContext());
        adapter.notifyDataSetChanged();
    }

    /**
     * Must be called before the fragment is created; the values are read in onCreate and
     * onCreateView and saved for recreation in onSaveInstanceState.
     */
    public void setData(String siteId,
                        boolean showRemoveButton,
                        boolean readOnly,
                        String memberId){
        this.siteId = siteId;
        this.showRemoveButton = showRemoveButton;
        this.readOnly = readOnly;
        this.memberId = memberId;
    }

    /**
     * nameLabel is null until onCreateView runs, and a member who has been removed leaves the old
     * name showing.
     */
    protected void updateMemberName() {
        BaseRecord member = site.getUserOrPendingInvitee(memberId);
        if (member == null) {
            Log.d("MemberViewFragment", "The user/pending invitee does not exist any more");
            return;
        }

        if(nameLabel != null) nameLabel.setText(member.getName());
    }

    public interface OnFragmentInteractionListener {}
}
