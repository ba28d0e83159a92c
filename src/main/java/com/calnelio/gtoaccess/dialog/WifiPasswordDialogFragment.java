/*
 * Shows a dialog that collects a Wi-Fi password and reports it to the hosting activity through
 * OnFragmentInteractionListener. The field is pre-filled with PasswordUtil's last used password.
 * OK stores the entered text as the new last used password and passes it on. The Cancel button and
 * cancellation pass null instead. The listener comes from the context in onAttach and is cleared
 * in onDetach. A text watcher and onStart enable OK only while the field holds text. setWifiName
 * must run before onCreateDialog for the title to show the network name.
 */
package com.calnelio.gtoaccess.dialog;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

/**
 * This dialog asks for the password of the selected Wi-Fi network.
 */
public class WifiPasswordDialogFragment extends DialogFragment
{
    /**
     * Interface used to callback into calling Activity when complete.
     */
    public interface OnFragmentInteractionListener
    {
        /**
         * @param password User password entered into text box, or null if dialog was canceled.
         */
        public void onWifiPasswordDialogFragmentInteraction(String password);
    }

    // Members
    private OnFragmentInteractionListener listener;

    /**
     * Kept so onStart and the text watcher can reach the dialog's buttons. getButton only returns
     * them once the dialog has been shown.
     */
    private AlertDialog passwordDialog;
    private EditText passwordEditText;
    /**
     * Used as the dialog title; if it is still null, the title is an empty string.
     */
    private String wifiName = null;

    public static WifiPasswordDialogFragment newInstance()
    {
        return new WifiPasswordDialogFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // An existing listener is kept rather than replaced by the context. A context that
            // does not implement the interface is rethrown as ClassCastException with a clearer
            // message.
            if (this.listener == null)
                this.listener = (OnFragmentInteractionListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // An empty string here leaves the password field blank.
        String lastUsedPassword = PasswordUtil.getLastUsedPassword();

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater rootInflater = getActivity().getLayoutInflater();
        View rootView = rootInflater.inflate(R.layout.dialog_enter_wifi_password, null);
        this.passwordEditText = (EditText) rootView.findViewById(R.id.txt_wifi_password);

        // Check if we have a previous password to pre-populate
        if (!lastUsedPassword.isEmpty())
            this.passwordEditText.setText(lastUsedPassword);

        // Attached after the pre-fill, so setText does not fire the watcher. The watcher reads
        // passwordDialog, which is only assigned when create() returns at the end of this method.
        this.passwordEditText.addTextChangedListener(new PasswordTextWatcher());

        alertBuilder.setView(rootView)
                .setTitle(wifiName != null ? wifiName : "")
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // With an empty field the handler returns before storing a password,
                        // logging or calling the listener.
                        if(TextUtils.isEmpty(WifiPasswordDialogFragment.this.passwordEditText.getText()))
                        {
                            return;
                        }

                        // Hide keyboard
                        UiUtil.hideKeyboard(getActivity(), WifiPasswordDialogFragment.this.passwordEditText);

                        // Dismiss dialog before calling back to hosting activity
                        WifiPasswordDialogFragment.this.getDialog().dismiss();

                        // Saved before the callback so the next time this dialog is created, the
                        // field is pre-filled with this value.
                        PasswordUtil.setLastUsedPassword(WifiPasswordDialogFragment.this.passwordEditText.getText().toString());

                        // The analytics event and the callback both happen only while a listener
                        // is attached.
                        if (WifiPasswordDialogFragment.this.listener != null)
                        {
                            FirebaseHelper.logEvent(getActivity(), "pairing_click_ok_wifi_select");
                            WifiPasswordDialogFragment.this.listener.onWifiPasswordDialogFragmentInteraction(WifiPasswordDialogFragment.this.passwordEditText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Hide keyboard
                        UiUtil.hideKeyboard(getActivity(), WifiPasswordDialogFragment.this.passwordEditText);

                        // Dismiss dialog before calling back to hosting activity
                        WifiPasswordDialogFragment.this.getDialog().dismiss();

                        if (WifiPasswordDialogFragment.this.listener != null)
                        {
                            // A null password tells the host the user backed out.
                            WifiPasswordDialogFragment.this.listener.onWifiPasswordDialogFragmentInteraction(null);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Runs when the dialog is cancelled, such as by back or an outside touch, and
                    // reports null just like the Cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Hide keyboard
                        UiUtil.hideKeyboard(getActivity(), WifiPasswordDialogFragment.this.passwordEditText);

                        // Dismiss dialog before calling back to hosting activity
                        WifiPasswordDialogFragment.this.getDialog().dismiss();

                        if (WifiPasswordDialogFragment.this.listener != null)
                        {
                            WifiPasswordDialogFragment.this.listener.onWifiPasswordDialogFragmentInteraction(null);
                        }
                    }
                });

        return this.passwordDialog = alertBuilder.create();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener makes the null checks skip callbacks once the fragment is no
        // longer attached.
        this.listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The fragment-level cancel path also hides the keyboard and reports null to the listener.
        super.onCancel(dialog);

        // Hide keyboard
        UiUtil.hideKeyboard(getActivity(), this.passwordEditText);

        if (this.listener != null)
        {
            this.listener.onWifiPasswordDialogFragmentInteraction(null);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Available after call to show()
        Button okButton = this.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Buttons are styled here, not in onCreateDialog, because they only exist after the dialog
        // is shown.
        okButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));
        Button negButton = this.passwordDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));

        if(this.passwordDialog != null && this.passwordEditText != null)
        {
            // The watcher did not run for the pre-fill, so the initial OK state is set here. For
            // example, a pre-filled saved password enables OK, and a blank field disables it.
            int color = ContextCompat.getColor(getContext(), R.color.modal_button_text);

            if(TextUtils.isEmpty(this.passwordEditText.getText().toString()))
            {
                okButton.setEnabled(false);
            }
            else
            {
                okButton.setEnabled(true);
            }

            okButton.setTextColor(color);
            negButton.setTextColor(color);
        }
    }

    /**
     * Only stored in a field, not in the fragment arguments, so it must be set before the dialog
     * is built.
     */
    public void setWifiName(String wifiName)
    {
        this.wifiName = wifiName;
    }

    /**
     * Keeps OK enabled exactly while the field is non-empty.
     */
    private class PasswordTextWatcher implements TextWatcher
    {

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
            // Checked after every edit. For example, deleting the last character disables OK, and
            // typing one character re-enables it.
            if(!TextUtils.isEmpty(s.toString()))
            {
                WifiPasswordDialogFragment.this.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            }
            else
            {
                WifiPasswordDialogFragment.this.passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }

    }
}
