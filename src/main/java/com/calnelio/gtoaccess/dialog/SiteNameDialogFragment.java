/*
 * Builds an AlertDialog with one text field for a site name and reports the outcome to a listener.
 * OK sends the typed text. No thanks sends the default name string to a separate cancelled
 * callback. Cancelling the dialog sends the existing name, or the default if there is none. A text
 * watcher keeps OK disabled while the field is blank or only spaces, and onStart applies the same
 * test on first display, so OK starts disabled when the field begins empty. onCreateDialog must
 * run before onStart and onCancel, because both use the dialog and the listener it stores.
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

import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

/**
 * Asks for a site name, either for a new site or, after setRenameListenerAndSiteName, to rename an
 * existing one. The name to rename is kept in the arguments Bundle, so a recreated dialog renames
 * too, through the fragment that showed it.
 */
public class SiteNameDialogFragment extends DialogFragment {

    private OnFragmentInteractionListener listener;
    private AlertDialog dialog;
    private EditText siteNameEditText;
    /**
     * isRename hides the explanatory message and switches the title. siteName, when set, prefills
     * the field and is the name reported on cancel.
     */
    private boolean isRename = false;
    private String siteName;
    /** DialogFragment keeps the dialog's own cancel listener for itself, so onCancel hands on. */
    private DialogInterface.OnCancelListener cancelListener;

    // Required empty public constructor
    public SiteNameDialogFragment() {
    }

    public static SiteNameDialogFragment newInstance() {
        SiteNameDialogFragment fragment = new SiteNameDialogFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Keeps a listener already set by setRenameListenerAndSiteName and only falls back,
            // when none was set, to the fragment that showed the dialog or else the host.
            if (listener == null) {
                listener = getParentFragment() instanceof OnFragmentInteractionListener
                        ? (OnFragmentInteractionListener) getParentFragment() : (OnFragmentInteractionListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This class sets arguments only in setRenameListenerAndSiteName, so any Bundle here means
        // rename mode. The name is read back from the "siteName" key.
        if (getArguments() != null) {
            isRename = true;
            siteName = getArguments().getString("siteName");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.dialog_enter_site_name, null);
        siteNameEditText = dialogView.findViewById(R.id.txt_site_name);

        if (siteName != null) {
            siteNameEditText.setText(siteName);
        }

        if (isRename) {
            dialogView.findViewById(R.id.site_name_dialog_message).setVisibility(View.GONE);
        }

        // The watcher is attached only after the prefill. It reads the dialog field, which is
        // assigned only after builder.create() below, so running it during setText would
        // dereference null. onStart sets OK's first state instead.
        siteNameEditText.addTextChangedListener(new ButtonEnablingTextWatcher());

        builder.setView(dialogView)
                .setTitle(
                        isRename ? R.string.site_rename_title : R.string.site_name_title
                )
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The keyboard is hidden before the dismiss. The listener then receives
                        // the text exactly as typed, without trimming.
                        UiUtil.hideKeyboard(getActivity(), siteNameEditText);
                        getDialog().dismiss();
                        if (listener != null) {
                            listener.onSiteNameDialogFragmentInteraction(siteNameEditText.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UiUtil.hideKeyboard(getActivity(), siteNameEditText);
                        getDialog().dismiss();
                        if (listener != null) {
                            // No thanks reports the default name to the cancelled callback and
                            // ignores whatever was typed.
                            listener.onSiteNameDialogCancelledInteraction(getString(R.string.default_site_name));
                        }
                    }
                })
                .setOnCancelListener(cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        UiUtil.hideKeyboard(getActivity(), siteNameEditText);
                        getDialog().dismiss();
                        // Unlike the button handlers, this path calls the listener without a null
                        // check. A cancelled rename reports the unchanged name, and a new site
                        // gets the default name.
                        if (siteName != null) {
                            listener.onSiteNameDialogFragmentInteraction(siteName);
                        } else {
                            listener.onSiteNameDialogFragmentInteraction(getString(R.string.default_site_name));
                        }
                    }
                });

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // After the base class handles the cancel, it is passed on to the listener built in
        // onCreateDialog.
        cancelListener.onCancel(dialog);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both buttons get the dialog button background color on every start, whatever the field
        // holds.
        Button dialogButtonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        dialogButtonPositive.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));
        Button dialogButtonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        dialogButtonNegative.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dialog_button_color));

        // OK starts disabled only when the field is empty on first show, as for a new site. A
        // rename with a prefilled name leaves it enabled, and the text colors are set only in the
        // empty case.
        if (dialog != null &&
                siteNameEditText != null &&
                TextUtils.isEmpty(siteNameEditText.getText().toString())) {
            int modalButtonTextColor;
            modalButtonTextColor = ContextCompat.getColor(getContext(), R.color.modal_button_text);
            dialogButtonPositive.setEnabled(false);
            dialogButtonPositive.setTextColor(modalButtonTextColor);
            dialogButtonNegative.setTextColor(modalButtonTextColor);
        }
    }

    public interface OnFragmentInteractionListener {
        void onSiteNameDialogFragmentInteraction(String siteName);

        void onSiteNameDialogCancelledInteraction(String siteName);
    }

    /**
     * Sets the listener directly, and onAttach then keeps it. The name also goes into the
     * arguments so that onCreate restores rename mode after recreation. Call this before the
     * dialog is shown.
     */
    public void setRenameListenerAndSiteName(OnFragmentInteractionListener listener, String siteName) {
        this.listener = listener;
        this.isRename = true;
        this.siteName = siteName;
        Bundle args = new Bundle();
        args.putString("siteName", siteName);
        setArguments(args);
    }

    /**
     * Only afterTextChanged acts. The other two callbacks are required by TextWatcher and do
     * nothing.
     */
    private class ButtonEnablingTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // OK is enabled only while the field holds a name that is not all spaces.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editable.toString().trim().length() > 0);
        }
    }
}
