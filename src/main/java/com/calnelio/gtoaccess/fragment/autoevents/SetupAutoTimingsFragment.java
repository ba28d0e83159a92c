/*
 * Lets the user edit one device's automatic timings: up to five timed door or light events, an
 * idle auto-close switch and an idle time. refreshAutoEvents copies the stored profile into the
 * autoEvents list, which the recycler adapter reads directly, so row edits change those
 * DeviceAction objects in place and set hasChanges. saveChanges then checks spacing for owners and
 * writes everything back to the profile, the GDO cell data and the local database, and owners also
 * push the site configuration. The site listener is registered only between onResume and onPause,
 * and it reloads stored data only while hasChanges is false. onCreate must run before
 * onCreateView, and onCreateView before onViewCreated, because the reload needs the adapter and
 * the context.
 */
package com.calnelio.gtoaccess.fragment.autoevents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.site.DeviceAction;
import app.api.site.Profile;
import app.api.site.Site2;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.AutomaticEventsManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.view.CellData;
import com.linearproaccess.smartcontrol.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The hosting context must implement OnFragmentInteractionListener, or onAttach throws; callers
 * build it through newInstance so that onCreate can read the site and device ids from the
 * arguments.
 */
public class SetupAutoTimingsFragment extends BaseLoggedInFragment {
    private static final String ARG_SITE_ID = "site_id";
    private static final String ARG_DEVICE_ID = "device_id";

    /**
     * Set from getContext() in onCreate and used for strings, dialogs and the spinner adapter, so
     * it is null until onCreate has run.
     */
    private Context context;
    /**
     * Left null if onCreate returns early for a missing site configuration; isOwner then stays
     * false, so the owner-only call in saveChanges is never reached.
     */
    private SiteManagementProtocol configManager;
    private RecyclerView autoEventsRecycler;
    private AutoEventsAdapter autoEventsAdapter;
    private TextView deviceNameText;
    private Spinner idleTimeSpinner;
    /**
     * Holds the most recently shown bottom sheet so that the option listener can dismiss it after
     * a choice.
     */
    private BottomSheetDialog eventPickerDialog;
    private SwitchCompat autoTimingSwitch;
    private ImageView infoIcon;
    /**
     * The same list instance is passed to the adapter, so refreshAutoEvents clears and refills it
     * in place rather than replacing it; a slot with timestamp 0, action type -1 and value -1
     * counts as empty.
     */
    List<DeviceAction> autoEvents = new ArrayList<>();
    /**
     * Holds the idle time as display text, matched against idleTimeOptions case-insensitively; an
     * empty stored value is replaced by the "never" label after it has been passed to
     * AutomaticEventsManager.
     */
    private String idleTime = "";
    private boolean autoTimingEnabled;
    /**
     * Gates spacing validation, the writes of the idle settings and the upload of the site
     * configuration in saveChanges.
     */
    private boolean isOwner;
    private String siteId;
    private String deviceId;
    private static final String TAG = SetupAutoTimingsFragment.class.getSimpleName();

    /**
     * Spinner positions index into this list, and the ArrayAdapter wraps this same list, so its
     * order decides which label each position selects.
     */
    private List<String> idleTimeOptions = new ArrayList<>();

    /**
     * Set by every edit on screen; saveChanges does nothing while it is false, and the site
     * listener skips reloading while it is true so pending edits are not overwritten.
     */
    private boolean hasChanges = false;

