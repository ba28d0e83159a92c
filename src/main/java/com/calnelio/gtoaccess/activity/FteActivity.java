/*
 * Hosts the first-time-experience fragment and, when the fragment reports it is done, clears the
 * saved FTE create-site flag and finishes. Unless the launching intent set NO_NAVIGATION_ACTIVITY,
 * it first opens NavigationActivity with "navigation_from_fte".
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.fte.FteFragment;
import com.linearproaccess.smartcontrol.R;

public class FteActivity
        extends FragmentActivity
        implements FteFragment.OnFteFragmentInteractionListener {

    public static final String NO_NAVIGATION_ACTIVITY = "no_navigation_activity";

    /**
     * Read once from the launching intent in onCreate; false when the extra is absent.
     */
    private boolean skipNavigation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("FteActivity", "onCreate");

        setContentView(R.layout.activity_fte);

        skipNavigation = getIntent().getBooleanExtra(NO_NAVIGATION_ACTIVITY, false);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, so none is duplicated.
        if (savedInstanceState == null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = FteFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_fte_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // FteFragment.OnFteFragmentInteractionListener implementation

    @Override
    public void onFteFragmentInteraction() {

        Log.d("FteActivity", "onFteFragmentInteraction");

        if (!skipNavigation) {
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.putExtra("navigation_from_fte", true);
            startActivity(intent);
        }
        // The flag is cleared on both paths, whether or not NavigationActivity was started.
        GtoApplication.saveFteCreateSite(false);

        finish();
    }
}
