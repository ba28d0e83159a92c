/*
 * Shows a static confirm-email screen whose only action, the close button, is reported to the
 * hosting activity through ConfirmEmailListener. The host is captured in onAttach and released in
 * onDetach, so a close tap is forwarded only while the fragment is attached.
 */
package com.calnelio.gtoaccess.fragment.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.linearproaccess.smartcontrol.R;

public class ConfirmEmailFragment extends Fragment {

    public ConfirmEmailFragment() {
    }

    public static ConfirmEmailFragment newInstance() {
        return new ConfirmEmailFragment();
    }

    private ConfirmEmailListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ConfirmEmailListener; any other host fails fast with
        // ClassCastException at attach time rather than on the first tap.
        if (context instanceof ConfirmEmailListener) {
            listener = (ConfirmEmailListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the click handler below detect detachment and skip the host.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_email, container, false);

        TextView title = (TextView) view.findViewById(R.id.lbl_title);
        title.setText(R.string.confirm_email);

        TextView desc = (TextView) view.findViewById(R.id.lbl_description);
        desc.setText(R.string.confirm_email_description);

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmEmailFragmentInteraction();
                }
            }
        });

        return view;
    }

    /**
     * Implemented by the host activity; called with no arguments each time the close button is
     * tapped while attached.
     */
    public interface ConfirmEmailListener {
        void onConfirmEmailFragmentInteraction();
    }
}
