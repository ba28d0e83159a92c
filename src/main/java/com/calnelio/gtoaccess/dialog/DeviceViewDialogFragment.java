/*
 * Asks the user to confirm removing a device from a site and reports the answer to the host
 * activity. newInstance puts the device and site names into the arguments, and onCreate reads them
 * back. onCreateDialog formats them into the message of an AlertDialog whose Remove and Cancel
 * buttons dismiss it and call the listener with true or false. The host must implement
 * OnFragmentInteractionListener: onAttach enforces this, onDetach drops the reference, and onStart
 * restyles the buttons and message once the dialog exists.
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
 * Dialog fragment containing a message and Remove/Cancel buttons for removing a device.
 */
public class DeviceViewDialogFragment extends DialogFragment {
    private static final String ARG_REMOVED_NAME = "removed_name";
    private static final String ARG_SITE_NAME = "site_name";

    private OnFragmentInteractionListener mListener;
    private String mRemovedName;
    private String mSiteName;

    /**
     * Kept so onStart can restyle the buttons and message of the dialog built in onCreateDialog.
     */
    private AlertDialog mDialog;

    public DeviceViewDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The names go into arguments rather than fields, so they survive when the system recreates
     * the fragment through the empty constructor.
     */
    public static DeviceViewDialogFragment newInstance(String removedName, String siteName) {
        DeviceViewDialogFragment fragment = new DeviceViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_REMOVED_NAME, removedName);
        args.putString(ARG_SITE_NAME, siteName);
        fragment.setArguments(args);
        return fragment;
    }

        @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is the host activity. A host without the interface fails at attach time
            // with a message naming it, rather than at the first click.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mRemovedName = getArguments().getString(ARG_REMOVED_NAME);
            mSiteName = getArguments().getString(ARG_SITE_NAME);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The format string gets the site name as its first argument and the device name as its
        // second. A null name is formatted as the text null.
        builder.setMessage(getString(R.string.remove_device_description, mSiteName, mRemovedName))
                .setTitle(R.string.remove_device_title)
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss.
                        getDialog().dismiss();
                        // The listener is null after onDetach, so a click that arrives once the
                        // fragment is detached only closes the dialog.
                        if (mListener != null) {
                            mListener.onDeviceViewDialogFragmentInteraction(true);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismiss.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onDeviceViewDialogFragmentInteraction(false);
                        }
                    }
                });

        mDialog = builder.create();
        return mDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, so the buttons and message view exist only from this
        // point on.
        if (mDialog != null) {
            // Set the color for the text.
            int modalColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(modalColor);
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(modalColor);

            // Set up the TextAppearance depending on API level.
            TextView message = (TextView) mDialog.findViewById(android.R.id.message);
            // setTextAppearance(int) exists only from API 23, so older versions need the overload
            // that takes a Context.
            if (Build.VERSION.SDK_INT < 23) {
                message.setTextAppearance(mDialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                message.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            message.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    public interface OnFragmentInteractionListener {
        void onDeviceViewDialogFragmentInteraction(boolean doDelete);
    }
}
