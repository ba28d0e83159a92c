/*
 * Shows a fixed lockout notice with a single OK button that only closes it. The fragment reports
 * to no listener and takes no arguments, so newInstance just builds an instance. onCreateDialog
 * keeps the built dialog so that onStart can color the OK button and restyle the message text
 * after the dialog is shown.
 */
package com.calnelio.gtoaccess.dialog;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.linearproaccess.smartcontrol.R;

public class UlLockoutDialogFragment extends DialogFragment {

    private AlertDialog dialog;

    public UlLockoutDialogFragment() {
        // Required empty public constructor
    }

    public static UlLockoutDialogFragment newInstance() {
        return new UlLockoutDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.dialog_ul_lockout_text))
                .setTitle(R.string.dialog_ul_lockout_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // dialog is null only if onCreateDialog has not run on this instance.
        if (dialog != null) {
            int modalButtonTextColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(modalButtonTextColor);
            TextView messageText = dialog.findViewById(android.R.id.message);
            // Below API 23 only the Context overload of setTextAppearance exists. The color set
            // afterwards replaces the style's text color.
            if (Build.VERSION.SDK_INT < 23) {
                messageText.setTextAppearance(dialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
