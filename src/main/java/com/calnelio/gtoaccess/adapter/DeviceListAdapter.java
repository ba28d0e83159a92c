/*
 * Builds one row view per physical device in a site's device list, all at once in init. A light
 * cell is paired with the gdo cell it follows so that both bubbles share one row, and getView
 * hands out these prebuilt views by position. Each row is matched back to its device by the device
 * id of its gdo cell, or of its light cell when there is no gdo cell. That way, device-state
 * pushes (updateBubbleViews, updateVisualState) and history replies re-bind only the affected row
 * through bindRowViews. onResume registers the history listener, starts a one-minute refresh timer
 * and schedules a one-second delayed refresh of last-operate times; onPause removes that listener
 * and cancels the timer. Touches on row parts are forwarded to the fragment's swipe-dismiss
 * listener, while taps and clicks are reported back to the fragment.
 */
package com.calnelio.gtoaccess.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.api.site.Profile;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.ChannelRegistry;
import api.callback.DefaultHistoryListener;
import api.callback.EventReportService;
import api.callback.EventReportService.EventReport;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.MaintNotifyDialogFragment;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.FavoriteUtil;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.linearproaccess.smartcontrol.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceListAdapter implements ListAdapter, View.OnTouchListener, CellView.OnTapListener {
    /**
     * Number of history reports requested for each gdo device in refreshOperateTimes;
     * operateListener only sees dates found within that many reports.
     */
    public static final int MAXIMUM_EVENT_REPORTS = 20;
    /**
     * Static, so it is shared by every adapter instance. It is read only while init builds rows,
     * so a change shows up on the next init.
     */
    public static boolean mShowMaintenance = true;
    Activity activity;
    Resources resources;
    LayoutInflater inflater;
    /**
     * updateTimes and refreshRowForDevice use the same index i in items and in mViews, so these
     * two lists must stay aligned row for row.
     */
    List<CellDataWrapper> items = new ArrayList<CellDataWrapper>();
    /**
     * Prebuilt row views; getView returns these by position and ignores convertView, so rows are
     * never recycled.
     */
    public List<View> mViews = new ArrayList<View>();

    /**
     * Every bubble created by init, searched by device id and sub-device tag in findBubbleView and
     * by device id in updateVisualState; init clears it before rebuilding.
     */
    private final List<BubbleView> bubbleViews = new ArrayList<BubbleView>();

    Site site;
    private SiteViewFragment siteFragment;

    private EventReportService deviceRequester;
    /**
     * Created in onResume and cancelled in onPause; it stays null until the first onResume.
     */
    private CountDownTimer refreshTimer = null;

    /**
     * The same instance writes and parses the cached gdo date in shared preferences. The 'Z' is a
     * quoted literal, so no zone is read from the text and both directions use the default time
     * zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * The site comes from the fragment's mSite, so it must be set before construction. init runs
     * right away, so the site's cell data list must already be available.
     */
    public DeviceListAdapter(Activity a, SiteViewFragment siteViewFragment) {
        activity = a;
        resources = activity.getResources();
        inflater = LayoutInflater.from(activity);
        siteFragment = siteViewFragment;
        site = siteFragment.mSite;

        deviceRequester = ChannelRegistry.getErpProtocol();
        init();
    }

    /**
     * Turns a past time into a short elapsed label using the largest fitting unit. A value of 0
     * gives an empty string. For example, 45 days gives month 1 and dayLess 15, shown as "1" plus
     * the month initial, then "15" plus the day initial. 400 days gives ">1" plus the year
     * initial. 2 hours 5 minutes gives "2" plus the hour initial and "5" plus the minute initial.
     * 30 minutes gives "30" plus the minute initial.
     */
    private String formatTimeSince(long lastTimeMillis) {
        String timeText = "";
        if (lastTimeMillis == 0) return timeText;

        long difference = (new Date()).getTime() - lastTimeMillis;

        // Integer division truncates, and hours and minutes are remainders within their day and
        // hour. Years and months are then approximated as 365 and 30 days.
        long days = (difference / (1000 * 60 * 60 * 24));
        long hours = (difference / (1000 * 60 * 60)) % 24;
        long minutes = (difference / (1000 * 60)) % 60;

        if (days >= 365) {
            long years = (long) (days / 365.0);
            timeText = ">" + years
                    + activity.getString(R.string.year_initial);
        } else {
            long month = (long) (days / 30.0);
            if (month >= 1) {
                long dayLess = days % 30;
                timeText = month + activity.getString(R.string.month_initial) + " " + dayLess
                        + activity.getString(R.string.day_initial);
            } else {
                if (days > 0) {
                    timeText = days + activity.getString(R.string.day_initial);
                } else {
                    if (hours > 0) {
                        timeText = hours + activity.getString(R.string.hour_initial) + " " + minutes
                                + activity.getString(R.string.minute_initial);
                    } else {
                        timeText = minutes + activity.getString(R.string.minute_initial);
                    }
                }
            }
        }
        return timeText;
    }

    /**
     * Returns the first bubble whose cell matches both the device id and the sub-device tag,
     * ignoring case. It returns null when either argument is empty or nothing matches.
     */
    private BubbleView findBubbleView(String deviceId, String subDeviceTag) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(subDeviceTag)) {
            return null;
        }

        synchronized (bubbleViews) {
            BubbleView retval = null;

            for (BubbleView view : bubbleViews) {
                if (deviceId.equalsIgnoreCase(view.getCellData().getDeviceId())
                        && subDeviceTag.equalsIgnoreCase(view.getCellData().getSubDeviceTag())) {
                    retval = view;
                    break;
                }
            }
            return retval;
        }
    }

    /**
     * Resolves the row's profile through the gdo cell's device id, falling back to the light cell
     * when the row has no gdo cell.
     */
    private Profile getHomeDeviceAt(int position) {
        CellDataWrapper cellWrapper = items.get(position);

        CellData cellData = cellWrapper.gdoData;
        if (cellData == null) {
            cellData = cellWrapper.lightData;
        }

        return site.getHomeDevice(cellData.getDeviceId());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public List<CellDataWrapper> getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0 and hasStableIds is false, so the list cannot track rows by id
        // across changes.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Position must be below mViews.size(); the view was built and bound in init and is
        // updated in place later.
        return mViews.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rebuilds items, mViews and bubbleViews from site.getCellDataList(). A cell whose mLinked is
     * non-empty only fills the current wrapper; the next cell with an empty mLinked closes the
     * row. For example, cells A (gdo, mLinked set), B (light, mLinked empty) and C (gdo, mLinked
     * empty) give rows {A,B} and {C}. The favorite, profile and maintenance checks use the cell
     * that closes the row, which is B for the first row.
     */
    public void init() {
        items.clear();
        mViews.clear();
        bubbleViews.clear();

        CellDataWrapper dataWrapper = new CellDataWrapper();

        List<CellData> cellDataList = site.getCellDataList();

        // With no cells, a single placeholder view and an empty wrapper make up the whole list;
        // the loop below then adds nothing.
        if (cellDataList.size() == 0) {
            View blankLayout = inflater.inflate(R.layout.dv_empty_device_list, null);
            mViews.add(blankLayout);
            items.add(dataWrapper);
        }

		/*
         * Two sequential virtual devices normally form a single row in display, so
		 * we must iterate through the cell data, logically pairing virtual devices
		 * of the same physical device into their appropriate row.
		 */
        for (CellData cellData : cellDataList) {

            // A hidden cell still takes part in pairing through mLinked but leaves its slot null.
            // A row can therefore hold one cell or none, and bindRowViews hides the empty halves.
            if (cellData.mShow == true) {
                // LIGHT cells fill the light slot and any other type fills the gdo slot. A second
                // cell of the same kind within one pair replaces the first.
                if (cellData.mDeviceType == CellView.DeviceType.LIGHT) {
                    dataWrapper.lightData = cellData;
                } else {
                    dataWrapper.gdoData = cellData;
                }
            }

			/*
             * Check if cellData is the first member of a virtual device pair (its mLinked
			 * lists the followers). If so, the follower of the next iteration is attached
			 * to this row, so we do not create a new row yet.
			 */
            if (TextUtils.isEmpty(cellData.mLinked)) {
                /*
                 * This cell data is a follower or a device of its own,
				 * so the row is complete and is added to the list.
				 */
                items.add(dataWrapper);
            } else {
                continue;
            }

            final View content = inflater.inflate(R.layout.dv_list_item_device_operate,
                    null);

            if (content == null)
                continue;

            ImageView vLblFavorite = (ImageView) content.findViewById(R.id.lbl_favorite);
            // The star is only set for favorites; other rows keep whatever image the layout
            // defines.
            if (FavoriteUtil.isFavoriteDevice(site.getSiteId(), cellData.getDeviceId())){
                vLblFavorite.setImageResource(R.drawable.favorite_star);
            }
            mViews.add(content);

            ImageView vImageView = (ImageView) content.findViewById(R.id.img_info);
            // mViews.size() - 1 is the index of the row just added, so the third row binds
            // position 2. The click handlers capture that index.
            bindSelectClick(vImageView, mViews.size() - 1, SiteViewFragment.SelectAction.Info);

            ImageView vImgMaint = (ImageView) content.findViewById(R.id.img_maint);
            bindSelectClick(vImgMaint, mViews.size() - 1, SiteViewFragment.SelectAction.Maint);

            LinearLayout vlayoutGdo = (LinearLayout) content.findViewById(R.id.layout_gdo);
            bindSelectClick(vlayoutGdo, mViews.size() - 1, SiteViewFragment.SelectAction.Gdo);

            LinearLayout vlayoutLight = (LinearLayout) content.findViewById(R.id.layout_light);
            bindSelectClick(vlayoutLight, mViews.size() - 1, SiteViewFragment.SelectAction.Light);

            // isSiteOwner stays false while the site configuration is not loaded, which keeps the
            // maintenance icon hidden.
            Profile profile = site.getHomeDevice(cellData.getDeviceId());
            boolean isSiteOwner = false;
            if (site.getSiteConfiguration() != null) {
                isSiteOwner = GtoApplication.getLoggedInUserId()
                        .equalsIgnoreCase(site.getSiteConfiguration().getOwnerId());
            }

            // Show maintenance icon if this device needs maintenance AND user is the site owner.
            if (GtoApplication.SHOW_INSTALLER_INFO && profile != null && profile.getMaintenanceNotificationEnabled()
                    && profile.getDoesNeedMaintenance() && isSiteOwner && mShowMaintenance) {
                // All six conditions must hold. Failing any one sets the icon to GONE, so it takes
                // no space in the row.
                vImgMaint.setVisibility(View.VISIBLE);
            } else {
                vImgMaint.setVisibility(View.GONE);
            }

            // The gdo bubble detects gestures itself and is not clickable; taps come back through
            // onSingleTap. Its touches, and those on the row parts below, are also passed to
            // onTouch for swipe handling.
            if (dataWrapper.gdoData != null) {
                BubbleView vBubbleView = (BubbleView) content.findViewById(R.id.bv_gdo_device);
                vBubbleView.setCell(dataWrapper.gdoData);
                vBubbleView.setUseGestureDetector(true);
                vBubbleView.setClickable(false);
                vBubbleView.setOnTapListener(this);
                vBubbleView.setOnTouchListener(this);

                View vRelativeLayoutGdo = content.findViewById(R.id.layout_gdo);
                vRelativeLayoutGdo.setOnTouchListener(this);

                View vRelativeLayoutLight = content.findViewById(R.id.layout_light);
                vRelativeLayoutLight.setOnTouchListener(this);

                View vRelativeDummy = content.findViewById(R.id.rl_content);
                vRelativeDummy.setOnTouchListener(this);

                View vTxtGdoTime = content.findViewById(R.id.txt_gdo_time);
                vTxtGdoTime.setOnTouchListener(this);

                View vTxtLightTime = content.findViewById(R.id.txt_light_time);
                vTxtLightTime.setOnTouchListener(this);

                // Registering the bubble lets device-state pushes find it later through
                // findBubbleView and updateVisualState.
                bubbleViews.add(vBubbleView);
            }

            // The light block repeats the row-part touch bindings, so those parts get the listener
            // whichever of the two cells is present.
            if (dataWrapper.lightData != null){
                BubbleView vBubbleView = (BubbleView) content.findViewById(R.id.bv_light_device);
                vBubbleView.setCell(dataWrapper.lightData);
                vBubbleView.setUseGestureDetector(true);
                vBubbleView.setClickable(false);
                vBubbleView.setOnTapListener(this);
                vBubbleView.setOnTouchListener(this);

                View vRelativeLayoutGdo = content.findViewById(R.id.layout_gdo);
                vRelativeLayoutGdo.setOnTouchListener(this);

                View vRelativeLayoutLight = content.findViewById(R.id.layout_light);
                vRelativeLayoutLight.setOnTouchListener(this);

                View vRelativeDummy = content.findViewById(R.id.rl_content);
                vRelativeDummy.setOnTouchListener(this);

                View vTxtGdoTime = content.findViewById(R.id.txt_gdo_time);
                vTxtGdoTime.setOnTouchListener(this);

                View vTxtLightTime = content.findViewById(R.id.txt_light_time);
                vTxtLightTime.setOnTouchListener(this);

                bubbleViews.add(vBubbleView);
            }

            // Sets the name, visibility and time labels now. Later updates re-bind the same view
            // rather than building a new one.
            bindRowViews(content, dataWrapper);

            //Create a new wrapper for holding the linked set.
            dataWrapper = new CellDataWrapper();
        }

    }

    /**
     * On the first bind, the child views are looked up once and cached as a ViewHolder in the
     * row's tag; later binds reuse that holder. If a cell is neither offline nor has a
     * last-operate date, its time label keeps its previous text.
     */
    private void bindRowViews(final View content, CellDataWrapper wrapper) {
        ViewHolder holder;

        if (content.getTag() == null) {
            holder = new ViewHolder();

            holder.operateNameText = (TextView) content.findViewById(R.id.txt_device_name_operate);
            holder.gdoBubbleView = (BubbleView) content.findViewById(R.id.bv_gdo_device);
            holder.lightBubbleView = (BubbleView) content.findViewById(R.id.bv_light_device);
            holder.gdoTimeText = (TextView) content.findViewById(R.id.txt_gdo_time);
            holder.lightTimeText = (TextView) content.findViewById(R.id.txt_light_time);
            holder.gdoLayout = (LinearLayout) content.findViewById(R.id.layout_gdo);
            holder.lightLayout = (LinearLayout) content.findViewById(R.id.layout_light);

            content.setTag(holder);
        } else {
            holder = (ViewHolder) content.getTag();
        }

        // Only records whether the gdo cell already supplied the row name.
        int boubbleCount = 0;

        if (wrapper.gdoData == null) {
            // gdo cellData is not needed
            holder.gdoLayout.setVisibility(View.GONE);
        } else {
            boubbleCount++;
            holder.operateNameText.setText(wrapper.gdoData.mText);
            holder.gdoBubbleView.setCell(wrapper.gdoData);
            holder.gdoLayout.setVisibility(View.VISIBLE);

            if (wrapper.gdoData.isOffline()) {
                holder.gdoTimeText.setText(resources.getString(R.string.offline_status));
            } else if (wrapper.gdoData.lastOperateDate != null) {
                // formatTimeSince measures against the current time, so each re-bind refreshes the
                // elapsed label. The one-minute timer relies on this.
                holder.gdoTimeText.setText(formatTimeSince(wrapper.gdoData.lastOperateDate.getTime()));
            }
        }

        if (wrapper.lightData == null) {
            // light cellData is not needed
            holder.lightLayout.setVisibility(View.GONE);
        } else {

            // The light cell names the row only when there is no gdo cell.
            if (boubbleCount == 0) {
                holder.operateNameText.setText(wrapper.lightData.mText);
            }

            holder.lightBubbleView.setCell(wrapper.lightData);
            holder.lightLayout.setVisibility(View.VISIBLE);

            if (wrapper.lightData.isOffline()) {
                holder.lightTimeText.setText(resources.getString(R.string.offline_status));
            } else if (wrapper.lightData.lastOperateDate != null) {
                holder.lightTimeText.setText(formatTimeSince(wrapper.lightData.lastOperateDate.getTime()));
            }
        }
    }

    @Override
    public boolean isEmpty() {
        // With an empty site the placeholder row is still in items, so this returns false.
        return items.size() == 0 ? true : false;
    }

    /**
     * Removing the listener stops history replies from reaching this adapter, and cancelling stops
     * the per-minute refresh. onResume must run again before updates resume.
     */
    public void onPause() {
        deviceRequester.removeHistoryListener(operateListener);

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    public void onResume() {
        deviceRequester.addHistoryListener(operateListener);

        // A duration of Long.MAX_VALUE keeps the timer ticking every 60 seconds until onPause
        // cancels it. Each tick re-labels rows or requests history for gdo cells that have no date
        // yet.
        refreshTimer = new CountDownTimer(Long.MAX_VALUE, 60 * 1000) {

            @Override
            public void onFinish() {
                // Not used
            }

            @Override
            public void onTick(long millis) {
                refreshOperateTimes(false);
            }

        };
        refreshTimer.start();

        //request history after 1 second.
        Handler handler = new Handler();
        // The Handler binds to the calling thread's looper, so onResume must be called on a thread
        // that has one, such as the UI thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshOperateTimes(false);
            }
        }, 1000);//1 second delay
    }

    /**
     * Walks the reports in the order given. It takes the first GDO report whose space-separated
     * status contains E.OPEN or E.CLOSE, and the first Light report with E.ON or E.OFF, then stops
     * once both dates are found. For example, the status "X E.CLOSE" splits into ["X","E.CLOSE"]
     * and matches.
     */
    private DefaultHistoryListener operateListener = new DefaultHistoryListener() {
        @Override
        public void onHistory(final String siteId, final String deviceId, List<EventReport> eventReports) {
            Date gdoLastOperateDate = null;
            Date lightLastOperateDate = null;

            for (EventReport report : eventReports) {
                Date reportDate = report.time;
                String reportSource = report.source;
                String[] reportStatus = report.status.split(" ");

                if (reportSource.equals("GDO")) {
                    if (gdoLastOperateDate == null) {
                        for (String part : reportStatus) {
                            if (part.equals("E.OPEN") || part.equals("E.CLOSE")) {
                                gdoLastOperateDate = reportDate;
                                break;
                            }
                        }
                    }
                } else if (reportSource.equals("Light")) {
                    if (lightLastOperateDate == null) {
                        for (String part : reportStatus) {
                            if (part.equals("E.ON") || part.equals("E.OFF")) {
                                lightLastOperateDate = reportDate;
                                break;
                            }
                        }
                    }
                }

                if (gdoLastOperateDate != null && lightLastOperateDate != null) {
                    break;
                }
            }

            // A found gdo date is cached under deviceId + "_lastOperate". Otherwise the cached
            // value is read back, so the label survives when the latest reports hold no open or
            // close event. A parse failure leaves the date null, and updateTimes then leaves the
            // old date alone. Light dates are not cached.
            if (gdoLastOperateDate != null) {
                SharedPreferences.Editor editor = GtoApplication.getSharedPreferences().edit();
                editor.putString(deviceId + "_lastOperate", dateFormat.format(gdoLastOperateDate));
                editor.apply();
            } else {
                String lastTime = GtoApplication.getSharedPreferences().getString(deviceId + "_lastOperate", null);
                if (lastTime != null) {
                    try {
                        gdoLastOperateDate = dateFormat.parse(lastTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            final Date gdoDate = gdoLastOperateDate;
            final Date lightDate = lightLastOperateDate;
            // updateTimes changes views, so it is posted to the UI thread. It is dropped when the
            // activity is null or finishing.
            runIfActive("updateTimes", new Runnable() {
                @Override
                public void run() {
                    updateTimes(deviceId, gdoDate, lightDate);
                }
            });
        }
    };

    @Override
    public void onSingleTap(CellData cellData) {
        siteFragment.onDoubleTap(cellData);
    }

    @Override
    public void onDoubleTap(CellData cellData) {
        // Not implemented.
    }

    @Override
    public void onLongPress(CellData cellData) {
        // Not implemented.
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning false leaves the event unconsumed, so the view's own gesture and click
        // handling still runs after the swipe listener sees it.
        siteFragment.mSwipeDismissListViewTouchListener.onTouch(view, motionEvent);

        return false;
    }

    /**
     * The observer is dropped, so the list is never told about changes. Rows change only by
     * re-binding their existing views in place.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Not implemented.
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Not implemented.
    }

    /**
     * Maint clicks open the maintenance dialog here. Every other action goes to the fragment
     * together with the row index captured at bind time.
     */
    private void bindSelectClick(View view, final int position,
                                 final SiteViewFragment.SelectAction selectAction) {

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (selectAction == SiteViewFragment.SelectAction.Maint) {
                    showMaintenanceDialog(position);
                } else {
                    siteFragment.onDeviceListSelected(position, selectAction);
                }

            }
        });
    }

    private void showMaintenanceDialog(int position) {
        // create the fragment and show it as a dialog
        final MaintNotifyDialogFragment fragment = MaintNotifyDialogFragment.newInstance();
        // The profile is looked up through the clicked row's gdo or light cell.
        fragment.setHomeDevice(site, getHomeDeviceAt(position));
        fragment.show(siteFragment.getFragmentManager(), "tag_maint_dialog_fragment");
    }

    /**
     * Holds the gdo cellData and light cellData shown together in one row.
     */
    public class CellDataWrapper {
        /**
         * Either field may be null; init fills them by device type and pairing.
         */
        public CellData gdoData;
        public CellData lightData;
    }

    /**
     * Update the gdo cellData and light cellData with any DeviceState updates in the received data.
     *
     * @param deviceId         The id of the device the data was received for.
     * @param endpointName     The sub device tag of the bubble to update.
     * @param deviceAttributes The device state attributes received for the device.
     */
    public void updateBubbleViews(String deviceId, String endpointName, List<DeviceAttribute> deviceAttributes) {
        // Matches on device id plus endpoint name. Updates for bubbles not in this list are
        // ignored. The order matters: the pending state timeout is cleared before the attributes
        // are applied, then the bubble is redrawn and its row re-bound.
        CellView cellView = findBubbleView(deviceId, endpointName);
        if (cellView == null) {
            return;
        }

        cellView.removeTimeoutForDeviceState();
        cellView.getCellData().applyDeviceStateUpdate(deviceAttributes);

        SiteViewGroup.updateCellView(cellView, site);
        refreshRowForDevice(deviceId);

        //request history after 5 seconds.
        Handler handler = new Handler();
        // After five seconds, history is requested again for every gdo cell, regardless of any
        // cached date, so the operate time reflects the new state.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshOperateTimes(true);
            }
        }, 5000);//5 seconds delay
    }

    /**
     * Redraws every bubble of the device, both gdo and light, with a case-insensitive id match,
     * then re-binds its row. An empty id does nothing.
     */
    public void updateVisualState(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) return;

        for (BubbleView view : bubbleViews) {
            CellData cellData = view.getCellData();
            if (cellData == null) continue;
            if (deviceId.equalsIgnoreCase(cellData.getDeviceId())) {
                view.updateVisualState();
            }
        }
        refreshRowForDevice(deviceId);
    }

    /**
     * Stored as the row view's tag by bindRowViews.
     */
    private class ViewHolder {
        TextView operateNameText;
        BubbleView gdoBubbleView;
        BubbleView lightBubbleView;
        TextView gdoTimeText;
        TextView lightTimeText;
        LinearLayout gdoLayout;
        LinearLayout lightLayout;
    }

    /**
     * Does nothing without a logged-in email, and only looks at gdo cells. A forced call, or a
     * cell with no date yet, requests history, and the reply arrives through operateListener.
     * Otherwise the row is re-bound with null dates, which keeps the stored date and only
     * recomputes the elapsed text: "5" becomes "6" minutes on the next tick.
     */
    private void refreshOperateTimes(boolean isForced) {

        if (GtoApplication.getLoggedInEmail() == null) return;

        for (CellData cellData : site.getCellDataList()) {
            if (DeviceManager.isGdo(cellData.mDeviceType)) {

                if (isForced || cellData.lastOperateDate == null) {
                    deviceRequester.requestHistory(site.getSiteId(), cellData.getDeviceId(), MAXIMUM_EVENT_REPORTS);
                } else {
                    updateTimes(cellData.getDeviceId(), null, null);
                }
            }
        }
    }

    private void runIfActive(String msg, Runnable runnable) {
        // Skip the UI update once the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(runnable);
    }

    /**
     * Updates the first row whose gdo id, or light id if there is no gdo cell, equals deviceId;
     * this match is case-sensitive, unlike findBubbleView. A null date leaves that cell's existing
     * date unchanged.
     */
    private void updateTimes(String deviceId, Date gdoLastTime, Date lightLastTime) {
        for (int i = 0; i < items.size(); i++) {
            CellDataWrapper wrapper = items.get(i);
            CellData cellData = wrapper.gdoData;
            if (cellData == null) {
                cellData = wrapper.lightData;
            }

            if (cellData == null) continue;
            if (!cellData.getDeviceId().equals(deviceId)) continue;

            if (wrapper.gdoData != null && gdoLastTime != null) {
                wrapper.gdoData.lastOperateDate = gdoLastTime;
            }
            if (wrapper.lightData != null && lightLastTime != null) {
                wrapper.lightData.lastOperateDate = lightLastTime;
            }

            bindRowViews(mViews.get(i), wrapper);
            break;
        }
    }

    /**
     * Uses the same row match as updateTimes but leaves dates alone, re-binding only the first
     * matching row.
     */
    private void refreshRowForDevice(String deviceId) {
        for (int i = 0; i < items.size(); i++) {
            CellDataWrapper wrapper = items.get(i);
            CellData cellData = wrapper.gdoData;
            if (cellData == null) {
                cellData = wrapper.lightData;
            }

            if (cellData == null) continue;
            if (!cellData.getDeviceId().equals(deviceId)) continue;

            bindRowViews(mViews.get(i), wrapper);
            break;
        }
    }

    /**
     * Every row, including the placeholder, is enabled and clickable.
     */
    @Override
    public boolean isEnabled(int p) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }
}
