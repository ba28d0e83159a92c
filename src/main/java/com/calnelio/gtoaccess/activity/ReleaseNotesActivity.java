/*
 * Shows the release notes in a single fragment. When the fragment signals it is done, the activity
 * moves on to the main navigation screen if a user is logged in, or to the welcome screen if not,
 * and finishes.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.ReleaseNotesFragment;
import com.linearproaccess.smartcontrol.R;

public class ReleaseNotesActivity extends FragmentActivity implements ReleaseNotesFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_notes);

        // Added only on a fresh start; after recreation the FragmentManager restores the fragment.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = ReleaseNotesFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_release_notes_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onReleaseNotesFragmentInteraction() {
        // Both branches finish this activity. CLEAR_TOP removes activities above an existing
        // NavigationActivity instead of stacking a new one on top of them.
        if (GtoApplication.isLoggedIn()) {
            Intent intent = new Intent(this, NavigationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
