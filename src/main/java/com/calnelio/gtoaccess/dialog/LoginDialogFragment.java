/*
 * Shows an alert for one of two login failures, chosen by the integer error state that newInstance
 * stores in the arguments. State 1 gives an excessive-attempts message with an OK button. State 2
 * gives a locked-account message with OK and a reset-password button, which passes the
 * forgot-password address from EnvironmentConfig to an ACTION_VIEW intent. onStart then colors the
 * buttons and styles the message once the dialog is shown.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.api.config.EnvironmentConfig;

import com.linearproaccess.smartcontrol.R;

/**
 * Dialog fragment for alerting the user about login errors.
 */
public class LoginDialogFragment extends DialogFragment {
    private static final String ARG_ERROR_STATE = "login_error_state";
    private AlertDialog mDialog;

    /**
     * Read from the arguments in onCreate, and it stays 0 when there are none.
     */
    private int mErrorState;

    public LoginDialogFragment() {
        // Required empty public constructor
    }

    public static LoginDialogFragment newInstance(int error_state) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_STATE, error_state);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reading the state from the arguments lets it survive when the system recreates the
            // fragment.
            mErrorState = getArguments().getInt(ARG_ERROR_STATE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create the alert dialog with the appropriate error state contents.

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mErrorState == 1) {
            builder.setMessage(R.string.excessive_attempts_alert)
                    .setTitle(R.string.login_title_excessive_attempts)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismiss.
                            getDialog().dismiss();
                        }
                    });
        } else if (mErrorState == 2) {
            builder.setMessage(R.string.locked_account_alert)
                    .setTitle(R.string.login_title_locked_account)
                    .setPositiveButton(R.string.reset_password,
                            new DialogInterface.OnClickListener() {
                        // Dismisses first and then starts the view intent. The address is read
                        // from EnvironmentConfig.getCurrent() at click time, not when the dialog
                        // is built.
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismiss.
                            getDialog().dismiss();

                            // Navigate to the reset password page.
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(EnvironmentConfig.getCurrent().forgotPasswordUrl)));
                        }
                    })
                    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismiss.
                            getDialog().dismiss();
                        }
                    });
        }
        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mDialog is set in onCreateDialog, and this check keeps onStart from touching views when
        // no dialog was built.
        if (mDialog != null) {
            // Set the color for the text.
            int modalColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            // Both error states set a positive button, so it is colored without a check.
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(modalColor);

            // Set the color for the text.
            Button cancelButton = (Button) mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Guarded because only state 2 sets a negative button.
            if (cancelButton != null) {
                cancelButton.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_button_text));
            }

            // Set up the TextAppearance depending on API level.
            TextView message = (TextView) mDialog.findViewById(android.R.id.message);
            // Uses the platform TextAppearance_Medium style with the same API 23 split as the
            // other dialogs, since the int-only overload starts there.
            if (Build.VERSION.SDK_INT < 23) {
                message.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
            } else {
                message.setTextAppearance(android.R.style.TextAppearance_Medium);
            }
            message.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
