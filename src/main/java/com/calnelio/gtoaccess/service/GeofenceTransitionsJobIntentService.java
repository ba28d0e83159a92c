/*
 * Turns geofence transitions into prompts about opening or closing a door. Each enqueued intent is
 * queued, a channel listener is registered, and saved credentials are handed to the CMP protocol.
 * When the backend welcomes the user, the queue is drained through handleGeofencingEvent. For
 * every triggering fence, that method reads the fence's saved preferences, registers a one-shot
 * device state listener and asks the matching device to refresh. When that device's state arrives,
 * a heads-up notification is posted if the door is not already in the target state. The
 * geofenceIntent field carries each intent into handleGeofencingEvent.
 */
package com.calnelio.gtoaccess.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;

import api.callback.AcpHandler;
import api.callback.ChannelRegistry;
import api.callback.DefaultDeviceListener;
import api.callback.DeviceListener;
import api.callback.DeviceStateAdapter;

import app.device.Device;
import app.device.MultiDevice;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.debug.GtoLog;
import com.calnelio.gtoaccess.manager.AccessControlManager;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.notification.MessageHandler;
import com.linearproaccess.smartcontrol.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceTransitionsJobIntentService extends JobIntentService {

    /**
     * Overwritten for each fence in the loop, so it holds only the most recent listener; each
     * listener removes itself through this, not through this field.
     */
    private DeviceStateAdapter deviceStateListener;

    private String geofenceId;

    /**
     * Rewritten for every fence; the device state callback reads final copies taken in the loop,
     * not these fields.
     */
    private boolean onArrive;
    private boolean onExit;
    private boolean askWhenActivating;

    /**
     * Acts as the implicit argument of handleGeofencingEvent, so it must be set before each call.
     */
    private Intent geofenceIntent = null;

    /**
     * Intents wait here until the backend welcome arrives; poll removes each one, so it is handled
     * once.
     */
    private final Queue<Intent> pendingIntents = new ConcurrentLinkedQueue<>();

    private DefaultDeviceListener channelListener = new DefaultDeviceListener() {
        // On disconnect the listener unregisters, but queued intents stay and are drained after
        // the next onHandleWork registers it again and a welcome arrives.
        @Override
        public void goodbye(DeviceListener.DisconnectReason reason) {
            AppChannelManager.getInstance().removeListener(channelListener);
        }

        @Override
        public void userWelcomedToBackend(String siteOwnerUserId, String groupCode, boolean isBackendComOkay, List<String> deviceGuidListWithLocalData, List<String> localDevicesBeingEdited, List<Long> localDevicesBeingEditedTimestamps) {

            // Unregistering first means one welcome drains the queue only once.
            AppChannelManager.getInstance().removeListener(channelListener);

            // The assignment inside the condition sets the field that handleGeofencingEvent reads.
            while ((geofenceIntent = pendingIntents.poll()) != null) {
                handleGeofencingEvent();
            }
            GtoLog.writeToFile("userWelcomedToBackend from JobIntentService");
        }
    };

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService expects the same job id for every enqueue of the same service class.
        JobIntentService.enqueueWork(context, GeofenceTransitionsJobIntentService.class, 575, intent);
    }

    /**
     * Returns 1 if the door is open, 0 if not, and -1 if propMap is null or empty, has no GDO key
     * (any case), or holds no Open_B attribute. For example {"gdo": [Open_B=true]} gives 1; the
     * first Open_B found decides the result.
     */
    private int getGdoStatus(HashMap<String, List<AcpHandler.DeviceAttribute>> propMap) {
        int status = -1;
        if (propMap != null && propMap.size() > 0) {

            for (Map.Entry<String, List<AcpHandler.DeviceAttribute>> entry : propMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("GDO")) {
                    List<AcpHandler.DeviceAttribute> attributes = entry.getValue();

                    if (attributes != null) {
                        for (AcpHandler.DeviceAttribute attr : attributes) {

                            switch (attr.getAttributeName()) {
                                case Open_B:
                                    status = ((Boolean) attr.getValue()) ? 1 : 0;
                                    Log.i("GeofenceReceiver", " status is " + (status == 1));
                                    return status;
                            }
                        }
                    }
                }
            }

        }

        return status;
    }

    /**
     * Returns false when either saved value is missing, so onHandleWork can unregister the welcome
     * listener; on true, the work continues in that listener's callback.
     */
    private boolean loginWithSavedCredentials() {
        SharedPreferences sharedPref = getApplication().getSharedPreferences("gto_shared_preferences", Context.MODE_PRIVATE);

        String username = sharedPref.getString("prefs_key_logged_in_eamil", null);
        String password = sharedPref.getString("prefs_key_logged_in_password", null);
        if (username != null && password != null) {
            ChannelRegistry.getCmpProtocol().setLoggedInUser(username, password);
        } else {
            return false;
        }

        return true;
    }

    private void handleGeofencingEvent() {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(geofenceIntent);
        GtoLog.writeToFile("GeofenceTransitionsJIS onReceive: geofencingEvent received " + geofencingEvent.getTriggeringGeofences());


        // Report an error carried by the geofencing event
        if (geofencingEvent.hasError()) {
            String errorMessage = "";
            int errorCode = geofencingEvent.getErrorCode();

            // Default text for any error code not listed below.
            errorMessage = getApplicationContext().getString(R.string.geofence_unknown_geofence_error);

            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    errorMessage = getApplicationContext().getString(R.string.geofence_unavailable_error);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    errorMessage = getApplicationContext().getString(R.string.geofence_too_many_fences_error);
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    errorMessage = getApplicationContext().getString(R.string.geofence_too_many_pending_intents_error);
                    break;
            }

            GtoLog.writeToFile("GeofenceTransitionsJIS GeofenceReceive error = " + errorMessage);
            // Returns without clearing geofenceIntent; the drain loop overwrites it on the next
            // poll.
            return;
        }

        int transitionType = geofencingEvent.getGeofenceTransition();

        List<Geofence> fences = geofencingEvent.getTriggeringGeofences();

        // Keys are the fence request id with a suffix, e.g. fence "abc" reads "abcGDO_ON_ARRIVE";
        // any missing key counts as false.
        SharedPreferences gtoPrefs = getApplicationContext().getSharedPreferences("NOTIFICATIONS_SHARED_LOCATION", Context.MODE_PRIVATE);

        for (Geofence fence : fences) {

            geofenceId = fence.getRequestId();
            final String fenceId = geofenceId;

            onArrive = gtoPrefs.getBoolean(geofenceId + "GDO_ON_ARRIVE", false);
            onExit = gtoPrefs.getBoolean(geofenceId + "GDO_ON_EXIT", false);
            askWhenActivating = gtoPrefs.getBoolean(geofenceId + "GDO_ASK_WHEN_ACTIVATING", false);
            final boolean fenceOnArrive = onArrive;
            final boolean fenceOnExit = onExit;
            final boolean fenceAsk = askWhenActivating;

            Bundle firebaseParams = new Bundle();
            firebaseParams.putString("User_ID", GtoApplication.getLoggedInUserId());

            // One listener per fence. It ignores states of other devices (the ids are compared
            // ignoring case) and removes itself on the first matching state, so it acts once.
            deviceStateListener = new DeviceStateAdapter() {
                @Override
                public void deviceState(String scopeId, String deviceId, long sequence, AcpHandler.DeviceStateType type, HashMap<String, List<AcpHandler.DeviceAttribute>> propMap) {
                    super.deviceState(scopeId, deviceId, sequence, type, propMap);

                    if (!fenceId.equalsIgnoreCase(deviceId)) {
                        return;
                    }

                    if (deviceStateListener != null) {
                        AccessControlManager.getInstance().removeListener(this);
                    }

                    int status = getGdoStatus(propMap);

                    // On entry the prompt needs both ask and on-arrive set and the door not known
                    // to be open (-1 or 0). On exit it needs on-exit and ask set and the door open
                    // or unknown (1 or -1).
                    if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                        if (fenceAsk && fenceOnArrive) {
                            switch (status) {
                                case -1:
                                case 0:
                                    MessageHandler.getInstance().sendHeadsUpNotification(fenceId, "Do you want to open the door?");
                                    break;
                                case 1:
                                    break;
                            }
                        }
                    } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        if (fenceOnExit && fenceAsk) {

                            switch (status) {
                                case -1:
                                case 1:
                                    MessageHandler.getInstance().sendHeadsUpNotification(fenceId, "Do you want to close the door?");
                                    break;
                                case 0:
                                    break;
                            }
                        }
                    } else {
                        // Log the error.
                        GtoLog.writeToFile("GeofenceTransitionsJIS " + getApplicationContext().getString(R.string.geofence_invalid_transition_type, transitionType));
                    }
                }
            };

            // Registered before the refresh request so a state sent in reply to it can reach the
            // listener.
            AccessControlManager.getInstance().addListener(deviceStateListener, false);

            // The fence request id doubles as the device id. Only a MultiDevice is asked to
            // refresh; otherwise the listener waits for any later state of that device.
            Device device = Device.findDevice(geofenceId);
            if (device instanceof MultiDevice) {
                MultiDevice md = (MultiDevice) device;
                md.requestRefresh();
            }
        }

        // Nullify intent
        geofenceIntent = null;
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // Queue first, then listen, then log in. If login fails the listener is removed, but the
        // intent stays queued for a later welcome.
        pendingIntents.add(intent);

        AppChannelManager.getInstance().addListener(channelListener);

        if (!loginWithSavedCredentials()) {
            AppChannelManager.getInstance().removeListener(channelListener);
            GtoLog.writeToFile("Log in failed from JobIntentService");
        }
    }


}
