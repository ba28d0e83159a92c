/*
 * Builds an informational AlertDialog from string resources, whose one OK button only dismisses
 * it. With no listener and no arguments, it only styles the shown dialog's button and message text
 * with the app's modal colours in onStart.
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

/**
 * A notice, with only an OK button, that the user may see this device but not operate it. It
 * reports nothing back.
 */
public class NoPermissionToOperateDeviceFragment extends DialogFragment {

    private AlertDialog dialog;

    public NoPermissionToOperateDeviceFragment() {
        // Required empty public constructor
    }

    public static NoPermissionToOperateDeviceFragment newInstance() {
        return new NoPermissionToOperateDeviceFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.no_permission_to_operate_device_text))
                .setTitle(R.string.no_permission_to_operate_device_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                    }
                });
        // Kept so onStart can reach the button and the message view after the dialog is shown.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, so its button and message view exist only after it.
        super.onStart();
        if (dialog != null) {
            int modalButtonTextColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(modalButtonTextColor);
            TextView messageText = dialog.findViewById(android.R.id.message);
            // setTextAppearance(int) exists only from API 23; older versions need the form that
            // takes a Context.
            if (Build.VERSION.SDK_INT < 23) {
                messageText.setTextAppearance(dialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }
}
