/*
 * Shows one of six notice or confirmation dialogs about sites, their members and their devices,
 * and picks the message, title and buttons from a type code. newInstance packs the type, the names
 * and two positions into the arguments Bundle, and onCreate reads them back, so a fragment the
 * system recreates builds the same dialog. onAttach takes the host Activity as the listener and
 * onDetach clears it. Confirming a member or device removal reports both positions, confirming a
 * site removal or leave reports only true, and the notice dialogs report nothing. onStart recolors
 * the buttons and restyles the message after the dialog is shown.
 */
package com.calnelio.gtoaccess.dialog;

import androidx.core.content.ContextCompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.linearproaccess.smartcontrol.R;

public class SiteMenuDialogFragment extends DialogFragment {

    /**
     * Type codes tested in onCreateDialog. Any other value, including the 0 that getInt returns
     * for a missing key, matches no branch and gives a dialog with no message, title or buttons.
     */
    public static final int DIALOG_REMOVE_MEMBER = 1;
    public static final int DIALOG_REMOVE_SITE_WARNING = 2;
    public static final int DIALOG_REMOVE_SITE = 3;
    public static final int DIALOG_LEAVE_SITE = 4;
    public static final int DIALOG_DELETE_SITE_ERROR = 5;
    public static final int DIALOG_REMOVE_DEVICE = 6;

    private int dialogType;
    /**
     * removedName names the member or device to remove. siteName is used in the message of every
     * type.
     */
    private String removedName, siteName;
    /**
     * This class never interprets position or screenPosition. They go back to the listener
     * unchanged when a member or device removal is confirmed.
     */
    private int position, screenPosition;

    private OnFragmentInteractionListener listener;
    private AlertDialog dialog;

    /**
     * Full factory for member and device removal. The Bundle keys written here must match the ones
     * read in onCreate.
     */
    public static SiteMenuDialogFragment newInstance(int dialogType, String removedName, String siteName, int position,
                                                     int screenPosition) {
        SiteMenuDialogFragment fragment = new SiteMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putString("removed_name", removedName);
        args.putString("site_name", siteName);
        args.putInt("position", position);
        args.putInt("screen_position", screenPosition);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public SiteMenuDialogFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host Activity must implement the listener. A failed cast is rethrown with the
            // context named, so a wrong host fails when the fragment attaches and not when a
            // button is pressed.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // With no arguments every field keeps its default, so dialogType is 0 and onCreateDialog
        // matches no branch.
        if (arguments != null) {
            dialogType = arguments.getInt("dialog_type");
            removedName = arguments.getString("removed_name");
            siteName = arguments.getString("site_name");
            position = arguments.getInt("position");
            screenPosition = arguments.getInt("screen_position");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The warning and the error are plain notices: a single OK button only closes the dialog
        // and never reaches the listener.
        if (dialogType == DIALOG_REMOVE_SITE_WARNING || dialogType == DIALOG_DELETE_SITE_ERROR) {

            String message;

            if (dialogType == DIALOG_REMOVE_SITE_WARNING) {
                message = getString(R.string.remove_site_warning, siteName);
                builder.setTitle(R.string.remove_site_warning_title);
            } else {
                message = getString(R.string.delete_site_error, siteName);
                builder.setTitle(R.string.delete_site_error_title);
            }

            builder.setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                }
            });

        } else if (dialogType == DIALOG_REMOVE_MEMBER) {
            // The format string receives three values in this order: removedName, siteName, then
            // removedName again.
            builder.setMessage(getString(R.string.remove_member_description, removedName, siteName, removedName))
                    .setTitle(R.string.remove_member_title)
                .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDialog().dismiss();
                        if (listener != null) {
                            // Reports true together with the positions given to newInstance, so
                            // the host can act on that entry.
                            listener.onSiteMenuDialogFragmentInteraction(true, position, screenPosition);
                        }
                    }
                })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                    // No need to call the Listener because the member is not removed
                }
            });
        } else if (dialogType == DIALOG_REMOVE_DEVICE) {
            // The argument order is the reverse of the member case: siteName first, then
            // removedName.
            builder.setMessage(getString(R.string.remove_device_description, siteName, removedName))
                    .setTitle(R.string.remove_device_title)
                    .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                            if (listener != null) {
                                listener.onSiteMenuDialogFragmentInteraction(true, position, screenPosition);
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            getDialog().dismiss();
                            // No need to call the Listener because the device is not removed
                        }
                    });
        } else if (dialogType == DIALOG_REMOVE_SITE || dialogType == DIALOG_LEAVE_SITE) {
            String message;
            if (dialogType == DIALOG_REMOVE_SITE) {
                message = getString(R.string.remove_site, siteName);
                builder.setTitle(R.string.remove_site_title);
            } else {
                message = getString(R.string.leave_site, siteName);
                builder.setTitle(R.string.leave_site_title);
            }

            builder.setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                    if (listener != null) {
                        listener.onSiteMenuDialogFragmentInteraction(true);
                    }
                }
            }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    getDialog().dismiss();
                    // No need to call the Listener because the site is not removed
                }
            });
        }
        // The built dialog is kept so that onStart can restyle its buttons and message.
        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each click handler checks for null, so clearing the listener here keeps later clicks
        // from reaching a detached Activity.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // dialog is null only if onCreateDialog has not run on this instance.
        if (dialog != null) {
            Button dialogButtonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            dialogButtonPositive.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_button_text));
            Button dialogButtonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            dialogButtonNegative.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_button_text));
            TextView messageText = dialog.findViewById(android.R.id.message);
            // Below API 23 only the overload that takes a Context exists. In both branches the
            // color is set afterwards, so it replaces the style's text color.
            if (Build.VERSION.SDK_INT < 23) {
                messageText.setTextAppearance(dialog.getContext(), R.style.TextAppearance_AppCompat_Medium);
            } else {
                messageText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
            }
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.modal_text));
        }
    }

    /**
     * The one-argument form serves site removal and leaving, and the three-argument form serves
     * member and device removal. This class always passes true.
     */
    public interface OnFragmentInteractionListener {
        void onSiteMenuDialogFragmentInteraction(boolean continueSignIn);
        void onSiteMenuDialogFragmentInteraction(boolean continueSignIn, int position, int screenPosition);
    }

    /**
     * Creates a dialog of the given type that only needs the site name.
     */
    public static SiteMenuDialogFragment newInstance(int dialogType, String siteName) {
        // Writes only the type and the site name, so onCreate gets null for removedName and 0 for
        // both positions.
        SiteMenuDialogFragment fragment = new SiteMenuDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_type", dialogType);
        args.putString("site_name", siteName);
        fragment.setArguments(args);
        return fragment;
    }
}
