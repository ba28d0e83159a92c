/*
 * Shows a list of the user's sites, each followed by the devices the user may see there, and
 * reports a tapped device to the host activity. The nested adapter keeps six parallel lists with
 * one entry per row. loadSites rebuilds them from SiteManager at construction and again whenever a
 * site configuration callback arrives, and getView reads them by position. The callback is
 * registered in onResume and removed in onPause, so the list only refreshes while the fragment is
 * in the foreground. A tap on a device row passes that row's site id and device id to
 * OnFragmentInteractionListener, which the host activity must implement.
 */
package com.calnelio.gtoaccess.fragment.autoevents;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class SiteDeviceListFragment extends BaseLoggedInFragment
{
	private static final String	TAG	= SiteDeviceListFragment.class.getSimpleName();

	private ListView			listView;

	private SiteDeviceAdapter	adapter;

	private OnFragmentInteractionListener	listener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment SiteDeviceListFragment.
	 */
	public static SiteDeviceListFragment newInstance()
	{
		return new SiteDeviceListFragment();
	}

	public SiteDeviceListFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try {
			// The host activity must implement the interface; a failed cast is rethrown with a
			// message naming the context.
			this.listener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		ChannelRegistry.getSmpProtocol();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_site_device_list, viewGroup, false);

		this.listView = v.findViewById(R.id.lv_list);
		// The adapter constructor already calls loadSites, so the list shows SiteManager's current
		// data before any callback arrives.
		this.adapter = new SiteDeviceAdapter(getActivity());
		this.listView.setAdapter(this.adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long count)
			{
				Log.d(TAG, "onItemClick: position = " + position);

				// The tag is the ViewHolder set in getView, whose ids are rebound on every bind.
				// Only device rows are enabled, so a click always carries a non-null device id.
				SiteDeviceAdapter.ViewHolder viewHolder = (SiteDeviceAdapter.ViewHolder) view.getTag();

				// The listener is null between onDetach and the next onAttach.
				if (listener != null) {
					listener.onSiteDeviceListFragmentInteraction(viewHolder.siteId, viewHolder.deviceId);
				}
			}
		});

		return v;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		this.listener = null;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Log.d(TAG, "onPause");
		// Removed here to match the addListener in onResume, so no refresh is posted while the
		// fragment is paused.
		SiteManager.getInstance().removeListener(siteListener);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Log.d(TAG, "onResume");
		SiteManager.getInstance().addListener(siteListener);
	}

	/**
	 * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the
	 * activity and potentially others.
	 */
	public interface OnFragmentInteractionListener
	{
		void onSiteDeviceListFragmentInteraction(String siteId, String deviceId);
	}

	/**
	 * The callback posts its work with runOnUiThread, because the adapter's lists and
	 * notifyDataSetChanged must only be touched on the UI thread.
	 */
	private CloudCallbackAdapter	siteListener = new CloudCallbackAdapter()
	{
		@Override
		public void siteConfig(Site2 siteConfig)
		{
			Log.d(TAG, "siteConfig: Received site config: " + siteConfig);
			final Activity activity = getActivity();
			// getActivity() is null once the fragment is detached, and a finishing activity is
			// about to drop its views, so the refresh is skipped in both cases.
			if (activity != null && !activity.isFinishing()) {
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d(TAG, "Updating data and notifying adapter");
						// The lists must be fully rebuilt before notifyDataSetChanged, or the
						// ListView would read counts and rows that disagree.
						adapter.loadSites(activity);
						adapter.notifyDataSetChanged();
					}
				});
			} else {
				Log.d(TAG, "The activity is not there any more");
			}
		}
	};

	/**
	 * Flattens sites and devices into one row sequence. Index i of each list describes row i, and
	 * getCount uses titles, so every list must grow in lock step.
	 */
	private static class SiteDeviceAdapter extends BaseAdapter
	{
		// Row types: site header (or "no sites" message), device, "no devices" message
		private static final int	VIEW_TYPE_SITE			= 0;
		private static final int	VIEW_TYPE_DEVICE		= 1;
		private static final int	VIEW_TYPE_NO_DEVICES	= 2;

		/**
		 * Holds VIEW_TYPE_SITE, VIEW_TYPE_DEVICE or VIEW_TYPE_NO_DEVICES for each row. Every value
		 * must stay below getViewTypeCount(), which returns 3.
		 */
		private List<Integer>		viewTypes = new ArrayList<>();
		private List<String>		titles = new ArrayList<>();
		private List<List<Integer>>	icons = new ArrayList<>();
		private List<String>		siteIds = new ArrayList<>();
		private List<String>		deviceIds = new ArrayList<>();
		private List<String>		subtexts = new ArrayList<>();

		private LayoutInflater		inflater;

		/**
		 * Resolved once here so getView does not look up resources for every row.
		 */
		private int					headerColor;
		private int					transparentColor;

		public SiteDeviceAdapter(Context context)
		{
			this.inflater = LayoutInflater.from(context);
			this.headerColor = context.getResources().getColor(R.color.sub_menu_header_background);
			this.transparentColor = context.getResources().getColor(android.R.color.transparent);

			loadSites(context);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public int getViewTypeCount()
		{
			// Site headers, devices and "no devices" messages.
			return 3;
		}

		@Override
		public int getItemViewType(int i)
		{
			return this.viewTypes.get(i);
		}

		@Override
		public Object getItem(int i)
		{
			// Returns the position itself; callers read row data through the ViewHolder, not
			// getItem.
			return i;
		}

		@Override
		public boolean isEnabled(int i)
		{
			// Only device rows are clickable; header and message rows ignore taps.
			return this.viewTypes.get(i) == VIEW_TYPE_DEVICE;
		}

		@Override
		public int getCount()
		{
			return this.titles.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
			View row = convertView;
			ViewHolder holder;
			if (row == null) {
				// A recycled row keeps its holder in its tag, so the child views are looked up
				// only when the row is first inflated.
				row = this.inflater.inflate(R.layout.site_devicelist_list_item, null);

				holder = new ViewHolder();
				holder.nameLayout = row.findViewById(R.id.ll_name);
				holder.nameText = row.findViewById(R.id.txt_name);
				holder.subtextView = row.findViewById(R.id.txt_subtext);
				holder.siteNameView = row.findViewById(R.id.lbl_sitename);
				holder.firstIcon = row.findViewById(R.id.iv_icon_first);
				holder.secondIcon = row.findViewById(R.id.iv_icon_second);
				holder.indicatorIcon = row.findViewById(R.id.iv_indicator);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			int viewType = getItemViewType(position);
			switch (viewType) {
				case VIEW_TYPE_SITE: {
					holder.siteNameView.setText(this.titles.get(position));
					setRowVisibility(holder, true, false, false, false, false);
					row.setBackgroundColor(this.headerColor);
					break;
				}
				case VIEW_TYPE_DEVICE: {
					holder.nameText.setText(this.titles.get(position));
					holder.subtextView.setText(this.subtexts.get(position));
					List<Integer> iconList = this.icons.get(position);
					// With one icon only the first view shows it. With two or more, index 1 goes
					// to the first view and index 0 to the second; for example, tags GDO and Light
					// give [gdo, light], so the first view shows the light and the second the GDO.
					// Any further icons are not shown.
					setRowVisibility(holder, false, true, iconList.size() >= 1, iconList.size() > 1, false);
					row.setBackgroundColor(this.transparentColor);

					if (iconList.size() == 1) {
						holder.firstIcon.setImageResource(iconList.get(0));
					} else if (iconList.size() > 1) {
						holder.firstIcon.setImageResource(iconList.get(1));
						holder.secondIcon.setImageResource(iconList.get(0));
					}
					break;
				}
				case VIEW_TYPE_NO_DEVICES: {
					holder.siteNameView.setText(this.titles.get(position));
					setRowVisibility(holder, true, false, false, false, false);
					row.setBackgroundColor(this.transparentColor);
					break;
				}
			}

			// Set for every row type, since a recycled holder would otherwise keep ids from its
			// previous row.
			holder.siteId = this.siteIds.get(position);
			holder.deviceId = this.deviceIds.get(position);

			return row;
		}

		/**
		 * Each flag switches one child between VISIBLE and GONE. Every call in getView passes
		 * false for the indicator.
		 */
		private void setRowVisibility(ViewHolder holder, boolean heading, boolean nameRow, boolean firstIcon, boolean secondIcon, boolean indicator)
		{
			if (heading) {
				holder.siteNameView.setVisibility(View.VISIBLE);
			} else {
				holder.siteNameView.setVisibility(View.GONE);
			}

			if (nameRow) {
				holder.nameLayout.setVisibility(View.VISIBLE);
			} else {
				holder.nameLayout.setVisibility(View.GONE);
			}

			if (firstIcon) {
				holder.firstIcon.setVisibility(View.VISIBLE);
			} else {
				holder.firstIcon.setVisibility(View.GONE);
			}

			if (secondIcon) {
				holder.secondIcon.setVisibility(View.VISIBLE);
			} else {
				holder.secondIcon.setVisibility(View.GONE);
			}

			if (indicator) {
				holder.indicatorIcon.setVisibility(View.VISIBLE);
			} else {
				holder.indicatorIcon.setVisibility(View.GONE);
			}
		}

		/**
		 * Clears all six lists, then for each real site adds a header row followed by its visible
		 * device rows. A site with no shown devices gets a "no devices" message row instead. If no
		 * site was added at all, a single message row is added with VIEW_TYPE_SITE and a null site
		 * id.
		 */
		void loadSites(Context context)
		{
			this.viewTypes.clear();
			this.titles.clear();
			this.icons.clear();
			this.siteIds.clear();
			this.deviceIds.clear();
			this.subtexts.clear();

			// One shared empty list fills the icon slot of non-device rows, keeping the icons list
			// aligned with the others.
			List<Integer> dummyIcons = new ArrayList<>();

			// Build the list
			int activeSiteCount = 0;
			for (String siteId : SiteManager.getInstance().getSiteIds()) {
				Site site = SiteManager.getInstance().getSite(siteId);
				// Missing and dummy sites add no rows and do not count toward activeSiteCount.
				if ((site == null) || site.isDummySite()) {
					continue;
				}

				this.titles.add(site.getSiteName());
				this.icons.add(dummyIcons);
				this.viewTypes.add(VIEW_TYPE_SITE);
				this.subtexts.add(null);
				this.siteIds.add(site.getSiteId());
				this.deviceIds.add(null);

				activeSiteCount++;

				Site2 siteConfig = site.getSiteConfiguration();
				int activeDeviceCount = 0;
				if (siteConfig != null) {
					// Make sure the cells are created before we inspect them to see what's going on
					SiteManager.getInstance().initCells(site);

					for (Profile device : siteConfig.getDevices()) {
						// Make sure that the user has permission to see the device.
						if (!site.isDeviceVisibleByUserInThisSite(device.getGuid())) {
							continue;
						}
						// The tags come from the device's primary data. The row title falls back
						// to the first tag when the device has no name.
						List<String> tags = ChannelRegistry.getAcpProtocol().splitDeviceConfig(device.getPrimaryData());

						if (TextUtils.isEmpty(device.getName())) {
							this.titles.add(tags.get(0));
						} else {
							this.titles.add(device.getName());
						}

						this.viewTypes.add(VIEW_TYPE_DEVICE);
						this.subtexts.add(buildSubtext(context, site, device));
						this.siteIds.add(site.getSiteId());
						this.deviceIds.add(device.getGuid());

						List<Integer> iconIds = new ArrayList<>();
						// Tags that match none of the four names add no icon, so iconIds can be
						// shorter than tags, or empty.
						for (String tag : tags) {
							if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())) {
								iconIds.add(R.drawable.ic_gdo_icon);
							} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name())) {
								iconIds.add(R.drawable.ic_gate_icon);
							} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {
								iconIds.add(R.drawable.ic_light_icon);
							} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name())) {
								iconIds.add(R.drawable.ic_aux_button);
							}
						}

						this.icons.add(iconIds);

						activeDeviceCount++;
					}
				}

				// If no valid devices, notify the user.
				if (activeDeviceCount == 0) {
					this.titles.add(context.getString(R.string.no_devices_in_list));
					this.icons.add(dummyIcons);
					this.viewTypes.add(VIEW_TYPE_NO_DEVICES);
					this.subtexts.add(null);
					this.siteIds.add(site.getSiteId());
					this.deviceIds.add(null);
				}
			}

			// If no sites, notify the user.
			if (activeSiteCount == 0) {
				this.titles.add(context.getString(R.string.no_sites_in_list));
				this.icons.add(dummyIcons);
				this.viewTypes.add(VIEW_TYPE_SITE);
				this.subtexts.add(null);
				this.siteIds.add(null);
				this.deviceIds.add(null);
			}
		}

		/**
		 * Splits the device's tags again and keeps the short name of each known tag whose cell
		 * data has notifications on. With none kept it returns the "none" text. If every tag was
		 * kept it returns "all". Otherwise it lists one to five names, or falls back to "many"
		 * above five. For example, with tags GDO, Light and Aux and notifications on for GDO and
		 * Aux, two of three are kept, giving status_summary_2. A tag with an unknown name is never
		 * kept, so such a device cannot reach "all".
		 */
		private String buildSubtext(Context context, Site site, Profile device)
		{
			List<String> tags = ChannelRegistry.getAcpProtocol().splitDeviceConfig(device.getPrimaryData());

			List<String> tagNames = new ArrayList<>();

			for (String tag : tags) {
				CellData cellData = site.getCellData(device.getGuid(), tag);
				if ((cellData == null) || !cellData.mReceiveNotification) {
					continue;
				}

				// Track the short name
				int stringId = -1;
				if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.GDO.name())) {
					stringId = R.string.status_source_gdo;
				} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.DSwing.name())) {
					stringId = R.string.status_source_gate;
				} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {
					stringId = R.string.status_source_light;
				} else if (tag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Aux.name())) {
					stringId = R.string.status_source_aux_outlet;
				}

				if (stringId != -1) {
					tagNames.add(context.getString(stringId));
				}
			}

			if (tagNames.size() == 0) {
				return context.getString(R.string.status_summary_none);
			} else if (tagNames.size() == tags.size()) {
				return context.getString(R.string.status_summary_all);
			} else {
				switch (tagNames.size()) {
					case 1:
						return context.getString(R.string.status_summary_1, tagNames.get(0));
					case 2:
						return context.getString(R.string.status_summary_2, tagNames.get(0), tagNames.get(1));
					case 3:
						return context.getString(R.string.status_summary_3, tagNames.get(0), tagNames.get(1), tagNames.get(2));
					case 4:
						return context.getString(R.string.status_summary_4, tagNames.get(0), tagNames.get(1), tagNames.get(2), tagNames.get(3));
					case 5:
						return context.getString(R.string.status_summary_5, tagNames.get(0), tagNames.get(1), tagNames.get(2), tagNames.get(3),
								tagNames.get(4));
					default:
						return context.getString(R.string.status_summary_many);
				}
			}
		}

		/**
		 * Caches a row's child views and the ids of the row it last showed. deviceId is null on
		 * header and message rows, and siteId is null on the "no sites" row.
		 */
		static class ViewHolder
		{
			LinearLayout	nameLayout;
			TextView		nameText;
			TextView		subtextView;
			TextView		siteNameView;
			ImageView		firstIcon;
			ImageView		secondIcon;
			ImageView		indicatorIcon;

			String			siteId;
			String			deviceId;
		}
	}
}
