package com.calnelio.gtoaccess.fragment;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.calnelio.gtoaccess.manager.AppChannelManager;

/**
 * A base fragment class to deal with required functionality of a fragment in this app.
 */
public class BaseLoggedInFragment extends Fragment {
    private static final String logTag = BaseLoggedInFragment.class.getSimpleName();

    /**
     * Every subclass that calls super.onResume() runs this check on each resume, after the
     * framework's own resume.
     */
    @Override
    public void onResume() {
        Log.d(logTag, "onResume");
        super.onResume();
        AppChannelManager.returnToWelcomePageIfNecessary();
    }
}
