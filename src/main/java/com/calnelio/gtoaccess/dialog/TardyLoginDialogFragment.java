/*
 * Shows a fixed tardy-login message and hands the user's choice back to the host, together with
 * the login data it was given. newInstance stores a user name, a password, an auto-login flag and
 * three lists in fields of the new instance. Neither button reads them: they pass unchanged to the
 * host's listener, with true for OK and false for Don't login. onAttach requires the Activity to
 * implement the listener and onDetach clears it. onStart restyles the buttons and message after
 * the dialog is shown.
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

import java.util.List;

public class TardyLoginDialogFragment extends DialogFragment {

    private OnFragmentInteractionListener listener;
    private AlertDialog dialog;
    private String userName;
    private String password;
    private boolean autoLogin;
    /**
     * The three lists are never read in this class. The listener receives the same references that
     * newInstance received.
     */
    private List<String> names;
    private List<String> descriptions;
    private List<Long> timestamps;

    public static TardyLoginDialogFragment newInstance(String userName, String password, boolean autoLogin,
                                                       List<String> names, List<String> descriptions, List<Long> timestamps) {
        TardyLoginDialogFragment fragment = new TardyLoginDialogFragment();
        // The values go into fields, not the arguments Bundle, so they exist only on the instance
        // this method returns.
        fragment.userName = userName;
        fragment.password = password;
        fragment.autoLogin = autoLogin;
        fragment.names = names;
        fragment.descriptions = descriptions;
        fragment.timestamps = timestamps;
        return fragment;
    }

    // Required empty public constructor
    public TardyLoginDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host Activity must implement the listener. A failed cast is rethrown with a
            // message naming the context.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(getString(R.string.tardy_login))
                .setTitle(R.string.tardy_login_title)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismisses first, then reports true with every stored value. What a
                        // confirmed login does is up to the host.
                        getDialog().dismiss();
                        if (listener != null) {
                            listener.onTardyLoginDialogFragmentInteraction(true, userName, password, autoLogin,
                                    names, descriptions, timestamps);
                        }
                    }
                })
                .setNegativeButton(R.string.button_dont_login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining still reports, with false, so the host receives the same data
                        // on either path.
                        getDialog().dismiss();
                        if (listener != null) {
                            listener.onTardyLoginDialogFragmentInteraction(false, userName, password, autoLogin,
                                    names, descriptions, timestamps);
                        }
                    }
                });
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both click handlers check for null, so clicks after detach reach no listener.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog != null) {
            int modalButtonTextColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(modalButtonTextColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(modalButtonTextColor);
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

    /**
     * login is true for OK and false for Don't login. Every other argument is echoed from
     * newInstance.
     */
    public interface OnFragmentInteractionListener {
        void onTardyLoginDialogFragmentInteraction(boolean login, String userName, String password, boolean autoLogin,
                                                   List<String> names, List<String> descriptions, List<Long> timestamps);
    }
}
