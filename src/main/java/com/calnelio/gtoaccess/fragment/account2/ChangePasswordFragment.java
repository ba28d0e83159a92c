/*
 * Lets a logged-in user replace their password by checking three fields as they are typed and
 * sending the old and new passwords through the SiteManagementProtocol taken in onCreate. The
 * change button is enabled only while the old password is non-empty and the new one passes the
 * PasswordUtil checks and matches the confirmation. The reply arrives through accountListener,
 * which is registered with SiteManager only between onResume and onPause. On success the new
 * password is stored with the logged-in email and user id and passed to the host activity. On
 * either rejection result an error message is shown. The host must implement
 * ChangePasswordListener, which is also told when the screen opens and closes.
 */
package com.calnelio.gtoaccess.fragment.account2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.config.EnvironmentConfig;
import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementListener;
import api.callback.SiteManagementProtocol;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.linearproaccess.smartcontrol.R;

/**
 * The Fragment provides an interface to change the user's password
 * Use the {@link ChangePasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ChangePasswordFragment extends BaseLoggedInFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ChangePasswordFragment.
     */
    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }


    /**
     * View references are all assigned in onCreateView, and showProgress and hideProgress enable
     * or disable them as one group.
     */
    private EditText oldPasswordField;
    private View forgotPasswordLabel;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView showPasswordLabel;
    private LinearLayout errorLayout;
    private TextView errorLabel;
    private Button changePasswordButton;
    private ProgressBar progressBar;

    /**
     * Taken from ChannelRegistry in onCreate and used only by the change button's click handler.
     */
    private SiteManagementProtocol accountController;
    private ChangePasswordListener listener;
    /**
     * Flipped by the show label. Only the new password field follows it; the old and confirmation
     * fields keep their input types.
     */
    private boolean passwordVisible;

    public ChangePasswordFragment() {
        // Required empty public constructor
    }

    /**
     * The result is posted to the UI thread because it touches views. If the activity is gone or
     * finishing, the result is only logged. A result other than the three handled below hides the
     * progress and shows nothing.
     */
    private CloudCallbackAdapter accountListener = new CloudCallbackAdapter() {
        @Override
        public void changeUserPasswordResult(final SiteManagementListener.ChangePasswordResult result) {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // The new password is read back from the field rather than kept from the
                        // request. The fields were disabled while the request ran, so the text
                        // still matches what was sent.
                        if (result == SiteManagementListener.ChangePasswordResult.Success) {
                            // It's time to save the new password to the local store
                            GtoApplication.saveEmailAndUserId(GtoApplication.getLoggedInEmail(),
                                    newPasswordField.getText().toString(), GtoApplication.getLoggedInUserId());

                            // The listener is null once the fragment has detached, so the host is
                            // only told while it is still attached.
                            if (listener != null) {
                                listener.onChangePasswordFragmentInteraction(newPasswordField.getText().toString());
                            }
                        } else if (result == SiteManagementListener.ChangePasswordResult.Failed_InvalidOldPassword) {
                            errorLayout.setVisibility(View.VISIBLE);
                            errorLabel.setText(R.string.change_password_failure);
                        } else if (result == SiteManagementListener.ChangePasswordResult.Failed_InvalidNewPassword) {
                            // The new password was rejected
                            errorLayout.setVisibility(View.VISIBLE);
                            errorLabel.setText(R.string.change_password_failure2);
                        }
                    }
                });
            } else {
                // Activity is gone.  Nothing to do.
                Log.d("ChangePasswordFragment", "The activity is not there any more");
            }
        }
    };

    /**
     * Disables every input, including the forgot link and the show toggle, so nothing can change
     * or be resubmitted while the request runs. Any earlier error is hidden.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        oldPasswordField.setEnabled(false);
        forgotPasswordLabel.setEnabled(false);
        newPasswordField.setEnabled(false);
        confirmPasswordField.setEnabled(false);
        showPasswordLabel.setEnabled(false);
        changePasswordButton.setEnabled(false);
    }

    /**
     * Returns early without an activity. progressBar is the last view assigned in onCreateView, so
     * a non-null progressBar means every other view field is already set.
     */
    public void hideProgress() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            oldPasswordField.setEnabled(true);
            forgotPasswordLabel.setEnabled(true);
            newPasswordField.setEnabled(true);
            confirmPasswordField.setEnabled(true);
            showPasswordLabel.setEnabled(true);
            changePasswordButton.setEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ChangePasswordListener; otherwise attaching fails with a
        // ClassCastException.
        try {
            listener = (ChangePasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChangePasswordFragment", "onCreate");
        // onAttach runs before onCreate, so the listener is normally set here. The host is told
        // (true) that the change-password screen has started.
        if (listener != null) {
            listener.onChangePasswordTitleInteraction(true);
        }
        accountController = ChannelRegistry.getSmpProtocol();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_change_password,
                container, false);
        oldPasswordField = (EditText) view.findViewById(R.id.txt_old_password);
        // The same watcher type is added to all three fields, so an edit in any one of them
        // re-evaluates whether the button is enabled.
        PasswordTextWatcher oldPasswordTextWatcher = new PasswordTextWatcher(oldPasswordField);
        oldPasswordField.addTextChangedListener(oldPasswordTextWatcher);
        forgotPasswordLabel = view.findViewById(R.id.lbl_forgot_password);
        ((TextView) forgotPasswordLabel).setPaintFlags(((TextView) forgotPasswordLabel).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the forgot-password URL of the current environment configuration
                        // in whatever app handles ACTION_VIEW for it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().forgotPasswordUrl));
                        startActivity(browserIntent);
                    }
                }
        );
        newPasswordField = (EditText) view.findViewById(R.id.txt_new_password);
        PasswordTextWatcher newPasswordTextWatcher = new PasswordTextWatcher(newPasswordField);
        newPasswordField.addTextChangedListener(newPasswordTextWatcher);
        showPasswordLabel = (TextView) view.findViewById(R.id.lbl_show);
        showPasswordLabel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordVisible = !passwordVisible;
                        if (passwordVisible) {
                            // The visible-password variation shows the characters as typed; the
                            // password variation below masks them again.
                            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            showPasswordLabel.setText(getString(R.string.hide_password));
                        } else {
                            newPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            showPasswordLabel.setText(getString(R.string.show_password));
                        }
                        // Puts the cursor back at the end of the text after the input type change.
                        newPasswordField.setSelection(newPasswordField.getText().length());
                    }
                }
        );
        confirmPasswordField = (EditText) view.findViewById(R.id.txt_confirm_password);
        PasswordTextWatcher confirmPasswordTextWatcher = new PasswordTextWatcher(confirmPasswordField);
        confirmPasswordField.addTextChangedListener(confirmPasswordTextWatcher);
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error);
        // Hidden until a server result or a new request changes it.
        errorLayout.setVisibility(View.GONE);
        errorLabel = (TextView) view.findViewById(R.id.lbl_error);

        changePasswordButton = (Button) view.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown first so the inputs are disabled before the request goes out.
                showProgress();
                // Only old and new passwords are sent; the confirmation was already required to
                // match by the text watcher.
                accountController.changeUserPassword(oldPasswordField.getText().toString(),
                        newPasswordField.getText().toString());
            }
        });
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        return view;
    }

    @Override
    public void onDestroy() {
        if (listener != null) {
            // Tells the host (false) that the change-password screen is ending, before the base
            // class finishes destroying the fragment.
            listener.onChangePasswordTitleInteraction(false);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive after detaching do not call into the old activity.
        listener = null;
    }

    @Override
    public void onPause() {
        // Pairs with addListener in onResume, so results are only delivered while the fragment is
        // resumed.
        SiteManager.getInstance().removeListener(accountListener);
        super.onPause();
        Log.d("ChangePasswordFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChangePasswordFragment", "onResume");
        SiteManager.getInstance().addListener(accountListener);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ChangePasswordListener {
        /**
         * Receives the new password after a successful change.
         */
        void onChangePasswordFragmentInteraction(String password);
        /**
         * true when the screen is created, false when it is destroyed.
         */
        void onChangePasswordTitleInteraction(boolean showInitialText);
    }

    private class PasswordTextWatcher implements TextWatcher {
        private View boundView;

        private PasswordTextWatcher(View v) {
            boundView = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: old password "abc", and a new password that is valid and rated at least 2
            // but differs from the confirmation, leaves the button disabled.
            if (!TextUtils.isEmpty(oldPasswordField.getText().toString()) && isInputValid()) {
                changePasswordButton.setEnabled(true);
            } else {
                changePasswordButton.setEnabled(false);
            }

            boundView.getId();
        }

        private boolean isInputValid() {
            String newPassword = newPasswordField.getText().toString();
            // The && operators short-circuit, so strength is only computed for a password that
            // already passed isValidPassword, and matching is checked last.
            return PasswordUtil.isValidPassword(newPassword) && PasswordUtil.getPasswordStrength(newPassword) >= 2
                    && PasswordUtil.matchPasswords(newPasswordField, confirmPasswordField);
        }
    }

}
