/*
 * Shows every non-dummy site as a header row followed by its visible devices and, for site owners,
 * an "add device" row, all in one list. Tapping a device row opens the device view, and tapping an
 * add row opens the add-device screen; both are started for result. onActivityResult only sets
 * flags, and onResume reads them to show a single toast, then clears them. While the fragment is
 * resumed, siteListener is registered with SiteManager and reloads the list whenever a site
 * configuration arrives. SiteDeviceAdapter keeps five parallel lists indexed by list position, and
 * loadItems rebuilds all of them.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;

import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.calnelio.gtoaccess.activity.DeviceViewActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.calnelio.gtoaccess.model.Site;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class AllDevicesFragment extends BaseLoggedInFragment {

    private static final String logTag2 = AllDevicesFragment.class.getSimpleName();
    /**
     * Set by a successful request-1 result that carries data; onResume reads it, shows a toast and
     * resets it together with newDeviceName, reprovisioned and replacement, so each result
     * produces exactly one toast.
     */
    private boolean   newDeviceAdded;
    private String    newDeviceName;
    private boolean   reprovisioned; // this only makes sense if newDeviceAdded is true
    private boolean   replacement; // this only makes sense if newDeviceAdded is true
    /**
     * Set by a successful request-2 result (device view); onResume only clears it, because the
     * reload that onResume always does already refreshes the list.
     */
    private boolean   favoriteChanged;

    private ListView  listView;
    private SiteDeviceAdapter adapter;

    /**
     * Registered in onResume and removed in onPause. The reload is posted through runOnUiThread so
     * that the adapter lists and notifyDataSetChanged change on the UI thread. It is skipped when
     * the fragment has no activity or the activity is finishing.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {
        @Override
        public void siteConfig(Site2 siteConfig) {
            Log.d(logTag2, "siteConfig: Received site config: " + siteConfig);
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag2, "Updating data and notifying adapter");
                        // Rebuilds the whole list from the current site ids instead of patching
                        // only the site whose configuration arrived.
                        adapter.loadItems(activity, SiteManager.getInstance().getSiteIds());
                        adapter.notifyDataSetChanged();
                    }
                });
            } else {
                Log.d(logTag2, "The activity is not there any more");
            }
        }
    };

    /**
     * onAttach requires the hosting context to implement this interface.
     */
    public interface OnFragmentInteractionListener {
        void onAllDevicesFragmentInteraction();
    }

    public static AllDevicesFragment newInstance() {
        AllDevicesFragment fragment = new AllDevicesFragment();
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag2, "onActivityResult: requestCode = " + requestCode + "  resultCode = " + resultCode);
        // Request code 1 comes from the add-device row and 2 from a device row (see onItemClick).
        // A result with null data sets no flag, so no toast is shown.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                newDeviceAdded = true;
                // Missing extras give a null name and false for both booleans, so the plain
                // "device added" toast is used.
                newDeviceName = data.getStringExtra("new_device_name");
                reprovisioned = data.getBooleanExtra("reprovisioned", false);
                replacement = data.getBooleanExtra("replacement", false);
                Log.d(logTag2, "onActivityResult: mNewDeviceName = " + newDeviceName + "  mReprovisioned = " + reprovisioned + " mReplacement = " + replacement);
            }
        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            favoriteChanged = true;
            Log.d(logTag2, "onActivityResult: mFavoriteChanged: true");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is only a check; a context without the interface fails here with a
        // ClassCastException that names the context.
        try {
            OnFragmentInteractionListener mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag2, "onCreate");

        ChannelRegistry.getSmpProtocol();
        ChannelRegistry.getAcpProtocol();
        // Results that arrive before onResume registers siteListener are still shown, because
        // onResume reloads the adapter from SiteManager.
        SiteManager.getInstance().retrieveAllSiteConfigurations();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_devices, container, false);

        listView = view.findViewById(R.id.lv_all_devices);
        // The constructor already runs loadItems, and onResume loads the items again before the
        // list is first shown resumed.
        adapter = new SiteDeviceAdapter(getActivity(), SiteManager.getInstance().getSiteIds());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(logTag2, "onItemClick: position = " + position);
                // The tag is a Profile for device rows and a site id String for add-device and "no
                // devices" rows. "No devices" rows are disabled by isEnabled, so in practice the
                // String branch is only reached from an add row.
                Object value = adapter.getItemAt(position);
                if (value instanceof Profile) {
                    Profile profile = (Profile) value;
                    String deviceId = profile.getGuid();
                    Intent intent = new Intent(getActivity(), DeviceViewActivity.class);
                    // itemSiteIds holds a site id only for device rows, which is the only case
                    // read here.
                    intent.putExtra("site_id", adapter.getSiteIdAt(position));
                    intent.putExtra("device_id", deviceId);
                    intent.putExtra("landing_page", false);
                    startActivityForResult(intent, 2);
                } else if (value instanceof String) {
                    String siteId = (String) value;
                    Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                    intent.putExtra("site_id", siteId);
                    startActivityForResult(intent, 1);
                }
            }
        });

        TextView headerTextView = view.findViewById(R.id.txt_global_function_header);
        // The header view is optional in the layout, so the text is set only when it exists.
        if (headerTextView != null) {
            headerTextView.setText(R.string.all_devices);
        }
        
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag2, "onPause");

        // Pairs with addListener in onResume, so no site callback reloads the adapter while the
        // fragment is paused.
        SiteManager.getInstance().removeListener(siteListener);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag2, "onResume");

        SiteManager.getInstance().addListener(siteListener);

        // reprovisioned takes precedence over replacement: if both are true, only the
        // "reprovisioned" toast is shown.
        if (newDeviceAdded) {
            if (reprovisioned) {
                Toast.makeText(getActivity(), getString(R.string.device_reprovisioned, newDeviceName), Toast.LENGTH_LONG).show();
            } else if (replacement) {
                Toast.makeText(getActivity(), getString(R.string.device_replaced, newDeviceName), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.device_added, newDeviceName), Toast.LENGTH_LONG).show();
            }
            newDeviceAdded = false;
            newDeviceName = null;
            reprovisioned = false;
            replacement = false;
        } else if (favoriteChanged) {
            favoriteChanged = false;
        }
        // Runs on every resume, so changes made in a returning activity, such as a new favorite
        // star or an added device, appear without waiting for a site callback.
        adapter.loadItems(getActivity(), SiteManager.getInstance().getSiteIds());
        adapter.notifyDataSetChanged();
    }


    /**
     * Row types are 0 for a site header or the "no sites" row, 1 for a device, 2 for add device
     * and 3 for "no devices". Every row appends to all five lists, so one index gives its text,
     * type, icons, tag and site id.
     */
    private class SiteDeviceAdapter extends BaseAdapter {

        private List<Integer>      itemTypes = new ArrayList<Integer>();
        private List<String>       itemTexts = new ArrayList<String>();
        private List<List<Integer>> itemIcons = new ArrayList<List<Integer>>();
        private List<Object>       itemTags = new ArrayList<Object>();
        private List<String>       itemSiteIds = new ArrayList<String>();
        /**
         * Used as the background colour of site header rows.
         */
        private int                dividerColor;

        private LayoutInflater inflater;

        public SiteDeviceAdapter(Context context, List<String> siteIds) {
            inflater = LayoutInflater.from(context);
            dividerColor = ContextCompat.getColor(context, R.color.sub_menu_divider);
            loadItems(context, siteIds);
        }

        /**
         * For each known, non-dummy site it emits, in order, a header, the visible device rows, an
         * add row if the user is the owner, and a "no devices" row if neither devices nor an add
         * row were emitted. For example, site A (owner, two visible devices) and site B (not
         * owner, no devices) give: A header, device, device, add, B header, no devices. If no site
         * qualifies, a single "no sites" row of type 0 is shown.
         */
        private void loadItems(Context context, List<String> siteIds) {
            itemTexts.clear();
            itemTypes.clear();
            itemIcons.clear();
            itemTags.clear();
            itemSiteIds.clear();

            // Looked up once per rebuild; the header's icon list gets the star only when the site
            // ids match, ignoring case, and is otherwise empty.
            Site favoriteSite = SiteManager.getInstance().getFavoriteSite();
            int siteCount = 0;
            for (String siteId : siteIds) {
                Site site = SiteManager.getInstance().getSite(siteId);
                if (site == null)
                    continue;
                if (site.isDummySite())
                    continue;
                List<Integer> icons = new ArrayList<Integer>();

                itemTexts.add(site.getSiteName());
                itemTypes.add(0);
                if (favoriteSite != null && favoriteSite.getSiteId().equalsIgnoreCase(site.getSiteId())) {
                    // this is the favorite site, so give it the filled star
                    icons.add(R.drawable.ic_star_24dp);
                }
                itemIcons.add(icons);
                itemTags.add(null);
                itemSiteIds.add(null);

                siteCount++;

                int deviceCount = 0;
                Site2 siteConfiguration = site.getSiteConfiguration();
                // With no configuration yet, the site is listed without devices and a fetch is
                // requested; siteListener rebuilds the list when the configuration arrives.
                if (siteConfiguration == null) {
                    SiteManager.getInstance().retrieveSiteConfiguration(site.getSiteId());
                } else {
                    // make sure the cells data is there before device visibility is checked
                    SiteManager.getInstance().initCells(site);
                    for (Profile profile : siteConfiguration.getDevices()) {
                        // if the user does not have this particular device in its allowed list, then don't show it
                        if (!site.isDeviceVisibleByUserInThisSite(profile.getGuid()))
                            continue;

                        // The type names come from the profile's primary data; the first one
                        // becomes the label when the device has no name.
                        List<String> deviceTypes = ChannelRegistry.getAcpProtocol().splitDeviceConfig(profile.getPrimaryData());
                        if (TextUtils.isEmpty(profile.getName())) {
                            itemTexts.add(deviceTypes.get(0));
                        } else {
                            itemTexts.add(profile.getName());
                        }
                        itemTypes.add(1);
                        itemTags.add(profile);
                        itemSiteIds.add(site.getSiteId());
                        deviceCount++;

                        icons = new ArrayList<Integer>();
                        // Type names are compared with the DeviceManager.SubDeviceTag names,
                        // ignoring case. Unknown types add no icon, and getView shows at most the
                        // first two icons.
                        for (String type : deviceTypes) {
                            if (type.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())) {
                                icons.add(R.drawable.ic_dev_entrematic_24dp);
                            } else if (type.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name())) {
                                icons.add(R.drawable.ic_dev_dswing_24dp);
                            } else if (type.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {
                                icons.add(R.drawable.ic_dev_light_24dp);
                            } else if (type.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name())) {
                                icons.add(R.drawable.ic_dev_aux_24dp);
                            }
                        }
                        itemIcons.add(icons);
                        deviceCount++;
                    }
                }
                if (!site.isDummySite()) {
                    // Only the logged-in user's OWNER role on this site adds the add-device row;
                    // its tag is the site id that onItemClick passes to AddDeviceActivity.
                    if (UserManager.getMemberRole(GtoApplication.getLoggedInUserId(), site) == UserManager.MemberRole.OWNER) {
                        itemTexts.add(context.getString(R.string.add_device));
                        itemTypes.add(2);
                        icons = new ArrayList<Integer>();
                        icons.add(R.drawable.ic_btn_add_device);
                        itemIcons.add(icons);
                        itemTags.add(site.getSiteId());
                        itemSiteIds.add(null);
                        deviceCount++;
                    }
                }
                // deviceCount is increased by device rows and by the add row, so the placeholder
                // appears only when the site contributed neither.
                if (deviceCount == 0) {
                    itemTexts.add(context.getString(R.string.no_devices_in_list));
                    itemTypes.add(3);
                    itemIcons.add(null);
                    itemTags.add(site.getSiteId());
                    itemSiteIds.add(null);
                }
            }
            // siteCount counts headers that were emitted, so sites that are null or dummy do not
            // prevent the "no sites" row.
            if (siteCount == 0) {
                itemTexts.add(context.getString(R.string.no_sites_in_list));
                itemTypes.add(0);
                // The row gets an empty icon list rather than null, because getView reads
                // icons.size() for every type-0 row.
                itemIcons.add(new ArrayList<Integer>());
                itemTags.add(null);
                itemSiteIds.add(null);
            }
        }

        /**
         * Text views become INVISIBLE and keep their space, while icons become GONE and collapse.
         * A recycled cell may come from any row type, so all four views are set on every bind.
         */
        private void applyVisibility(ViewHolder viewHolder,
                                     boolean head, boolean name, boolean firstIcon, boolean secondIcon) {
            if (head) {
                viewHolder.headName.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headName.setVisibility(View.INVISIBLE);
            }
            if (name) {
                viewHolder.name.setVisibility(View.VISIBLE);
            } else {
                viewHolder.name.setVisibility(View.INVISIBLE);
            }
            if (firstIcon) {
                viewHolder.iconFirst.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconFirst.setVisibility(View.GONE);
            }
            if (secondIcon) {
                viewHolder.iconSecond.setVisibility(View.VISIBLE);
            } else {
                viewHolder.iconSecond.setVisibility(View.GONE);
            }
        }

        /**
         * The click handler uses this to get the row's Profile or site id; getItem only returns
         * the position.
         */
        Object getItemAt(int position) {
            return itemTags.get(position);
        }

        String getSiteIdAt(int position) {
            return itemSiteIds.get(position);
        }

        @Override
        public int getCount() {
            return itemTexts.size();
        }

        @Override
        public Object getItem(int index) {
            return index;
        }
        
        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        /**
         * Must match the range of values stored in itemTypes (0 to 3), because ListView recycles
         * cells per view type.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Only device rows and add rows respond to clicks; headers and placeholders are disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            int type = itemTypes.get(position);
            return type == 1 || type == 2;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View cellView, ViewGroup parent) {
            ViewHolder holder;
            // A reused cell already carries its ViewHolder in its tag; a new cell is inflated and
            // gets one. All row types share the same layout, so any holder fits.
            if (cellView != null) {
                holder = (ViewHolder) cellView.getTag();
            } else {
                cellView = inflater.inflate(R.layout.all_devices_list_item, null);
                holder = new ViewHolder();
                holder.headName = cellView.findViewById(R.id.lbl_head_name);
                holder.name = cellView.findViewById(R.id.lbl_name);
                holder.iconFirst = cellView.findViewById(R.id.iv_icon_first);
                holder.iconSecond = cellView.findViewById(R.id.iv_icon_second);
                cellView.findViewById(R.id.rl_content);
                cellView.setTag(holder);
            }
            
            if (getItemViewType(position) == 0) { // it is the site item
                applyVisibility(holder, true, false, true, false);
                cellView.setBackgroundColor(dividerColor);
                holder.headName.setText(itemTexts.get(position));
                List<Integer> icons = itemIcons.get(position);
                // The star is shown only when exactly one icon is present; otherwise the image is
                // cleared so a recycled cell does not keep an old star.
                if (icons.size() == 1) {
                    holder.iconFirst.setImageResource(icons.get(0));
                } else {
                    holder.iconFirst.setImageDrawable(null);
                }
            } else if (getItemViewType(position) == 1) {
                applyVisibility(holder, false, true, true, true);
                holder.name.setText(itemTexts.get(position));
                List<Integer> icons = itemIcons.get(position);
                if (icons.size() == 1) {
                    holder.iconFirst.setImageResource(icons.get(0));
                    holder.iconSecond.setImageDrawable(null);
                } else if (icons.size() > 1) {
                    holder.iconFirst.setImageResource(icons.get(0));
                    holder.iconSecond.setImageResource(icons.get(1));
                } else {
                    holder.iconFirst.setImageDrawable(null);
                    holder.iconSecond.setImageDrawable(null);
                }
            } else if (getItemViewType(position) == 2) {
                applyVisibility(holder, false, true, true, false);
                List<Integer> icons = itemIcons.get(position);
                holder.name.setText(itemTexts.get(position));
                // Add rows are always built with exactly one icon, so index 0 is present.
                holder.iconFirst.setImageResource(icons.get(0));
            } else if (getItemViewType(position) == 3) {
                // Placeholder rows show only text; both icons are GONE.
                applyVisibility(holder, false, true, false, false);
                holder.name.setText(itemTexts.get(position));
            }
            return cellView;
        }

        /**
         * Cached in each cell's tag so that binding does not look up the four views again.
         */
        class ViewHolder {
            TextView headName;
            TextView name;
            ImageView iconFirst;
            ImageView iconSecond;
        }
    }
}
