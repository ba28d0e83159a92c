/*
 * Runs a two-step member invitation for the site whose id arrives in SITE_ID.
 * NewMemberInfoFragment collects the name and email and then opens AssignPermissionsFragment with
 * the shared permissions object. When the invitation succeeds, it returns RESULT_OK with the new
 * member's name; on failure it goes back to the first page and shows the reason there. Confirming
 * the no-permission dialog asks the permissions fragment to send the invitation.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.api.site.Profile;
import app.api.site.UserPermission;

import com.calnelio.gtoaccess.dialog.NoPermissionDialogFragment;
import com.calnelio.gtoaccess.fragment.newmember.AssignPermissionsFragment;
import com.calnelio.gtoaccess.fragment.newmember.NewMemberInfoFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

public class InviteMemberActivity
        extends FragmentActivity
        implements NewMemberInfoFragment.NewMemberInfoListener,
                   AssignPermissionsFragment.OnAssignPermissionListener,
                   NoPermissionDialogFragment.OnFragmentInteractionListener {

    public static final String SITE_ID = "site_id";
    /**
     * Result extra holding first and last name joined by one space, e.g. "Ann Lee".
     */
    public static final String NEW_MEMBER_NAME = "new_member_name";

    // Request codes definition
    public static final int REQUEST_CODE_INVITE_MEMBER = 2;

    private String siteId;
    private String firstName;
    private String lastName;
    /**
     * Shared across both steps and replaced by whatever AssignPermissionsFragment reports back, so
     * reopening step two starts from the last edited permissions.
     */
    private UserPermission permissions = new UserPermission("");

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("InviteMemberActivity", "onCreate");

        setContentView(R.layout.activity_invite_member);

        siteId = getIntent().getStringExtra(SITE_ID);

        // The site is looked up and dereferenced without a null check, so SITE_ID must name a site
        // known to SiteManager.
        Site site = SiteManager.getInstance().getSite(siteId);

        // Make every configured profile operable by default
        if (site.getSiteConfiguration() != null) {

            for (Profile record : site.getSiteConfiguration().getDevices()) {
                // Every device guid in the site configuration starts as Operable; with no
                // configuration the permissions object stays as constructed.
                permissions.updatePermissions(record.getGuid(), UserPermission.Visibility.Operable);
            }
        }

        if (savedInstanceState == null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Step one is created only on first creation; after recreation the fragment manager
            // restores the current step.
            fragmentTransaction.replace(R.id.rl_fragment_container, NewMemberInfoFragment.newInstance(), "tag_new_member_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // NewMemberInfoFragment.NewMemberInfoListener implementation

    @Override
    public void onNewMemberInfoFragmentInteraction(int resultCode, String firstName, String lastName, String email) {

        // Result code 1 moves on to permissions; any other code finishes without setResult, so the
        // caller gets the default cancelled result.
        if (resultCode == 1) {

            this.firstName = firstName;
            this.lastName = lastName;

            UiUtil.hideKeyboard(this);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = AssignPermissionsFragment.newInstance(siteId, firstName, lastName, email, permissions);
            fragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, fragment, "tag_assign_permissions_fragment");
            // On the back stack so onBackPressed from step two returns to the member-info page.
            fragmentTransaction.addToBackStack(null);// add to backstack
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            finish();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // AssignPermissionsFragment.OnAssignPermissionListener implementation

    @Override
    public void onAssignPermissionFragmentInteraction(int resultCode, UserPermission permissions, boolean success, int reason) {

        // Stored before the result code is checked, so permission edits are kept even when the
        // user backs out of step two.
        this.permissions = permissions;

        if (resultCode == 1) {

            if (success) {

                Intent intent = new Intent();
                intent.putExtra(NEW_MEMBER_NAME, firstName + " " + lastName);
                setResult(RESULT_OK, intent);
                finish();

            } else {

                // If there is an error, return to the 1st page and show which error occurred
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_new_member_fragment");
                if (fragment instanceof NewMemberInfoFragment) {
                    // Back pops the permissions page first, and then the error reason is shown on
                    // the member-info fragment found by its tag.
                    onBackPressed();
                    ((NewMemberInfoFragment)fragment).showError(reason);
                }
            }

        } else {
            // Any result code other than 1 goes back one step, to the member-info page.
            onBackPressed();
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // NoPermissionDialogFragment.OnFragmentInteractionListener implementation

    @Override
    public void onNoPermissionDialogFragmentInteraction(boolean sendInviteOrEditAgain) {

        Log.d("InviteMemberActivity", "onNoPermissionDialogFragmentInteraction: confirmed " + sendInviteOrEditAgain);

        // A false confirmation does nothing and leaves the permissions page as it is.
        if (sendInviteOrEditAgain) {

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("tag_assign_permissions_fragment");
            if (fragment instanceof AssignPermissionsFragment) {
                ((AssignPermissionsFragment)fragment).sendInvitation();
            }
        }
    }
}
