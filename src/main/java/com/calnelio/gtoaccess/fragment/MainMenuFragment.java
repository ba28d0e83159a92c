/*
 * Shows the logged-in main menu as a list and reports the chosen entry's item code to the host
 * activity. The menu table depends on role. The full table is used when the logged-in user is
 * administrator or owner of at least one site known to SiteManager; otherwise the reduced table,
 * which has no network management, is used. That choice lives in the static activeMenuItems,
 * shared by every instance, and is recomputed at view creation, on each resume and whenever a site
 * configuration callback arrives. onCreate asks for the user profile if any site exists, and the
 * callback adapter, registered with SiteManager between onResume and onPause, stores the profile
 * in UserManager.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.api.site.SiteContact;
import api.callback.SiteManagementProtocol;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;

import app.api.site.Site2;

import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

/**
 * Main menu fragment.
 */
public class MainMenuFragment extends BaseLoggedInFragment {

    private static final String TAG = MainMenuFragment.class.getSimpleName();

    /** Main menu items. */
    public static final int ITEM_MY_PROFILE = 0;
    /**
     * Item codes are what the listener receives; they sit in the second column of each menu table
     * and are not list positions.
     */
    public static final int ITEM_SETUP_NOTIFICATIONS = 1;
    public static final int ITEM_MANAGE_NETWORKS = 2;
    public static final int ITEM_APP_INFO = 3;
    public static final int ITEM_LOGOUT = 4;
    public static final int ITEM_DEVELOPER_OPTIONS = 5;

    /** Main menu items for an administrator or owner of any site. */
    private static final int[][] fullMenuItems = {
            {R.string.my_profile, ITEM_MY_PROFILE},
            {R.string.setup_notifications, ITEM_SETUP_NOTIFICATIONS},
            {R.string.manage_networks, ITEM_MANAGE_NETWORKS},
            {R.string.app_info, ITEM_APP_INFO},
            {R.string.logout, ITEM_LOGOUT},
            {R.string.developer_options, ITEM_DEVELOPER_OPTIONS},
    };

    /** Main menu items for users without an administrator or owner role. */
    private static final int[][] reducedMenuItems = {
            {R.string.my_profile, ITEM_MY_PROFILE},
            {R.string.setup_notifications, ITEM_SETUP_NOTIFICATIONS},
            {R.string.app_info, ITEM_APP_INFO},
            {R.string.logout, ITEM_LOGOUT},
            {R.string.developer_options, ITEM_DEVELOPER_OPTIONS},
    };

    /** Active main menu through choosing user role. */
    private static int[][] activeMenuItems = reducedMenuItems;

    private ListView menuList;
    private MainMenuAdapter menuAdapter;

    /**
     * Set in onAttach and cleared in onDetach; clicks are ignored while it is null.
     */
    private OnFragmentInteractionListener listener;

    /** SiteManagementProtocol. */
    private SiteManagementProtocol menuController;

    /**
     * A static constructor to create a new instance.
     *
     * @return The fragment.
     */
    public static MainMenuFragment newInstance() {
        MainMenuFragment fragment = new MainMenuFragment();
        return fragment;
    }

    public MainMenuFragment() {
        // Required empty public constructor
    }

