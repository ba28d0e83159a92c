/*
 * Runs the sign-in and sign-up flow in one fragment container: the welcome screen leads to terms,
 * then account creation, then email confirmation, each pushed onto the back stack. Back handling
 * pops several entries at once so that leaving account creation or confirmation lands on the
 * welcome screen. After confirmation the activity relaunches itself, handing the new credentials
 * through static fields that onResume passes to the welcome fragment. A successful login routes to
 * first-time setup, a favorite device or main navigation, then finishes. A reason extra on the
 * launching intent produces a one-time toast on resume.
 */
package com.calnelio.gtoaccess.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.dialog.TardyLoginDialogFragment;
import com.calnelio.gtoaccess.fragment.WelcomeFragment;
import com.calnelio.gtoaccess.fragment.account.ConfirmEmailFragment;
import com.calnelio.gtoaccess.fragment.account.CreateAccountFragment;
import com.calnelio.gtoaccess.fragment.account.TermsConditionsFragment;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.linearproaccess.smartcontrol.R;

import java.util.List;

public class WelcomeActivity extends FragmentActivity implements WelcomeFragment.OnFragmentInteractionListener,
        CreateAccountFragment.CreateAccountListener,
        TermsConditionsFragment.TermsConditionsListener,
        ConfirmEmailFragment.ConfirmEmailListener,
        TardyLoginDialogFragment.OnFragmentInteractionListener {

    /**
     * Credentials from a successful account creation, held until email confirmation copies them
     * into the static fields.
     */
    private String pendingEmail;
    private String pendingPassword;
    /**
     * Static so that the values outlive this instance and reach the instance started by the
     * relaunch in onConfirmEmailFragmentInteraction.
     */
    private static String savedPassword = "";
    private static String savedEmail = "";

    /**
     * Intent extra key whose value is one of the reasons below; CLIENT_LOGOUT has no case in
     * onResume, so it shows no toast.
     */
    public static final String RETURN_TO_WELCOME_REASON_EXTRA = "ReturnToWelcome";
    public static final String RETURN_TO_WELCOME_REASON_INVALID_LOGIN = "InvalidLogin";
    public static final String RETURN_TO_WELCOME_REASON_LOGIN_CHANGED = "LoginChanged";
    public static final String RETURN_TO_WELCOME_REASON_ACCOUNT_LOCKED_OUT = "AccountLockedOut";
    public static final String RETURN_TO_WELCOME_REASON_CLIENT_LOGOUT = "ClientLogout";
    public static final String RETURN_TO_WELCOME_REASON_PASSWORD_CHANGED = "PasswordChanged";

    private String returnToWelcomeReason = "";

    @Override
    public void onBackPressed() {
        // If we are showing the progress bar, kill it and cancel out of the process.
        WelcomeFragment welcomeFragment = (WelcomeFragment) (getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment"));
        // While a welcome-screen operation shows its progress bar, back only dismisses it and
        // keeps the activity open.
        if ((welcomeFragment != null) && (welcomeFragment.isVisible())) {
            if (welcomeFragment.isProgressBarVisible()) {
                welcomeFragment.dismissProgressBar(true);
                return;
            }
        }

        CreateAccountFragment createAccountFragment = (CreateAccountFragment)(getSupportFragmentManager().findFragmentByTag("tag_create_account"));
        if (createAccountFragment != null && createAccountFragment.isVisible()) {
            // Back up the create account and terms screens
            super.onBackPressed();
            // Create account sits above terms, each added with its own back stack entry, so two
            // pops return to the welcome screen.
            super.onBackPressed();
            return;
        }

        ConfirmEmailFragment confirmEmailFragment = (ConfirmEmailFragment)(getSupportFragmentManager().findFragmentByTag("tag_confirm_email"));
        if (confirmEmailFragment != null && confirmEmailFragment.isVisible()) {
            // Back up the confirm email, create account, and terms screens
            super.onBackPressed();
            // Three entries (terms, create account, confirm email) separate this screen from the
            // welcome screen.
            super.onBackPressed();
            super.onBackPressed();
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfirmEmailFragmentInteraction() {
        // We should return to the welcome fragment and wipe the backstack
        FragmentManager fm = getSupportFragmentManager();
        // Copied into the statics before the relaunch; onResume of the resulting instance reads
        // them.
        savedEmail = pendingEmail;
        savedPassword = pendingPassword;
        Intent intent = new Intent(this, WelcomeActivity.class);
        // With CLEAR_TOP and this activity on top of the task, the current instance is finished
        // and a new one created, giving a fresh welcome fragment with an empty back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // Are we returning from the settings where the server could be changed?
        if (getIntent() != null && getIntent().getBooleanExtra("server_changed", false)) {
            // The stored server option indexes the URL array, e.g. option 1 selects the second
            // URL.
            String[] serverUrls = DeveloperOptionsActivity.getServerUrls();
            GtoApplication.setBackendConnectionInfoAndDeviceId(serverUrls[GtoApplication.getServerOption()]);
        }

        if (getIntent() != null) {
            returnToWelcomeReason = getIntent().getStringExtra(RETURN_TO_WELCOME_REASON_EXTRA);
            // A missing extra becomes an empty string because switching on a null String in
            // onResume would throw NullPointerException.
            if (returnToWelcomeReason == null) {
                returnToWelcomeReason = "";
            }
        }

        // On recreation the FragmentManager restores the existing fragments, so adding the welcome
        // fragment again would duplicate it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = WelcomeFragment.newInstance();
            ft.replace(R.id.rl_fragment_container, fragment, "tag_welcome_fragment");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreateAccountFragmentInteraction(int eventIndex, String email, String password) {
        // Index 0 means cancel and 1 means success; any other value does nothing.
        if (eventIndex == 0) {
            // Back out of account creation
            onBackPressed();
        }
        else if (eventIndex == 1) {
            // Success - save credentials and advance to the confirm screen.
            pendingEmail = email;
            pendingPassword = password;
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = ConfirmEmailFragment.newInstance();
            // Keeps this fragment instance across configuration changes instead of rebuilding it.
            fragment.setRetainInstance(true);
            ft.replace(R.id.rl_fragment_container, fragment, "tag_confirm_email");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every branch clears the reason, so the toast appears once per launch and not on each
        // later resume.
        switch (returnToWelcomeReason) {
            case RETURN_TO_WELCOME_REASON_INVALID_LOGIN:
            case RETURN_TO_WELCOME_REASON_LOGIN_CHANGED:
            case RETURN_TO_WELCOME_REASON_PASSWORD_CHANGED:
                returnToWelcomeReason = "";
                Toast.makeText(this, getString(R.string.invalid_login), Toast.LENGTH_LONG).show();
                break;

            case RETURN_TO_WELCOME_REASON_ACCOUNT_LOCKED_OUT:
                returnToWelcomeReason = "";
                Toast.makeText(this, getString(R.string.account_locked), Toast.LENGTH_LONG).show();
                break;

            default:
                returnToWelcomeReason = "";
                break;
        }

        // Did this come as a result of new credential creation?
        if (!TextUtils.isEmpty(savedPassword) && !TextUtils.isEmpty(savedEmail)) {
            WelcomeFragment welcomeFragment = (WelcomeFragment)(getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment"));
            welcomeFragment.populateCredential(savedEmail, savedPassword);
        }
        // Clearing just the password is enough to stop repeats, since the check above needs both
        // values non-empty.
        savedPassword = "";
    }

    @Override
    public void onTardyLoginDialogFragmentInteraction(boolean success, String email, String password,
                                                      boolean setFingerprint, List<String> projectIDs,
                                                      List<String> projectNames, List<Long> projectLocalIDs) {
        // A failed dialog result is ignored and the user stays on the welcome screen.
        if (success) {
            WelcomeFragment welcomeFragment = (WelcomeFragment) (getSupportFragmentManager().findFragmentByTag("tag_welcome_fragment"));
            if (welcomeFragment != null) {
                welcomeFragment.completeLogin(email, password, setFingerprint, projectIDs, projectNames, projectLocalIDs);
            }
        }
    }

    @Override
    public void onTermsConditionsFragmentInteraction(int eventIndex, String email) {
        if (eventIndex == 0) {
            // Pop back to the WelcomeFragment
            onBackPressed();
        }
        else if (eventIndex == 1) {
            // Present the create account screen
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = CreateAccountFragment.newInstance(email);
            fragment.setRetainInstance(true);
            ft.replace(R.id.rl_fragment_container, fragment, "tag_create_account");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onWelcomeFragmentInteraction(int index) {
        // Index 0 is a completed login, 1 opens terms for sign-up, 2 opens developer options;
        // other values do nothing.
        if (index == 0) {
            // Save the state - we are logged in
            GtoApplication.setIsLoggedIn(true);
            // Analytics
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.setUserProperty("userId", GtoApplication.getLoggedInUserId());
            // When first-time site creation is flagged, FteActivity is started instead of looking
            // for a default device.
            if (GtoApplication.getFteCreateSite()) {
                // Start the first-time experience
                startActivity(new Intent(this, FteActivity.class));
            } else {
                // Find if we have a site / device to default to
                // Default to the first favorite device of the first site that has favorite devices
                String projectId = SiteManager.getInstance().getFirstSiteWithFavoritedDevices(null);
                String deviceId = null;
                if (projectId != null) {
                    List<HomeDeviceLocalData> deviceList = DeviceManager.getInstance().getFavoriteHomeDevice(projectId);
                    // An empty favorites list leaves deviceId null, which sends the user to main
                    // navigation below.
                    if (deviceList.size() > 0) {
                        deviceId = deviceList.get(0).getGuid();
                    }
                }

                // Both IDs are needed to open a device, e.g. a site with no favorites still falls
                // through to NavigationActivity.
                if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(deviceId)) {
                    // Show the main navigation
                    startActivity(new Intent(this, NavigationActivity.class));
                }
                else {
                    // Start up to the device
                    Intent intent = new Intent(this, DeviceViewActivity.class);
                    intent.putExtra("site_id", projectId);
                    intent.putExtra("device_id", deviceId);
                    // Marks the device screen as opened at launch rather than from navigation.
                    intent.putExtra("landing_page", true);
                    startActivity(intent);
                }
            }
            // Removes this activity after login so back from the next screen does not return to
            // sign-in.
            finish();
        }
        else if (index == 1) {
            // Present the Terms and Conditions
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = TermsConditionsFragment.newInstance();
            // Retained like the other pushed fragments, so the terms screen survives rotation.
            fragment.setRetainInstance(true);
            ft.replace(R.id.rl_fragment_container, fragment, "tag_terms_conditions");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
        else if (index == 2) {
            // Developer options can change the server and relaunch this activity with the
            // server_changed extra read in onCreate.
            startActivity(new Intent(this, DeveloperOptionsActivity.class));
        }
    }
}
