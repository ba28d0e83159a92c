/*
 * Shows the release notes layout and tells the host activity when the user taps the OK button,
 * leaving it to the host to close the page.
 */
package com.calnelio.gtoaccess.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.linearproaccess.smartcontrol.R;

/**
 * 'Release notes' page.
 */
public class ReleaseNotesFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    /**
     * A static constructor to create a new instance.
     *
     * @return The fragment.
     */
    public static ReleaseNotesFragment newInstance() {
        ReleaseNotesFragment fragment = new ReleaseNotesFragment();
        return fragment;
    }

    public ReleaseNotesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            // Fails fast with a descriptive ClassCastException when the host does not implement
            // the listener.
            listener = (OnFragmentInteractionListener)ctx;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_release_notes, container, false);

        // Close button action.
        View okButton = view.findViewById(R.id.notes_ok_button);
        // The button is looked up without a null check, so the layout must contain notes_ok_button
        // or view creation throws.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps after onDetach are ignored because the listener is cleared there.
                if (listener != null) {
                    listener.onReleaseNotesFragmentInteraction();
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * An interface for interacting with the Release Notes fragment.
     */
    public interface OnFragmentInteractionListener {

        void onReleaseNotesFragmentInteraction();
    }
}
