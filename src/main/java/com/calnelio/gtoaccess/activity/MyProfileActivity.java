/*
 * Hosts the account screens in one fragment container and switches between them when the fragments
 * call back. MyProfileFragment is the root; command 1 pushes NewEmailFragment, which in turn
 * pushes ConfirmEmailFragment, and command 2 pushes ChangePasswordFragment. The finishing
 * callbacks pop the back stack to return to the profile. The header label is shared state:
 * fragments set it through the title callbacks, and it is saved and restored across recreation
 * under the key "title".
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.fragment.account2.ChangePasswordFragment;
import com.calnelio.gtoaccess.fragment.account2.ConfirmEmailFragment;
import com.calnelio.gtoaccess.fragment.account2.MyProfileFragment;
import com.calnelio.gtoaccess.fragment.account2.NewEmailFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class MyProfileActivity extends FragmentActivity implements
        MyProfileFragment.OnMyProfileFragmentInteractionListener,
        NewEmailFragment.NewEmailListener,
        ConfirmEmailFragment.ConfirmEmailListener,
        ChangePasswordFragment.ChangePasswordListener {

    /**
     * Header label, set in onCreate and changed by the title callbacks. Its text is what
     * onSaveInstanceState stores.
     */
    private TextView titleView;

    /**
     * Back-arrow path. It calls the framework back handling directly, so the OnBackPressedListener
     * hooks checked in onBackPressed() below are skipped. With entries on the back stack it pops
     * one; otherwise it finishes the activity.
     */
    public void onBackPressed(boolean onBackButtonClick) {
        super.onBackPressed();
    }

    /**
     * Fragments pass true when the email screen appears and false when it goes away. False always
     * puts back the profile title.
     */
    @Override
    public void onChangeEmailTitleInteraction(boolean isScreen) {
        if (titleView != null) {
            if (isScreen) {
                titleView.setText(R.string.change_email);
            } else {
                titleView.setText(R.string.my_profile);
            }
        }
    }

    @Override
    public void onChangePasswordFragmentInteraction(String message) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops ChangePasswordFragment, which returns to MyProfileFragment, then confirms with a
        // toast.
        fragmentManager.popBackStack();
        Toast.makeText(this, getString(R.string.change_password_success), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onChangePasswordTitleInteraction(boolean isScreen) {
        if (titleView != null) {
            if (isScreen) {
                titleView.setText(R.string.change_password);
            } else {
                titleView.setText(R.string.my_profile);
            }
        }
    }

    @Override
    public void onConfirmEmailFragmentInteraction() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops twice because the email flow pushed two entries, NewEmailFragment and then
        // ConfirmEmailFragment. Removing both lands on MyProfileFragment, which has no back-stack
        // entry of its own.
        fragmentManager.popBackStack();
        fragmentManager.popBackStack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String TAG = "AppInfoActivity";
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_my_profile);
        titleView = (TextView) findViewById(R.id.lbl_title);
        titleView.setText(R.string.my_profile);

        // Overrides the default title set just above with the saved one, so a recreated activity
        // still shows, for example, the change-password header.
        if (savedInstanceState != null) {
            String title = savedInstanceState.getString("title");
            if (title != null)
                titleView.setText(title);
        }

        final View backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed(true);
            }
        });

        // Only on a fresh start, because after recreation the FragmentManager restores the
        // existing fragments and replacing again would add a second profile fragment. The root is
        // not put on the back stack, so pressing back from it finishes the activity.
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = MyProfileFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_my_profile_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final String TAG = "AppInfoActivity";
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onMyProfileFragmentInteraction(int cmd) {
        // Any value other than 1 or 2 does nothing. Both branches add to the back stack, so back
        // returns to the profile.
        if (cmd == 1) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = NewEmailFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_change_email_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } else if (cmd == 2) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = ChangePasswordFragment.newInstance();
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_change_password_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onNewEmailFragmentInteraction(String userName, String newEmail) {
        // Second step of the email change. It is pushed above NewEmailFragment and passes userName
        // and newEmail on to the confirm screen.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = ConfirmEmailFragment.newInstance(userName, newEmail);
        fragment.setRetainInstance(true);
        fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_confirm_new_email_fragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as a plain string and read back in onCreate.
        if (titleView != null && titleView.getText() != null) {
            outState.putString("title", titleView.getText().toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Each attached fragment that implements OnBackPressedListener may consume back, in
        // FragmentManager order, and the first one returning true ends the loop. If none does, the
        // default pops the back stack or finishes the activity.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof OnBackPressedListener) {
                    if (((OnBackPressedListener) fragment).onBackPressed()) {
                        return;
                    }
                }
            }
        }
        super.onBackPressed();
    }
}
