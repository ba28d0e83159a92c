/*
 * Lets the user pick an invitee's role and per-device view and operate permissions for one site,
 * then sends the invitation. onCreate rebuilds the invitee and a UserPermission from the fragment
 * arguments, and PermissionAdapter edits that same UserPermission in place as switches change. The
 * send button passes its admin flag and permissions to inviteUser. siteListener is registered only
 * between onResume and onPause; it requests the site configuration after a Pending or Accepted
 * status, stores that configuration, and reports the outcome to the host activity, which must
 * implement OnAssignPermissionListener.
 */
package com.calnelio.gtoaccess.fragment.newmember;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.SiteFormatException;
import app.api.site.UserPermission;

import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementListener;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.dialog.NoPermissionDialogFragment;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class AssignPermissionsFragment extends BaseLoggedInFragment {

    private static final String TAG = AssignPermissionsFragment.class.getSimpleName();

    /**
     * Invitee details and site id are read from the arguments in onCreate; with no arguments they
     * stay null.
     */
    private String siteId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Resolved once in onCreate from SiteManager; the adapter and hasNoVisibleDevices both read
     * its configuration's device list.
     */
    private Site site;

    /**
     * Protocol object that sends the invitation and requests the site configuration; obtained from
     * ChannelRegistry in onCreate.
     */
    private SiteManagementProtocol inviteManager;

    /**
     * The same instance is handed to PermissionAdapter, so every switch change in the list is
     * already reflected here when sendInvitation reads the admin flag and permissions.
     */
    private UserPermission member;

    /**
     * Set in onAttach from the host context and cleared in onDetach, which is why the button
     * handlers check it for null.
     */
    private OnAssignPermissionListener listener;

    private Button sendButton;

    private PermissionAdapter adapter;

    private ProgressBar progressBar;

    public AssignPermissionsFragment() {
        // Required empty public constructor
    }

    /**
     * The member is carried as its serialized string because Bundle has no slot for
     * UserPermission; onCreate reverses this with fromSerialized. Passing a null member throws a
     * NullPointerException here.
     */
    public static AssignPermissionsFragment newInstance(String siteId, String firstName, String lastName,
                                                        String email, UserPermission member) {
        AssignPermissionsFragment fragment = new AssignPermissionsFragment();
        Bundle args = new Bundle();
        args.putString("site_id", siteId);
        args.putString("first_name", firstName);
        args.putString("last_name", lastName);
        args.putString("email", email);
        args.putString("member", member.toSerializedString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnAssignPermissionListener fails at attach time rather
        // than later when a callback fires.
        try {
            listener = (OnAssignPermissionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Arguments survive fragment re-creation, so this is where state is rebuilt each time the
        // fragment is created.
        Bundle args = getArguments();
        if (args != null) {
            siteId = args.getString("site_id");
            firstName = args.getString("first_name");
            lastName = args.getString("last_name");
            email = args.getString("email");
            String serializedMember = args.getString("member");
            Log.d(TAG, "onCreate:  Member" + serializedMember);
            try {
                // If the stored string cannot be parsed, the member falls back to an empty
                // UserPermission so the screen can still be built.
                member = UserPermission.fromSerialized(serializedMember);
            } catch (SiteFormatException e) {
                // Fall back to an empty member when the argument can't be parsed
                member = new UserPermission("");
            }
        }

        // siteId must name a site SiteManager knows; the adapter constructor reads this site's
        // configuration right away in onCreateView.
        site = SiteManager.getInstance().getSite(siteId);
        inviteManager = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        final View v = inflater.inflate(R.layout.fragment_assign_permissions, container, false);

        final ListView allDevices = v.findViewById(R.id.lv_all_devices);

        // Plain concatenation, so first name "Ann" and last name "Lee" give "Ann Lee", and a
        // missing name shows as the text "null".
        final String userName = firstName + " " + lastName;
        final TextView lblUserName = v.findViewById(R.id.lbl_user_name);
        lblUserName.setText(userName);

        // The adapter receives the fragment's own member object rather than a copy, which keeps
        // both views of the permissions in step.
        adapter = new PermissionAdapter(getContext(), site, member);
        allDevices.setAdapter(adapter);
        // Row clicks are only logged; permissions change through the switches inside each row.
        allDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick: position = " + position + "");
            }
        });

        final View btnNext = v.findViewById(R.id.btn_next);
        // The next button from the shared layout is hidden; this screen finishes with the send
        // button instead.
        btnNext.setVisibility(View.INVISIBLE);

        sendButton = v.findViewById(R.id.btn_send_invitation);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no device would be visible to the invitee, a dialog is shown and nothing is
                // sent.
                if (hasNoVisibleDevices()) {
                    NoPermissionDialogFragment fragment = NoPermissionDialogFragment.newInstance();
                    fragment.show(getChildFragmentManager(), "Confirm or cancel");

                } else {
                    sendInvitation();
                }
            }
        });

        final View btnBack = v.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Back reports next = 0 with finished false and the current member, so edits
                    // made so far go back to the host.
                    listener.onAssignPermissionFragmentInteraction(0, member, false,
                            R.string.button_ok);
                }
            }
        });
        progressBar = v.findViewById(R.id.pb_progress);

        return v;
    }

    /**
     * Returns true for a dummy site regardless of devices. A site with no devices returns false,
     * so sending is allowed. Otherwise it returns true when every device is hidden: with devices A
     * Invisible and B Visible, B is shown and the result is false.
     */
    private boolean hasNoVisibleDevices() {
        if (site.isDummySite()) {
            return true;
        }

        final List<Profile> homeDevices = site.getSiteConfiguration().getDevices();

        if (homeDevices.size() == 0) {
            // No devices at all
            return false;
        }
        for (Profile device : homeDevices) {
            UserPermission.Visibility permission = member.getVisibility(device.getGuid());
            if (permission.isShown()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the progress bar and disables the send button before the call; the invite outcome is
     * handled in siteListener.inviteStatusChanged.
     */
    public void sendInvitation() {
        showProgress();
        inviteManager.inviteUser(siteId, firstName, lastName, email,
                member.getAdmin(), member.getPermissions());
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
        // Unregistering while paused means invite and config callbacks arriving then are not
        // handled by this fragment.
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Registration is repeated on every resume to pair with the removal in onPause.
        SiteManager.getInstance().addListener(siteListener);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     *
     * @param next      0 when the back button was pushed, 1 after an invitation result.
     * @param member    the edited {@link UserPermission}.
     * @param finished  true once the site configuration has been received and stored.
     * @param messageId the string resource to show.
     */
    public interface OnAssignPermissionListener {
        /**
         * next is 0 for back and 1 for any invite result; finished is true only from siteConfig
         * after the configuration is stored.
         */
        void onAssignPermissionFragmentInteraction(int next, UserPermission member, boolean finished, int messageId);
    }

    /**
     * Flat list backed by three parallel lists indexed by position: five fixed rows (permissions
     * label, admin row, device label, column header, all-devices row) followed by one row per
     * device. With three devices getCount is 8 and positions 5 to 7 are device rows.
     */
    private static class PermissionAdapter extends BaseAdapter {

        private static final int VIEW_TYPE_NORMAL = 0;
        private static final int VIEW_TYPE_ADMIN = 1;
        private static final int VIEW_TYPE_PERMISSION_HEADER = 2;
        private static final int VIEW_TYPE_ALL_DEVICES = 3;
        private static final int VIEW_TYPE_DEVICE = 4;

        private LayoutInflater inflater;

        /**
         * viewTypes, labels and items must always have the same length since every lookup uses one
         * position across all three.
         */
        private List<Integer> viewTypes = new ArrayList<>();
        private List<String> labels = new ArrayList<>();
        private List<Object> items = new ArrayList<>();

        private Site site;
        private UserPermission member;

        /**
         * Transparent background for interactive rows, divider color for the two section label
         * rows.
         */
        private int backgroundColor;
        private int dividerColor;

        /**
         * Aggregate state shown on the all-devices row: true when every device is shown, or every
         * device is operable. Recomputed by updateSelectAllFlags and adjusted directly by the
         * switch listeners.
         */
        private boolean allViewing;
        private boolean allOperable;

        private static class ViewHolder {
            TextView nameView;
            View adminLayout;
            SwitchCompat adminSwitch;
            SwitchCompat userSwitch;
            /**
             * The listeners are created once per inflated view and kept here so binding can detach
             * and reattach them.
             */
            CompoundButton.OnCheckedChangeListener adminListener;
            View permissionColumnLayout;
            View devicePermissionLayout;
            TextView deviceNameView;
            SwitchCompat viewSwitch;
            CompoundButton.OnCheckedChangeListener viewListener;
            SwitchCompat operateSwitch;
            CompoundButton.OnCheckedChangeListener operateListener;

            /**
             * Detaching listeners while getView calls setChecked keeps binding from being treated
             * as a user toggle that would rewrite member.
             */
            private void setListenersEnabled(boolean enabled) {
                viewSwitch.setOnCheckedChangeListener(enabled ? viewListener : null);
                operateSwitch.setOnCheckedChangeListener(enabled ? operateListener : null);
            }
        }

        private PermissionAdapter(Context context, Site site, UserPermission member) {
            inflater = LayoutInflater.from(context);
            backgroundColor = ContextCompat.getColor(context, android.R.color.transparent);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);

            this.site = site;
            this.member = member;

            // Computes the initial aggregate flags from the member's permissions without
            // notifying, since nothing is bound yet.
            updateSelectAllFlags(false);

            viewTypes.add(VIEW_TYPE_NORMAL);
            labels.add(context.getString(R.string.assign_member_permissions));
            items.add(null);

            labels.add(context.getString(R.string.member_type_admin));
            viewTypes.add(VIEW_TYPE_ADMIN);
            items.add(null);

            viewTypes.add(VIEW_TYPE_NORMAL);
            labels.add(context.getString(R.string.assign_device_permissions));
            items.add(null);

            viewTypes.add(VIEW_TYPE_PERMISSION_HEADER);
            labels.add(null);
            items.add(null);

            viewTypes.add(VIEW_TYPE_ALL_DEVICES);
            labels.add(context.getString(R.string.all_devices2));
            items.add(null);

            // Device rows keep their Profile in items; the other rows store null there. When a
            // device has no name, the first entry of its split primary data is used as the label.
            for (Profile device : site.getSiteConfiguration().getDevices()) {
                List<String> description = ChannelRegistry.getAcpProtocol().splitDeviceConfig(device.getPrimaryData());
                viewTypes.add(VIEW_TYPE_DEVICE);
                if (TextUtils.isEmpty(device.getName())) {
                    // Fall back to the first description entry when the device has no name
                    labels.add(description.get(0));
                } else {
                    labels.add(device.getName());
                }
                items.add(device);
            }
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        /**
         * Returns the position itself; the Profile for a device row is read from items inside
         * getView.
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
         * Matches the five VIEW_TYPE constants 0 to 4, which getItemViewType must stay within.
         */
        @Override
        public int getViewTypeCount() {
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            return viewTypes.get(position);
        }

        /**
         * False just for VIEW_TYPE_NORMAL, the two section label rows.
         */
        @Override
        public boolean isEnabled(int position) {
            final int viewType = viewTypes.get(position);
            return (viewType == VIEW_TYPE_ALL_DEVICES) || (viewType == VIEW_TYPE_ADMIN) ||
                    (viewType == VIEW_TYPE_DEVICE) || (viewType == VIEW_TYPE_PERMISSION_HEADER);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            final ViewHolder holder;

            // Every row type uses the same layout; setColumnVisibility later shows the part
            // relevant to the bound row.
            if (view == null) {
                // new view
                view = inflater.inflate(R.layout.assign_permissions_list_item, null);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.lbl_name);
                holder.deviceNameView = view.findViewById(R.id.txt_device_name);

                holder.adminLayout = view.findViewById(R.id.rl_administrator);
                holder.adminSwitch = view.findViewById(R.id.rb_administrator);

                holder.userSwitch = view.findViewById(R.id.rb_user);
                // One listener serves both role switches so they act as a pair: checking one
                // unchecks the other, and isChecked is turned into "is admin". Turning the user
                // switch on gives isChecked true, sets the admin switch off, flips isChecked to
                // false and calls setAdmin(false). The partner's setChecked re-enters this
                // listener once with the same resulting admin value.
                holder.adminListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        switch (buttonView.getId()) {
                            case R.id.rb_administrator:
                                holder.userSwitch.setChecked(!isChecked);
                                break;

                            case R.id.rb_user:
                                holder.adminSwitch.setChecked(!isChecked);
                                isChecked = !isChecked;
                                break;

                            default:
                                // not reachable
                                isChecked = false;
                                break;
                        }

                        member.setAdmin(isChecked);
                        Log.d(TAG, "onCheckedChanged: iconAdministrator isChecked: " + isChecked);

                        // Making the member admin grants Operable on every device and sets both
                        // aggregate flags; turning admin off leaves device permissions as they
                        // are.
                        if (isChecked) {
                            // Pointless to change individual permissions
                            final List<Profile> devices = site.getSiteConfiguration().getDevices();

                            for (Profile device : devices) {
                                member.updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                            }
                            allOperable = true;
                            allViewing = true;

                        }
                        // Rebinding refreshes every row, including the enabled state of the device
                        // switches, which depends on the admin flag.
                        notifyDataSetChanged();
                    }
                };
                holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
                holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);

                holder.permissionColumnLayout = view.findViewById(R.id.rl_permission_column);
                holder.devicePermissionLayout = view.findViewById(R.id.rl_device_permission);
                holder.viewSwitch = view.findViewById(R.id.cb_view_device);
                holder.viewListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        final int viewType = getItemViewType(position);
                        // All-devices view toggle. Checking it makes each Invisible device
                        // Visible. Unchecking it hides each shown device and also clears
                        // allOperable, since a hidden device can't be operable.
                        if (viewType == VIEW_TYPE_ALL_DEVICES) {
                            Log.d(TAG, "onCheckedChanged: all viewing: " + isChecked);
                            allViewing = isChecked;
                            List<Profile> devices = site.getSiteConfiguration().getDevices();
                            boolean changed = false;
                            // changed tracks whether anything visible to the list must be redrawn;
                            // the refresh is skipped when every device already matched.
                            if (!isChecked && allOperable) {
                                allOperable = false;
                                changed = true;
                            }
                            for (Profile device : devices) {
                                UserPermission.Visibility priorPermission = member.getVisibility(device.getGuid());
                                if (isChecked) {
                                    if (priorPermission.isInvisible()) {
                                        member.updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                        changed = true;
                                    }
                                } else {
                                    if (priorPermission.isShown()) {
                                        member.updatePermissions(device.getGuid(), UserPermission.Visibility.Invisible);
                                        changed = true;
                                        if (allViewing) {
                                            allViewing = false;
                                        }
                                    }
                                }
                            }
                            if (changed) {
                                notifyDataSetChanged();
                            }
                        } else {
                            // Device rows find their device through the switch tag set at bind
                            // time.
                            final Profile device = (Profile) buttonView.getTag();
                            final UserPermission.Visibility priorPermission = member.getVisibility(device.getGuid());
                            Log.d(TAG, "onCheckedChanged: viewing: " + isChecked + " " + device.getName() +
                                    "  permission: " + priorPermission);
                            if (isChecked) {
                                // Turning view on moves an Invisible device to Visible, then
                                // recomputes the aggregate flags, refreshing the list only if one
                                // of them changed.
                                if (priorPermission.isInvisible()) {
                                    member.updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    updateSelectAllFlags(true);
                                }
                            } else {
                                // Turning view off hides the device. If it was Operable, or
                                // everything was operable, allOperable is cleared and the list
                                // refreshed so the operate switch unchecks too; for an Operable
                                // device this gives Invisible with operate shown off.
                                if (priorPermission.isShown()) {
                                    boolean changed = false;
                                    if (allOperable || priorPermission.isOperable()) {
                                        allOperable = false;
                                        changed = true;
                                    }
                                    if (allViewing) {
                                        allViewing = false;
                                        changed = true;
                                    }
                                    member.updatePermissions(device.getGuid(), UserPermission.Visibility.Invisible);
                                    if (changed) {
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                };
                holder.viewSwitch.setOnCheckedChangeListener(holder.viewListener);

                holder.operateSwitch = view.findViewById(R.id.cb_operate_device);
                holder.operateListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        final int viewType = getItemViewType(position);
                        // All-devices operate toggle. Checking it makes every device Operable and
                        // forces allViewing on because operable implies shown. Unchecking demotes
                        // each Operable device to Visible, so devices stay shown.
                        if (viewType == VIEW_TYPE_ALL_DEVICES) {
                            Log.d(TAG, "onCheckedChanged: all operable: " + isChecked);
                            allOperable = isChecked;
                            List<Profile> devices = site.getSiteConfiguration().getDevices();
                            boolean changed = false;
                            if (isChecked && !allViewing) {
                                allViewing = true;
                                changed = true;
                            }
                            for (Profile device : devices) {
                                UserPermission.Visibility priorPermission = member.getVisibility(device.getGuid());
                                if (isChecked) {
                                    if (!priorPermission.isOperable()) {
                                        member.updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                                        changed = true;
                                    }
                                } else {
                                    if (priorPermission.isOperable()) {
                                        member.updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                        changed = true;
                                    }
                                }
                            }
                            if (changed) {
                                notifyDataSetChanged();
                            }
                        } else {
                            final Profile device = (Profile) buttonView.getTag();
                            final UserPermission.Visibility priorPermission = member.getVisibility(device.getGuid());
                            Log.d(TAG, "onCheckedChanged: operable: " + isChecked + " " + device.getName() +
                                    "  permission: " + priorPermission);
                            // Operating a device implies viewing it; when the device was Invisible
                            // the list is refreshed so its view switch shows as checked.
                            if (isChecked) {
                                if (!priorPermission.isOperable()) {
                                    member.updatePermissions(device.getGuid(), UserPermission.Visibility.Operable);
                                    updateSelectAllFlags(true);
                                }
                                if (priorPermission.isInvisible()) {
                                    notifyDataSetChanged();
                                }
                            } else {
                                // Turning operate off demotes the device to Visible rather than
                                // hiding it.
                                if (priorPermission.isOperable()) {
                                    boolean changed = false;
                                    if (allOperable) {
                                        allOperable = false;
                                        changed = true;
                                    }
                                    member.updatePermissions(device.getGuid(), UserPermission.Visibility.Visible);
                                    if (changed) {
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                };
                holder.operateSwitch.setOnCheckedChangeListener(holder.operateListener);

                view.setTag(holder);
            } else {
                // Recycled views reuse the holder and its listeners; everything below rebinds them
                // to the current position.
                holder = (ViewHolder) view.getTag();
            }

            // The label is set on every row but is visible just on rows bound with isHeader true.
            holder.nameView.setText(labels.get(position));
            final int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_ADMIN:
                    view.setBackgroundColor(backgroundColor);
                    setColumnVisibility(holder, false, true, false, false);

                    // The role listeners are detached around setChecked so binding doesn't call
                    // setAdmin or grant permissions.
                    holder.adminSwitch.setOnCheckedChangeListener(null);
                    holder.userSwitch.setOnCheckedChangeListener(null);
                    holder.adminSwitch.setChecked(member.getAdmin());
                    holder.userSwitch.setChecked(!member.getAdmin());
                    holder.adminSwitch.setOnCheckedChangeListener(holder.adminListener);
                    holder.userSwitch.setOnCheckedChangeListener(holder.adminListener);
                    break;

                case VIEW_TYPE_PERMISSION_HEADER:
                    setColumnVisibility(holder, true, false, false, true);
                    view.setBackgroundColor(backgroundColor);
                    break;

                case VIEW_TYPE_ALL_DEVICES:
                    view.setBackgroundColor(backgroundColor);
                    setColumnVisibility(holder, false, false, true, false);

                    holder.deviceNameView.setText(labels.get(position));
                    holder.setListenersEnabled(false);

                    // Device switches are disabled while the member is admin, because admins
                    // already get Operable on every device.
                    holder.viewSwitch.setEnabled(canEditPermissions());
                    holder.viewSwitch.setChecked(allViewing);
                    holder.operateSwitch.setEnabled(canEditPermissions());
                    holder.operateSwitch.setChecked(allOperable);

                    holder.setListenersEnabled(true);
                    break;

                case VIEW_TYPE_DEVICE:
                    view.setBackgroundColor(backgroundColor);
                    setColumnVisibility(holder, false, false, true, false);

                    holder.deviceNameView.setText(labels.get(position));

                    // Safe to cast here because items holds a Profile at every VIEW_TYPE_DEVICE
                    // position.
                    final Profile device = (Profile) items.get(position);
                    final UserPermission.Visibility permission = member.getVisibility(device.getGuid());
                    holder.setListenersEnabled(false);

                    holder.viewSwitch.setEnabled(canEditPermissions());
                    // The tag is updated on each bind so a recycled switch always acts on the
                    // device now shown in its row.
                    holder.viewSwitch.setTag(device);
                    holder.viewSwitch.setChecked(permission.isShown());

                    holder.operateSwitch.setEnabled(canEditPermissions());
                    holder.operateSwitch.setTag(device);
                    holder.operateSwitch.setChecked(permission.isOperable());
                    holder.setListenersEnabled(true);
                    break;

                // Section label rows use the divider color and show just their label.
                case VIEW_TYPE_NORMAL:
                default:
                    setColumnVisibility(holder, true, false, false, false);
                    view.setBackgroundColor(dividerColor);
                    break;
            }
            return view;
        }

        private boolean canEditPermissions() {
            return !member.getAdmin();
        }

        /**
         * The admin layout uses GONE so it takes no space on other rows, while the other parts use
         * INVISIBLE and keep their space so columns stay aligned.
         */
        private void setColumnVisibility(ViewHolder viewHolder, boolean isHeader, boolean isAdmin,
                                         boolean isAllDevices, boolean isPermissionHeader) {
            if (isHeader) {
                viewHolder.nameView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nameView.setVisibility(View.INVISIBLE);
            }

            if (isAdmin) {
                viewHolder.adminLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.adminLayout.setVisibility(View.GONE);
            }

            if (isAllDevices) {
                viewHolder.devicePermissionLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.devicePermissionLayout.setVisibility(View.INVISIBLE);
            }

            if (isPermissionHeader) {
                viewHolder.permissionColumnLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.permissionColumnLayout.setVisibility(View.INVISIBLE);
            }
        }
        
        /**
         * Starts both flags true and clears them per device, so an empty device list leaves both
         * true. With device A Operable and B Visible, allViewing stays true and allOperable
         * becomes false. A refresh happens only when changeView is set and a flag differs from its
         * previous value.
         */
        private void updateSelectAllFlags(boolean changeView) {

            final boolean allWasViewing = allViewing;
            final boolean allWasOperable = allOperable;

            allViewing = true;
            allOperable = true;

            final List<Profile> homeDevices = site.getSiteConfiguration().getDevices();
            for (Profile device : homeDevices) {
                final UserPermission.Visibility permission =
                        member.getVisibility(device.getGuid());
                if (!permission.isOperable()) {
                    allOperable = false;
                }

                if (!permission.isShown()) {
                    allViewing = false;
                }
            }

            if (changeView &&
                    (allOperable != allWasOperable || allViewing != allWasViewing)) {
                // Device selected or un-selected.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Both handlers do nothing when the activity is gone or finishing, and switch to the UI thread
     * through runOnUiThread before touching views or calling the host.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {

        @Override
        public void inviteStatusChanged(final String inviteeId, final String inviteeFirstName,
                                         final String inviteeLastName,
                                         final SiteManagementListener.InviteStatus status, String userEmail) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int messageStringId;
                        // Pending and Accepted lead to a site configuration request and the
                        // handler returns; the flow continues in siteConfig. Each failure status
                        // maps to its message, and anything else falls back to the general error.
                        switch (status) {
                            case Pending:
                            case Accepted:
                                inviteManager.requestSiteConfig(siteId);
                                // Update isn't processed until callback executes
                                return;

                            case Failed_MembershipFull:
                                messageStringId = R.string.invite_error_membership_full;
                                break;

                            case Failed_UserAlreadyInSite:
                                messageStringId = R.string.invite_error_user_already_in_site;
                                break;

                            case Failed_UserAlreadyInvited:
                                messageStringId = R.string.invite_error_user_already_invited;
                                break;

                            default:
                                messageStringId = R.string.invite_error_general;
                                break;
                        }

                        // Reports an invite failure as next = 1 with finished false, so the host
                        // can show the chosen message.
                        listener.onAssignPermissionFragmentInteraction(1,
                                member, false, messageStringId);
                    }
                });
            }
        }

        @Override
        public void siteConfig(final Site2 config) {
            // Logs each part of the received configuration for debugging.
            Log.d(TAG, "Received site config: " + config);
            Log.d(TAG, "Owner: " + config.getOwnerId());
            Log.d(TAG, "Users" + config.getUsers());
            Log.d(TAG, "Home Devices" + config.getDevices());
            Log.d(TAG, "Mobile Devices" + config.getMobileDevices());
            Log.d(TAG, "Blacklist" + config.getPendingMobileDevices());
            Log.d(TAG, "Locations" + config.getLocations());
            Log.d(TAG, "PendingInvitations" + config.getInvitations());
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Configurations for other sites are ignored; the id check ignores case.
                        if (!siteId.equalsIgnoreCase(config.getGuid())) {
                            return;
                        }
                        // success
                        final Site site = SiteManager.getInstance().getSite(siteId);
                        site.setSequenceNumber(config.getSequence());

                        site.setSiteConfiguration(config);

                        DatabaseUtil.updateSiteConfiguration(siteId, site.getSiteName(),
                                site.getSequenceNumber(), config);

                        // The progress bar is hidden after the configuration is stored and before
                        // the host is notified.
                        hideProgress();

                        if (listener != null) {
                            listener.onAssignPermissionFragmentInteraction(1,
                                    member, true, R.string.button_ok);
                        }

                    }
                });
            }
        }
    };

    /**
     * Checks the activity and the bar for null, since a callback can arrive after the view or
     * activity is gone.
     */
    private void hideProgress() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Disabling the send button stops a second tap from sending another invitation while the first
     * is in progress; it is not re-enabled in this fragment.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
    }
}
