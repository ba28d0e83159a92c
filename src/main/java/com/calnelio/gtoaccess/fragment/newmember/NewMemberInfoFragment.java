/*
 * Collects a new member's first name, last name and email, and shows the Next control only while
 * those inputs are acceptable. Each field has its own text watcher. Every edit runs through
 * afterTextChanged into updateNextButtonVisibility, which onResume also calls. An email equal to
 * the logged-in account's email shows an error and hides Next. Next and Back both report to the
 * hosting activity through NewMemberInfoListener, which onAttach requires the host to implement.
 */
package com.calnelio.gtoaccess.fragment.newmember;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;
import com.linearproaccess.smartcontrol.R;

public class NewMemberInfoFragment extends BaseLoggedInFragment {
    private static final String TAG = "NewMemberInfoFragment";

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private LinearLayout errorLayout;
    private TextView errorLabel;
    private LinearLayout nextButton;
    private ScrollView scrollView;

    private NewMemberInfoListener listener;

    public static NewMemberInfoFragment newInstance() {
        return new NewMemberInfoFragment();
    }

    /**
     * Holds the field it watches so that afterTextChanged can branch on that field's id; one
     * instance is made for each of the three fields.
     */
    private class NewMemberTextWatcher implements TextWatcher {

        private View view;

        private NewMemberTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            String text = s.toString();
            switch(view.getId()) {
                // The first-name case falls through to the last-name case, so an edit to either
                // name field only recomputes Next's visibility.
                case R.id.txt_first_name:

                case R.id.txt_last_name:
                    updateNextButtonVisibility();
                    break;

                case R.id.txt_email:
                    // Compared without case against the logged-in account's email. On a match the
                    // error stays up, Next is hidden and the method returns.
                    if (GtoApplication.getLoggedInEmail().equalsIgnoreCase(text)) {
                        showError(R.string.cannot_invite_self);
                        nextButton.setVisibility(View.INVISIBLE);
                        return;
                    }
                    // Any email other than the user's own hides the error, including one shown by
                    // an earlier self-invite. Edits to the name fields never clear the error.
                    errorLayout.setVisibility(View.GONE);
                    updateNextButtonVisibility();
                    break;
            }
        }
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void updateNextButtonVisibility() {

        String firstName;
        String email;

        email = emailField.getText().toString();
        firstName = firstNameField.getText().toString();
        // Names are trimmed before their length is taken, so a field holding only spaces, such as
        // "  ", counts as blank with length 0.
        int firstNameLength = firstName.trim().length();
        int lastNameLength = lastNameField.getText().toString().trim().length();
        if (firstNameLength == 0 || lastNameLength == 0) {
            nextButton.setVisibility(View.INVISIBLE);
        }


        // This test sets the final visibility. Next shows only when neither name field is blank
        // and the email, not the user's own, matches Patterns.EMAIL_ADDRESS.
        if (firstNameLength == 0 ||
                lastNameLength == 0 ||
                TextUtils.isEmpty(email) ||
                GtoApplication.getLoggedInEmail().equalsIgnoreCase(email) ||
                    !isEmailValid(email)) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the message and shows the error layout, then posts the scroll so that it runs after the
     * now-visible error has been laid out. This brings the bottom of the form into view.
     */
    public void showError(final int resId)
    {
        errorLabel.setText(resId);
        errorLayout.setVisibility(View.VISIBLE);

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement NewMemberInfoListener fails here with a
        // ClassCastException that names the context.
        try {
            listener = (NewMemberInfoListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");        }

        ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_member_info, container, false);

        // Get the scroll view, but just the parent one
        scrollView = (ScrollView) view.findViewById(R.id.sv_scroll_view);

        // Find the first name and apply a watcher
        firstNameField = (EditText)view.findViewById(R.id.txt_first_name);
        // Each watcher is built with the field it is attached to, and the switch in
        // afterTextChanged relies on that pairing.
        firstNameField.addTextChangedListener(new NewMemberTextWatcher(firstNameField));

        // Find the last name and apply a watcher
        lastNameField = (EditText)view.findViewById(R.id.txt_last_name);
        lastNameField.addTextChangedListener(new NewMemberTextWatcher(lastNameField));

        // Get the error layout
        errorLayout = (LinearLayout)view.findViewById(R.id.ll_error);

        // Get the error label so we can set the text later
        errorLabel = (TextView)view.findViewById(R.id.lbl_error);

        // Find the email address field and add a watcher
        emailField = (EditText)view.findViewById( R.id.txt_email);
        emailField.addTextChangedListener(new NewMemberTextWatcher(emailField));

        // Get the next button and set the listener
        nextButton = (LinearLayout)view.findViewById(R.id.btn_next);
        // Direction 1 means forward, and it carries the three field values trimmed of surrounding
        // spaces.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewMemberInfoFragmentInteraction(1,
                            firstNameField.getText().toString().trim(),
                            lastNameField.getText().toString().trim(),
                            emailField.getText().toString().trim());
                }
            }
        });

        // Get the back button and set the listener
        View backButton = view.findViewById(R.id.btn_back);
        // Direction 0 means back, and it carries no field values.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNewMemberInfoFragmentInteraction(0, null, null, null);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener lets the null checks in both click handlers skip callbacks that
        // arrive after detach.
        listener = null;
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Recomputing here makes Next match the current field text whenever the fragment comes to
        // the foreground, even before the user has edited anything.
        updateNextButtonVisibility();
    }

    /**
     * The direction is 1 for Next with trimmed names and email, and 0 for Back with all three
     * strings null.
     */
    public interface NewMemberInfoListener {
        public void onNewMemberInfoFragmentInteraction(int direction, String firstName, String lastName, String email);
    }

}
