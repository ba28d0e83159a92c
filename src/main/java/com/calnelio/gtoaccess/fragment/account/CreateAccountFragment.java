/*
 * Collects a new user's name, email, optional birth date and password, validates them locally,
 * then asks the SMP presenter to create the account with the EULA version passed in at
 * construction. The reply comes back asynchronously through accountListener, which is registered
 * with SiteManager only between onResume and onPause and moves onto the UI thread before touching
 * views. While a request runs the progress bar is shown, inputs are disabled and a 60-second
 * timeout task is posted; success, failure and timeout each remove that task. Outcomes and the
 * back button are reported to the host through CreateAccountListener.
 */
package com.calnelio.gtoaccess.fragment.account;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import api.callback.ChannelRegistry;
import api.callback.CloudCallbackAdapter;
import api.callback.SiteManagementProtocol;

import com.google.android.material.textfield.TextInputLayout;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.util.PasswordUtil;
import com.linearproaccess.smartcontrol.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateAccountFragment extends Fragment {

    private static final String TAG = "CreateAccountFragment";
    private TextView descriptionView;
    private ImageView warningIcon;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;

    private EditText birthDateField;

    private EditText confirmPasswordField;
    private TextInputLayout confirmPasswordLayout;

    private TextInputLayout passwordLayout;
    private View passwordStrengthLayout;
    private TextView passwordStrengthLabel;
    private ImageView passwordStrengthIcon;

    private TextView passwordMatchLabel;

    private Button createButton;
    private ProgressBar progressBar;

    /**
     * Built lazily by isValidBirthDate on its first call and reused for later checks.
     */
    private DateFormat dateFormat;

    // **********************
    //   CloudCallback
    // **********************

    private CloudCallbackAdapter accountListener = new CloudCallbackAdapter() {

        // On success the fields stay disabled (dismissProgressBar(false)) and the host receives
        // the email and password read from the form fields at that moment, not the callback's
        // arguments. With no host attached nothing is posted, so the progress bar stays up until
        // the timeout task fires.
        @Override
        public void userAccountCreated(String email, String pwd) {
            if (listener != null) {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressBar(false);
                        listener.onCreateAccountFragmentInteraction(
                                CreateAccountListener.ACTION_ACCOUNT_CREATED,
                                emailField.getText().toString(),
                                passwordField.getText().toString());
                    }
                });
            }
        }


        // Re-enables every input so the user can correct and retry, and shows the server's reason
        // in the description line with the warning icon.
        @Override
        public void userAccountCreationFailed(final String reason) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressBar(true);
                    showWarningMessage(getString(R.string.failed_to_create_account, reason));
                }
            });
        }

    };

    /**
     * Obtained in onCreate from ChannelRegistry; createUser is the only call made on it here.
     */
    private SiteManagementProtocol presenter;

    /**
     * Read from the "eula_version" argument and forwarded unchanged with createUser; stays null
     * when no arguments were set.
     */
    private String eulaVersion;

    public CreateAccountFragment() {
        // Required empty public constructor
    }

    /**
     * The version travels in the argument bundle, which onCreate reads back, so it survives the
     * fragment being recreated.
     */
    public static CreateAccountFragment newInstance(String eulaVersion) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString("eula_version", eulaVersion);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Registering here and unregistering in onPause means replies arriving while the fragment
        // is paused never reach accountListener.
        SiteManager.getInstance().addListener(accountListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        SiteManager.getInstance().removeListener(accountListener);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CreateAccountListener; otherwise attach fails with
        // ClassCastException.
        if (context instanceof CreateAccountListener) {
            listener = (CreateAccountListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so button handlers and the success callback skip the host after detach.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       if (getArguments() != null) {
            eulaVersion = getArguments().getString("eula_version");
        }

        presenter = ChannelRegistry.getSmpProtocol();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private CreateAccountListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        TextView title = (TextView) view.findViewById(R.id.lbl_title);
        title.setText(R.string.new_account);

        descriptionView = (TextView) view.findViewById(R.id.lbl_description);
        descriptionView.setText(R.string.create_account_description);

        warningIcon = (ImageView) view.findViewById(R.id.iv_warning);


        firstNameField = (EditText) view.findViewById(R.id.txt_first_name);
        lastNameField = (EditText) view.findViewById(R.id.txt_last_name);
        emailField = (EditText) view.findViewById(R.id.txt_email);
        passwordField = (EditText) view.findViewById(R.id.txt_password);

        birthDateField = (EditText) view.findViewById(R.id.txt_birth_date);
        // Both focus and click open the picker: focus covers the tap that first moves focus into
        // the field, click covers later taps while it already has focus.
        birthDateField.setClickable(true);

        birthDateField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePicker();
                }
            }
        });
        birthDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        passwordLayout = (TextInputLayout) view.findViewById(R.id.ti_txt_password);
        confirmPasswordLayout = (TextInputLayout) view.findViewById(R.id.ti_confirm_password);

        passwordStrengthLayout = view.findViewById(R.id.lay_pwd_strength);

        // Password strength components
        passwordStrengthLabel = (TextView) view.findViewById(R.id.lvl_password_strength);
        passwordStrengthIcon = (ImageView) view.findViewById(R.id.iv_password_strength);
        // Re-rates the password after every edit and lets PasswordUtil update the strength icon,
        // label and container.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                PasswordUtil.showPasswordStrength(getContext(),
                        PasswordUtil.getPasswordStrength(s.toString()),
                        passwordStrengthIcon, passwordStrengthLabel, passwordStrengthLayout);
            }
        });

        passwordMatchLabel = (TextView) view.findViewById(R.id.tv_password_match);
        confirmPasswordField = (EditText) view.findViewById(R.id.txt_confirm_password);
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty confirmation hides the match label; otherwise the label is shown and
                // its text and color are recomputed by comparing both fields after each edit.
                if (s.length() > 0) {
                    passwordMatchLabel.setVisibility(View.VISIBLE);
                } else {
                    passwordMatchLabel.setVisibility(View.GONE);
                    return;
                }

                if (!PasswordUtil.matchPasswords(passwordField, confirmPasswordField)) {
                    passwordMatchLabel.setText(R.string.txt_password_do_not_match);
                    passwordMatchLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.password_do_not_match));
                } else {
                    passwordMatchLabel.setText(R.string.txt_password_match);
                    passwordMatchLabel.setTextColor(ContextCompat.getColor(getContext(), R.color.password_match));
                }

            }
        });

        // Back reports ACTION_BTN_BACK with null email and password.
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCreateAccountFragmentInteraction(
                            CreateAccountListener.ACTION_BTN_BACK ,null, null);
                }
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);

        createButton = (Button) view.findViewById(R.id.btn_create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Validate fields information
                if(!validateFields()) {
                    return;
                }

                // Password errors from validateFields go on passwordLayout; this clears an error
                // set directly on the EditText by the whitespace check below.
                passwordField.setError(null);

                // A description other than the default text means an earlier warning is on screen;
                // clearWarning hides the icon and blanks the line rather than restoring the
                // default text.
                if (!getString(R.string.create_account_description).equals(descriptionView.getText().toString())) {
                    clearWarning();
                }

                Log.d(TAG, "Create account...");
                // Any empty required field only logs and returns. A password of only whitespace,
                // e.g. three spaces (length 3, trimmed length 0), passes isEmpty but gets an error
                // on the EditText itself.
                if (TextUtils.isEmpty(firstNameField.getText())
                        || TextUtils.isEmpty(lastNameField.getText())
                        || TextUtils.isEmpty(emailField.getText())
                        || TextUtils.isEmpty(passwordField.getText())) {
                    Log.d(TAG, "Fields can not be empty");
                    return;
                }

                else if (TextUtils.getTrimmedLength(passwordField.getText()) == 0) {
                    passwordField.setError(getString(R.string.password_whitespaces));
                    return;
                }

                // The form is locked before the call so a second tap cannot send another request;
                // the birth date is sent as typed, possibly empty.
                showProgressBar();
                presenter.createUser(emailField.getText().toString(),
                        passwordField.getText().toString(), /* Password */
                        firstNameField.getText().toString(),
                        lastNameField.getText().toString(),
                        birthDateField.getText().toString(),
                        eulaVersion);
            }
        });

        return view;
    }

    /**
     * Opens the picker at today's month and day twenty years back, so in year Y it starts at Y-20,
     * and caps selection at the current time so a future birth date cannot be picked.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentMonth = calendar.get(Calendar.MONTH);
        int initialYear = currentYear - 20;

        DatePickerDialog dialog = new DatePickerDialog(
                new ContextThemeWrapper(getActivity(), R.style.DialogTheme),
                new DateSetHandler(),
                initialYear, currentMonth,currentDay);

        DatePicker datePicker = dialog.getDatePicker();
        datePicker.setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    private void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
        // Removing first keeps a single pending timeout, so each request gets a fresh 60000 ms (60
        // s) window.
        progressBar.removeCallbacks(progressTimeoutTask);
        progressBar.postDelayed(progressTimeoutTask, 60000);

        // Disable input while the request runs
        birthDateField.setEnabled(false);
        firstNameField.setEnabled(false);
        lastNameField.setEnabled(false);
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        confirmPasswordField.setEnabled(false);
        createButton.setEnabled(false);

    }

    /**
     * Errors for names, email and birth date sit on the EditTexts, but both password errors sit on
     * their TextInputLayouts, so both kinds are cleared here.
     */
    private void clearErrors() {
        firstNameField.setError(null);
        lastNameField.setError(null);
        emailField.setError(null);
        birthDateField.setError(null);
        passwordLayout.setError(null);
        confirmPasswordLayout.setError(null);
    }

    /**
     * Checks run in order first name, last name, birth date (only if filled), email presence,
     * email pattern, password validity, strength and confirmation; the first failure sets one
     * error and returns false, and true means every check passed.
     */
    private boolean validateFields() {

        clearErrors();

        String pwd = passwordField.getText().toString();

        if(TextUtils.isEmpty(firstNameField.getText().toString())) {
            firstNameField.setError(getString(R.string.create_account_first_name_empty));
            return false;
        }

        if(TextUtils.isEmpty(lastNameField.getText().toString())) {
            lastNameField.setError(getString(R.string.create_account_last_name_empty));
            return false;
        }

        if(!TextUtils.isEmpty(birthDateField.getText().toString())
                && !isValidBirthDate(birthDateField.getText().toString())) {
            birthDateField.setError(getString(R.string.create_account_birthdate_invalid));
            return false;
        }

        if(TextUtils.isEmpty(emailField.getText().toString())) {
            emailField.setError(getString(R.string.create_account_email_empty));
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
            emailField.setError(getString(R.string.create_account_email_invalid));
            return false;
        }

        if(!PasswordUtil.isValidPassword(pwd)) {
            passwordLayout.setError(getString(R.string.create_account_password_invalid));
            return false;
        }

        // Scores below 2 from PasswordUtil.getPasswordStrength are rejected even when
        // isValidPassword accepted the password.
        if(PasswordUtil.getPasswordStrength(pwd) < 2) {
            passwordLayout.setError(getString(R.string.create_account_password_weak));
            return false;
        }

        // A mismatch marks the confirm field, since the match label may be hidden or out of date.
        if (!PasswordUtil.matchPasswords(passwordField, confirmPasswordField)) {
            confirmPasswordLayout.setError(getString(R.string.txt_password_do_not_match));
            return false;
        }

        return true;
    }

    /**
     * Does nothing once the activity is gone or finishing, which covers callbacks that arrive
     * after the screen closes. The create button and progress bar are always reset; enable=true
     * also unlocks every field, while enable=false leaves them disabled.
     */
    public void dismissProgressBar(boolean enable) {

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // progressBar stays null until onCreateView has run.
        if (progressBar != null) {

            createButton.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            progressBar.removeCallbacks(progressTimeoutTask);

            if (enable) {
                firstNameField.setEnabled(true);
                lastNameField.setEnabled(true);
                birthDateField.setEnabled(true);
                emailField.setEnabled(true);
                passwordField.setEnabled(true);
                confirmPasswordField.setEnabled(true);
                createButton.setEnabled(true);
            }
        }
    }

    /**
     * Posted by showProgressBar; it acts only if the bar is still visible after 60 s, then
     * re-enables the form and shows connection_timeout in the description line.
     */
    private Runnable progressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                dismissProgressBar(true);
                displayWarning(R.string.connection_timeout);
            }
        }
    };

    /**
     * The description is left empty rather than restored to create_account_description.
     */
    private void clearWarning(){
        warningIcon.setVisibility(View.GONE);
        descriptionView.setText("");
    }

    private void showWarningMessage(String message) {
        warningIcon.setVisibility(View.VISIBLE);
        descriptionView.setText(message);
    }

    private void displayWarning(int resId) {
        warningIcon.setVisibility(View.VISIBLE);
        descriptionView.setText(resId);
    }

    /**
     * ACTION_BTN_BACK passes null email and password; ACTION_ACCOUNT_CREATED passes the email and
     * password from the form.
     */
    public interface CreateAccountListener {
        int ACTION_BTN_BACK = 0;
        int ACTION_ACCOUNT_CREATED = 1;
        void onCreateAccountFragmentInteraction(int action, String email, String password);
    }

    /**
     * Accepts strict MM/dd/yyyy dates (US locale, non-lenient) whose year lies from 1900 through
     * the current year. A February 30 throws ParseException under strict parsing, and a year of
     * 1899 parses but fails the range check; both yield false.
     */
    public boolean isValidBirthDate(String birthDate) {
        boolean result = true;
        try {
            if(dateFormat == null) {
                dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                dateFormat.setLenient(false);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateFormat.parse(birthDate));
            int year = calendar.get(Calendar.YEAR);

            if(year < 1900 || year > Calendar.getInstance().get(Calendar.YEAR)) {
                result = false;
            }
        } catch (ParseException e) {
            result = false;
        }

        return result;
    }

    /**
     * Writes the picked date as month/day/year without zero padding; DatePicker months are
     * zero-based, so January arrives as 0 and is written as 1. The unpadded form still parses
     * under MM/dd/yyyy because the slashes separate the fields.
     */
    class DateSetHandler implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            int month = monthOfYear + 1;
            Log.d(TAG, "onDateSet - year:" + year + " month:" + month + " day:" + dayOfMonth);
            String date =  month + "/" + dayOfMonth + "/" + year;
            birthDateField.setText(date);

            // Re-runs the whole form validation, so picking a date can also raise an error on an
            // earlier empty field such as first name.
            validateFields();
        }
    }
}
