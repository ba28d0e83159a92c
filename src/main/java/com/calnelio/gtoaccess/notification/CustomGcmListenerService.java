/*
 * Receives Firebase push messages and token updates. The "message" entry of a data payload is
 * split on apostrophes, and its first part is taken as a device name and matched against the
 * devices of every site. If the message mentions "Light" or "Garage", that device's notification
 * setting decides whether MessageHandler shows it. A new token is stored in shared preferences,
 * then registration is marked incomplete and restarted through GcmRegistration.
 */
package com.calnelio.gtoaccess.notification;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.api.site.Profile;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;

import java.util.List;

public class CustomGcmListenerService extends FirebaseMessagingService {
    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
    }

    @Override
    public void onMessageReceived (RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Payloads without a non-empty "message" entry are ignored.
        if (remoteMessage.getData() != null && !TextUtils.isEmpty(remoteMessage.getData().get("message"))) {
            onMessageReceived(remoteMessage.getData().get("message"));
        }
    }

    @Override
    public void onNewToken (String token) {
        super.onNewToken(token);

        SharedPreferences sharedPreferences = GtoApplication.getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("prefs_push_token", token);
        // commit writes synchronously, so GcmRegistration.start, which reads prefs_push_token,
        // sees the new token.
        editor.commit();

        onTokenRefresh();
    }

    public static void onTokenRefresh() {
        // Registration is marked unsuccessful before restarting; GcmRegistration's status listener
        // sets it back to true when the server answers OK.
        GtoApplication.saveGcmRegistrationStatus(false);

        // Registration for push notifications
        GcmRegistration.start();
    }

    /**
     * Called when message is received.
     *
     * @param message
     *            Raw message.
     */
    public void onMessageReceived(String message) {
        Log.i("CustomGcmListener", "OnMessageReceied " + message);
        String[] strings = message.split("'");
        boolean allowPush = true;

        // Needs at least one apostrophe. Without one, or with only a trailing one ("Door'" splits
        // to a single part), no check runs and the push is allowed.
        if (strings.length >= 2) {
            String deviceName = strings[0];

            for (int i = 0; i < SiteManager.getInstance().getNumSites(); i++) {
                Site site = SiteManager.getInstance().getSite(i);

                if (site != null && site.getSiteConfiguration() != null) {
                    List<Profile> devices = site.getSiteConfiguration().getDevices();

                    if (devices != null && !devices.isEmpty()) {
                        for (int j = 0; j < devices.size(); j++) {
                            Profile device = devices.get(j);

                            // Every matching device across all sites is checked, and the last
                            // match decides. A message mentioning neither "Light" nor "Garage"
                            // keeps allowPush true, and "Light" is tested before "Garage".
                            if (device != null && device.getName() != null && deviceName.equals(device.getName())) {
                                if (message.contains("Light")) {
                                    allowPush = MessageHandler.getInstance().isDeviceNotificationOn(site, device.getGuid(), "Light");
                                } else if (message.contains("Garage")) {
                                    allowPush = MessageHandler.getInstance().isDeviceNotificationOn(site, device.getGuid(), "GDO");
                                }
                            }
                        }
                    }
                }
            }
        }

        if (allowPush) {
            MessageHandler.getInstance().sendNotification(message);
        }
    }
}
