/*
 * Turns device event news into Android notifications. receivedNewsOfDeviceEvent compares an
 * announced sequence number with per-device state in EventHistoryStore and, three seconds later on
 * the main thread, requests history reports. eventHistoryListener handles reports: it advances and
 * saves the stored event number, then posts a notification built by HumanReadableEventReport when
 * the device's per-tag preference allows. A GDO open event also starts AutomaticEventsManager's
 * idle timer. Construction registers both listeners, getInstance hands out one lazily created
 * instance, and every send method posts to one channel named after the app.
 */
package com.calnelio.gtoaccess.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import api.callback.ChannelRegistry;
import api.callback.DefaultHistoryListener;
import api.callback.DeviceStateAdapter;
import api.callback.EventReportService.EventReport;
import app.api.site.Profile;

import com.calnelio.gtoaccess.activity.LaunchActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AutomaticEventsManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class MessageHandler extends Service {

    /**
     * INSTANCE is created the first time getInstance touches this class. JVM class initialization
     * makes that creation run once, even with concurrent callers.
     */
    private static class InstanceHolder {

        private final static MessageHandler INSTANCE = new MessageHandler();
    }


    /**
     * lastEventTime holds the highest event number handled so far, and lastEsn the last sequence
     * number announced through receivedNewsOfDeviceEvent. Both start at 0.
     */
    private static class EventState {
        public long lastEventTime;
        public long lastEsn;
    }


    /**
     * Keeps an EventState per device id in memory, backed by a SharedPreferences file whose keys
     * are device ids with long values. The constructor loads the file, so the application context
     * must be available when MessageHandler is built.
     */
    private class EventHistoryStore {

        private HashMap<String, EventState> eventMap = new LinkedHashMap<>();

        EventHistoryStore() {
            load();
        }

        /**
         * Clears the map and rebuilds it from every stored entry, keyed by device id.
         */
        private void load() {
            eventMap.clear();
            Context context = GtoApplication.getAppContext();
            SharedPreferences storage = context.getSharedPreferences("gto_event_history_hasmhmap", 0);
            HashMap<String, ?> eventMap = (HashMap<String, ?>) storage.getAll();
            Iterator<String> iter = eventMap.keySet().iterator();

            while (iter.hasNext()) {
                String deviceId = iter.next();
                EventState state = new EventState();
                state.lastEventTime = (long) eventMap.get(deviceId);
                state.lastEsn = (long) eventMap.get(deviceId);
                getEvents().put(deviceId, state);
            }
        }

        public HashMap<String, EventState> getEvents() {
            return eventMap;
        }

        /**
         * Writes lastEventTime for every device in the map. commit is synchronous, so the write
         * completes before the caller continues.
         */
        public void save() {
            Context context = GtoApplication.getAppContext();

            SharedPreferences storage = context.getSharedPreferences("gto_event_history_hasmhmap", 0);
            SharedPreferences.Editor editor = storage.edit();
            Iterator<String> iter = eventMap.keySet().iterator();
            while (iter.hasNext()) {
                String deviceId = iter.next();
                editor.putLong(deviceId, eventMap.get(deviceId).lastEventTime);
            }
            editor.commit();
        }
    }


    /**
     * deviceStateListener removes a device id from this list once a state report for it arrives.
     */
    final List<String> pendingDevices = new ArrayList<String>();
    /**
     * The send methods fill this lazily from GtoApplication.getAppContext.
     */
    private Context context;

    /**
     * Field initializers run before the constructor body registers the listeners, so history
     * callbacks find the map already loaded.
     */
    private EventHistoryStore eventHistory = new EventHistoryStore();
    private DefaultHistoryListener eventHistoryListener = new DefaultHistoryListener() {
        // Handles a batch of reports for one device. A site unknown to SiteManager drops the whole
        // batch without touching stored state. Each report numbered above the stored value
        // advances that value and is saved at once, so a later batch repeating it is skipped.
        @Override
        public void onHistory(final String site, final String device, List<EventReport> events) {
            boolean isSiteVisible = true;
            Log.d("MessageHandler", "receivedEventHistory: site: " + site + " device: " + device
                    + " doNotifications: " + isSiteVisible);

            Site siteDetails = SiteManager.getInstance().getSite(site);
            if (siteDetails == null) {
                Log.d("MessageHandler", "receivedEventHistory: site: " + site + " site data not available");
                return;
            }

            final EventState eventState = getEventState(device);

            // Reports are taken in list order. An older report that follows a newer one is
            // skipped, because the stored number has already passed it.
            for (final EventReport event : events) {
                // eventNumber is compared with lastEventTime, which here holds the last handled
                // event number, not a clock time.
                if (event.eventNumber > eventState.lastEventTime) {
                    eventState.lastEventTime = event.eventNumber;
                    eventHistory.save();

                    // The report's source is used as the sub-device tag: source "GDO" checks the
                    // preference stored under the device id plus "GDO".
                    boolean notifyForThisDeviceAndSubTag = isDeviceNotificationOn(siteDetails, device, event.source);
                    Log.d("MessageHandler", "receivedEventHistory: site: " + site + " device: " + device
                            + " subDev: " + event.source + " notifyForThisDeviceAndSubTag: " + notifyForThisDeviceAndSubTag);
                    if (notifyForThisDeviceAndSubTag) {
                        HumanReadableEventReport text = HumanReadableEventReport.getHumanReadableEventReport(GtoApplication.getAppContext(), siteDetails, event);
                        // The trim means an empty initiator from a non-state event leaves no
                        // trailing space.
                        sendNotification((text.devicePossessive + text.whatHappened + " " + text.initiator).trim());
                    }

                    // This runs whether or not a notification was shown, and it starts the idle
                    // timer for the report's own deviceId.
                    if (event.source.equals("GDO") && event.status.equals("E.OPEN")) {
                        AutomaticEventsManager manager = AutomaticEventsManager.getInstance();
                        manager.startIdleTimer(event.deviceId);
                    }
                }
            }
        }
    };

    /**
     * Any state report clears the device from pendingDevices, whatever its connection state.
     */
    private DeviceStateAdapter deviceStateListener = new DeviceStateAdapter() {
        @Override
        public void deviceState(String site, final String device, long timestamp, DeviceStateType connectionState,
                                HashMap<String, List<DeviceAttribute>> packets) {
            Log.d("MessageHandler", "deviceState: Device " + device);
            pendingDevices.remove(device);
        }
    };

    private Bitmap notificationIcon;

    public MessageHandler() {
        ChannelRegistry.getErpProtocol().addHistoryListener(eventHistoryListener);
        AccessControlManager.getInstance().addListener(deviceStateListener, false);

        AccessControlManager mgr = AccessControlManager.getInstance();
        SiteManager siteManager = SiteManager.getInstance();

        Date currentTimestamp = new Date(System.currentTimeMillis());
    }

    /**
     * Returns the stored state, creating and inserting a zeroed one on first use so callers can
     * update it in place. A new entry reaches storage only at the next save.
     */
    private EventState getEventState(String deviceId) {
        EventState state = eventHistory.getEvents().get(deviceId);
        if (state == null) {
            state = new EventState();
            eventHistory.getEvents().put(deviceId, state);
        }
        return state;
    }

    public static MessageHandler getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returns true when a sub-device of the home device matches subDeviceTag, ignoring case, and
     * its preference in "NOTIFICATIONS_SHARED_LOCATION" is on. Tags come from splitting the
     * device's primary data, and a missing site, device or cell data counts as off. Only LIGHT and
     * GDO have preferences, stored under deviceId plus the tag and defaulting to true, so any
     * other tag gives false.
     */
    public boolean isDeviceNotificationOn(Site site, final String deviceId, String subDeviceTag) {
        if (site == null)
            return false;

        Profile cell = site.getHomeDevice(deviceId);

        if (cell == null)
            return false;
        List<String> subDeviceTagList = ChannelRegistry.getAcpProtocol().splitDeviceConfig(cell.getPrimaryData());
        for (int i = 0; i < subDeviceTagList.size(); ++i) {
            final CellData cellData = site.getCellData(deviceId, subDeviceTagList.get(i));
            if (cellData == null)
                continue;

            if (subDeviceTag == null || subDeviceTag.equalsIgnoreCase(cellData.getSubDeviceTag())) {
                Context app = GtoApplication.getAppContext();
                SharedPreferences prefs = app.getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", 0);
                boolean notification=false;
                if(subDeviceTag.equalsIgnoreCase("LIGHT")){
                    notification = prefs.getBoolean(deviceId+"LIGHT", true);
                }else if(subDeviceTag.equalsIgnoreCase("GDO")){
                    notification = prefs.getBoolean(deviceId+"GDO", true);
                }

                if (notification)
                    return true;
            }
        }

        return false;
    }

    /**
     * A null site or device, or an esn of 0, is ignored. The number of reports to request is esn
     * minus the last announced esn, or 1 when none was announced, clamped to 0..75. For example,
     * lastEsn 10 and esn 14 request 4, a jump from 100 to 300 requests 75, and a first
     * announcement requests 1.
     */
    public void receivedNewsOfDeviceEvent(final String site, final String device, long esn) {


        if (site != null && device != null && esn != 0) {
            Log.d("MessageHandler", "receivedNewsOfDeviceEvent: Site: " + site + " Device: " + device + " ESN: " + esn);
            EventState state = getEventState(device);
            // esn is compared with the last handled event number from history, not with lastEsn.
            if (esn > state.lastEventTime) {
                long reportsToFetch = ((state.lastEsn != 0) ? esn - state.lastEsn : 1);
                if (reportsToFetch < 0) {
                    reportsToFetch = 0;
                }
                if (reportsToFetch > 75) {
                    reportsToFetch = 75;
                }
                // lastEsn is updated even when nothing is requested, so the next count is measured
                // from this announcement.
                state.lastEsn = esn;
                if (reportsToFetch > 0) {
                    final int requestCount = (int) reportsToFetch;
                    // requestHistory runs on the main thread 3000 ms later with the clamped count.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MessageHandler", "receivedNewsOfDeviceEvent: Requesting " + requestCount + " event reports");
                            ChannelRegistry.getErpProtocol().requestHistory(site, device, requestCount);
                        }
                    }, 3000);
                }
            } else {
                Log.d("MessageHandler", "receivedNewsOfDeviceEvent: Not newer, ignoring");
            }
        }

    }


    /**
     * Shows a high-priority notification with two buttons that broadcast to
     * UserInputNotificationReceiver. The first is labelled OPEN or CLOSE, chosen by a
     * case-insensitive match on the exact question text in msg. The second is labelled DISMISS.
     * Any other msg gives the first button an empty label and an empty intent action.
     */
    public void sendHeadsUpNotification(final String deviceId, String msg) {

        if (context == null) {
            context = GtoApplication.getAppContext();
        }

        String action = "";
        if (msg.equalsIgnoreCase("Do you want to open the door?")) {
            action = "OPEN";
        } else if (msg.equalsIgnoreCase("Do you want to close the door?")) {
            action = "CLOSE";
        }

        String dismiss = "DISMISS";

        // The DEVICE_ID extra carries deviceId to the receiver; the dismiss intent built below has
        // no extra.
        Intent intent = new Intent(context, UserInputNotificationReceiver.class);
        intent.setAction(action);
        intent.putExtra("DEVICE_ID", deviceId);

        // The action broadcast uses a fresh request code per call, so each notification keeps its
        // own DEVICE_ID extra. The dismiss broadcast uses request code 0 with FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                GtoApplication.getUniqueNotificationID(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        intent = new Intent(context, UserInputNotificationReceiver.class);
        intent.setAction(dismiss);
        PendingIntent pendingIntentCancel = PendingIntent.getBroadcast(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The bitmap is decoded once and then reused by all three send methods.
        if (this.notificationIcon == null) {
            this.notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }


        String appName = context.getString(R.string.app_name);
        // The channel id is the app name plus "_channel". Every send method builds the same id, so
        // all their notifications share one channel and its user settings.
        String sid = appName + "_channel";

        //if user device is greater than or equal to oreo then use NotificationChannel.
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(sid, appName, importance);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Action actionOpenorClose = new NotificationCompat.Action.Builder(R.drawable.icon,
                action, pendingIntent).build();

        NotificationCompat.Action actionCancel = new NotificationCompat.Action.Builder(R.drawable.icon,
                dismiss, pendingIntentCancel).build();


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, sid);
        mBuilder.setSmallIcon(R.drawable.ic_notification_small);
        mBuilder.setLargeIcon(this.notificationIcon);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setSound(soundUri);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // DEFAULT_ALL with PRIORITY_HIGH lets the notification appear as a heads-up on devices
        // before Android O. setOnlyAlertOnce keeps later updates under the same ID silent.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.addAction(actionOpenorClose);
        mBuilder.addAction(actionCancel);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(context.getString(R.string.app_name));
        style.addLine(msg);
        mBuilder.setStyle(style);

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset settings the user has
            // changed.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Builds the notification and issues it.
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), mBuilder.build());

    }

    /**
     * Posts a plain notification showing msg; tapping it opens LaunchActivity in a new, cleared
     * task. The content intent is FLAG_ONE_SHOT, so it can be sent only once.
     */
    public void sendNotification(String msg) {

        if (context == null) {
            context = GtoApplication.getAppContext();
        }

        Intent launchIntent = new Intent(context, LaunchActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                GtoApplication.getUniqueNotificationID(), launchIntent, PendingIntent.FLAG_ONE_SHOT);

        if (this.notificationIcon == null) {
            this.notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        String appName = context.getString(R.string.app_name);
        String sid = appName + "_channel";

        //if user device is greater than or equal to oreo then use NotificationChannel.
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(sid, appName, importance);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, sid);
        mBuilder.setSmallIcon(R.drawable.ic_notification_small);
        mBuilder.setLargeIcon(this.notificationIcon);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(soundUri);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(context.getString(R.string.app_name));
        style.addLine(msg);

        mBuilder.setStyle(style);

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Builds the notification and issues it.
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), mBuilder.build());

    }

    /**
     * Posts one notification for several messages: the first message is the collapsed text, and
     * every message becomes a line of the expanded inbox view. list must hold at least one
     * element, because list.get(0) throws on an empty list. Unlike the single-message version, its
     * launch intent uses request code 0.
     */
    public void sendNotification(List<String> list) {

        if (context == null) {
            context = GtoApplication.getAppContext();
        }

        Intent launchIntent = new Intent(context, LaunchActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, launchIntent, PendingIntent.FLAG_ONE_SHOT);

        if (this.notificationIcon == null) {
            this.notificationIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        String appName = context.getString(R.string.app_name);
        String sid = appName + "_channel";

        //if user device is greater than or equal to oreo then use NotificationChannel.
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(sid, appName, importance);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, sid);
        mBuilder.setSmallIcon(R.drawable.ic_notification_small);
        mBuilder.setLargeIcon(this.notificationIcon);
        mBuilder.setContentTitle(context.getString(R.string.app_name));
        mBuilder.setContentText(list.get(0));
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(soundUri);
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setContentIntent(pendingIntent);

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setBigContentTitle(context.getString(R.string.app_name));

        for (String s : list) {
            style.addLine(s);
        }

        mBuilder.setStyle(style);

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Builds the notification and issues it.
        notificationManager.notify(GtoApplication.getUniqueNotificationID(), mBuilder.build());

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

}
