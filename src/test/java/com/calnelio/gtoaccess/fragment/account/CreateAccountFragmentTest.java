/*
 * Fills in the create-account form and checks what the server stores or refuses. Before each test,
 * start takes a fresh app through the release notes, the welcome screen and the terms to the form.
 * One test creates an account that the server holds unconfirmed, so a later login is refused.
 * Another shows client-side errors and checks that nothing reaches the server. A third uses an
 * email the server already has.
 */
package com.calnelio.gtoaccess.fragment.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.ReleaseNotesActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.linearproaccess.smartcontrol.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CreateAccountFragmentTest {
    @Rule
    public final RunningApp app = new RunningApp();

    /** From a first start to the account form, through the terms. */
    @Before
    public void start() throws Exception {
        app.host.await(ReleaseNotesActivity.class, 10000);
        app.host.tap("OK");
        app.host.await(WelcomeActivity.class, 10000);
        app.host.tap("Create account");
        // Accept starts disabled, so the tap waits until the button is enabled.
        UserSteps.until(app.host, () -> app.host.foreground().findViewById(R.id.btn_accept).isEnabled());
        app.host.tap("Accept");
        // Gives the form 300 ms to appear before fields are looked up.
        app.host.run(300);
    }

    /**
     * Reads from the activity in front at call time, so it finds the field on whichever screen is
     * showing.
     */
    private EditText field(int id) {
        return app.host.foreground().findViewById(id);
    }

    /**
     * Names stay fixed; only the email and the two password fields vary between cases.
     */
    private void fill(String email, String password, String confirmation) {
        field(R.id.txt_first_name).setText("Erin");
        field(R.id.txt_last_name).setText("Green");
        field(R.id.txt_email).setText(email);
        field(R.id.txt_password).setText(password);
        field(R.id.txt_confirm_password).setText(confirmation);
    }

    @Test
    public void aNewAccountIsHeldUnconfirmedByTheServer() throws Exception {
        fill("erin@example.com", "erin-pass7", "erin-pass7");
        field(R.id.txt_birth_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May; the server stores it as 5/17/1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.run(300);
        app.host.tap("Create account");
        app.host.run(2000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Confirm your email"));
        // The profile text must hold first name, last name and email in that order, comma
        // separated.
        assertTrue(app.server.profile("erin@example.com"), app.server.profile("erin@example.com").contains("Erin,Green,erin@example.com"));
        assertTrue(app.server.profile("erin@example.com"), app.server.profile("erin@example.com").endsWith(",5/17/1990"));

        // Closing the notice leads back to login with the email already filled in.
        app.host.tap("Close");
        app.host.run(500);
        assertEquals("erin@example.com", field(R.id.txt_email).getText().toString());
        field(R.id.txt_password).setText("erin-pass7");
        app.host.tap("Log in");
        app.host.run(2000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Confirm your email address before you log in."));
    }

    @Test
    public void anInvalidEmailAWeakOrAMismatchedPasswordIsShownAndNothingSent() throws Exception {
        TextInputLayout passwordLayout = app.host.foreground().findViewById(R.id.ti_txt_password);
        fill("erin@example", "erin-pass7", "erin-pass7");
        app.host.tap("Create account");
        // The email error sits on the EditText, while the password error sits on its
        // TextInputLayout.
        assertEquals("Enter a valid email address.", field(R.id.txt_email).getError().toString());

        // "erinpass" has no digit, so the password is weak.
        fill("erin@example.com", "erinpass", "erinpass");
        app.host.tap("Create account");
        assertEquals("The password needs at least 6 characters and a digit.", passwordLayout.getError().toString());

        fill("erin@example.com", "erin-pass7", "erin-pass8");
        app.host.tap("Create account");
        // A mismatch shows in its own text view instead of as a field error.
        assertEquals("Passwords do not match", ((TextView) app.host.foreground().findViewById(R.id.tv_password_match)).getText().toString());
        app.host.run(1000);
        // After a second, the server has no profile for the email, so none of the three taps sent
        // one.
        assertNull(app.server.profile("erin@example.com"));
    }

    @Test
    public void anEmailAlreadyTakenShowsTheFailure() throws Exception {
        // The server already has an account for this email.
        fill("bob@example.com", "erin-pass7", "erin-pass7");
        app.host.tap("Create account");
        app.host.run(2000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("The account could not be created: bob@example.com"));
    }
}
