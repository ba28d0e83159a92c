/*
 * Drives a two-step setup for one of two request types given in the launch extras: geo triggers or
 * automatic timings. SiteDeviceListFragment is shown first. When a site is picked, the matching
 * setup fragment is pushed under the shared tag "tag_setup_notifications_fragment". Back is only
 * allowed once that fragment's saveChanges agrees. The location permission result for request code
 * 2 is passed on to the geofence fragment.
 */
package com.calnelio.gtoaccess.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.fragment.autoevents.SetupAutoTimingsFragment;
import com.calnelio.gtoaccess.fragment.autoevents.SetupGeofenceFragment;
import com.calnelio.gtoaccess.fragment.autoevents.SiteDeviceListFragment;
import com.linearproaccess.smartcontrol.R;

public class SetupNotificationsActivity extends FragmentActivity implements
        SiteDeviceListFragment.OnFragmentInteractionListener, SetupGeofenceFragment.FragmentInteractionListener,
        SetupAutoTimingsFragment.OnFragmentInteractionListener {

    private TextView titleView;

    /**
     * Read from the REQUEST_TYPE extra. It stays 0 when the extra is missing, which leaves the
     * title unset and makes site selection do nothing.
     */
    public int requestType = 0;
    /**
     * Set only in onSiteDeviceListFragmentInteraction, so it holds the last setup fragment pushed
     * by this activity instance.
     */
    private Fragment currentFragment;
    public static final String REQUEST_TYPE = "request_type";
    public static final int REQ_GEO_TRIGGER = 1;
    public static final int REQ_AUTO_TIMING = 2;

    /**
     * Finds the setup fragment by its shared tag and lets it save. A false result from saveChanges
     * keeps the user on the screen. With no setup fragment shown, for example on the site list,
     * leaving is always allowed.
     */
    private boolean isLeaveAllowed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                "tag_setup_notifications_fragment");
        if (fragment == null)
            return true;
        if (fragment instanceof SetupGeofenceFragment) {
            return ((SetupGeofenceFragment) fragment).saveChanges();
        } else if (fragment instanceof SetupAutoTimingsFragment) {
            return ((SetupAutoTimingsFragment) fragment).saveChanges();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d("SetupNotificationsActvy", "onBackPressed");
        // The default back is skipped while the setup fragment refuses to leave.
        if (isLeaveAllowed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SetupNotificationsActvy", "onCreate");

        setContentView(R.layout.activity_setup_notifications);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(REQUEST_TYPE)) {
            requestType = bundle.getInt(REQUEST_TYPE);
        }

        titleView = (TextView) findViewById(R.id.lbl_title);
        switch (requestType) {
            case REQ_GEO_TRIGGER:
                titleView.setText(getString(R.string.setup_geo_triggers));
                break;
            case REQ_AUTO_TIMING:
                titleView.setText(getString(R.string.setup_auto_timing));
                break;
            default:
                break;
        }

        final View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The site list is the root and is not on the back stack, so back from it finishes the
        // activity.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            Fragment fragment = SiteDeviceListFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.add(R.id.rl_fragment_container, fragment, "tag_site_device_list_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Switches the header between the custom-notification title and the general setup title.
     */
    public void onCustomNotificationsFragmentInteraction(boolean title) {
        if (title) {
            titleView.setText(R.string.create_custom_notification);
        } else {
            titleView.setText(R.string.setup_notifications);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SetupNotificationsActvy", "onDestroy");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 2 is the location request. Only a grant with a geofence fragment shown
            // opens device location; a denial is only logged.
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("SetupNotificationsActvy",
                            "Location Permission Granted");
                    if (currentFragment != null
                            && currentFragment instanceof SetupGeofenceFragment) {
                        ((SetupGeofenceFragment) currentFragment)
                                .openLocateDevice();
                    }
                } else {
                    Log.d("SetupNotificationsActvy",
                            "Location Permission Denied");
                }
                return;
            }
        }
    }

    @Override
    public void onSiteDeviceListFragmentInteraction(String siteId, String siteName) {

        // Picks the setup fragment for the request type. An unknown type returns before any
        // transaction starts.
        switch (requestType) {
            case REQ_GEO_TRIGGER:
                currentFragment = SetupGeofenceFragment.newInstance(siteId,
                        siteName);
                break;
            case REQ_AUTO_TIMING:
                currentFragment = SetupAutoTimingsFragment.newInstance(siteId,
                        siteName);
                break;
            default:
                return;
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        currentFragment.setRetainInstance(true);
        // Both setup fragments share one tag, which is the tag isLeaveAllowed looks up. Adding the
        // transaction to the back stack means back returns to the site list.
        fragmentTransaction.replace(R.id.rl_fragment_container, currentFragment, "tag_setup_notifications_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void onSetupAutomaticTimingFragmentInteraction(String siteId,
            String siteName, boolean listChanged) {

    }

    public void onSetupGeoTriggerFragment(String siteId, String siteName,
            boolean teste) {

    }
}
