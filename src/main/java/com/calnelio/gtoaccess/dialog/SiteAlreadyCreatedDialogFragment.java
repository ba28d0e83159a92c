/*
 * Tells the user their site already exists, in an alert whose only button is OK, and passes the OK
 * press to the host activity. The host is cast to the listener in onAttach and cleared in
 * onDetach. onCreateDialog builds and keeps the alert, and onStart restyles its button and message
 * once it is shown.
 */
package com.calnelio.gtoaccess.dialog;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.linearproaccess.smartcontrol.R;

/**
 * A notice that the user's site has already been created, with only an OK button; OK is
 * reported to the host.
 */
public class SiteAlreadyCreatedDialogFragment extends DialogFragment {

    /**
     * Null before onAttach and after onDetach; the OK handler checks it, so a press after detach
     * goes unreported.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Held so onStart can reach the button and message view of the dialog built here.
     */
    private AlertDialog dialog;

    public SiteAlreadyCreatedDialogFragment() {
        // Required empty public constructor
    }

    public static SiteAlreadyCreatedDialogFragment newInstance() {
        return new SiteAlreadyCreatedDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with a ClassCastException naming the host when the activity does not implement
            // the listener.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.site_already_created_text))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The notice is closed first, and only then is the host told.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onSiteAlreadyCreatedDialogFragmentInteraction();
                        }
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, so its button and message view exist only after it.
        super.onStart();
        if (dialog != null) {
            // The button and the message each get their own colour resource.
            int modalButtonTextColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(modalButtonTextColor);
            TextView messageText = dialog.findViewById(android.R.id.message);
            // The two-argument form of setTextAppearance is for API levels below 23, which lack
            // the one-argument form; both branches apply the same medium text style.
            if (Build.VERSION.SDK_INT < 23) {
                messageText.setTextAppearance(dialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            // Set after the text appearance, because the appearance style carries its own text
            // colour and would otherwise override this one.
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    public interface OnFragmentInteractionListener {
        void onSiteAlreadyCreatedDialogFragmentInteraction();
    }
}
