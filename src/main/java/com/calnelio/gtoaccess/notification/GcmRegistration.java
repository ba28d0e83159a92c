package com.calnelio.gtoaccess.notification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import api.callback.DefaultDeviceListener;
import api.callback.ChannelRegistry;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;

/**
 * Sends the FCM token to the server for the logged-in user.
 */
public class GcmRegistration {
    /**
     * Main thread handler used to remove the status listener.
     */
    private static Handler handler;

    /**
     * The status listener receives the result of the token registration.
     */
    private static DefaultDeviceListener statusListener = new DefaultDeviceListener() {
        /**
         * Callback to inform client of the status of the registration.
         */
        @Override
        public void notificationRegistrationTokenStatus (String mobileDeviceId, String token, String status) {
            Log.d("GcmRegistration", "notificationRegistrationTokenStatus " + status);

            // Any status other than OK, including null, records registration as failed.
            if (status != null && status.equalsIgnoreCase("OK")) {
                // Token successfully registered
                GtoApplication.saveGcmRegistrationStatus(true);
            } else {
                GtoApplication.saveGcmRegistrationStatus(false);
            }

            // handler is assigned only in start, which runs before any registration that could
            // trigger this callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppChannelManager.getInstance().removeListener(statusListener);
                }
            });
        }
    };

    private GcmRegistration() {
    }

    private static void sendFcmToken(String fcmToken) {
        Log.d("GcmRegistration", "FCM Registration");
        Log.d("GcmRegistration", "FCM Registration Token received");

        // The FCM token has been received.
        // If we have a logged in user, then send for registration, otherwise do not.
        if (GtoApplication.getLoggedInEmail() != null && GtoApplication.getLoggedInPassword() != null) {
            // The listener is added before the request is sent, so the status reply is not missed.
            // Sending requires both email and password to be non-null.
            AppChannelManager.getInstance().addListener(statusListener);
            ChannelRegistry.getCmpProtocol().setNotificationRegistrationToken(fcmToken, "GCM");
            Log.d("GcmRegistration", "onPostExecute: logged in user, sending the FCM token");
        } else {
            // The user is not logged in, so cannot register fcm token.
            Log.d("GcmRegistration", "onPostExecute: No logged in user, do nothing with the FCM token");
        }
    }

    public static void start() {
        // Get any previous stored token.
        String previousToken = GtoApplication.getSharedPreferences().
            getString("prefs_push_token", null);

        handler = new Handler(Looper.getMainLooper());

        // Without a stored token, query it from Firebase.
        if (previousToken != null) {
               // A stored token is reused without asking Firebase again.
               sendFcmToken(previousToken);
        } else {
            Log.d("GcmRegistration", "Querying FCM token");

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    InstanceIdResult result = task.getResult();

                    // A null result sends nothing and leaves the registration status unchanged.
                    if (result != null) {
                        sendFcmToken(result.getToken());
                    }
                }
            });
        }
    }
}