    /**
     * Check if member has the role of administrator or owner in any site.
     */
    boolean hasAdminSite() {
        // Starts false, so no sites, or ids that all resolve to null sites, yield false and the
        // reduced menu; the loop stops at the first administrator or owner role found.
        boolean adminSite = false;
        SiteManager siteMgr = SiteManager.getInstance();
        for (String siteUuid : siteMgr.getSiteIds()) {
            Site site = siteMgr.getSite(siteUuid);
            if (site != null) {
                UserManager.MemberRole role = UserManager.getLoggedInUserRole(site);
                if (role == UserManager.MemberRole.ADMINISTRATOR || role == UserManager.MemberRole.OWNER) {
                    adminSite = true;
                    break;
                }
            }
        }
        return adminSite;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            // The host must implement the listener; otherwise the cast fails and is rethrown with
            // a message naming the context, so attaching to any other activity fails immediately.
            listener = (OnFragmentInteractionListener)ctx;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Get the protocol for sending requests.
        menuController = ChannelRegistry.getSmpProtocol();

        // Prefers the favorite site and falls back to the site at index 0; the result is used here
        // only to test whether any site exists before asking for the profile.
        SiteManager siteManager = SiteManager.getInstance();
        Site favorite = siteManager.getFavoriteSite();
        if (favorite == null) {
            favorite = siteManager.getSite(0);
        }

        // Do not send the request if there is no site in the list.
        if (favorite != null) {
            // To get the user profile.
            menuController.requestUserProfile(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);

        menuList = (ListView)view.findViewById(R.id.lv_list);

        // All items are available if the user is administrator or owner of any site.
        menuAdapter = new MainMenuAdapter(getActivity(), false, !hasAdminSite());
        // The adapter is built with showAll false, so getCount hides the last table row (developer
        // options); the role test is passed as noAdminSite, hence the negation.
        menuList.setAdapter(menuAdapter);

        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The bound check guards against a position beyond the current table. The value
                // sent is the code in column 1: for example, position 2 sends ITEM_MANAGE_NETWORKS
                // with the full table but ITEM_APP_INFO with the reduced one.
                if (listener != null && position < activeMenuItems.length) {
                    listener.onMainMenuFragmentInteraction(activeMenuItems[position][1]);
                }
            }
        });

        TextView title = (TextView)view.findViewById(R.id.txt_global_function_header);
        // The title is only set when the layout contains the header view.
        if (title != null) {
            title.setText(R.string.main_menu);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Unregistering here, paired with the add in onResume, stops site and profile callbacks
        // from reaching the fragment while it is not resumed.
        SiteManager.getInstance().removeListener(mSmpAdapter);

        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();

        SiteManager.getInstance().addListener(mSmpAdapter);

        // The role is re-evaluated on every resume because site configuration callbacks were not
        // received while paused.
        menuAdapter.selectMenu(!hasAdminSite());
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * The adapter to handle items in list.
     */
    private static class MainMenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * When false, the last row of the active table is left out of the count.
         */
        private boolean showAllItems;

        public MainMenuAdapter(Context context, boolean showAll, boolean noAdminSite) {
            this.inflater = LayoutInflater.from(context);
            this.showAllItems = showAll;
            selectMenu(noAdminSite);
        }

        /**
         * Writes the shared static table, so it changes what every MainMenuAdapter and the click
         * handler see; true selects the reduced table.
         */
        public void selectMenu(boolean noAdminSite) {
            activeMenuItems = noAdminSite ? reducedMenuItems : fullMenuItems;
        }

        @Override
        public int getCount() {
            // With showAllItems false, the reduced table of 5 rows shows 4 and the full table of 6
            // shows 5, the developer options row being the one dropped.
            return showAllItems ? activeMenuItems.length : activeMenuItems.length - 1;
        }

        @Override
        public Object getItem(int position) {
            // The position itself serves as item and id; callers map it to a code through
            // activeMenuItems.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when ListView offers no view to reuse, and its subviews
            // are cached in a ViewHolder stored as the view's tag so later binds skip the lookups.
            if (convertView == null) {
                // Inflate a new view and set up the view holder for future use
                convertView = this.inflater.inflate(R.layout.main_menu_list_item, null);

                holder = new ViewHolder();
                holder.label = (TextView)convertView.findViewById(R.id.lbl_name);
                holder.indicator = (ImageView)convertView.findViewById(R.id.iv_indicator);

                convertView.setTag(holder);
            }
            else {
                // View is being recycled, retrieve the viewholder from the tag
                holder = (ViewHolder)convertView.getTag();
            }

            // Column 0 is a string resource id.
            holder.label.setText(activeMenuItems[position][0]);

            // Hide the indicator image view for Logout item.
            if (activeMenuItems[position][1] == ITEM_LOGOUT) {
                // INVISIBLE keeps the indicator's space, so the Logout label lines up with the
                // other rows.
                holder.indicator.setVisibility(View.INVISIBLE);
            }
            else {
                // Reset explicitly because a recycled row may previously have shown Logout with
                // the indicator hidden.
                holder.indicator.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Static class to hold views inside each item.
         */
        static class ViewHolder {
            TextView label;
            ImageView indicator;
        }
    }

    /**
     * An interface for interacting with the main menu fragment.
     */
    public interface OnFragmentInteractionListener {
        void onMainMenuFragmentInteraction(int requestCode);
    }

    /**
     * SiteManagement callback adapter for API protocol.
     */
    public CloudCallbackAdapter mSmpAdapter = new CloudCallbackAdapter() {

        @Override
        public void siteConfig(final Site2 site) {
            final Activity activity = getActivity();

            // The callback may arrive after the fragment is detached or while its activity is
            // closing; the menu refresh is skipped in that case.
            if (activity != null && !activity.isFinishing()) {
                // The menu switch and notifyDataSetChanged are posted to the UI thread, where
                // adapter changes must happen.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuAdapter.selectMenu(!hasAdminSite());
                        menuAdapter.notifyDataSetChanged();
                    }
                });
            }
            else {
                Log.d(TAG, "The activity is not there any more");
            }
        }

        @Override
        public void userProfile(final SiteContact contact) {
            final Activity activity = getActivity();

            // Receives the profile requested in onCreate; it is stored only while the activity is
            // present and not finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Keep the user profile data in user manager.
                        UserManager.getInstance().setUserProfile(contact);

                    }
                });
            }
            else {
                Log.d(TAG, "The activity is not there any more");
            }
        }
    };
}
