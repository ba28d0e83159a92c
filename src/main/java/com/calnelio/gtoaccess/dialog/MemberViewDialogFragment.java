/*
 * Builds an AlertDialog asking to remove a named member from a named site, with both names carried
 * in fragment arguments from newInstance and read back in onCreate. The host must implement the
 * listener interface, which onAttach checks, and only the Remove button calls it, with true.
 * onStart restyles the shown dialog's buttons and message text with the app's modal colours.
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
 * Dialog fragment asking to confirm the removal of a member or invitee from a site. Only Remove
 * reports to the host; Cancel just closes the dialog.
 */
public class MemberViewDialogFragment extends DialogFragment {
    private static final String ARG_SITE_NAME = "site_name";
    private static final String ARG_MEMBER_NAME = "member_name";

    private OnFragmentInteractionListener mListener;
    private String mSiteName;
    private String mMemberName;

    private AlertDialog mDialog;

    public MemberViewDialogFragment() {
        // Required empty public constructor
    }

    /**
     * The names go into the arguments Bundle, not fields, so the fragment system can hand them
     * back when it re-creates the fragment with the empty constructor.
     */
    public static MemberViewDialogFragment newInstance(String siteName, String memberName) {
        MemberViewDialogFragment fragment = new MemberViewDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SITE_NAME, siteName);
        args.putString(ARG_MEMBER_NAME, memberName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // ClassCastException naming the host, not later on a click.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both names stay null.
        if (getArguments() != null) {
            mSiteName = getArguments().getString(ARG_SITE_NAME);
            mMemberName = getArguments().getString(ARG_MEMBER_NAME);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The member name is used twice by the format string, around the site name.
        builder.setMessage(getString(R.string.remove_member_description, mMemberName, mSiteName, mMemberName))
                .setTitle(R.string.remove_member_title)
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses first, then reports true only if a host is still attached.
                        getDialog().dismiss();
                        if (mListener != null) {
                            mListener.onMemberViewDialogFragmentInteraction(true);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports nothing, so the host only ever hears of a removal.
                        getDialog().dismiss();
                    }
                });

        // Kept so onStart can reach the buttons and the message view.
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
         * Called only with true, when Remove was pressed.
         */
        void onMemberViewDialogFragmentInteraction(boolean removeMember);
    }
}
