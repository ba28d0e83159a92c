/*
 * Hosts the network management screens in one fragment container and switches between them as the
 * fragments report back. It starts with the network list, pushes the update-network or
 * update-location screen onto the back stack when an entry is chosen, and pops back with a toast
 * when that screen reports completion. isVisible, set in onResume and cleared in onPause, makes
 * these callbacks do nothing while the activity is paused. The title follows the screen number the
 * fragments report and is saved across rotation.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.fragment.managenetworks.ManageNetworksFragment;
import com.calnelio.gtoaccess.fragment.managenetworks.UpdateLocationFragment;
import com.calnelio.gtoaccess.fragment.managenetworks.UpdateNetworkFragment;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class ManageNetworksActivity extends FragmentActivity
        implements ManageNetworksFragment.ManageNetworkListener,
        UpdateLocationFragment.UpdateLocationListener,
        UpdateNetworkFragment.UpdateNetworkListener {

    /**
     * Screen numbers passed by the fragments' title callbacks; setTitleForScreen leaves the title
     * unchanged for any other value.
     */
    public static final int SCREEN_MANAGE_NETWORKS = 0;
    public static final int SCREEN_UPDATE_NETWORK = 1;
    public static final int SCREEN_UPDATE_LOCATION = 2;
    /**
     * True only between onResume and onPause.
     */
    private boolean isVisible = false;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppInfoActivity", "onCreate");

        setContentView(R.layout.activity_manage_networks);
        titleView = (TextView) findViewById(R.id.lbl_title);
        titleView.setText(R.string.manage_networks);

        //rotating screens
        if (savedInstanceState != null) {
            String value = savedInstanceState.getString("title");
            if (value != null) {
                titleView.setText(value);
            }
        }

        //listeners
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //apply fragment
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment contentFragment = ManageNetworksFragment.newInstance();
            contentFragment.setRetainInstance(true);
            fragmentTransaction.add(R.id.rl_fragment_container, contentFragment, "tag_manage_network_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("AppInfoActivity", "onDestroy");
    }

    @Override
    public void onManageNetworkFragmentInteraction(String wifiName, String bssid, List<String> devicesId, boolean isUpdatingNetwork) {
        // Fragment transactions are skipped while paused, so a selection delivered then is
        // dropped.
        if (!isVisible)
            return;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // isUpdatingNetwork picks the network editor, which gets the Wi-Fi name; otherwise the
        // location editor gets the BSSID. Either goes on the back stack so back returns to the
        // list.
        if (isUpdatingNetwork) {
            Fragment contentFragment = UpdateNetworkFragment.newInstance(wifiName, devicesId);
            contentFragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, contentFragment, "tag_update_network_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            Fragment contentFragment = UpdateLocationFragment.newInstance(bssid, devicesId);
            contentFragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, contentFragment, "tag_update_location_info_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onUpdateLocationInfoInteraction() {
        if (!isVisible)
            return;
        // Returns to the list that sits below the editor on the back stack.
        getSupportFragmentManager().popBackStack();
        Toast.makeText(this, R.string.update_location_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUpdateLocationInfoTitleInteraction(int currentScreen) {
        setTitleForScreen(currentScreen);
    }

    @Override
    public void onUpdateNetworkFragmentInteraction(boolean isUpdatingPassword, String networkName, String password, List<String> succeededIds, List<String> failedIds) {
        if (!isVisible)
            return;
        getSupportFragmentManager().popBackStack();

        //Show success or UnsuccessfulId(s)
        if (failedIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.change_wifi_ssid_password_success, networkName), Toast.LENGTH_LONG).show();
        } else if (succeededIds.isEmpty()) {
            Toast.makeText(this, getString(R.string.change_wifi_ssid_password_all_failed, networkName), Toast.LENGTH_LONG).show();
        } else {
            for (String id : failedIds) {
                Toast.makeText(this, getString(R.string.change_wifi_ssid_password_specific_failed, networkName, id), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onUpdateNetworkTitleInteraction(int currentScreen) {
        setTitleForScreen(currentScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    private void setTitleForScreen(int currentScreen) {
        if (titleView != null) {
            if (currentScreen == SCREEN_MANAGE_NETWORKS) {
                titleView.setText(R.string.manage_networks);
            } else if (currentScreen == SCREEN_UPDATE_NETWORK) {
                titleView.setText(R.string.update_network_title);
            } else if (currentScreen == SCREEN_UPDATE_LOCATION) {
                titleView.setText(R.string.update_location_info_title);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved text is read back in onCreate after rotation.
        if (titleView != null && titleView.getText() != null) {
            outState.putString("title", titleView.getText().toString());
        }
    }
}