    /**
     * Listener for site configuration changes.
     */
    private CloudCallbackAdapter siteListener = new CloudCallbackAdapter() {
        @Override
        public void siteConfig(Site2 siteConfig) {
            // Updates that arrive after the fragment has left its activity, or while that activity
            // is finishing, are dropped.
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // The work is posted to the UI thread because it changes views and the adapter.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDeviceNameText();
                    // Stored settings are reloaded only while there are no unsaved edits on screen.
                    if (!hasChanges) {
                        refreshAutoEvents();
                    }
                }
            });
        }
    };

    // Auto events that are set must be at least two minutes apart.
    private Boolean validateAutoEvents() {
        // Compares every pair of slots once (j starts after i). A slot counts as set if any of its
        // three fields differs from the empty markers, so a slot with an action but no time is
        // compared using timestamp 0. Example: 23:59 and 0:00 give diff 86340000, and
        // min(86340000, 60000) is 60000, below 120000, so the error dialog is shown and false is
        // returned at the first failing pair.
        for (int i = 0; i < autoEvents.size(); i++) {
            DeviceAction autoEvent = autoEvents.get(i);
            if (autoEvent != null && (autoEvent.getTimestamp() != 0 || autoEvent.getActionType() != -1 || autoEvent.getValue() != -1)) {
                for (int j = i + 1; j < autoEvents.size(); j++) {
                    DeviceAction compareEvent = autoEvents.get(j);
                    if (compareEvent != null && (compareEvent.getTimestamp() != 0 || compareEvent.getActionType() != -1 || compareEvent.getValue() != -1)) {
                        // 120000 ms is two minutes, so events at 8:00 and 8:01 fail. Only the
                        // time of day is compared, so the dates stored in the timestamps do not
                        // count, and the gap is measured across midnight as well.
                        long diff = Math.abs(timeOfDayMillis(autoEvent.getTimestamp()) - timeOfDayMillis(compareEvent.getTimestamp()));
                        if (Math.min(diff, 86400000L - diff) < 120000) {
                            showErrorDialog(R.string.error_two_minutes);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns milliseconds since local midnight in the default time zone, in the range 0 to
     * 86399999; for 8:01:30 that is 28800000 + 60000 + 30000 = 28890000.
     */
    private static long timeOfDayMillis(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600000L + calendar.get(Calendar.MINUTE) * 60000L
                + calendar.get(Calendar.SECOND) * 1000L + calendar.get(Calendar.MILLISECOND);
    }

    /**
     * The OK button has an empty handler, so pressing it only closes the dialog.
     */
    private void showErrorDialog(int messageResId) {
        new AlertDialog.Builder(context)
                .setMessage(messageResId)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Clears before adding so repeated view creation does not duplicate entries; index 0 is the
     * "never" label and the other five follow in a fixed order.
     */
    private void populateIdleTimeOptions() {
        idleTimeOptions.clear();
        idleTimeOptions.add(context.getString(R.string.min_never));
        idleTimeOptions.add(context.getString(R.string.min5));
        idleTimeOptions.add(context.getString(R.string.min10));
        idleTimeOptions.add(context.getString(R.string.min15));
        idleTimeOptions.add(context.getString(R.string.min20));
        idleTimeOptions.add(context.getString(R.string.min30));
    }

    /**
     * Action type 0 is the door (value 1 open, 0 close) and type 1 the light (value 1 on, 0 off);
     * any other combination returns an empty label.
     */
    private String getEventLabel(DeviceAction deviceAction) {
        String label = "";
        if (deviceAction.getActionType() == 0) {
            if (deviceAction.getValue() == 1) {
                label = this.getString(R.string.auto_event_open);
            } else if (deviceAction.getValue() == 0) {
                label = this.getString(R.string.auto_event_close);
            }
        } else if (deviceAction.getActionType() == 1) {
            if (deviceAction.getValue() == 1) {
                label = this.getString(R.string.auto_event_on);
            } else if (deviceAction.getValue() == 0) {
                label = this.getString(R.string.auto_event_off);
            }
        }
        return label;
    }

    private void showAutoEventsHelp() {
        new AlertDialog.Builder(context)
                .setMessage(R.string.help_auto_events)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Loads the switch state and idle time first and returns with the list untouched if the device
     * or its GDO cell data is missing. Otherwise it rebuilds autoEvents from the profile's sorted
     * entries: enabled entries are kept as they are, disabled ones are blanked in place with the
     * empty markers, and new empty slots are added until there are five rows. It calls
     * notifyDataSetChanged, so the adapter must already exist (onCreateView) when it runs.
     */
    private void refreshAutoEvents() {
        Profile homeDevice = getHomeDevice();
        if (homeDevice == null) {
            return;
        }

        autoTimingEnabled = homeDevice.getAutoCloseDoorIdle();
        idleTime = homeDevice.getCloseDoorIdleTime();

        // Passes the raw stored value, which may be empty, before the "never" label replaces it
        // for display.
        AutomaticEventsManager.getInstance().updateIdleTime(idleTime, deviceId);
        if (idleTime.isEmpty()) {
            idleTime = context.getString(R.string.min_never);
        }

        Site currentSite = SiteManager.getInstance().getSite(siteId);
        if (currentSite.getCellData(deviceId, DeviceManager.SubDeviceTag.GDO.name()) == null) {
            return;
        }

        autoEvents.clear();

        // Keep at most five auto events.
        int size = homeDevice.getSortedEntries().size();
        if (size > 5) {
            homeDevice.getSortedEntries().subList(5, size).clear();
        }

        // Disabled entries stay in their positions as blank rows, so each row index still matches
        // the entry index that saveChanges writes back with putEntry.
        for (DeviceAction autoEvent : homeDevice.getSortedEntries()) {
            if (autoEvent.isEnabled()) {
                autoEvents.add(autoEvent);
            } else {
                autoEvent.setTimestamp(0);
                autoEvent.setActionType(-1);
                autoEvent.setValue(-1);
                autoEvents.add(autoEvent);
            }
        }
        if (autoEvents.size() < 5) {
            while (autoEvents.size() < 5) {
                DeviceAction autoEvent = new DeviceAction(false, -1, -1, (long) 0, false, 0);
                autoEvents.add(autoEvent);
            }
        }
        autoEventsAdapter.notifyDataSetChanged();
    }

    /**
     * Creates a new instance of this fragment for the given site and device.
     *
     * @param siteId   The site id.
     * @param deviceId The device id.
     * @return A new instance of fragment SetupAutoTimingsFragment.
     */
    public static SetupAutoTimingsFragment newInstance(String siteId, String deviceId) {
        SetupAutoTimingsFragment fragment = new SetupAutoTimingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SITE_ID, siteId);
        args.putString(ARG_DEVICE_ID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    public SetupAutoTimingsFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the stored alias, or the first sub-device tag when the alias is empty. Nothing
     * changes if the home device is missing.
     */
    private void updateDeviceNameText() {
        // The null check covers calls made before onCreateView has bound the view.
        if (deviceNameText != null) {
            Profile homeDevice = getHomeDevice();
            if (homeDevice == null) {
                return;
            }

            String alias = homeDevice.getName();
            if (TextUtils.isEmpty(alias)) {
                alias = (String) ChannelRegistry.getAcpProtocol().splitDeviceConfig(homeDevice.getPrimaryData()).get(0);
            }

            deviceNameText.setText(alias);
        }
    }

    /**
     * Builds a new bottom sheet for each tap and stores it in eventPickerDialog; all five option
     * buttons share the one listener passed in, which tells them apart by view id.
     */
    private void showEventPicker(View.OnClickListener optionListener) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_auto_event, null);
        eventPickerDialog = new BottomSheetDialog(getActivity());
        eventPickerDialog.setContentView(view);
        eventPickerDialog.findViewById(R.id.id_auto_none).setOnClickListener(optionListener);
        eventPickerDialog.findViewById(R.id.id_auto_open).setOnClickListener(optionListener);
        eventPickerDialog.findViewById(R.id.id_auto_close).setOnClickListener(optionListener);
        eventPickerDialog.findViewById(R.id.id_auto_on).setOnClickListener(optionListener);
        eventPickerDialog.findViewById(R.id.id_auto_off).setOnClickListener(optionListener);
        eventPickerDialog.show();
    }

    /**
     * Copies the cell's auto events into the matching local record and then writes every home
     * device of the site to the database, using an empty site name if the site is missing; nothing
     * is written when no local record exists.
     */
    private void saveDeviceLocalData(CellData cellData) {
        Site site = SiteManager.getInstance().getSite(siteId);
        String siteName = site != null ? site.getSiteName() : "";
        HomeDeviceLocalData deviceLocalData = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);
        if (deviceLocalData == null) {
            return;
        }
        deviceLocalData.mAutoEvents = cellData.mAutoEvents;
        List<HomeDeviceLocalData> devices = DeviceManager.getInstance().getHomeDevices(siteId);
        DatabaseUtil.updateDeviceLocalData(siteId, siteName, devices);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            siteId = args.getString(ARG_SITE_ID);
            deviceId = args.getString(ARG_DEVICE_ID);
        }

        context = getContext();

        SiteManager siteManager = SiteManager.getInstance();
        Site site = siteManager.getSite(siteId);
        final Site2 siteConfig = site != null ? site.getSiteConfiguration() : null;
        if (siteConfig == null) {
            return;
        }

        // Determine if the logged in user is the owner of the site.
        isOwner = GtoApplication.getLoggedInUserId().equalsIgnoreCase(siteConfig.getOwnerId());

        // A missing site or home device is only logged; creation continues and later methods
        // return early on the nulls.
        if (SiteManager.getInstance().getSite(siteId) == null || getHomeDevice() == null) {
            Log.e(TAG, "Site or home device is null!");
        }

        configManager = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_automatic_timings, container, false);
        deviceNameText = view.findViewById(R.id.txt_device_name);
        idleTimeSpinner = view.findViewById(R.id.sp_idle_time);
        autoTimingSwitch = view.findViewById(R.id.sw_auto_timing);
        infoIcon = view.findViewById(R.id.iv_auto_timing_info);

        // The adapter wraps idleTimeOptions itself, so filling the list on the next line still
        // shows all six labels.
        ArrayAdapter<String> idleTimesAdapter = new ArrayAdapter<>(context, R.layout.spinner_item_sub_menu, idleTimeOptions);
        populateIdleTimeOptions();
        idleTimeSpinner.setAdapter(idleTimesAdapter);

        updateDeviceNameText();

        autoEventsRecycler = view.findViewById(R.id.rv_auto_events);
        autoEventsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemDecoration divider = new DividerItemDecoration(autoEventsRecycler.getContext(), LinearLayoutManager.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(getContext(), R.color.sub_menu_divider));
        autoEventsRecycler.addItemDecoration(divider);

        // The adapter gets the autoEvents list itself, not a copy, so later in-place refills show
        // after notifyDataSetChanged.
        autoEventsAdapter = new AutoEventsAdapter(autoEvents);
        autoEventsRecycler.setAdapter(autoEventsAdapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        SiteManager.getInstance().removeListener(siteListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        SiteManager.getInstance().addListener(siteListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshAutoEvents();

        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAutoEventsHelp();
            }
        });

        // The stored state is applied before the listener is attached, so it neither shows the
        // warning nor marks a change.
        autoTimingSwitch.setChecked(autoTimingEnabled);
        autoTimingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The warning appears only when the switch is turned on; it has no buttons and
                // closes by the usual dialog dismissal.
                if (isChecked) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage(R.string.geofence_automatic_warning);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                autoTimingEnabled = isChecked;
                hasChanges = true;
            }
        });

        // Selects the option whose text matches the stored idle time; if none matches, the spinner
        // keeps its default position.
        for (int i = 0; i < idleTimeOptions.size(); i++) {
            if (idleTime.equalsIgnoreCase(idleTimeOptions.get(i))) {
                idleTimeSpinner.setSelection(i);
                break;
            }
        }

        idleTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The comparison keeps a selection callback that reports the label already held
                // from counting as an edit; a different label, such as position 0 when no stored
                // match was found, does set hasChanges.
                if (!idleTime.equalsIgnoreCase(idleTimeOptions.get(i))) {
                    hasChanges = true;
                }

                idleTime = idleTimeOptions.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Must be implemented by the context this fragment is attached to.
     */
    public interface OnFragmentInteractionListener {
    }

    /**
     * Returns null when the site is unknown or no device id was passed in the arguments.
     */
    public Profile getHomeDevice() {
        Site site = SiteManager.getInstance().getSite(siteId);
        if (site == null) {
            return null;
        }
        if (deviceId == null) {
            return null;
        }
        return site.getHomeDevice(deviceId);
    }

    /**
     * Returns false only when an owner's events fail the two-minute check, after the error dialog
     * is shown; it returns true when nothing changed or the site or device is missing, and true
     * after saving. Non-owners skip validation and the idle settings but still save the event
     * slots locally and into the profile.
     */
    public boolean saveChanges() {
        if (!hasChanges) {
            return true;
        }

        if (isOwner && !validateAutoEvents()) {
            return false;
        }

        Site site = SiteManager.getInstance().getSite(siteId);
        Profile homeDevice = getHomeDevice();
        if (site == null || homeDevice == null) {
            return true;
        }
        if (isOwner) {
            homeDevice.setAutoCloseDoorIdle(autoTimingEnabled);
            homeDevice.setCloseDoorIdleTime(idleTime);
            AutomaticEventsManager.getInstance().setAutomaticEventsStatus(deviceId, autoTimingEnabled);
            AutomaticEventsManager.getInstance().updateIdleTime(idleTime, deviceId);

            // A two-word label whose first word is a number, such as "15 min", gives
            // onScheduleChanged(true, 15); if the first word does not parse,
            // onScheduleChanged(false, -1) is called, and labels of any other word count call
            // neither.
            String[] idleParts = idleTime.split(" ");
            if (idleParts.length == 2) {
                try {
                    homeDevice.onScheduleChanged(true, Integer.parseInt(idleParts[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                    homeDevice.onScheduleChanged(false, -1);
                }
            }

            homeDevice.onReset();
        }
        CellData gdoCellData = site.getCellData(deviceId, DeviceManager.SubDeviceTag.GDO.name());
        if (gdoCellData != null) {
            saveDeviceLocalData(gdoCellData);
        }

        // If we have the GDO cell data then complete the save to the device.
        if (gdoCellData != null) {
            // The cell's events are cleared and rebuilt from the slots, so removed or incomplete
            // slots do not remain.
            gdoCellData.clearAutoEvents();
            for (int i = 0; i < autoEvents.size(); i++) {
                DeviceAction autoEvent = autoEvents.get(i);
                // Only slots with a time, an action type and a value are saved as enabled; a
                // partly set slot, such as a time with no event, is stored disabled with action
                // type and value 0.
                if (autoEvent.getTimestamp() != 0 && autoEvent.getActionType() != -1 && autoEvent.getValue() != -1) {
                    autoEvent.setEnabled(true);
                    autoEvent.setFlag(true);
                    autoEvent.setExtra(1440);
                    // the local record keeps the event too: its time, the sub-device (door 0, light 1) and the action
                    gdoCellData.addAutoEvent(autoEventsAdapter.timeFormat.format(new Date(autoEvent.getTimestamp())),
                            autoEvent.getActionType(), autoEvent.getValue());
                } else {
                    autoEvent.setEnabled(false);
                    autoEvent.setActionType(0);
                    autoEvent.setValue(0);
                }
                // Written back by slot index, so profile entry i always matches row i.
                homeDevice.putEntry(i, autoEvent);
            }
            saveDeviceLocalData(gdoCellData);
        }
        // Only owners send the updated site configuration, so for other users the changes stay in
        // the profile and the local database.
        if (isOwner) {
            Site2 sConfig = site.getSiteConfiguration();
            if (sConfig != null) {
                configManager.updateSiteConfig(sConfig);
            }
        }
        return true;
    }

    /**
     * Shows one row per slot in the shared list; row taps edit the DeviceAction objects directly
     * and then rebind all rows.
     */
    private class AutoEventsAdapter extends RecyclerView.Adapter<AutoEventsAdapter.AutoEventViewHolder> {

        public class AutoEventViewHolder extends RecyclerView.ViewHolder {
            public TextView timeText;
            public TextView eventText;

            /**
             * Listeners are attached once per holder and read getAdapterPosition() when clicked,
             * so a recycled holder always edits the row it currently shows.
             */
            public AutoEventViewHolder(View view) {
                super(view);
                this.timeText = (TextView) view.findViewById(R.id.tv_time);
                this.eventText = (TextView) view.findViewById(R.id.tv_event);

                this.timeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens at the current time unless the slot is enabled; a time
                        // picked but not yet saved is not enabled, so reopening it starts at the
                        // current time again.
                        Calendar proposedCalendar = Calendar.getInstance();
                        int hour = proposedCalendar.get(Calendar.HOUR_OF_DAY);
                        int minute = proposedCalendar.get(Calendar.MINUTE);

                        DeviceAction event = getAdapter().events.get(getAdapterPosition());
                        if (event != null && event.isEnabled()) {
                            proposedCalendar = Calendar.getInstance();
                            proposedCalendar.setTime(new Date(event.getTimestamp()));
                            hour = proposedCalendar.get(Calendar.HOUR_OF_DAY);
                            minute = proposedCalendar.get(Calendar.MINUTE);
                        }

                        TimePickerDialog timePickerDialog = new TimePickerDialog(
                                new ContextThemeWrapper(context, R.style.DialogTheme),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                                        // The date comes from the current clock and the hour and
                                        // minute from the picker; the seconds are cleared, so
                                        // events picked two minutes apart are two minutes apart.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        calendar.set(Calendar.MINUTE, minute);
                                        calendar.set(Calendar.SECOND, 0);
                                        calendar.set(Calendar.MILLISECOND, 0);
                                        String time = sdf.format(calendar.getTime());

                                        hasChanges = true;

                                        timeText.setText(time);
                                        // Only the timestamp changes; the slot's action is kept,
                                        // and saving treats the slot as complete once it also has
                                        // an action.
                                        getAdapter().events.get(getAdapterPosition()).setTimestamp(calendar.getTimeInMillis());
                                        getAdapter().notifyDataSetChanged();
                                    }
                                },
                                hour,
                                minute,
                                false);
                        timePickerDialog.show();
                    }
                });

                View.OnClickListener optionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The "none" option matches no case, so it leaves -1 and -1, which empties
                        // the event but keeps any picked time.
                        int action = -1;
                        int value = -1;
                        int buttonId = view.getId();
                        switch (buttonId) {
                            case R.id.id_auto_open:
                                action = 0;
                                value = 1;
                                break;

                            case R.id.id_auto_close:
                                action = 0;
                                value = 0;
                                break;

                            case R.id.id_auto_on:
                                action = 1;
                                value = 1;
                                break;

                            case R.id.id_auto_off:
                                action = 1;
                                value = 0;
                                break;
                        }

                        if (eventPickerDialog != null) {
                            eventPickerDialog.dismiss();
                        }

                        hasChanges = true;

                        DeviceAction deviceAction = getAdapter().events.get(getAdapterPosition());
                        deviceAction.setActionType(action);
                        deviceAction.setValue(value);
                        getAdapter().notifyDataSetChanged();
                    }
                };

                this.eventText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showEventPicker(optionListener);
                    }
                });
            }

            /**
             * Gives the inner listeners access to the enclosing adapter and its list.
             */
            final AutoEventsAdapter getAdapter() {
                return AutoEventsAdapter.this;
            }
        }

        List<DeviceAction> events;
        /**
         * saveChanges also uses this formatter for the time text stored in the cell data; the US
         * locale keeps output like "8:05 AM" the same whatever the device language.
         */
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        public AutoEventsAdapter(List<DeviceAction> deviceActions) {
            events = deviceActions;
        }

        @Override
        public void onBindViewHolder(AutoEventViewHolder holder, int position) {

            DeviceAction event = events.get(position);
            if (event.getTimestamp() != 0) {
                holder.timeText.setText(timeFormat.format(new Date(event.getTimestamp())));
            } else {
                holder.timeText.setText(R.string.pick_time);
            }

            if (event.getActionType() != -1) {
                holder.eventText.setText(getEventLabel(event));
            } else {
                holder.eventText.setText(R.string.choose_event);
            }
        }

        @Override
        public AutoEventsAdapter.AutoEventViewHolder onCreateViewHolder(ViewGroup parent,
                                                                        int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dv_list_item_set_auto_events, parent, false);
            return new AutoEventViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }
    }
}
