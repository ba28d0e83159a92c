package com.calnelio.gtoaccess.fragment.fte;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.linearproaccess.smartcontrol.R;

/**
 * The first time experience fragment
 */
public class FteFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFteFragmentInteractionListener listener;

    public FteFragment() {
        // Required empty public constructor
    }

    public static FteFragment newInstance() {
        return new FteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. Otherwise attaching fails immediately
            // with a message naming the context, rather than failing later on a click.
            listener = (OnFteFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_fte, container, false);
        final View btnImage = v.findViewById(R.id.lbl_image);
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click arriving after onDetach has cleared the listener is dropped.
                if (listener != null) {
                    listener.onFteFragmentInteraction();
                }
            }
        });
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here stops a detached fragment from calling into its old
        // activity.
        listener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFteFragmentInteractionListener {
        void onFteFragmentInteraction();
    }
}
