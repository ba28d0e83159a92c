/*
 * Runs the app's sign-in screen, from credential entry and optional fingerprint unlock through to
 * handing a logged-in user back to the owning activity. A text watcher keeps the login button
 * disabled until the fields look valid; login() then registers backendListener, shows a progress
 * bar with a timeout and passes the credentials to the CMP protocol. Backend replies arrive on
 * backendListener, which shows warnings, counts failed attempts per email and, on a confirmed
 * welcome, calls completeLogin to save the user and load site data. Fingerprint results travel
 * from BiometricAuthManager's callbacks through messageHandler, and a success calls login(). The
 * flags loginTimedOut, tardyDialogShown, fingerprintLoginPending and lastLoginTime carry state
 * between these paths.
 */
package com.calnelio.gtoaccess.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import app.api.config.EnvironmentConfig;

import api.callback.ChannelRegistry;
import api.callback.DefaultDeviceListener;
import api.callback.DeviceListener;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.database.DbAsyncQueryHandler;
import com.calnelio.gtoaccess.dialog.LoginDialogFragment;
import com.calnelio.gtoaccess.dialog.TardyLoginDialogFragment;
import com.calnelio.gtoaccess.manager.AppChannelManager;
import com.calnelio.gtoaccess.manager.BiometricAuthManager;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.notification.GcmRegistration;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.HashMap;
import java.util.List;

/**
 * Welcome screen at the start of the app
 */
