/*
 * Shows a list of site devices and, when one is picked, replaces it with the installer-information
 * fragment for that site and device, on the back stack. The title-bar back button and system back
 * both go through onBackPressed. It calls saveChanges first when the last opened fragment is an
 * EntrematicViewInstallerInfoFragment, then performs the normal back handling.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.fragment.EntrematicViewInstallerInfoFragment;
import com.calnelio.gtoaccess.fragment.ViewInstallerInfoFragment;
import com.calnelio.gtoaccess.fragment.autoevents.SiteDeviceListFragment;
import com.linearproaccess.smartcontrol.R;

public class InstallerInformationActivity
        extends FragmentActivity
        implements SiteDeviceListFragment.OnFragmentInteractionListener {

    /**
     * Last fragment created in onSiteDeviceListFragmentInteraction; null until a device is picked
     * and not reset when back pops it off.
     */
    private Fragment currentFragment;

    @Override
    public void onBackPressed() {

        if ((currentFragment != null) && (currentFragment instanceof EntrematicViewInstallerInfoFragment)) {
            ((EntrematicViewInstallerInfoFragment)currentFragment).saveChanges();
        }
        // Back pops the info fragment to return to the list, or finishes the activity when the
        // back stack is empty.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installer_information);

        TextView lblTitle = (TextView) findViewById(R.id.lbl_title);
        lblTitle.setText(R.string.device_information);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });

        if (savedInstanceState == null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = SiteDeviceListFragment.newInstance();
            fragment.setRetainInstance(true);
            // Uses add because the container is empty on first creation; on recreation the
            // fragment manager restores the list instead.
            fragmentTransaction.add(R.id.rl_fragment_container, fragment, "tag_site_device_list_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // SiteDeviceListFragment.OnFragmentInteractionListener implementation

    @Override
    public void onSiteDeviceListFragmentInteraction(String siteId, String deviceId) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        currentFragment = ViewInstallerInfoFragment.newInstance(siteId, deviceId);
        currentFragment.setRetainInstance(true);
        fragmentTransaction.replace(R.id.rl_fragment_container, currentFragment, "tag_installer_information_fragment");
        // Putting the replace on the back stack lets back return to the device list rather than
        // closing the activity.
        fragmentTransaction.addToBackStack(null);// add to backstack
        fragmentTransaction.commitAllowingStateLoss();
    }
}
