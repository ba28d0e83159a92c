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
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import app.api.config.EnvironmentConfig;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MyProfileActivityTest {
    private CloudServer server;
    private Host host;

    /** Logged in as alice, the drawer's "my name" row opens her profile. */
    @Before
    public void start() throws Exception {
        server = CloudServer.launch();
        host = Host.start();
        UserSteps.logIn(host, "alice");
        host.tap("Menu");
        host.tap("Alice Smith");
        host.await(MyProfileActivity.class, 10000);
        UserSteps.awaitText(host, "1 Main St");
    }

    @After
    public void end() throws Exception {
        host.end();
        server.shutdown();
    }

    private void type(int id, String text) {
        ((EditText) host.foreground().findViewById(id)).setText(text);
    }

    private void click(int id) throws Exception {
        host.foreground().findViewById(id).performClick();
        host.run(100);
    }

    /** The row of the profile list whose view holds the given text. */
    private View row(String text) {
        ListView list = host.foreground().findViewById(R.id.lv_my_profile);
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText field = list.getChildAt(i).findViewById(R.id.txt_name);
            if (field != null && field.isShown() && text.contentEquals(field.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No field " + text + ": " + host.screenText());
    }

    @Test
    public void theProfileShowsWhatTheServerHoldsAndAnEditReachesIt() throws Exception {
        UserSteps.awaitText(host, "Alice\n", "Smith\n", "04/12/1985", "United States", "1 Main St", "Springfield", "Illinois", "62701");
        EditText city = row("Springfield").findViewById(R.id.txt_name);
        city.requestFocus();
        city.setText("Shelbyville");
        city.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(1000);
        assertTrue(server.profile("alice@example.com"), server.profile("alice@example.com").contains(",Shelbyville,"));
    }

    @Test
    public void anotherCountryOffersItsProvinces() throws Exception {
        ListView list = host.foreground().findViewById(R.id.lv_my_profile);
        for (int i = 0; i < list.getChildCount(); i++) {
            Spinner spinner = list.getChildAt(i).findViewById(R.id.sp_spinner);
            if (spinner.isShown() && "United States".equals(spinner.getSelectedItem())) {
                spinner.setSelection(0, false); // Canada, picked from the list
            }
        }
        host.run(1000);
        assertTrue(host.screenText(), host.screenText().contains("Alberta"));
        assertTrue(server.profile("alice@example.com"), server.profile("alice@example.com").contains(",Canada,"));
    }

    @Test
    public void aNewEmailReachesTheServerAndTheConfirmationShowsOldAndNew() throws Exception {
        host.tap("Change email");
        type(R.id.txt_email, "alice.smith@example.com");
        click(R.id.btn_change_email);
        UserSteps.awaitText(host, "We sent a message to alice@example.com to confirm the change.");
        assertTrue(host.screenText().contains("alice.smith@example.com"));
        assertTrue(server.profile("alice@example.com"), server.profile("alice@example.com").contains(",alice.smith@example.com,"));
    }

    @Test
    public void theSameOrAnInvalidEmailIsRefusedOnTheScreen() throws Exception {
        host.tap("Change email");
        type(R.id.txt_email, "alice@example");
        assertFalse(host.foreground().findViewById(R.id.btn_change_email).isEnabled());
        type(R.id.txt_email, "alice@example.com");
        click(R.id.btn_change_email);
        assertTrue(host.screenText(), host.screenText().contains("alice@example.com is already your email address."));
        host.run(1000);
        assertTrue(server.profile("alice@example.com").contains(",alice@example.com,"));
    }

    @Test
    public void aNewPasswordIsNeededAtTheNextLogin() throws Exception {
        host.tap("Change password");
        type(R.id.txt_old_password, "alice-pass");
        type(R.id.txt_new_password, "alice-new-7");
        type(R.id.txt_confirm_password, "alice-new-7");
        click(R.id.button_change_password);
        UserSteps.awaitText(host, "My profile");
        assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());

        host.back();
        host.await(NavigationActivity.class, 5000);
        host.tap("Menu");
        host.tap("Log out");
        host.await(WelcomeActivity.class, 10000);
        type(R.id.txt_email, "alice@example.com");
        type(R.id.txt_password, "alice-pass");
        host.tap("Log in");
        UserSteps.awaitText(host, "The email or the password is not correct.");
        type(R.id.txt_password, "alice-new-7");
        host.tap("Log in");
        UserSteps.until(host, () -> !(host.foreground() instanceof WelcomeActivity));
        assertFalse(host.screenText(), host.foreground() instanceof WelcomeActivity);
        assertTrue(server.loggedIn("alice@example.com"));
    }

    @Test
    public void aWrongOldPasswordIsRefusedAndForgotPasswordOpensThePage() throws Exception {
        host.tap("Change password");
        type(R.id.txt_old_password, "not-alices");
        type(R.id.txt_new_password, "alice-new-7");
        type(R.id.txt_confirm_password, "alice-new-7");
        click(R.id.button_change_password);
        UserSteps.awaitText(host, "The current password is not correct.");

        host.tap("Forgot password?");
        Intent page = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(EnvironmentConfig.getCurrent().forgotPasswordUrl, page.getDataString());
    }
}