public class WelcomeFragment extends Fragment
{
    /**
     * Interface that receives and responds to welcome interactions with activity owner.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * The action is one of the BUTTON_ constants; this class sends only BUTTON_LOGIN_PRESSED,
         * after a completed login, and BUTTON_CREATE_ACCOUNT_PRESSED.
         */
        void onWelcomeFragmentInteraction(int action);
    }

    /**
     * Possible OnWelcomeFragmentInteraction actions
     */

    public static final int BUTTON_LOGIN_PRESSED = 0;
    public static final int BUTTON_CREATE_ACCOUNT_PRESSED = 1;
    public static final int BUTTON_DEVELOPER_OPTIONS = 2;

    /**
     * Possible dialog error messages
     */
    public static final int ERROR_FAILED_LOGIN_ATTEMPTS = 1;
    /**
     * These values are passed to LoginDialogFragment.newInstance. ERROR_ACCOUNT_LOCKED + 4 is also
     * stored as a failed-attempt count of 6, which is past the lockout threshold of 5.
     */
    public static final int ERROR_ACCOUNT_LOCKED = 2;

    /**
     * UI components
     */
    private TextView descriptionText;
    private ImageView warningIcon;
    private ProgressBar progressBar;
    private EditText emailField;
    private EditText passwordField;
    private View forgotPasswordLabel;
    private Button loginButton;
    private Button createAccountButton;
    private View developerOptionsView;
    private Button fingerprintCancelButton;

    private SwitchCompat rememberMeSwitch;
    private SwitchCompat fingerprintSwitch;


    /**
     * Fragment communication with activity owner
     */
    private OnFragmentInteractionListener interactionListener;

    /**
     * Handle failed login attempts
     */
    private HashMap<String, Integer> failedLoginAttempts = new HashMap<>();
    /**
     * Set by loginTimeoutTask and cleared by login(). While it is set, late invalid-login and
     * lockout replies stay silent, and a late welcome opens the tardy dialog instead of finishing
     * the login.
     */
    private boolean loginTimedOut;
    /**
     * Makes sure the tardy login dialog is shown at most once for each login attempt; login()
     * resets it.
     */
    private boolean tardyDialogShown;
    /**
     * True only while a fingerprint unlock started from stored credentials in onCreateView is in
     * progress. A fingerprint error or the cancel button then discards those credentials and logs
     * out.
     */
    private Boolean fingerprintLoginPending = false;


    /**
     * Listener for backend events.
     */
    private DefaultDeviceListener backendListener = new DefaultDeviceListener()
    {
        @Override
        public void backendChannelStateChanged(final DeviceListener.ChannelState state, String reason)
        {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Closed and Rejected share one message. Both cases react only while the
                        // progress bar is visible, meaning a login is in flight, and any other
                        // channel state is ignored.
                        switch (state) {
                            case Closed:
                            case Rejected:
                                if (isProgressBarVisible()) {
                                    dismissProgressBar(true);
                                    displayWarning(R.string.connection_rejected);
                                }
                                break;

                            case Unreachable:
                                if (isProgressBarVisible()) {
                                    dismissProgressBar(true);
                                    displayWarning(R.string.connection_unreachable);
                                }
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void goodbye(final DeviceListener.DisconnectReason reason)
        {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //CLEAR PROGESS BAR
                        dismissProgressBar(true);

                        switch (reason) {
                            case LoginChanged:
                                GtoApplication.clearSavedEmail(GtoApplication.getLoggedInEmail());
                                break;

                            case InvalidLogin:
                                if (!loginTimedOut) {
                                    displayWarning(R.string.incorrect_user_password);
                                }

                                String email = emailField.getText().toString();
                                // Counts are kept per typed email. Example: the first InvalidLogin
                                // for an address stores 1, and the third stores 3.
                                int failedCount = failedLoginAttempts.containsKey(email) ? failedLoginAttempts.get(email) + 1 : 1;
                                failedLoginAttempts.put(email, failedCount);
                                // The third failure shows the warning dialog, the fourth shows
                                // nothing, and the fifth and every later failure show the
                                // locked-account dialog.
                                if (failedCount == 3) {
                                    // Show dialog warning about a locked account
                                    LoginDialogFragment.newInstance(ERROR_FAILED_LOGIN_ATTEMPTS).show(getFragmentManager(), "Failed attempts");
                                } else if (failedCount >= 5) {
                                    // Show dialog informing user that account is locked
                                    LoginDialogFragment.newInstance(ERROR_ACCOUNT_LOCKED).show(getFragmentManager(), "Account locked");
                                }
                                break;

                            case AccountLockedOut:
                                // Email has been locked.  Record it as past the lockout threshold.
                                failedLoginAttempts.put(emailField.getText().toString(), ERROR_ACCOUNT_LOCKED + 4);
                                if (!loginTimedOut) {
                                    // Show dialog informing user that account is locked
                                    LoginDialogFragment.newInstance(ERROR_ACCOUNT_LOCKED).show(getFragmentManager(), "Account locked");
                                }
                                break;
                        }
                    }
                });
            }
        }

        @Override
        public void userWelcomedToBackend(final String loggedInEmail, final String userId, final boolean emailConfirmed, final List<String> siteIds, final List<String> siteNames, final List<Long> siteDbVersions)
        {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // An unconfirmed email never reaches completeLogin; the user only sees the
                // confirm-email warning.
                if (emailConfirmed) {
                    if (!loginTimedOut) {
                        // Normal login process has commenced
                        completeLogin(loggedInEmail, userId, emailConfirmed, siteIds, siteNames, siteDbVersions);
                    } else if (!tardyDialogShown) {
                        // Tardy login process needs user action to continue
                        tardyDialogShown = true;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This dialog is shown on the child fragment manager, while the
                                // failed-attempt dialogs use getFragmentManager().
                                TardyLoginDialogFragment.newInstance(loggedInEmail, userId, emailConfirmed, siteIds, siteNames, siteDbVersions).show(getChildFragmentManager(), "Tardy login");
                            }
                        });
                    }
                } else {
                    // User needsd to confirm their registered email address
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //CLEAR PROGRESS BAR
                            dismissProgressBar(true);
                            displayWarning(R.string.need_confirm_email);
                        }
                    });
                }
            }
        }
    };

    /**
     * Protect app from an accidental double login.
     */
    private long lastLoginTime = 0;

    /**
     * Set a modest timeout to deal with bad internet connections.
     */
    private Runnable loginTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // The check skips the timeout when the progress bar is already gone, that is, when a
            // reply or an error ended the attempt before the delay ran out.
            if (isProgressBarVisible()) {
                loginTimedOut = true;
                dismissProgressBar(true);
                displayWarning(R.string.connection_timeout);
            }
        }
    };

    /**
     * Use the {@link WelcomeFragment#newInstance} factory method to
     * create an instance of this fragment.
     */
    public static WelcomeFragment newInstance()
    {
        WelcomeFragment fragment = new WelcomeFragment();

        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment; newInstance just
     * calls it.
     */
    public WelcomeFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // Fails fast if the hosting context cannot receive welcome interactions.
            interactionListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnWelcomeFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Created before the biometric manager because its callbacks post to this handler, and
        // processFingerprint may already be called later in this method. Built without an explicit
        // looper, it handles messages on the thread running onCreateView.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MESSAGE_FINGERPRINT_STATUS:
                        switch (message.arg1) {
                            // Both lockout codes show the same too-many-attempts warning, while a
                            // negative-button press or a user cancel shows nothing. Any other code
                            // shows the generic error text followed by the prompt's own message.
                            case BiometricPrompt.ERROR_LOCKOUT:
                                displayWarning(R.string.finger_auth_error_attempts);
                                break;

                            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                                displayWarning(R.string.finger_auth_error_attempts);
                                break;

                            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                                break;

                            case BiometricPrompt.ERROR_USER_CANCELED:
                                break;

                            default:
                                displayWarning(R.string.finger_auth_error, (CharSequence) message.obj);
                                break;
                        }
                        
                        
                        // Any fingerprint error during an automatic unlock drops the stored login:
                        // it clears the password, turns off the fingerprint preference, logs out
                        // and switches the toggles back to remember-me.
                        if(fingerprintLoginPending){
                            passwordField.setText("");
                            GtoApplication.saveFingerprint(false);
                            GtoApplication.logout();
                            fingerprintLoginPending = false;
                            fingerprintSwitch.setChecked(false);
                            rememberMeSwitch.setChecked(true);
                        }

                        break;

                    case MESSAGE_FINGERPRINT_FAILED:
                        displayWarning(R.string.finger_auth_failed);
                        break;

                    case MESSAGE_FINGERPRINT_SUCCESS:
                        // A success can arrive after the fragment has been detached, and login()
                        // needs the activity and its resources.
                        if(isAdded())
                        {
                            login();
                        }
                        break;
                }

                // Returning false lets Handler.handleMessage run as well after this callback.
                return false;
            }
        });

        biometricAuthManager = new BiometricAuthManager(this, getActivity(), new BiometricPrompt.AuthenticationCallback()
        {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString){
                super.onAuthenticationError(errorCode, errString);
                // Each callback only packs its result into a Message, with the error code in arg1
                // and the error text in obj, so that all view work happens in messageHandler.
                Message message = Message.obtain();
                message.what = MESSAGE_FINGERPRINT_STATUS;
                message.arg1 = errorCode;
                message.obj = errString;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onAuthenticationFailed(){
                super.onAuthenticationFailed();
                Message message = Message.obtain();
                message.what = MESSAGE_FINGERPRINT_FAILED;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){
                super.onAuthenticationSucceeded(result);
                Message message = Message.obtain();
                message.what = MESSAGE_FINGERPRINT_SUCCESS;
                messageHandler.sendMessage(message);
            }
        });


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        TextView createTextView = (TextView)rootView.findViewById(R.id.lbl_title);
        createTextView.setText(R.string.welcome);

        descriptionText = (TextView)rootView.findViewById(R.id.lbl_description);
        descriptionText.setText(R.string.login_description);

        warningIcon = (ImageView)rootView.findViewById(R.id.iv_warning);

        emailField = (EditText)rootView.findViewById(R.id.txt_email);
        // Uses the email-address input variation, so the soft keyboard can offer an email layout.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailField.addTextChangedListener(new LoginFieldWatcher(emailField));
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Move to next field
                    passwordField.requestFocus();
                    UiUtil.showKeyboard(getContext(), passwordField);
                }
                // Returning false lets the default editor action handling also run.
                return false;
            }
        });

        passwordField = (EditText)rootView.findViewById(R.id.txt_password);
        passwordField.addTextChangedListener(new LoginFieldWatcher(passwordField));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Done on the password field logs in only when the watcher has enabled the login
                // button. With fingerprint turned on and available, it prompts for a fingerprint
                // instead; login() is then called from messageHandler on success.
                if(actionId == EditorInfo.IME_ACTION_DONE && loginButton.isEnabled())
                {
                    UiUtil.hideKeyboard(getContext());
                    if(fingerprintSwitch.isChecked() && biometricAuthManager.canAuthenticate()){
                        hideWarning();
                        biometricAuthManager.processFingerprint();
                    } else {
                        login();
                    }
                    return true;
                }
                return false;
            }
        });

        forgotPasswordLabel = rootView.findViewById(R.id.lbl_forgot_password);
        TextView forgotPasswordText = (TextView)forgotPasswordLabel;
        // Underlines the label by adding the underline paint flag to the existing flags.
        forgotPasswordText.setPaintFlags(forgotPasswordText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Open the web page for help with a forgotten password
                Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().forgotPasswordUrl));
                startActivity(forgotPasswordIntent);
            }
        });

        rememberMeSwitch = (SwitchCompat)rootView.findViewById(R.id.cb_remember_me);
        boolean checked = GtoApplication.getRememberMe();
        rememberMeSwitch.setChecked(checked);
        // This listener is attached only after both setChecked calls, so neither call writes the
        // preference. The value is set again below from the stored setting.
        rememberMeSwitch.setChecked(true);

        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GtoApplication.saveRememberMe(isChecked);

                // Remember-me and fingerprint exclude each other: checking one unchecks the other
                // and saves it as off. Unchecking fingerprint here fires its listener with false,
                // so the chain stops there.
                if(isChecked){
                    fingerprintSwitch.setChecked(false);
                    GtoApplication.saveFingerprint(false);
                }
            }
        });

        LinearLayout fingerprintCont = (LinearLayout)rootView.findViewById(R.id.ll_fingerprint);
        fingerprintSwitch = (SwitchCompat)rootView.findViewById(R.id.cb_fingerprint);
        boolean rchecked = GtoApplication.getRememberMe();
        boolean fchecked = GtoApplication.getFingerprint();
        // Here the remember-me listener is already attached, so a change to false writes the
        // preference. The fingerprint switch is set before its own listener exists, so loading the
        // stored value writes nothing.
        rememberMeSwitch.setChecked(rchecked);
        fingerprintSwitch.setChecked(fchecked);

        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GtoApplication.saveFingerprint(isChecked);
                if(isChecked){
                    rememberMeSwitch.setChecked(false);
                    GtoApplication.saveRememberMe(false);
                }
            }
        });

        fingerprintCancelButton = (Button)rootView.findViewById(R.id.btn_finger_cancel);
        fingerprintCancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only an automatic fingerprint unlock that is still running clears both fields
                // and logs out. Otherwise cancel just turns the fingerprint switch off, which also
                // saves that preference as off.
                if(fingerprintLoginPending){
                    emailField.setText("");
                    passwordField.setText("");
                    GtoApplication.saveFingerprint(false);
                    GtoApplication.logout();
                    fingerprintLoginPending = false;
                }

                fingerprintSwitch.setChecked(false);
                hideWarning();

            }
        });


        progressBar = (ProgressBar)rootView.findViewById(R.id.pb_progress);

        loginButton = (Button)rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same choice as the password Done action: a fingerprint prompt when the switch is
                // on and the device can authenticate, otherwise a direct login.
                if(fingerprintSwitch.isChecked() && biometricAuthManager.canAuthenticate()){
                    hideWarning();
                    biometricAuthManager.processFingerprint();
                } else {
                    login();
                }
            }
        });

        createAccountButton = (Button)rootView.findViewById(R.id.btn_create_account);
        createAccountButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Inform app that this intent wants to create a new account
                if (interactionListener != null) {
                    UiUtil.hideKeyboard(getContext());
                    interactionListener.onWelcomeFragmentInteraction(WelcomeFragment.BUTTON_CREATE_ACCOUNT_PRESSED);
                }
            }
        });

        // Hide developer options
        developerOptionsView = rootView.findViewById(R.id.lbl_developer_options);
        // The developer view stays hidden, but showProgressBar and dismissProgressBar still toggle
        // its enabled state along with the other controls.
        developerOptionsView.setVisibility(View.GONE);

        // The fingerprint row is shown only when the device can authenticate with biometrics.
        if(biometricAuthManager.canAuthenticate()){
            fingerprintCont.setVisibility(View.VISIBLE);
        } else{
            fingerprintCont.setVisibility(View.GONE);
        }

        LinearLayout loginControls = (LinearLayout)rootView.findViewById(R.id.login_controls);
        LinearLayout fingerprintControls = (LinearLayout)rootView.findViewById(R.id.fingerprint_controls);

        // Credentials are read directly from shared preferences under these exact key strings; if
        // either one is missing, no automatic fingerprint unlock starts.
        String email = GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_eamil", null);
        String password = GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_password", null);

        // With fingerprint login enabled and both credentials stored, this fills the fields and
        // opens the prompt right away. A success then logs in with the filled values through
        // messageHandler.
        if(biometricAuthManager.canAuthenticate() && GtoApplication.getFingerprint() && email != null && password != null){
            if(biometricAuthManager.canAuthenticate()){
                fingerprintLoginPending = true;
                emailField.setText(email);
                passwordField.setText(password);
                hideWarning();
                biometricAuthManager.processFingerprint();
            }
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that no callback arriving after detach reaches the old activity; every caller
        // checks for null first.
        interactionListener = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregister interest in CMP backend events
        AppChannelManager.getInstance().removeListener(backendListener);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void populateCredential(String email, String temporaryPassword)
    {
        emailField.setText(email);
        // Only the email is prefilled; the password field is always left empty for the user to
        // type.
        passwordField.setText("");
    }

    public void displayWarning(int resId)
    {
        warningIcon.setVisibility(View.VISIBLE);
        descriptionText.setText(resId);
    }

    public void displayWarning(int resId, CharSequence message)
    {
        warningIcon.setVisibility(View.VISIBLE);
        // Appends the runtime message, such as the biometric prompt's error text, directly after
        // the resource string.
        descriptionText.setText(getString(resId) + message);
    }

    private void hideWarning()
    {
        warningIcon.setVisibility(View.GONE);
        // An empty description also lets login() tell that a warning is no longer on screen.
        descriptionText.setText("");
    }

    private void showProgressBar()
    {
        // Show the spinning progress bar and disable buttons
        progressBar.setVisibility(View.VISIBLE);
        // Removes any pending timeout before posting a new one, so repeated attempts never stack
        // timeouts. The delay is 120000 ms, that is two minutes.
        progressBar.removeCallbacks(loginTimeoutTask);
        progressBar.postDelayed(loginTimeoutTask, 120000L);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        forgotPasswordLabel.setEnabled(false);
        rememberMeSwitch.setEnabled(false);
        loginButton.setEnabled(false);
        createAccountButton.setEnabled(false);
        developerOptionsView.setEnabled(false);
    }

    public void dismissProgressBar(boolean showControls)
    {
        // Does nothing before the view exists or while the activity is finishing, since backend
        // callbacks and the timeout can arrive at those times.
        if (getActivity() != null && !getActivity().isFinishing() && progressBar != null) {
            // Hide the spinning progress bar and enable buttons
            progressBar.setVisibility(View.GONE);

            progressBar.removeCallbacks(loginTimeoutTask);
            // completeLogin passes false so that the controls stay disabled while the activity
            // moves on to the logged-in screen.
            if (showControls) {
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                forgotPasswordLabel.setEnabled(true);
                rememberMeSwitch.setEnabled(true);
                loginButton.setEnabled(true);
                createAccountButton.setEnabled(true);
                developerOptionsView.setEnabled(true);
            }
        }
    }

    public boolean isProgressBarVisible()
    {
        // Returns false before onCreateView has set progressBar, so early backend events are
        // ignored.
        return progressBar == null ? false : progressBar.getVisibility() == View.VISIBLE;
    }

    public void completeLogin(String loggedInEmail, final String userId, boolean emailConfirmed, final List<String> siteIds, final List<String> siteNames, final List<Long> siteDbVersions)
    {
        long currentTime = System.currentTimeMillis();
        // Welcomes closer than 3000 ms apart are dropped. Example: a login at 10000 ms sets
        // lastLoginTime, one at 12000 ms returns because 12000 < 13000, and one at 13500 ms
        // proceeds.
        if (currentTime < lastLoginTime + 3000L) {
            return;
        } else {
            lastLoginTime = currentTime;
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Check if new user
            if (userId.equalsIgnoreCase(GtoApplication.getLoggedInUserId())) {
                GtoApplication.saveEmailAndUserId(loggedInEmail, passwordField.getText().toString(), userId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //CLEAR PROGRESS BAR
                        dismissProgressBar(false);
                        if (interactionListener != null) {
                            interactionListener.onWelcomeFragmentInteraction(BUTTON_LOGIN_PRESSED);
                        }
                    }
                });
            } else {
                // Start a new push notifications identity.
                GtoApplication.clearData();
                GtoApplication.loadPreferencesData(false);
                GtoApplication.saveEmailAndUserId(loggedInEmail, passwordField.getText().toString(), userId);
                GcmRegistration.start();

                GtoApplication.loadSiteData(userId, new DbAsyncQueryHandler.AsyncQueryListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        //CLEAR PROGRESS BAR
                        dismissProgressBar(false);
                        if (interactionListener != null) {
                            interactionListener.onWelcomeFragmentInteraction(BUTTON_LOGIN_PRESSED);
                        }
                    }

                    @Override
                    public void onQueryCompleteBackground(Cursor resultSet) {
                        // An empty or null cursor skips the loop, but the welcome-message merge
                        // and the loaded flag still run.
                        if (resultSet != null && resultSet.moveToFirst()) {
                            do {
                                // Add home site.
                                SiteManager.getInstance().addSiteFromCursor(resultSet);

                                // Add corresponding device data
                                DeviceManager.getInstance().createHomeDeviceLocalDataFromCursor(resultSet);

                            } while (resultSet.moveToNext());
                        }

                        // Merge site list data with site database
                        SiteManager.getInstance().updateDatabaseFromCMPWelcomeMessage(userId, siteIds, siteNames, siteDbVersions);

                        // Site data is now loaded.
                        GtoApplication.setIsSiteDataLoaded(true);
                    }
                });
            }
        }
    }

    /**
     * Keep login button disabled until required fields have valid input.
     */
    private class LoginFieldWatcher implements TextWatcher
    {
        private LoginFieldWatcher(View v)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Make sure both email and password fields are filled in
            String email = emailField.getText().toString();
            String password = passwordField.getText().toString();
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                    || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                // Disable login button
                loginButton.setEnabled(false);
            } else {
                // Enable login button
                loginButton.setEnabled(true);
            }
        }
    }

    public void login(){
        if(getActivity() != null && !getActivity().isFinishing())
        {
            passwordField.setError(null);

            // Process login
            AppChannelManager.getInstance().addListener(backendListener, false);
            try{
                if (!TextUtils.isEmpty(emailField.getText()) && !TextUtils.isEmpty(passwordField.getText())) {
                    // A password made only of whitespace shows a field error instead of starting a
                    // login.
                    if (TextUtils.getTrimmedLength(passwordField.getText()) != 0) {
                        showProgressBar();

                        // Each attempt starts with the timeout and tardy-dialog flags reset, so a
                        // new try is not affected by an old timeout.
                        loginTimedOut = false;
                        tardyDialogShown = false;
                        // Clears a warning only if the description shows something other than the
                        // default login text.
                        if (!getString(R.string.login_description).equals(descriptionText.getText().toString())) {
                            hideWarning();
                        }

                        // Sends the typed email and password to the CMP protocol; the result comes
                        // back through backendListener's callbacks.
                        ChannelRegistry.getCmpProtocol().setLoggedInUser(emailField.getText().toString(), passwordField.getText().toString());
                    } else {
                        passwordField.setError(getString(R.string.password_whitespaces));
                    }
                }
            } catch (IllegalStateException err){
            }
        }
    }

    private BiometricAuthManager biometricAuthManager;
    private Handler messageHandler;
    /**
     * Message codes sent from the biometric callbacks to messageHandler. STATUS carries the error
     * code in arg1 and the error text in obj.
     */
    private static final int MESSAGE_FINGERPRINT_STATUS = 1;
    private static final int MESSAGE_FINGERPRINT_SUCCESS = 2;
    private static final int MESSAGE_FINGERPRINT_FAILED = 3;
}
