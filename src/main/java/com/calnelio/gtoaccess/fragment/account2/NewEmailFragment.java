/*
 * Lets a logged-in user change their account email. The button is enabled only for text matching
 * Patterns.EMAIL_ADDRESS. A click writes the trimmed address into the user profile held by
 * UserManager and sends the whole profile through updateUserProfile. originalEmail keeps the
 * address from before the edit. On success the host receives the old and new addresses, and on
 * failure the profile's email is set back to the old one. profileListener is added to SiteManager
 * in each onResume and removed in onDestroy. The host activity must implement NewEmailListener,
 * which is also told when the screen opens and closes.
 */
package com.calnelio.gtoaccess.fragment.account2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.site.SiteContact;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;
import api.callback.SiteManagementListener;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.manager.UserManager;
import com.linearproaccess.smartcontrol.R;

/**
 * A simple {@link BaseLoggedInFragment} subclass.
 * Use the {@link NewEmailFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class NewEmailFragment extends BaseLoggedInFragment {
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment NewEmailFragment.
     */
    public static NewEmailFragment newInstance() {
        NewEmailFragment fragment = new NewEmailFragment();
        return fragment;
    }

    private EditText emailField;
    private LinearLayout errorLayout;
    private TextView errorLabel;
    private Button changeEmailButton;
    private ProgressBar progressBar;

    private SiteManagementProtocol accountController;
    private NewEmailListener listener;
    /**
     * Set in onCreate and again just before each request. It becomes null after a failed update
     * has been rolled back.
     */
    private String originalEmail;

    public NewEmailFragment() {
        // Required empty public constructor
    }

    /**
     * userProfileId is not used. Any result other than Success is treated as a failure.
     */
    private CloudCallbackAdapter profileListener = new CloudCallbackAdapter() {
        @Override
        public void updateUserProfileResult(final String userProfileId, final SiteManagementListener.UpdateProfileResult result) {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        if (result == SiteManagementListener.UpdateProfileResult.Success) {
                            // Notify the listener of the changed email
                            if (listener != null) {
                                // The host receives the pre-edit address and the trimmed address
                                // currently in the field.
                                listener.onNewEmailFragmentInteraction(originalEmail, getEnteredEmail());
                            }
                        } else {
                            // Change email failed
                            errorLayout.setVisibility(View.VISIBLE);
                            errorLabel.setText(getString(R.string.new_email_failure, getEnteredEmail()));
                            // The profile object is the same one the click handler changed in
                            // place, so this puts the local email back to its value before the
                            // request.
                            if (originalEmail != null) {
                                SiteContact profile = UserManager.getInstance().getUserProfile();
                                if (profile != null) {
                                    profile.setEmail(originalEmail);
                                }
                                // Cleared so a later failure result cannot roll back again with a
                                // stale value.
                                originalEmail = null;
                            }
                        }
                    }
                });
            } else {
                // Activity is gone.  Nothing to do.
                Log.d("NewEmailFragment", "The activity is not there any more");
            }
        }
    };

    private String getEnteredEmail() {
        String email = emailField.getText().toString().trim();
        return email;
    }

    private void loadOriginalEmail() {
        SiteContact userProfile = UserManager.getInstance().getUserProfile();
        if (userProfile != null) {
            // May be null if the profile has no email yet. The failure path then skips the
            // rollback.
            originalEmail = userProfile.getEmail();
        } else {
            originalEmail = null;
        }
    }

    /**
     * Disables the field and button so the address cannot change while the update runs, and hides
     * any earlier error.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        emailField.setEnabled(false);
        changeEmailButton.setEnabled(false);
    }

    public void hideProgress() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // progressBar is assigned last in onCreateView, so when it is non-null the other views are
        // already set.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            emailField.setEnabled(true);
            changeEmailButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement NewEmailListener; otherwise attaching fails with a
            // ClassCastException.
            listener = (NewEmailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("NewEmailFragment", "onCreate");
        // onAttach has already run, so the host is normally told (true) here that the change-email
        // screen started.
        if (listener != null) {
            listener.onChangeEmailTitleInteraction(true);
        }
        loadOriginalEmail();
        accountController = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_new_email,
                container, false);
        emailField = (EditText) view.findViewById(R.id.txt_email);
        EmailTextWatcher emailTextWatcher = new EmailTextWatcher();
        emailField.addTextChangedListener(emailTextWatcher);
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error);
        errorLayout.setVisibility(View.GONE);
        errorLabel = (TextView) view.findViewById(R.id.lbl_error);

        changeEmailButton = (Button) view.findViewById(R.id.btn_change_email);
        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the updated profile to the server to change the email address
                SiteContact profile = UserManager.getInstance().getUserProfile();
                // Without a profile or an existing email, the click is only logged. No progress is
                // shown and nothing is sent.
                if (profile == null || profile.getEmail() == null) {
                    Log.e("NewEmailFragment", "User Profile or Email is null");
                    return;
                }
                if (getEnteredEmail().equalsIgnoreCase(profile.getEmail())) {
                    // Old and new email are the same
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLabel.setText(getString(R.string.same_email_failure, getEnteredEmail()));
                } else {
                    showProgress();
                    // Reloaded before the profile is changed, so originalEmail holds the pre-edit
                    // address even if an earlier failure cleared it.
                    loadOriginalEmail();
                    // The shared profile is changed before sending; a failure result restores it
                    // from originalEmail.
                    profile.setEmail(getEnteredEmail());
                    accountController.updateUserProfile(profile);
                }
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removed only here, so a result that arrives while the screen is away is not lost.
        SiteManager.getInstance().removeListener(profileListener);
        if (listener != null) {
            // Tells the host (false) that the change-email screen is ending.
            listener.onChangeEmailTitleInteraction(false);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a result arriving after detach does not reach the old activity.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("NewEmailFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NewEmailFragment", "onResume");
        // Registered on every resume, with no matching removal in onPause.
        SiteManager.getInstance().addListener(profileListener);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface NewEmailListener {
        void onNewEmailFragmentInteraction(String oldEmail, String newEmail);
        void onChangeEmailTitleInteraction(boolean startChangeEmail);
    }

    private class EmailTextWatcher implements TextWatcher {
        private boolean isValidEmail(String email) {
            // matches() requires the whole string to fit the pattern, not just a substring.
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String email = s.toString().trim();
            if (isValidEmail(email)) {
                changeEmailButton.setEnabled(true);
            } else {
                changeEmailButton.setEnabled(false);
            }
        }
    }
}
