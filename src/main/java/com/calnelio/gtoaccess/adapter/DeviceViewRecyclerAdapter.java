/*
 * Builds the rows of a detail screen for one device group as a flat RecyclerView list. The list
 * starts with the main device, a header and the connected devices, then can hold an activity
 * block, a technical info header and a remove button. getData fills the parallel lists viewTypes
 * and items from the site's cells and the event reports. onCreateViewHolder picks a layout by the
 * integer type, and onBindViewHolder fills it and stores each bound device holder back into
 * viewHolders, where the show switches, refreshConnectedCellText and updateVisualState find
 * on-screen cells. Later changes patch the lists in place and notify the RecyclerView of the
 * changed ranges: the tech info toggle, updateEventReports and updateTechnicalInfo.
 */
package com.calnelio.gtoaccess.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.AcpHandler;
import api.callback.ChannelRegistry;
import api.callback.EventReportService;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.DeviceViewDialogFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.notification.HumanReadableEventReport;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.SiteViewGroup;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceViewRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CellView.OnTapListener {
    /**
     * One integer view type per row, kept at the same length and order as items. getData and the
     * tech info header click write types 0 to 9, and saveDeviceItems looks for type 10 rows.
     */
    private List<Integer> viewTypes;
    /**
     * Header and spacer rows hold null here. getItemCount is this list's size, so every add or
     * remove must be matched in viewTypes at the same index.
     */
    private List<Object> items; // CellData, String, EventReport
    /**
     * Snapshot of each device row's mShow taken when getData ran, so isDeviceShowChanged can tell
     * whether the user flipped a switch since then. It is filled only for the device section
     * (types 0, 1, 2), so it can be shorter than items.
     */
    private List<Boolean> showStates;
    /**
     * Same indexes as the device section of items, holding null until that row is bound and the
     * bound holder afterwards. Index 0 is read as the main device holder by updateShowSwitch and
     * setMainShowEnabled.
     */
    private List<RecyclerView.ViewHolder> viewHolders;
    private Context context;
    private LayoutInflater inflater;
    private Site site;
    /**
     * The group whose guid locates the main cell and whose primary data is split into the list of
     * device ids.
     */
    private Profile deviceGroup;
    /**
     * Taken from the mainDeviceExpanded argument. When false, getData adds no device rows at all.
     */
    private boolean hasMainDevice;
    private boolean showActivity;
    private boolean showTechInfo;
    /**
     * Starts false, and saveDeviceItems returns at once while it is false.
     */
    private boolean editable = false;
    private boolean showRemoveDevice;
    private FragmentManager fragmentManager;
    private List<EventReportService.EventReport> eventReports;
    /**
     * Index in items of the first activity report row, right after the type 3 header. It is -1
     * when the activity block cannot be shown.
     */
    private int activityStartIndex;
    /**
     * Number of activity report rows currently in items, used by updateEventReports to tell
     * whether the list grows or shrinks.
     */
    private int activityCount;
    private OnBuildInfoListener buildInfoListener;
    /**
     * Passed to OnBuildInfoListener as its first argument and set to true after the first call, so
     * the listener sees false only on the first opening of the tech info block.
     */
    private boolean buildInfoRequested = false;
    /**
     * Outer receiver for the taps this adapter gets as every cell's OnTapListener. It may be null,
     * in which case taps are dropped.
     */
    private CellView.OnTapListener tapListener;
    private SiteManagementProtocol siteConfigStore;
    private OnCellInitListener cellInitListener;
    /**
     * Tech info values stay null until a setter stores them. The getters turn null into an empty
     * string, so a tech info line never shows "null".
     */
    private String ipAddress;
    private String macAddress;
    private String bssid;
    private String ssid;
    private String serialNumber;
    private String profileId;
    private String profileVersion;
    private String buildNumber;
    private String buildDate;
    private String deviceId;

    /**
     * Holds the five labels of an activity row (type 4). bindActivity writes the event time into
     * both the multi-line and the single-line time label.
     */
    static class ActivityViewHolder extends RecyclerView.ViewHolder {
        private final TextView eventText;
        private final TextView platformText;
        private final TextView timeText;
        private final TextView timeSingleLineText;
        private final TextView initiatorText;

        public ActivityViewHolder(View view) {
            super(view);
            eventText = view.findViewById(R.id.lbl_event);
            platformText = view.findViewById(R.id.lbl_platform);
            timeText = view.findViewById(R.id.lbl_time);
            timeSingleLineText = view.findViewById(R.id.lbl_time_singleline);
            initiatorText = view.findViewById(R.id.lbl_initiator);
        }

        public TextView getEventText() {
            return eventText;
        }

        public TextView getInitiatorText() {
            return initiatorText;
        }

        public TextView getPlatformText() {
            return platformText;
        }

        public TextView getTimeText() {
            return timeText;
        }

        public TextView getTimeSingleLineText() {
            return timeSingleLineText;
        }
    }

    /**
     * Activity tile header (type 3). It has no data to bind.
     */
    static class ActivityHeaderViewHolder extends RecyclerView.ViewHolder {
        public ActivityHeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Holder for view type 6. It keeps no view references, so binding has nothing to fill.
     */
    static class AddReceiptViewHolder extends RecyclerView.ViewHolder {
        public AddReceiptViewHolder(View view) {
            super(view);

            ImageView addIcon = view.findViewById(R.id.iv_add);
        }
    }

    /**
     * Header shown after the main device row (type 1). It has no data to bind.
     */
    static class DeviceHeaderViewHolder extends RecyclerView.ViewHolder {
        public DeviceHeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Remove-device row (type 9). Its click listener is attached in onBindViewHolder, not here.
     */
    static class RemoveDeviceViewHolder extends RecyclerView.ViewHolder {
        private final Button removeButton;

        public RemoveDeviceViewHolder(View view) {
            super(view);

            removeButton = view.findViewById(R.id.btn_remove_device);
        }

        public Button getRemoveButton() {
            return removeButton;
        }
    }

    /**
     * Spacer after the last activity row (type 5).
     */
    static class SeparateSpaceViewHolder extends RecyclerView.ViewHolder {
        public SeparateSpaceViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Tech info header (type 7). Tapping its icon opens or closes the ten type 8 rows below it.
     */
    static class TechInfoHeaderViewHolder extends RecyclerView.ViewHolder {
        private final ImageView techInfoIcon;

        public TechInfoHeaderViewHolder(View view) {
            super(view);

            techInfoIcon = view.findViewById(R.id.iv_tech_info);
        }

        public ImageView getTechInfoIcon() {
            return techInfoIcon;
        }
    }

    /**
     * One line of technical info (type 8), showing a label plus a value already joined into one
     * string.
     */
    static class TechInfoViewHolder extends RecyclerView.ViewHolder {
        private final TextView techInfoText;

        public TechInfoViewHolder(View view) {
            super(view);

            techInfoText = view.findViewById(R.id.lbl_tech_info);
        }

        public TextView getTechInfoText() {
            return techInfoText;
        }
    }

    /**
     * View Holder for Connected Devices
     */
    public static class ViewHolderConnectedDevice extends RecyclerView.ViewHolder {
        /**
         * Kept only to load the slider's progress and thumb drawables.
         */
        private final Context context;
        private final CellView bubbleView;
        private final TextView deviceStatusText;
        private final SwitchCompat showDevice;
        private final TextView showDeviceText;
        private final SeekBar slider;

        public ViewHolderConnectedDevice(Context context, View view) {
            super(view);

            this.context = context;
            deviceStatusText = view.findViewById(R.id.lbl_connected_device_status);

            // The layout view must be a BubbleView for this cast, and it is stored under the
            // CellView type.
            bubbleView = (BubbleView) view.findViewById(R.id.bv_connected_operable_device);

            slider = view.findViewById(R.id.sb_connected_device_slider);
            // Instance field initializers run before the constructor body, so sliderListener is
            // already assigned here even though it is declared further down.
            slider.setOnSeekBarChangeListener(sliderListener);
            slider.setProgressDrawable(ContextCompat.getDrawable(this.context, R.drawable.light_slider));
            slider.setThumb(ContextCompat.getDrawable(this.context, R.drawable.ic_thumb_on));

            showDevice = view.findViewById(R.id.cb_show_connected_device);
            showDeviceText = view.findViewById(R.id.tv_show_connected_device);
        }

        public CellView getBubbleView() {
            return bubbleView;
        }

        public TextView getDeviceStatus() {
            return deviceStatusText;
        }

        public SwitchCompat getShowDevice() {
            return showDevice;
        }

        public TextView getShowDeviceText() {
            return showDeviceText;
        }

        public SeekBar getSlider() {
            return slider;
        }

        /**
         * Acts only when the thumb is released, so one drag sends one command rather than one per
         * progress step.
         */
        private final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The released progress is sent to the device, stored as the cell's slide-to-dim
                // value, and the cell is put into IN_ACTION before the bubble starts its in-action
                // animation.
                int seekValue = seekBar.getProgress();

                CellData cell = bubbleView.getCellData();
                cell.operateDevice(seekValue, true);
                cell.mSlideToDimPercent = seekValue;
                cell.setCellViewState(CellView.State.IN_ACTION);
                bubbleView.startInAction();
            }
        };
    }

    /**
     * View Holder for Main Device
     */
    public static class ViewHolderMainDevice extends RecyclerView.ViewHolder {
        /**
         * Each main device holder owns its own ErrorAndWarningListAdapter, set in the constructor
         * and refilled by updateErrorAndWarningText.
         */
        private final CellView bubbleView;
        private final TextView deviceStatusText;
        private final ListView errorAndWarningList;
        private final SwitchCompat showDevice;
        private final TextView showDeviceText;

        public ViewHolderMainDevice(Context context, View view) {
            super(view);

            deviceStatusText = view.findViewById(R.id.lbl_device_status);
            bubbleView = (BubbleView) view.findViewById(R.id.bv_operable_device);
            errorAndWarningList = view.findViewById(R.id.lv_error_warning_list);
            // The adapter starts empty. setListViewHeight hides the list until
            // updateErrorAndWarningText adds messages.
            errorAndWarningList.setAdapter(new ErrorAndWarningListAdapter(context));
            showDevice = view.findViewById(R.id.cb_show_device);
            showDeviceText = view.findViewById(R.id.tv_show_device);
        }

        public CellView getBubbleView() {
            return bubbleView;
        }

        public TextView getDeviceStatus() {
            return deviceStatusText;
        }

        public ListView getErrorAndWarningList() {
            return errorAndWarningList;
        }

        public SwitchCompat getShowDevice() {
            return showDevice;
        }

        public TextView getShowDeviceText() {
            return showDeviceText;
        }

        /**
         * Adapter for Error and Warning List View
         */
        public static class ErrorAndWarningListAdapter extends BaseAdapter {
            /**
             * Cached in each list row's tag, so a reused row skips the findViewById lookups.
             */
            static class ErrorWarningViewHolder {
                ImageView icon;
                TextView text;
            }

            /**
             * Message strings in display order, rebuilt by getData.
             */
            private List<String> items;
            private Context context;
            private LayoutInflater inflater;

            public ErrorAndWarningListAdapter(Context context) {
                items = new ArrayList<>();
                this.context = context;
                this.inflater = LayoutInflater.from(this.context);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            /**
             * Clears the list and refills it from the cell's status map, in a fixed order:
             * vacation, obstruction, power or charging, battery level, battery condition, beam,
             * lockout. A null map leaves the list empty. A map that lacks any of the eight keys
             * makes the unboxing casts throw NullPointerException.
             */
            public void getData(CellData cellData) {
                items.clear();

                Map<AcpHandler.AttributeName, Object> statusMap = cellData.getDeviceStateValues();
                if (statusMap == null) {
                    return; // no data
                }

                boolean vacationMode = (Boolean)statusMap.get(AcpHandler.AttributeName.VcnMode_B);
                int lastObstruction = (Integer)statusMap.get(AcpHandler.AttributeName.LastObs_I);
                boolean isPowerDisconnected = (Boolean)statusMap.get(AcpHandler.AttributeName.ACDisc_B);
                boolean isCharging = (Boolean)statusMap.get(AcpHandler.AttributeName.BatChrg_B);
                int batteryPercent = (Integer)statusMap.get(AcpHandler.AttributeName.BatLvl_I);
                int batteryCondition = (Integer)statusMap.get(AcpHandler.AttributeName.BatCond_I);
                boolean beamObstructed = (Boolean)statusMap.get(AcpHandler.AttributeName.BeamBlk_B);
                boolean isUlLockoutEnabled = (Boolean)statusMap.get(AcpHandler.AttributeName.UOpDis_B);

                if (vacationMode) {
                    items.add(context.getString(R.string.vacation_mode_on));
                }

                // Any value other than -1 adds the obstructed message.
                if (lastObstruction != -1) {
                    items.add(context.getString(R.string.error_warning_door_obstructed));
                }

                // AC disconnected takes precedence: when both flags are true, only the
                // disconnected message is added, never the charging one.
                if (isPowerDisconnected) {
                    items.add(context.getString(R.string.error_warning_door_ac_disconnected));
                }
                else if (isCharging) {
                    items.add(context.getString(R.string.error_warning_door_battery_charging));
                }

                // Only values 1 and 2 produce these battery messages: a level of 1 is low and 2
                // critically low, a condition of 1 is replace soon and 2 replace now. Every other
                // value adds nothing.
                if (batteryPercent == 1) {
                    items.add(context.getString(R.string.error_warning_door_battery_level_low));
                } else if (batteryPercent == 2) {
                    items.add(context.getString(R.string.error_warning_door_battery_level_critically_low));
                }

                if (batteryCondition == 1) {
                    items.add(context.getString(R.string.error_warning_door_battery_replace_soon));
                } else if (batteryCondition == 2) {
                    items.add(context.getString(R.string.error_warning_door_battery_replace_now));
                }

                if (beamObstructed) {
                    items.add(context.getString(R.string.error_warning_door_beam_blocked));
                }

                if (isUlLockoutEnabled) {
                    items.add(context.getString(R.string.ul_lockout_enabled));
                }
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself rather than the string. getView reads items
                // directly, so nothing here depends on getItem.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;   // disable ListView item click.
            }

            /**
             * Get a View that displays the data at the specified position in the data set. You can either
             * create a View manually or inflate it from an XML layout file. When the View is inflated, the parent View
             * (GridView, ListView...) will apply layout parameters defined in the cell's layout file.
             * @param position The position of the item within the adapter's data set of the item whose view we want.
             * @param convertView The old view to reuse, if possible.
             * Note: You should check that this view is non-null and of an appropriate type before using.
             * @param parent The parent that this view will eventually be attached to
             * @return A View corresponding to the data at the specified position
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The icon is picked by matching the row's text, ignoring case, against each
                // message string getData can add, so the icon always pairs with the message. Both
                // battery level messages share the low-battery icon.
                ErrorWarningViewHolder viewHolder;
                View view = convertView;
                if (view == null) {
                    view = inflater.inflate(R.layout.dv_list_item_error_and_warning, null);
                    viewHolder = new ErrorWarningViewHolder();

                    viewHolder.icon = view.findViewById(R.id.iv_icon);
                    viewHolder.text = view.findViewById(R.id.lbl_error_warning);
                    view.setTag(viewHolder);
                }
                else {
                    // A recycled row already carries its holder in the tag set when it was first
                    // inflated.
                    viewHolder = (ErrorWarningViewHolder)view.getTag();
                }

                String item = items.get(position);
                if (item != null && item.equalsIgnoreCase(context.getString(R.string.vacation_mode_on))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_vacation_mode);    // set icon
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_obstructed))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_door_obstructed);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_ac_disconnected))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_ac_disconnected);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_charging))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_battery_charging);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_level_low))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_battery_low);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_level_critically_low))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_battery_low);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_replace_soon))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_battery_warning);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_battery_replace_now))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_battery_alert);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.error_warning_door_beam_blocked))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_beam_blocked);
                }
                else if (item != null && item.equalsIgnoreCase(context.getString(R.string.ul_lockout_enabled))) {
                    viewHolder.icon.setImageResource(R.mipmap.ic_no_access);
                }

                // The text is set for every row, reused or new, after the icon is chosen.
                viewHolder.text.setText(item);  // set description

                return view;
            }
        }

        /**
         * Hand out list View height for Error And Warning List
         */
        public void setListViewHeight() {

            if (this.errorAndWarningList.getAdapter().getCount() == 0) {
                this.errorAndWarningList.setVisibility(View.GONE);
            }
            else {
                this.errorAndWarningList.setVisibility(View.VISIBLE);
            }

            int totalHeight = 0;
            for (int i = 0; i < this.errorAndWarningList.getAdapter().getCount(); i++) {
                // Passing a null convertView makes getView inflate a fresh row just for measuring.
                View listItem = this.errorAndWarningList.getAdapter().getView(i, null, this.errorAndWarningList);
                // A measure spec of 0 equals UNSPECIFIED with size 0, so each row reports its
                // natural height.
                listItem.measure(0,0);
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = this.errorAndWarningList.getLayoutParams();
            params.height = totalHeight;
            this.errorAndWarningList.setLayoutParams(params);
            this.errorAndWarningList.requestLayout();
        }
    }

    /**
     * Pairs an EditText with the group field it edits. saveDeviceItems reads these from type 10
     * rows.
     */
    private class EditableItem {
        EditText editText;
        EditableField type;
    }

    private enum EditableField {
        Name,
        Phone,
        WebPage,
        ModelNumber,
    }

    /**
     * The boolean flags decide which sections getData builds, and getData runs before the
     * constructor returns, so the rows exist before the first layout. reports must be non-null
     * whenever the activity block is built, because getData reads its size.
     */
    public DeviceViewRecyclerAdapter(Context context, Site site, Profile group, SiteManagementProtocol siteConfigStore, boolean mainDeviceExpanded, boolean activityExpanded,
                                     boolean techExpanded, boolean editMode, boolean removeDevice,
                                     FragmentManager manager, List<EventReportService.EventReport> reports,
                                     CellView.OnTapListener listener, OnBuildInfoListener buildInfoListener,
                                     OnCellInitListener cellInitListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.site = site;
        this.deviceGroup = group;
        this.siteConfigStore = siteConfigStore;
        hasMainDevice = mainDeviceExpanded;
        showActivity = activityExpanded;
        showTechInfo = techExpanded;
        showRemoveDevice = removeDevice;
        fragmentManager = manager;
        eventReports = reports;
        this.tapListener = listener;
        this.buildInfoListener = buildInfoListener;
        this.cellInitListener = cellInitListener;

        viewTypes = new ArrayList<>();
        items = new ArrayList<>();
        showStates = new ArrayList<>();
        viewHolders = new ArrayList<>();

        getData(this.context);
    }

    /**
     * Prepares a cell for this screen's drawing size and text color, then applies the locally
     * stored display data for this site, device id and tag. When no stored data exists, it uses
     * defaults plus the site's operability flag for that device. Icons are initialized after the
     * data is applied, and the adapter becomes the tap listener so taps reach tapListener.
     */
    private void bindCell(CellView cellView) {
        CellData cellData = cellView.getCellData();

        cellData.mSize = CellView.DrawingSize.FOUR;
        cellData.mTextSize = -1;
        cellData.mTextColor = ContextCompat.getColor(context, R.color.cell_text);
        HomeDeviceLocalData ldd = DeviceManager.getInstance().getHomeDeviceLocal(site.getSiteId(), cellData.getDeviceId(), cellData.mTag);
        if (ldd != null) {
            DeviceManager.assignHomeDeviceLocalData(cellData, ldd, true);
        }
        else {
            DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
            cellData.setOperableByUser(this.site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));
        }

        cellView.initCellAndDeviceIcons();

        cellView.setOnTapListener(this);
    }

    /**
     * Turns a raw event report into readable strings. The event label gets the source, the
     * platform label gets what happened, and both time labels get the event time.
     */
    private void bindActivity(ActivityViewHolder holder, EventReportService.EventReport eventReport) {
        HumanReadableEventReport report = HumanReadableEventReport.getHumanReadableEventReport(context, site, eventReport);
        holder.getTimeText().setText(report.eventTime);
        holder.getTimeSingleLineText().setText(report.eventTime);
        holder.getEventText().setText(report.eventSource);
        holder.getPlatformText().setText(report.whatHappened);
        holder.getInitiatorText().setText(report.initiator);
    }

    /**
     * Ties a connected device's switch to the main switch. The main switch is enabled only while
     * this connected device is shown, and the connected switch is enabled only while the main
     * switch is checked. For example, a connected value of false with the main switch checked
     * disables the main switch and enables the connected one. It returns early when the main row
     * has not been bound yet.
     */
    private void updateShowSwitch(boolean showDeviceChecked, SwitchCompat showSwitch) {
        ViewHolderMainDevice mainDeviceHolder = (ViewHolderMainDevice)viewHolders.get(0);
        if (mainDeviceHolder == null) {
            return;
        }

        CompoundButton mainShowDevice = mainDeviceHolder.getShowDevice();
        if (mainShowDevice == null) {
            return;
        }

        if (showDeviceChecked) {
            mainShowDevice.setEnabled(true);
        }
        else {
            mainShowDevice.setEnabled(false);
        }

        if (mainShowDevice.isChecked()) {
            showSwitch.setEnabled(true);
        }
        else {
            showSwitch.setEnabled(false);
        }
    }

    /**
     * Applies the main switch's state to every bound connected device switch. Unbound rows are
     * null in viewHolders and are skipped by the instanceof check.
     */
    private void setConnectedShowEnabled(boolean showDeviceChecked) {
        for (RecyclerView.ViewHolder holder : viewHolders) {
            if (holder instanceof ViewHolderConnectedDevice) {
                CompoundButton showDevice = ((ViewHolderConnectedDevice)holder).getShowDevice();
                if (showDeviceChecked) {
                    showDevice.setEnabled(true);
                }
                else {
                    showDevice.setEnabled(false);
                }
            }
        }
    }

    /**
     * Recomputes each bound connected cell's text after the main device's show flag changes, then
     * invalidates the cell so it redraws.
     */
    private void refreshConnectedCellText() {
        for (RecyclerView.ViewHolder holder : viewHolders) {
            if (holder instanceof ViewHolderConnectedDevice) {
                ViewHolderConnectedDevice connectedHolder = (ViewHolderConnectedDevice)holder;
                SiteViewGroup.updateConnectedCellViewText(site, connectedHolder.getBubbleView().getCellData());
                connectedHolder.getBubbleView().invalidate();
            }
        }
    }

    /**
     * Enables or disables only the main device's switch. It returns when the main row is not
     * bound.
     */
    private void setMainShowEnabled(boolean showDeviceChecked) {
        ViewHolderMainDevice mainDeviceHolder = (ViewHolderMainDevice)viewHolders.get(0);
        if (mainDeviceHolder == null) {
            return;
        }

        CompoundButton mainShowDevice = mainDeviceHolder.getShowDevice();
        if (mainShowDevice == null) {
            return;
        }

        if (showDeviceChecked) {
            mainShowDevice.setEnabled(true);
        }
        else {
            mainShowDevice.setEnabled(false);
        }
    }

    /**
     * Copies the cell's mShow into the cached local record, then writes the whole site's device
     * list to the database. A cell with no local record is not saved.
     */
    private void saveCellShow(CellData cellData) {
        String siteId = site.getSiteId();
        HomeDeviceLocalData localData = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (localData == null) {
            return;
        }

        localData.setShow(cellData.mShow);

        // update local data
        List<HomeDeviceLocalData> deviceLocalDataList = DeviceManager.getInstance().getHomeDevices(siteId);
        DatabaseUtil.updateDeviceLocalData(siteId, site.getSiteName(), deviceLocalDataList);
    }

    public String getBSSID() {
        return bssid == null ? "" : bssid;
    }

    public String getBuildDate() {
        return buildDate == null ? "" : buildDate;
    }

    public String getBuildNumber() {
        return buildNumber == null ? "" : buildNumber;
    }

    /**
     * Rebuilds every list from scratch, which also forgets previously bound holders until they are
     * bound again. Rows come in this order: main (0), header (1), connected devices (2), then
     * activity header (3), reports (4) and spacer (5), then tech info header (7), then remove (9).
     * Callers should notify the RecyclerView after calling this on a live adapter.
     */
    public void getData(Context context) {
        viewTypes.clear();
        items.clear();
        showStates.clear();
        viewHolders.clear();

        int deviceIndex;
        // Device ids from the group's primary data. Their count sets how many connected cells are
        // looked up.
        List<String> deviceIdList = ChannelRegistry.getAcpProtocol().splitDeviceConfig(deviceGroup.getPrimaryData());
        String loggedInUserId = GtoApplication.getLoggedInUserId();
        // Assumes a logged-in user id is available, since equalsIgnoreCase is called on it.
        boolean isOwner = loggedInUserId.equalsIgnoreCase(site.getSiteConfiguration().getOwnerId());

        CellData cellData = site.getCellData(deviceGroup.getGuid());
        // A group with no cell leaves all lists empty, giving an item count of 0.
        // activityStartIndex then keeps whatever value it had before.
        if (cellData == null) {
            return;
        }

        // main device
        if (hasMainDevice) {
            viewTypes.add(0);

            items.add(cellData);

            showStates.add(cellData.mShow); // for show device check box
            // Device rows also get a snapshot entry in showStates and a placeholder in
            // viewHolders, so those two lists stay aligned with items across the device section.
            viewHolders.add(null); // for connected device. index is as same as 'items'. the main device: index 0, connected device: 2~n, others: null.

            // header
            viewTypes.add(1);
            items.add(null);

            showStates.add(false);
            viewHolders.add(null);

            // Connected cells sit right after the main cell: with main index 4 and three device
            // ids, cells 5 and 6 are read. A missing cell is skipped, so later rows move up by
            // one.
            deviceIndex = cellData.mIndex;
            for (int i = 1; i < deviceIdList.size(); i++) {
                cellData = site.getCellData(deviceIndex + i);
                if (cellData != null) {
                    SiteViewGroup.updateConnectedCellViewText(site, cellData);

                    viewTypes.add(2);
                    items.add(cellData);

                    showStates.add(cellData.mShow); // for show device check box
                    viewHolders.add(null); // for connected device. index is as same as 'items'. the main device: index 0, connected device: 2~n, others: null.
                }
            }
        }

        // activity, tech info and remove device only for a device operable in this site
        if (site.isDeviceOperableByUserInThisSite(deviceGroup.getGuid())) {
            // activity tile
            if (showActivity) {
                viewTypes.add(3);
                items.add(null);

                // Set after the header is added, so it points at the first report row. With main,
                // header and two connected rows, the activity header is at 4 and the first report
                // at 5.
                activityStartIndex = items.size();
                activityCount = eventReports.size();
                for (EventReportService.EventReport report : eventReports) {
                    viewTypes.add(4);
                    items.add(report);
                }

                viewTypes.add(5);
                items.add(null);
            }

            // tech info
            if (showTechInfo) {
                // Only the header is added here. The ten detail rows are inserted when its icon is
                // tapped.
                viewTypes.add(7);
                items.add(null);
            }

            // remove device
            if (isOwner && showRemoveDevice) {
                viewTypes.add(9);
                items.add(context.getString(R.string.remove_device));
            }
        }
        else {
            //In this case initialize activity Item Count as 0 because it will not be displayed
            activityStartIndex = -1;
            activityCount = 0;

        }
    }

    /**
     * Like the other tech info getters, returns an empty string when no value has been set.
     */
    public String getDeviceID() {
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Returns the passed status unless a branch replaces it. The main device is described as open,
     * closed or partially open, and partially open wins whenever the open percent is between 1 and
     * 99 in either rest state. For a connected light dimmed between 1 and 99 percent, the dimmed
     * text with that percent is used in both the on and off states. Opening and closing
     * transitions name a connected device only when it is a launch pad.
     */
    public String getDeviceStatus(boolean isMainDevice, CellData cellData, String status) {
        if (cellData.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
            if (isMainDevice) {
                status = context.getString(R.string.opening_status);
            }
            else if (cellData.mIsLaunchPad) {
                status = context.getString(R.string.on_status);
            }
        }
        else if (cellData.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON ||
                cellData.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON) {
            if (isMainDevice) {
                int openPercent = cellData.getOpenPercent();
                if (openPercent > 0 && openPercent < 100) {
                    status = context.getString(R.string.partially_open_status);
                }
                else {
                    status = context.getString(R.string.open_status);

                }
            }
            else {
                int dimPercent = cellData.getLightDimPercent();
                if (cellData.mDeviceType == CellView.DeviceType.LIGHT && dimPercent > 0 && dimPercent < 100) {
                    status = context.getString(R.string.on_dimmed_to_status, dimPercent);
                }
                else {
                    status = context.getString(R.string.on_status);
                }
            }
        }
        else if (cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
            if (isMainDevice) {
                status = context.getString(R.string.closing_status);
            }
            else if (cellData.mIsLaunchPad) {
                status = context.getString(R.string.off_status);
            }
        }
        else if (cellData.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF ||
                cellData.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
            if (isMainDevice) {
                int openPercent = cellData.getOpenPercent();
                // A main device in a closed state with open percent 40 is reported as partially
                // open, not closed.
                if (openPercent > 0 && openPercent < 100) {
                    status = context.getString(R.string.partially_open_status);
                }
                else {
                    status = context.getString(R.string.close_status);
                }
            }
            else {
                int dimPercent = cellData.getLightDimPercent();
                if (cellData.mDeviceType == CellView.DeviceType.LIGHT && dimPercent > 0 && dimPercent < 100) {
                    status = context.getString(R.string.on_dimmed_to_status, dimPercent);
                }
                else {
                    status = context.getString(R.string.off_status);
                }
            }
        }
        else if (cellData.isOffline()) {
            status = context.getString(R.string.offline_status);
        }
        else if (cellData.getCellViewState() == CellView.State.NO_DEVICE_CONNECTED ||
                cellData.getCellViewState() == CellView.State.DEFAULT) {
            status = context.getString(R.string.no_device_connected_status);
        }
        else if (cellData.getCellViewState() != CellView.State.IN_ACTION) {
            status = "";
        }

        return status;
    }

    /**
     * Returns the live list, with null for rows that are not device rows or not yet bound.
     */
    public List<RecyclerView.ViewHolder> getDeviceViewHolders() {
        return viewHolders;
    }

    public String getIPAddress() {
        return ipAddress == null ? "" : ipAddress;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * @return An integer representing the ViewHolder type.
     */
    @Override
    public int getItemViewType(int position) {
        // The position must lie within viewTypes, which always has as many entries as items.
        return viewTypes.get(position);
    }

    public String getMACAddress() {
        return macAddress == null ? "" : macAddress;
    }

    /**
     * Scans only the device section for a row whose cell has the same mIndex, stopping at the
     * first row of type 3 or above. Returns -1 when nothing matches. The type 1 header holds null
     * and so never matches.
     */
    public int getPosition(CellData cellData) {
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            Object obj = items.get(i);
            if (obj instanceof CellData && ((CellData)obj).mIndex == cellData.mIndex) {
                position = i;
                break;
            }
            if (viewTypes.get(i) >= 3) {
                break;
            }
        }

        return position;
    }

    public String getProfileID() {
        return profileId == null ? "" : profileId;
    }

    public String getProfileVersion() {
        return profileVersion == null ? "" : profileVersion;
    }

    public String getSSID() {
        return ssid == null ? "" : ssid;
    }

    public String getSerialNumber() {
        return serialNumber == null ? "" : serialNumber;
    }

    /**
     * Reports whether any device row's current mShow differs from the snapshot taken in getData.
     * The scan stops at the activity header.
     */
    public boolean isDeviceShowChanged() {
        boolean isChanged = false;
        for (int i = 0; i < items.size(); i++) {
            // Rows past the device section hold non-CellData items, so the instanceof check stops
            // showStates from being read beyond its length.
            if ((items.get(i) instanceof CellData) && showStates.get(i) != ((CellData)items.get(i)).mShow) {
                isChanged = true;
                break;
            }
            if (viewTypes.get(i) == 3) {
                break;
            }
        }

        return isChanged;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Uses the holder's own type, which matches viewTypes at this position because the holder
        // was created for it.
        int viewType = viewHolder.getItemViewType();
        switch(viewType) {
            case 0:
                ViewHolderMainDevice mainHolder = (ViewHolderMainDevice)viewHolder;
                CellData cellData = (CellData)items.get(position);

                CellView cellView = mainHolder.getBubbleView();
                cellView.setCell(cellData);

                bindCell(cellView);
                mainHolder.getDeviceStatus().setText(getDeviceStatus(true, cellData, ""));

                String deviceName = SiteManager.getInstance().getDeviceName(cellData.getDeviceId());
                String showText = context.getString(R.string.show_on, deviceName, site.getSiteName());
                SwitchCompat aSwitch = mainHolder.getShowDevice();
                mainHolder.getShowDeviceText().setText(showText);
                // The tag carries the cell into the listener, so a recycled switch always acts on
                // the cell it was last bound to.
                aSwitch.setTag(cellData);

                // The listener is attached before setChecked below. If the switch's old state
                // differs, setChecked fires it with isChecked equal to mShow, so oldStatus already
                // matches and nothing is saved; only the connected texts and switches are
                // refreshed.
                aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CellData cellData = (CellData)buttonView.getTag();
                        boolean oldStatus = cellData.mShow;
                        cellData.mShow = isChecked;

                        refreshConnectedCellText();
                        // Connected device switches follow the main switch: they are disabled
                        // while the main device is hidden.
                        setConnectedShowEnabled(isChecked);

                        // save to local database if changed
                        if (oldStatus != cellData.mShow) {
                            saveCellShow(cellData);
                        }
                    }
                });

                aSwitch.setChecked(cellData.mShow);
                // Applies the main state to connected switches even when setChecked did not fire
                // the listener.
                setConnectedShowEnabled(cellData.mShow);

                // The main row is always position 0 when present, which is where updateShowSwitch
                // and setMainShowEnabled look for it.
                viewHolders.set(position, mainHolder);

                if (cellInitListener != null) {
                    cellInitListener.onCellInitialized(cellView, true);
                }

                // The error and warning list is refilled and resized on every bind, so it follows
                // the cell's latest status values.
                updateErrorAndWarningText(mainHolder, cellData);
                break;
            case 1:
                break;
            case 2:
                ViewHolderConnectedDevice connectedHolder = (ViewHolderConnectedDevice)viewHolder;
                cellData = (CellData)items.get(position);

                cellView = connectedHolder.getBubbleView();
                cellView.setCell(cellData);
                bindCell(cellView);

                connectedHolder.getDeviceStatus().setText(getDeviceStatus(false, cellData, ""));
                updateLightSlider(connectedHolder, cellData);

                SeekBar sb = connectedHolder.getSlider();
                // The slider works only when the user may operate the group in this site and the
                // cell is not in UL lockout.
                if (site.isDeviceOperableByUserInThisSite(deviceGroup.getGuid()) && !cellData.isUlLockout())
                    sb.setEnabled(true);
                else
                    sb.setEnabled(false);

                showText = context.getString(R.string.show_on, cellData.getSubDeviceTag(), site.getSiteName());
                aSwitch = connectedHolder.getShowDevice();
                connectedHolder.getShowDeviceText().setText(showText);
                aSwitch.setTag(cellData);

                // A connected device's switch enables or disables the main switch and saves the
                // change. Like the main switch, it is attached before setChecked so the bind-time
                // call does not save.
                aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CellData cellData = (CellData)buttonView.getTag();
                        boolean oldStatus = cellData.mShow;
                        cellData.mShow = isChecked;

                        setMainShowEnabled(isChecked);

                        // save to local database if changed
                        if (oldStatus != cellData.mShow) {
                            saveCellShow(cellData);
                        }
                    }
                });

                aSwitch.setChecked(cellData.mShow);
                // Applies both switch rules after the state is set, since the main switch's
                // checked state decides whether this switch is enabled.
                updateShowSwitch(cellData.mShow, aSwitch);

                viewHolders.set(position, connectedHolder);

                if (cellInitListener != null) {
                    cellInitListener.onCellInitialized(cellView, false);
                }

                break;
            case 3:
                break;
            case 4:
                ActivityViewHolder activityHolder = (ActivityViewHolder)viewHolder;
                // Guards the cast in case the row holds something other than a report.
                if (items.get(position) instanceof EventReportService.EventReport) {
                    bindActivity(activityHolder, (EventReportService.EventReport)items.get(position));
                }
                break;
            case 5:
                break;
            case 7:
                TechInfoHeaderViewHolder techInfoHeaderHolder = (TechInfoHeaderViewHolder)viewHolder;

                // Final because the click listener below captures it to flip between the expand
                // and shrink icons.
                final ImageView techIcon = techInfoHeaderHolder.getTechInfoIcon();
                techIcon.setImageResource(R.mipmap.ic_expand);
                techIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The header's position at the time of the tap: rows inserted above it
                        // since it was bound (the activity history) have moved it.
                        int pos = viewTypes.indexOf(7);
                        // When the next row is a type-8 row, the block is open and the ten rows after
                        // the header are removed from the end backwards, from pos + 10 down to pos
                        // + 1, so earlier indices do not shift while removing.
                        if (viewTypes.size() > pos + 1 && viewTypes.get(pos + 1) == 8) {
                            for (int i = 10; i > 0; i--) {
                                viewTypes.remove(pos + i);
                                items.remove(pos + i);
                            }

                            techIcon.setImageResource(R.mipmap.ic_expand);
                            // The range matches the ten rows just removed, starting right after
                            // the header.
                            notifyItemRangeRemoved(pos + 1, 10);
                        }
                        else {
                            // Opening inserts the ten type-8 rows right after the header, in a
                            // fixed order that updateTechnicalInfo depends on. If the header is at
                            // 6, the new rows take 7 to 16.
                            int startIndex = pos + 1;
                            int index = startIndex;

                            // Each line joins a label with the current getter value, which is
                            // empty until the matching setter runs. updateTechnicalInfo rewrites
                            // these lines when values arrive later.
                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_build_number) + getBuildNumber());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_build_date) + getBuildDate());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_profile_id) + getProfileID());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_profile_version) + getProfileVersion());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_serial_number) + getSerialNumber());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_device_id) + getDeviceID());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_bssid) + getBSSID());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_ssid) + getSSID());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_ip_address) + getIPAddress());

                            viewTypes.add(index, 8);
                            items.add(index++, context.getString(R.string.techinfo_mac_address) + getMACAddress());

                            techIcon.setImageResource(R.mipmap.ic_shrink);
                            notifyItemRangeInserted(startIndex, index - startIndex);

                            // The listener gets whether build info was requested before and the
                            // position of the first detail row. The flag becomes true after the
                            // first call.
                            if (buildInfoListener != null) {
                                buildInfoListener.onRequestBuildInfo(buildInfoRequested, startIndex);
                                buildInfoRequested = true;
                            }
                        }
                    }
                });
                break;
            case 8:
                TechInfoViewHolder techInfoHolder = (TechInfoViewHolder)viewHolder;
                // Tech info rows hold ready-made strings, so the cast matches what the header
                // click inserted.
                techInfoHolder.getTechInfoText().setText((String)items.get(position));
                break;
            case 9:
                RemoveDeviceViewHolder removeDeviceHolder = (RemoveDeviceViewHolder)viewHolder;
                removeDeviceHolder.getRemoveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The group name is used when present. Otherwise the first device id is
                        // shown, which needs the primary data to yield at least one id.
                        List<String> deviceIdList = ChannelRegistry.getAcpProtocol().splitDeviceConfig(deviceGroup.getPrimaryData());
                        String deviceName = deviceGroup.getName();
                        if (TextUtils.isEmpty(deviceName)) {
                            deviceName = deviceIdList.get(0);
                        }

                        DeviceViewDialogFragment dialog = DeviceViewDialogFragment.newInstance(deviceName, site.getSiteName());
                        dialog.show(fragmentManager, "Remove device");
                    }
                });
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A type outside 0 to 9 falls through the switch and returns null.
        RecyclerView.ViewHolder viewHolder = null;

        switch(viewType) {
            case 0:
                View vList = inflater.inflate(R.layout.dv_list_item_main_device, parent, false);
                viewHolder = new ViewHolderMainDevice(context, vList);
                break;
            case 1:
                vList = inflater.inflate(R.layout.dv_list_item_device_header, parent, false);
                viewHolder = new DeviceHeaderViewHolder(vList);
                break;
            case 2:
                vList = inflater.inflate(R.layout.dv_list_item_connected_device, parent, false);
                viewHolder = new ViewHolderConnectedDevice(context, vList);
                break;
            case 3:
                vList = inflater.inflate(R.layout.dv_list_item_activity_header, parent, false);
                viewHolder = new ActivityHeaderViewHolder(vList);
                break;
            case 4:
                vList = inflater.inflate(R.layout.dv_list_item_activity, parent, false);
                viewHolder = new ActivityViewHolder(vList);
                break;
            case 5:
                vList = inflater.inflate(R.layout.dv_list_item_separate_space, parent, false);
                viewHolder = new SeparateSpaceViewHolder(vList);
                break;
            case 6:
                vList = inflater.inflate(R.layout.dv_list_item_add_receipt, parent, false);
                viewHolder = new AddReceiptViewHolder(vList);
                break;
            case 7:
                vList = inflater.inflate(R.layout.dv_list_item_tech_info_header, parent, false);
                viewHolder = new TechInfoHeaderViewHolder(vList);
                break;
            case 8:
                vList = inflater.inflate(R.layout.dv_list_item_tech_info, parent, false);
                viewHolder = new TechInfoViewHolder(vList);
                break;
            case 9:
                vList = inflater.inflate(R.layout.dv_list_item_remove_device, parent, false);
                viewHolder = new RemoveDeviceViewHolder(vList);
                break;
        }

        return viewHolder;
    }

    /**
     * Cell taps are passed straight to the outer listener when one is set.
     */
    @Override
    public void onDoubleTap(CellData cellData) {
        if (tapListener != null) {
            tapListener.onDoubleTap(cellData);
        }
    }

    @Override
    public void onLongPress(CellData cellData) {
        if (tapListener != null) {
            tapListener.onLongPress(cellData);
        }
    }

    /**
     * A single tap reaches the outer listener through its onDoubleTap method.
     */
    @Override
    public void onSingleTap(CellData cellData) {
        if (tapListener != null) {
            tapListener.onDoubleTap(cellData);
        }
    }

    /**
     * Writes the trimmed text of every type 10 row's EditText into the group's installer name,
     * phone, web page or model number. It then hands the site configuration to siteConfigStore
     * when the site has one. Rows with a null EditText are skipped.
     */
    public void saveDeviceItems() {
        if (!editable) {
            return;
        }

        CharSequence value;
        for (int i = 0; i < items.size(); i++) {
            if (viewTypes.get(i) == 10) {
                EditableItem item = (EditableItem)items.get(i);
                if (item.editText != null) {
                    value = item.editText.getText();
                    switch (item.type) {
                        case Name:
                            deviceGroup.setInstallerName(value.toString().trim());
                            break;
                        case Phone:
                            deviceGroup.setInstallerPhoneNumber(value.toString().trim());
                            break;
                        case WebPage:
                            deviceGroup.setInstallerWebPage(value.toString().trim());
                            break;
                        case ModelNumber:
                            deviceGroup.setModelNumber(value.toString().trim());
                            break;
                    }
                }
            }
        }

        Site2 config = site.getSiteConfiguration();
        if (config != null) {
            siteConfigStore.updateSiteConfig(config);
        }
    }

    /**
     * Tech info setters only store the value. updateTechnicalInfo copies them into an open tech
     * info block.
     */
    public void setBSSID(String bssid) {
        this.bssid = bssid;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    public void setDeviceID(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIPAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMACAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setProfileID(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Replaces the site used by later binds and lookups. The rows built by getData are not rebuilt
     * here.
     */
    public void setSite(Site site) {
        this.site = site;
    }

    /**
     * Update the icon of a device in its view holder.
     * @param cellData The data of the device whose icon will be updated.
     */
    public void updateDeviceIcon(CellData cellData) {
        // indexOf compares with equals, so the passed cell must match one stored in items. An
        // unknown cell is ignored.
        int position = items.indexOf(cellData);
        if (position < 0) {
            return;
        }

        // The icon asset is refreshed first, so the rebind triggered by notifyItemChanged draws
        // the new icon.
        ImageAssets.getInstance().updateDeviceIcon(cellData);

        notifyItemChanged(position);    // update the corresponding icon
    }

    /**
     * Update an Error or Warning to the main device's list view.
     * @param cellData The data of a device.
     */
    public void updateErrorAndWarningText(ViewHolderMainDevice holder, CellData cellData) {
        // Refills the holder's list adapter, notifies it, then resizes the list. The order matters
        // because setListViewHeight measures the rows the adapter holds.
        ViewHolderMainDevice.ErrorAndWarningListAdapter adapter = (ViewHolderMainDevice.ErrorAndWarningListAdapter)holder.getErrorAndWarningList().getAdapter();
        adapter.getData(cellData);
        adapter.notifyDataSetChanged();

        holder.setListViewHeight();
    }

    /**
     * Update activities in the Activity tile
     */
    public void updateEventReports(List<EventReportService.EventReport> reports) {
        // Does nothing for null or empty reports, or when the activity header is not in the list,
        // since activityStartIndex is meaningful only then.
        if (reports == null || reports.size() <= 0 || !viewTypes.contains(3)) {
            return;
        }

        int lastCount = activityCount;
        this.eventReports = reports;
        activityCount = eventReports.size();

        // Shrinking removes the surplus rows at the end of the block, each time at the same index
        // as the next row slides into it. With the block starting at 5, five rows before and three
        // now, index 8 is removed twice.
        if (lastCount > activityCount) {
            for (int i = activityCount; i < lastCount; i++) {
                viewTypes.remove(activityStartIndex + activityCount);   // always remove the first as activity list moves up
                items.remove(activityStartIndex + activityCount);
            }
            notifyItemRangeRemoved(activityStartIndex + activityCount, lastCount - activityCount);

            // After trimming, the remaining rows are overwritten in place below.
            lastCount = activityCount;
        }

        if (eventReports.size() == 0) {
            return;
        }

        int i = 0;
        // Existing rows are overwritten and any extra reports inserted after them. With start 5,
        // two old rows and four reports, positions 5 and 6 are set, 7 and 8 are inserted, then 5
        // to 6 are marked changed and two rows are marked inserted at 7.
        if (lastCount > 0) {
            for (EventReportService.EventReport report : reports) {
                if (i < lastCount) {
                    viewTypes.set(activityStartIndex + i, 4);
                    items.set(activityStartIndex + i, report);
                }
                else {
                    viewTypes.add(activityStartIndex + i, 4);
                    items.add(activityStartIndex + i, report);
                }

                i++;
            }
            notifyItemRangeChanged(activityStartIndex, lastCount);

            if (lastCount < activityCount) {
                notifyItemRangeInserted(activityStartIndex + lastCount, activityCount - lastCount);
            }
        }
        else {
            // When the block had no report rows, every report is inserted after the header in
            // order.
            for (EventReportService.EventReport report : eventReports) {
                viewTypes.add(activityStartIndex + i, 4);
                items.add(activityStartIndex + i, report);
                i++;
            }
            notifyItemRangeInserted(activityStartIndex, activityCount);
        }
    }

    /**
     * Update slider in a View Holder of a connected device.
     * @param holder The View Holder of a connected device.
     * @param cellData The data of a connected device.
     */
    public void updateLightSlider(ViewHolderConnectedDevice holder, CellData cellData) {
        // A launch pad shows only the extremes, 100 when open or on and 0 otherwise. Other devices
        // show their dim percent.
        SeekBar sb = holder.getSlider();

        if (cellData.mIsLaunchPad) {
            sb.setProgress(cellData.isOpenOrOn() ? 100 : 0);
        }
        else {
            sb.setProgress(cellData.getLightDimPercent());
        }
    }

    /**
     * Rewrites the ten tech info lines from the current getter values when the block is open. It
     * finds the last type 8 row and steps back nine, relying on the ten rows being contiguous and
     * in the order the header click inserts them. With rows 7 to 16 open, writing starts at 7 and
     * rows 7 to 16 are marked changed. A closed block leaves everything untouched.
     */
    public void updateTechnicalInfo() {
        int index = -1;
        for (int i = viewTypes.size() - 1; i >= 0; i--) {
            if (viewTypes.get(i) == 8) { // last item of technical info
                index = i;
                break;
            }
        }

        if (index > -1) {
            index -= 9;

            items.set(index++, context.getString(R.string.techinfo_build_number) + getBuildNumber());
            items.set(index++, context.getString(R.string.techinfo_build_date) + getBuildDate());
            items.set(index++, context.getString(R.string.techinfo_profile_id) + getProfileID());
            items.set(index++, context.getString(R.string.techinfo_profile_version) + getProfileVersion());
            items.set(index++, context.getString(R.string.techinfo_serial_number) + getSerialNumber());
            items.set(index++, context.getString(R.string.techinfo_device_id) + getDeviceID());
            items.set(index++, context.getString(R.string.techinfo_bssid) + getBSSID());
            items.set(index++, context.getString(R.string.techinfo_ssid) + getSSID());
            items.set(index++, context.getString(R.string.techinfo_ip_address) + getIPAddress());
            items.set(index, context.getString(R.string.techinfo_mac_address) + getMACAddress());

            // index now points at the last row, so index - 9 is the first of the ten.
            notifyItemRangeChanged(index - 9, 10);
        }
    }

    /**
     * Update the view state of the cells of a specific device
     *
     * @param serialID The serial ID associated with the cell
     */
    public void updateVisualState(String serialID) {
        // An empty id matches nothing and returns at once.
        if (TextUtils.isEmpty(serialID)) {
            return;
        }

        CellView cell;
        // Only bound main and connected device holders carry cells. Null and other holders are
        // skipped.
        for (RecyclerView.ViewHolder holder : viewHolders) {
            cell = null;
            if (holder instanceof ViewHolderMainDevice) {
                cell = ((ViewHolderMainDevice)holder).getBubbleView();
            }
            else if (holder instanceof ViewHolderConnectedDevice) {
                cell = ((ViewHolderConnectedDevice)holder).getBubbleView();
            }
            if (cell == null) {
                continue;
            }

            CellData cellData = cell.getCellData();
            if (cellData == null) {
                continue;
            }

            // Device ids are compared ignoring case, and every bound cell of that device redraws
            // its state.
            if (serialID.equalsIgnoreCase(cellData.getDeviceId())) {
                cell.updateVisualState();
            }
        }
    }

    /**
     * Called at the end of binding a main (true) or connected (false) device row, after the cell's
     * data and switches are set.
     */
    public interface OnCellInitListener {
        void onCellInitialized(CellView cell, boolean isMainDevice);
    }

    /**
     * Called each time the tech info block is opened, with a flag that is false only the first
     * time and the position of the first detail row.
     */
    public interface OnBuildInfoListener {
        void onRequestBuildInfo(boolean isNew, int position);
    }
}
