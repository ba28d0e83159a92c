/*
 * Handles the buttons on the app's door notifications. Every broadcast first clears all of the
 * app's notifications. OPEN and CLOSE then post a progress message, send the matching Open or
 * Close command through the ACP protocol for the device id in the DEVICE_ID extra, and log an
 * analytics event. DISMISS only posts a message, and any other action does nothing after the
 * clearing.
 */
package com.calnelio.gtoaccess.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import api.callback.AcpHandler;
import api.callback.ChannelRegistry;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.util.FirebaseHelper;

public class UserInputNotificationReceiver extends BroadcastReceiver {
    /**
     * Filled from the application context the first time notifications are cancelled; the context
     * passed to onReceive is never stored here.
     */
    private Context context;

    private void cancelAllNotifications() {
        Log.d("NotificationBroadCast", "cancelNotification: REMOVING HEADS UP NOTIFICATION");
        if (context == null) {
            context = GtoApplication.getAppContext();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the heads-up prompt.
        notificationManager.cancelAll();
    }

    private void logGeofenceEvent(String action) {
        // Creating Bundle with userID info as log event parameter for firebase
        Bundle firebaseParams = new Bundle();
        firebaseParams.putString("User_ID", GtoApplication.getLoggedInUserId());

        // OPEN, in any letter case, logs the open event with the user id bundle; every other
        // action logs the close event with no parameters.
        if (action.toString().equalsIgnoreCase("OPEN")) {
            FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_open_geofence", firebaseParams);
        } else {
            FirebaseHelper.logEvent(GtoApplication.getAppContext(), "door_close_geofence");
        }
    }

    private void handleDoorAction(String deviceId, String action) {
        // Matching ignores case. An action that is neither OPEN nor CLOSE sends no command but
        // still reaches logGeofenceEvent and is logged as a close.
        if (action.equalsIgnoreCase("OPEN")) {
            MessageHandler.getInstance().sendNotification("Attempting to open your door");
            ChannelRegistry.getAcpProtocol().operateDevice(deviceId, "GDO", AcpHandler.DeviceAction.Open, 0);
        } else if (action.equalsIgnoreCase("CLOSE")) {
            MessageHandler.getInstance().sendNotification("Attempting to close your door");
            ChannelRegistry.getAcpProtocol().operateDevice(deviceId, "GDO", AcpHandler.DeviceAction.Close, 0);
        }

        logGeofenceEvent(action);
    }

    private void openDoor(String deviceId) {
        MessageHandler.getInstance().sendNotification("Attempting to open your door");
        ChannelRegistry.getAcpProtocol().operateDevice(deviceId, "GDO", AcpHandler.DeviceAction.Open, 0);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the switch so the prompt disappears whichever button was pressed, DISMISS
        // included.
        cancelAllNotifications();

        // Cases match case-sensitively here, and the action string itself is passed on as the door
        // action.
        switch (intent.getAction()) {
            case "OPEN":
                Log.d("NotificationBroadCast", "GET ACTION = OPEN");
                handleDoorAction(intent.getStringExtra("DEVICE_ID"), intent.getAction());
                break;
            case "DISMISS":
                Log.d("NotificationBroadCast", "GET ACTION = DISMISS");
                MessageHandler.getInstance().sendNotification("Dismissed opening your door");
                break;
            case "CLOSE":
                Log.d("NotificationBroadCast", "onReceive: GET ACTION = CLOSE");
                handleDoorAction(intent.getStringExtra("DEVICE_ID"), intent.getAction());
                break;
        }
    }
}
