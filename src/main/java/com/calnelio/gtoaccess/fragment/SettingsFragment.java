/*
 * Shows two switches that read and write flags stored through GtoApplication: one for the
 * add-device tutorial, and one controlling the first-time overlays for both site creation and
 * devices. Each switch is set from the stored value first and only then gets its listener, so
 * setting the initial state does not write anything back.
 */
package com.calnelio.gtoaccess.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;

public class SettingsFragment extends Fragment {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Add Device Tutorial.
        SwitchCompat checkBox = (SwitchCompat) view.findViewById(R.id.cb_add_device);
        // Initialize the checkbox.
        checkBox.setChecked(GtoApplication.getAddDeviceTutorial());
        // Each toggle is saved immediately; there is no separate save step.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "onCheckedChanged: isChecked = " + b);
                GtoApplication.saveAddDeviceTutorial(b);
            }
        });

        // Display overlay for FTE.
        SwitchCompat cbOverlay = (SwitchCompat) view.findViewById(R.id.cb_overlay);
        // Initialize the checkbox.
        cbOverlay.setChecked(GtoApplication.getFteCreateSite());
        // The switch is initialized from the site-creation flag alone but writes both that flag
        // and the device flag, so after any toggle the two match.
        cbOverlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.d(TAG, "onCheckedChanged: isChecked = " + b);
                GtoApplication.saveFteCreateSite(b);
                GtoApplication.saveFteDevice(b);
            }
        });

        return view;
    }
}
