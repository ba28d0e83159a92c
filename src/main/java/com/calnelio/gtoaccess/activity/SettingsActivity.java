/*
 * Hosts the settings fragment under a title bar whose back button uses the normal back handling.
 * When the activity is destroyed for good while the app's create-site flag is set, it launches
 * FteActivity.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.SettingsFragment;
import com.linearproaccess.smartcontrol.R;

public class SettingsActivity extends FragmentActivity {

    /**
     * Header label; it is set once to the settings title.
     */
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "SettingsActivity";
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_settings);
        titleView = (TextView) findViewById(R.id.lbl_title);
        titleView.setText(R.string.settings);

        final View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same path as the system back key.
                onBackPressed();
            }
        });

        // Added only on a fresh start; on recreation the FragmentManager restores the existing
        // fragment, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = SettingsFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.add(R.id.rl_fragment_container, fragment, "tag_settings_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy; a configuration change, which recreates the settings, is left
        // out. While the create-site flag is set, FteActivity is started with
        // no_navigation_activity true.
        if (GtoApplication.getFteCreateSite() && !isChangingConfigurations()) {
            final String TAG = "SettingsActivity";
            Log.d(TAG, "start FteActivity");

            Intent intent = new Intent(this, FteActivity.class);
            intent.putExtra("no_navigation_activity", true);
            startActivity(intent);
        }
        super.onDestroy();
    }
}
