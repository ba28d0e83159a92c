/*
 * Base activity that checks AppChannelManager.returnToWelcomePageIfNecessary on creation and on
 * each resume; a true result on creation finishes this activity, while the result on resume is
 * ignored.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.calnelio.gtoaccess.manager.AppChannelManager;

public class BaseLoggedInFragmentActivity extends FragmentActivity {

    private static final String TAG = BaseLoggedInFragmentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if (AppChannelManager.returnToWelcomePageIfNecessary()) {
            Log.d(TAG, "onCreate: returning to home page");
            // Subclasses should check isFinishing after this onCreate returns.
            finish();
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        AppChannelManager.returnToWelcomePageIfNecessary();
    }
}
