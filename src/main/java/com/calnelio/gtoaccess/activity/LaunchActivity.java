package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import api.callback.DefaultDeviceListener;
import api.callback.DeviceListener;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.notification.GcmRegistration;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

/**
 * Splash Activity: logs in with known credentials or redirects to the Welcome page.
 */
public class LaunchActivity
        extends FragmentActivity {

    /**
     * The login started from onResume counts as attempt 1. Only ever incremented, so a later
     * resume continues from the current count.
     */
    private int loginAttempts = 1;

    private Handler handler = new Handler();

    // Runnables used when automatic log in is not successful and the user is redirected to Welcome page
    private Runnable loginRetryTask = new Runnable() {

        @Override
        public void run() {

            ++loginAttempts;

            // First retry: 30 seconds. Any other: 2 * previous delay
            int logInDelay = 15 * 1000;

            // A false return from loginWithKnownCredentials sends the user to Welcome at once, the
            // same as passing three attempts.
            if (loginAttempts <= 3 && GtoApplication.loginWithKnownCredentials()) {

                Log.d("LaunchActivity", "Log in attempt: " + loginAttempts);

                // Set the next delay
                logInDelay *= (loginAttempts - 1) * 2;
                // Timeline without any backend answer: first run 15 s after resume, then 15000 * 2
                // = 30 s and 15000 * 4 = 60 s later. The run at attempt 4 opens Welcome about 105
                // s after resume.
                handler.postDelayed(loginRetryTask, logInDelay);

            } else {

                Log.d("LaunchActivity", "Unable to login: go to Welcome page");
                gotoWelcomePage();
            }
        }
    };
    private Runnable welcomeTask = new Runnable() {

        @Override
        public void run() {
            gotoWelcomePage();
        }
    };

    /**
     * Handles signals from backend - accepting/rejecting current user information
     */
    private DefaultDeviceListener channelListener = new DefaultDeviceListener() {

        @Override
        public void backendChannelStateChanged(DeviceListener.ChannelState channelState,
                final String label) {

            // Cancel resending log in
            handler.removeCallbacks(loginRetryTask);

            // Retries are cancelled above even when finishing, so no stale retry fires after the
            // activity is gone.
            if (isFinishing()) {
                Log.d("LaunchActivity", "The activity is not there any more");
                return;
            }
            switch (channelState) {
                case Open:
                    // Open alone does not navigate, and retries are already cancelled. Navigation
                    // waits for userWelcomedToBackend.
                    Log.d("LaunchActivity", "backendChannelStateChanged reports back channel is now Open. Waiting for welcome.");
                    break;
                case Closed:
                    // Falling through since this parallels Rejected for our purposes
                case Rejected:
                    // UI work is posted to the main thread, whatever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            GtoApplication.logout();
                            // Go to Welcome page.
                            gotoWelcomePage();
                        }
                    });
                    break;
                case Unreachable:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)findViewById(R.id.tv_error)).setText(R.string.connection_timeout);
                            findViewById(R.id.iv_warning).setVisibility(View.VISIBLE);
                        }
                    });
                    break;
            }
        }

        @Override
        public void userWelcomedToBackend(String sessionId, final String userId, boolean createdNewUser, final List<String> installerDeviceGuids,
                List<String> base64SitePicturesList, List<Long> siteLocationTimestampList) {

            // Cancel resending log in
            handler.removeCallbacks(loginRetryTask);

            if (isFinishing()) {

                Log.d("LaunchActivity", "The activity is not there any more");
                return;
            }

            // Check if logged in user was changed.
            final boolean userChanged = !userId.equalsIgnoreCase(GtoApplication.getLoggedInUserId());

            // With fingerprint login enabled, open the welcome page
            if (GtoApplication.getFingerprint()) {
                // With fingerprint login, even a valid session ends at Welcome or release notes,
                // never the landing page.
                gotoWelcomePage();
                return;
            }

            // User ids are compared case-insensitively. A differing id leads to Welcome instead of
            // the landing page.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The back channel is open and the user is logged in: initiate the GCM registration.
                    GcmRegistration.start();

                    if (userChanged) {

                        // The Welcome message indicates that the session has a different userId than the
                        // current persisted userId. Go to Welcome page and start over.
                        Log.d("LaunchActivity", "-- User changed: this should not happen. Go to Welcome page");
                        gotoWelcomePage();
                    } else {
                        Log.d("LaunchActivity", "-- Same user --");
                        gotoLandingPage();
                    }
                }
            });
        }
    };

    /**
     * If the server has changed, applies server configuration.
     */
    private void applyServerChange() {

        Intent intent = getIntent();

        if (intent != null) {

            boolean serverChanged = intent.getBooleanExtra(DeveloperOptionsActivity.SERVER_CHANGED, false);

            if (serverChanged) {
                // Runs from onCreate, before onResume starts any login, so the first attempt
                // already targets the newly selected backend. The saved option must index
                // getServerUrls().
                GtoApplication.setBackendConnectionInfoAndDeviceId(DeveloperOptionsActivity.getServerUrls()[GtoApplication.getServerOption()]);
            }
        }
    }

    private void gotoLandingPage() {

        // Set isLoggedIn to true as soon as possible after authentication.
        GtoApplication.setIsLoggedIn(true);

        // The landing device is the first favourited device of the first site that has favourites.
        SiteManager siteManager = SiteManager.getInstance();
        String siteId = siteManager.getFirstSiteWithFavoritedDevices(null);
        String deviceId = null;

        if (siteId != null) {

            // site with favorited device found. Get device Id
            List<HomeDeviceLocalData> favoritedDevices = DeviceManager.getInstance()
                    .getFavoriteHomeDevice(siteId);

            if(favoritedDevices.size() > 0) {
                deviceId = favoritedDevices.get(0).getGuid();
            }
        }

        // Release notes take precedence over both landing screens.
        if(GtoApplication.compareVerisonNumbers()) {
            Intent intent = new Intent(this, ReleaseNotesActivity.class);
            startActivity(intent);
        }
        else if (!TextUtils.isEmpty(siteId) && !TextUtils.isEmpty(deviceId)) {
            // Opened only when both ids are non-empty; otherwise NavigationActivity is shown.
            Intent intent = new Intent(this, DeviceViewActivity.class);
            intent.putExtra("site_id", siteId);
            intent.putExtra("device_id", deviceId);
            intent.putExtra("landing_page", true);
            Log.d("LaunchActivity", "gotoLandingPage: start DeviceViewActivity");
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Log.d("LaunchActivity", "gotoLandingPage: start NavigationActivity");
            startActivity(intent);
        }
        // Every path finishes, so the splash screen is not left on the back stack.
        finish();
    }

    private void gotoWelcomePage() {

        Log.d("LaunchActivity", "gotoWelcomePage: start WelcomeActivity");

        // Release notes replace Welcome when compareVerisonNumbers returns true.
        if(!GtoApplication.compareVerisonNumbers()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, ReleaseNotesActivity.class);
            startActivity(intent);
        }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("LaunchActivity", "onCreate");

        setContentView(R.layout.activity_launch);

        applyServerChange();
    }

    @Override
    protected void onDestroy() {

        Log.d("LaunchActivity", "onDestroy");

        handler.removeCallbacks(loginRetryTask);

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        Log.d("LaunchActivity", "onPause");

        // The listener and scheduled tasks are dropped while paused, so nothing navigates from the
        // background. onResume re-adds the listener and schedules again.
        AppChannelManager.getInstance().removeListener(channelListener);

        // Cancel scheduled log in
        handler.removeCallbacks(loginRetryTask);
        handler.removeCallbacks(welcomeTask);

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        Log.d("LaunchActivity", "onResume");

        AppChannelManager.getInstance().addListener(channelListener, false);

        // Auto-login needs both conditions; otherwise Welcome opens after 1 s.
        if (GtoApplication.skipLoginScreen() && GtoApplication.loginWithKnownCredentials()) {

            // Attempt to log in with known credentials. If more than 3 attempts or not valid credentials - go to Welcome page
            Log.d("LaunchActivity", "Log in from background...");
            Log.d("LaunchActivity", "Log in attempt: " + loginAttempts);
            Log.d("LaunchActivity", "Log in email: " + GtoApplication.getLoggedInEmail());

            // This delay is a timeout: if no channel callback cancels it within 15 s, the retry
            // task calls loginWithKnownCredentials again.
            handler.postDelayed(loginRetryTask, 15 * 1000);

        } else {
            Log.d("LaunchActivity", "Go to Welcome page");
            // Schedule gotoWelcomePage
            handler.postDelayed(welcomeTask, 1 * 1000);
        }
    }

}
