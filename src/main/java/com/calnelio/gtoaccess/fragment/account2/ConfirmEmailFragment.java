package com.calnelio.gtoaccess.fragment.account2;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.linearproaccess.smartcontrol.R;

/**
 * A simple {@link BaseLoggedInFragment} subclass.
 * Use the {@link ConfirmEmailFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ConfirmEmailFragment extends BaseLoggedInFragment {

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param oldEmail The old email
     * @param newEmail The new email
     * @return A new instance of fragment ConfirmEmailFragment.
     */
    public static ConfirmEmailFragment newInstance(String oldEmail, String newEmail) {
        // The emails travel in the arguments bundle, so they are restored when the system
        // recreates the fragment through the empty constructor.
        ConfirmEmailFragment fragment = new ConfirmEmailFragment();
        Bundle args = new Bundle();
        args.putString("new_email", newEmail);
        args.putString("old_email", oldEmail);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system needs this public no-argument constructor to recreate the fragment.
     */
    public ConfirmEmailFragment() {
        // Required empty public constructor
    }

    private String oldEmail;
    private String newEmail;

    private ConfirmEmailListener listener;
    private Button doneButton;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ConfirmEmailListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ConfirmEmailFragment", "onCreate");
        // Without arguments both emails stay null, and the formatted messages below then show the
        // text "null".
        if (getArguments() != null) {
            newEmail = getArguments().getString("new_email");
            oldEmail = getArguments().getString("old_email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_confirm_new_email,
                container, false);

        // The first label is formatted with the old email. The reused variable then points at the
        // second label, which gets the new email.
        TextView messageLabel = (TextView) view.findViewById(R.id.lbl_description);
        messageLabel.setText(getString(R.string.message_confirm_email, oldEmail));
        messageLabel = (TextView) view.findViewById(R.id.lbl_confirm_email_2);
        messageLabel.setText(getString(R.string.message_confirm_email2, newEmail));

        doneButton = (Button) view.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is cleared in onDetach, so a tap after detaching does nothing.
                if (listener != null) {
                    listener.onConfirmEmailFragmentInteraction();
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
    public void onPause() {
        super.onPause();
        Log.d("ConfirmEmailFragment", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ConfirmEmailFragment", "onResume");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ConfirmEmailListener {
        void onConfirmEmailFragmentInteraction();
    }

}
