/*
 * Shows the pairing hints screen. The screen has an underlined link that opens the configured home
 * URL, plus back and next controls that report actions 1 and 2 to the host activity. The host is
 * cast to HelpfulHintsListener in onAttach and cleared in onDetach, so taps after detaching do
 * nothing.
 */
package com.calnelio.gtoaccess.fragment.devicepairing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.api.config.EnvironmentConfig;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.calnelio.gtoaccess.util.FirebaseHelper;
import com.linearproaccess.smartcontrol.R;

/**
 * Fragment showing helpful hints for device pairing.
 * Activities that contain this fragment must implement the
 * {@link HelpfulHintsListener} interface
 * to handle interaction events.
 * Use the {@link HelpfulHintsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HelpfulHintsFragment extends BaseLoggedInFragment {
    /**
     * The hosting activity must implement this; otherwise onAttach throws ClassCastException.
     */
    public interface HelpfulHintsListener {
        // action: 1 - back, 2 - next
        public void onHelpfulHintsFragmentInteraction(int action);
    }
    private HelpfulHintsListener listener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static HelpfulHintsFragment newInstance() {
        HelpfulHintsFragment fragment = new HelpfulHintsFragment();
        return fragment;
    }

    public HelpfulHintsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (HelpfulHintsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_helpful_hints, container, false);

        TextView webLink = (TextView)rootView.findViewById(R.id.helpful_hints_web_link);
        // OR-ing keeps the existing paint flags while adding the underline.
        webLink.setPaintFlags(webLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        webLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the current environment config on each tap, and ACTION_VIEW
                // lets the system pick the app that opens it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(EnvironmentConfig.getCurrent().homeUrl));
                startActivity(intent);
            }
        });
        rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The event is logged only when a listener is attached, just before "next" is
                    // reported.
                    FirebaseHelper.logEvent(getActivity(), "pairing_click_next_instruction_setup");
                    listener.onHelpfulHintsFragmentInteraction(2);
                }
            }
        });

        // back button
        TextView leftBtnLabel = (TextView)rootView.findViewById(R.id.tv_btn_name);
        // The shared button layout is relabelled as "back", and its click reports action 1.
        leftBtnLabel.setText(R.string.button_back);

        rootView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHelpfulHintsFragmentInteraction(1);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the null checks in the click handlers ignore taps after the activity is
        // gone.
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Logs the screen view each time the view is created.
        FirebaseHelper.logEvent(getActivity(), "pairing_view_instruction_setup");
    }
}
