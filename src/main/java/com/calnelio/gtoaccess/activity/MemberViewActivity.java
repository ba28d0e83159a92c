/*
 * Shows the profile of one site member or pending invitation in a fragment and routes back presses
 * and dialog results to it. onCreate reads the site, the member or invite id and the remove-member
 * flag from the intent and hands them to a new profile fragment, but only on first creation and
 * only when the site is known; after rotation it finds the existing fragment by tag. Back presses
 * go to the fragments first, and a result from the member dialog is forwarded to the profile
 * fragment before the activity finishes.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calnelio.gtoaccess.dialog.MemberViewDialogFragment;
import com.calnelio.gtoaccess.fragment.MemberViewFragment;
import com.calnelio.gtoaccess.listener.OnBackPressedListener;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class MemberViewActivity extends BaseLoggedInFragmentActivity implements MemberViewFragment.OnFragmentInteractionListener, MemberViewDialogFragment.OnFragmentInteractionListener {

    private MemberViewFragment profileFragment = null;
    private TextView titleView;

    public static final String SITE_ID = "site_id";
    public static final String USER_ID = "user_id";
    public static final String INVITE_ID = "invite_id";
    public static final String IS_PENDING_INVITATION = "is_pending_invitation";
    public static final String SHOW_REMOVE_MEMBER = "show_remove_member";

    public static final int REQUEST_CODE_MEMBER_VIEW = 3;
    public static final int REQUEST_CODE_PROFILE_VIEW = 4;

    @Override
    public void onBackPressed() {
        // Handle back buttons ourselves
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each fragment implementing OnBackPressedListener is asked in order; the first that
        // returns true consumes the press and the activity stays open.
        if (fragments != null) {
            for (Fragment f : fragments){
                if (f instanceof OnBackPressedListener) {
                    if (((OnBackPressedListener) f).onBackPressed())
                        return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        Log.d("MemberViewActivity", "onCreate");

        setContentView(R.layout.activity_my_profile);
        Intent i = getIntent();
        String siteId = i.getStringExtra(SITE_ID);
        boolean showRemoveMember = i.getBooleanExtra(SHOW_REMOVE_MEMBER, false);
        boolean isPending = i.getBooleanExtra(IS_PENDING_INVITATION, false);
        // A pending invitation is identified by its invite id, anything else by its user id.
        String id = i.getStringExtra(isPending ? INVITE_ID : USER_ID);

        titleView = (TextView) findViewById(R.id.lbl_title);
        titleView.setText(R.string.member_profile);

        //listeners
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //apply fragment
        if (savedInstanceState == null && SiteManager.getInstance().getSite(siteId) != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            profileFragment = MemberViewFragment.newInstance();
            profileFragment.setData(siteId, showRemoveMember, isPending, id);
            profileFragment.setRetainInstance(true);
            fragmentTransaction.replace(R.id.rl_fragment_container, profileFragment, "tag_my_profile_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        } else if (savedInstanceState != null) {
            // The retained fragment is found by the same tag used when it was added.
            profileFragment = (MemberViewFragment) getSupportFragmentManager().findFragmentByTag("tag_my_profile_fragment");
        }
    }

    @Override
    public void onMemberViewDialogFragmentInteraction(boolean isInvite) {
        // The fragment is told first, then finish closes the screen.
        profileFragment.onMemberViewDialogFragmentInteraction(isInvite);
        finish();
    }
}
