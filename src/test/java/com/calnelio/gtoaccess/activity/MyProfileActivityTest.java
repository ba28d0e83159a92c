/*
 * Opens the owner account's profile from the drawer before each test, edits it through the screen
 * and checks each change in the fake server's profile line. The edits cover a city, the country
 * with its province list, the email with its confirmation, and the password, which the next login
 * must then use. Invalid or repeated emails and a wrong current password are refused on the
 * screen. The helpers type, click and row act on whatever activity is in the foreground, so they
 * work on the welcome screen too.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import app.api.config.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyProfileActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    /** Logged in as alice, the drawer's "my name" row opens her profile. */
    @Before
    public void start() throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.host.tap("Menu");
        app.host.tap("Alice Smith");
        app.host.await(MyProfileActivity.class, 10000);
        // Waits for the street text, so every test starts with the profile loaded.
        UserSteps.awaitText(app.host, "1 Main St");
    }

    private void type(int id, String text) {
        ((EditText) app.host.foreground().findViewById(id)).setText(text);
    }

    private void click(int id) throws Exception {
        app.host.foreground().findViewById(id).performClick();
        // Lets the work posted by the click run for 100 ms of the host's time before the test goes
        // on.
        app.host.run(100);
    }

    /** The row of the profile list whose view holds the given text. */
    private View row(String text) {
        ListView list = app.host.foreground().findViewById(R.id.lv_my_profile);
        // Only the rows the list currently holds as children are searched, so a field scrolled out
        // of view is not found and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText field = list.getChildAt(i).findViewById(R.id.txt_name);
            // Hidden fields are skipped and contentEquals compares with the editable text
            // directly, so only a visible field holding exactly this text matches.
            if (field != null && field.isShown() && text.contentEquals(field.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No field " + text + ": " + app.host.screenText());
    }

    @Test
    public void theProfileShowsWhatTheServerHoldsAndAnEditReachesIt() throws Exception {
        UserSteps.awaitText(app.host, "Alice\n", "Smith\n", "04/12/1985", "United States", "1 Main St", "Springfield", "Illinois", "62701");
        EditText city = row("Springfield").findViewById(R.id.txt_name);
        city.requestFocus();
        city.setText("Shelbyville");
        // The edit is finished with the keyboard's done action; a second later the server's
        // profile line must hold the new city as a comma-separated field.
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.host.run(1000);
        assertTrue(app.server.profile("alice@example.com"), app.server.profile("alice@example.com").contains(",Shelbyville,"));
    }

    @Test
    public void anotherCountryOffersItsProvinces() throws Exception {
        ListView list = app.host.foreground().findViewById(R.id.lv_my_profile);
        for (int i = 0; i < list.getChildCount(); i++) {
            Spinner spinner = list.getChildAt(i).findViewById(R.id.sp_spinner);
            if (spinner.isShown() && "United States".equals(spinner.getSelectedItem())) {
                // Only a visible spinner showing United States is changed, and false skips the
                // selection animation; the change must bring Alberta into the province choices and
                // Canada into the server's line.
                spinner.setSelection(0, false); // Canada, picked from the list
            }
        }
        app.host.run(1000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Alberta"));
        assertTrue(app.server.profile("alice@example.com"), app.server.profile("alice@example.com").contains(",Canada,"));
    }

    @Test
    public void aNewEmailReachesTheServerAndTheConfirmationShowsOldAndNew() throws Exception {
        app.host.tap("Change email");
        type(R.id.txt_email, "alice.smith@example.com");
        // the user leaves the app before the server answers (it answers once its lock is free), and comes back
        synchronized (app.server) {
            app.host.foreground().findViewById(R.id.btn_change_email).performClick();
            app.host.home();
        }
        app.host.run(1000).backToApp();
        UserSteps.awaitText(app.host, "We sent a message to alice@example.com to confirm the change.");
        assertTrue(app.host.screenText().contains("alice.smith@example.com"));
        assertTrue(app.server.profile("alice@example.com"), app.server.profile("alice@example.com").contains(",alice.smith@example.com,"));
    }

    @Test
    public void theSameOrAnInvalidEmailIsRefusedOnTheScreen() throws Exception {
        app.host.tap("Change email");
        type(R.id.txt_email, "alice@example");
        // An address like alice@example is not accepted, so the button stays disabled.
        assertFalse(app.host.foreground().findViewById(R.id.btn_change_email).isEnabled());
        type(R.id.txt_email, "alice@example.com");
        click(R.id.btn_change_email);
        // For the current address the screen itself shows the refusal, and a second later the
        // server's profile still holds that address.
        assertTrue(app.host.screenText(), app.host.screenText().contains("alice@example.com is already your email address."));
        app.host.run(1000);
        assertTrue(app.server.profile("alice@example.com").contains(",alice@example.com,"));
    }

    @Test
    public void aNewPasswordIsNeededAtTheNextLogin() throws Exception {
        app.host.tap("Change password");
        type(R.id.txt_old_password, "alice-pass");
        type(R.id.txt_new_password, "alice-new-7");
        type(R.id.txt_confirm_password, "alice-new-7");
        click(R.id.button_change_password);
        UserSteps.awaitText(app.host, "My profile");
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

        app.host.back();
        app.host.await(NavigationActivity.class, 5000);
        app.host.tap("Menu");
        app.host.tap("Log out");
        app.host.await(WelcomeActivity.class, 10000);
        // type now fills the welcome screen because it is in the foreground; the old password must
        // fail before the new one is accepted.
        type(R.id.txt_email, "alice@example.com");
        type(R.id.txt_password, "alice-pass");
        app.host.tap("Log in");
        UserSteps.awaitText(app.host, "The email or the password is not correct.");
        type(R.id.txt_password, "alice-new-7");
        app.host.tap("Log in");
        UserSteps.until(app.host, () -> !(app.host.foreground() instanceof WelcomeActivity));
        assertFalse(app.host.screenText(), app.host.foreground() instanceof WelcomeActivity);
        assertTrue(app.server.loggedIn("alice@example.com"));
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndForgotPasswordOpensThePage() throws Exception {
        app.host.tap("Change password");
        type(R.id.txt_old_password, "not-alices");
        type(R.id.txt_new_password, "alice-new-7");
        type(R.id.txt_confirm_password, "alice-new-7");
        click(R.id.button_change_password);
        UserSteps.awaitText(app.host, "The current password is not correct.");

        app.host.tap("Forgot password?");
        // The link is handed out of the app as a view intent for the forgot-password address of
        // the current EnvironmentConfig.
        Intent page = app.host.outside.get(app.host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(EnvironmentConfig.getCurrent().forgotPasswordUrl, page.getDataString());
    }
}
