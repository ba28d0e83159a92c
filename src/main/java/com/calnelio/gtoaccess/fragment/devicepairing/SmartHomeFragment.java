/*
 * Shows a smart-home screen with its back button removed and an OK button that reports
 * ID_DO_NOTHING to the hosting activity. The activity must implement
 * OnSmartHomeFragmentInteractionListener; onAttach stores it and onDetach clears it.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.linearproaccess.smartcontrol.R;

public class SmartHomeFragment extends BaseLoggedInFragment {

    private OnSmartHomeFragmentInteractionListener listener;

    private LinearLayout backButton;
    private LinearLayout okButton;

    public SmartHomeFragment() {
    }

    public static SmartHomeFragment newInstance() {
        return new SmartHomeFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a ClassCastException naming the context if the host does not
            // implement the listener.
            listener = (OnSmartHomeFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_home, container, false);

        backButton = view.findViewById(R.id.btn_back);
        // GONE rather than INVISIBLE, so the hidden back button takes no space in the layout.
        backButton.setVisibility(View.GONE);

        okButton = view.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // After onDetach the listener is null and the tap is ignored; the only event
                    // sent is ID_DO_NOTHING.
                    listener.onSmartHomeFragmentInteraction(OnSmartHomeFragmentInteractionListener.ID_DO_NOTHING);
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSmartHomeFragmentInteractionListener {
        /**
         * The only event id, passed as the argument of onSmartHomeFragmentInteraction when OK is
         * tapped.
         */
        int ID_DO_NOTHING = 2;

        void onSmartHomeFragmentInteraction(int id);
    }
}
