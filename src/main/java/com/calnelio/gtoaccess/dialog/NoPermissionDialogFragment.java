/*
 * Builds an AlertDialog warning that an invitation grants no device, with the answer reported to
 * the host activity through the listener interface that onAttach checks. Send Invitation reports
 * true and Edit reports false, each after dismissing the dialog. onStart restyles the shown
 * dialog's buttons and message text with the app's modal colours.
 */
package com.calnelio.gtoaccess.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.linearproaccess.smartcontrol.R;

/**
 * Dialog fragment shown when an invitation gives the new member no device: send it anyway
 * (true) or go back and edit the permissions (false).
 */
public class NoPermissionDialogFragment extends DialogFragment {

    private OnFragmentInteractionListener mListener;

    private AlertDialog mDialog;

    public NoPermissionDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, because the text comes entirely from string resources.
     */
    public static NoPermissionDialogFragment newInstance() {
        return new NoPermissionDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // ClassCastException naming the host.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.no_permission_text))
                .setTitle(R.string.no_permission_title)
                .setPositiveButton(R.string.button_send_invitation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses, then reports true (send anyway) only if a host is still
                        // attached.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onNoPermissionDialogFragmentInteraction(true);
                        }
                    }
                })
                .setNegativeButton(R.string.button_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike a plain cancel, Edit also reports, with false, so the host can
                        // return to the permission editing.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onNoPermissionDialogFragmentInteraction(false);
                        }
                    }
                });

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click after the host has gone is not delivered to it.
        mListener = null;
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, so its buttons and message view exist only after it.
        super.onStart();
        if (mDialog != null) {
            int modalColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(modalColor);
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(modalColor);

            TextView message = (TextView) mDialog.findViewById(android.R.id.message);
            // setTextAppearance(int) exists only from API 23; older versions need the form that
            // takes a Context.
            if (Build.VERSION.SDK_INT < 23) {
                message.setTextAppearance(mDialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                message.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            message.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    public interface OnFragmentInteractionListener {
        /**
         * True means send the invitation as it is; false means go back and edit.
         */
        void onNoPermissionDialogFragmentInteraction(boolean sendInviteOrEditAgain);
    }
}
