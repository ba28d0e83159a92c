/*
 * Covers the login screen. The tests check a plain login, the keyboard's done key, when the log-in
 * button is enabled, the dialogs shown after repeated failed logins for one email, and fingerprint
 * login after a restart. welcome passes the release notes shown on a fresh start and returns the
 * welcome screen; the fingerprint tests share a helper that saves credentials and restarts.
 * Outcomes are read from the server's login record, the screen text, dialogs, the form's controls
 * and the shared preferences.
 */
package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.biometric.BiometricPrompt;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.ReleaseNotesActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {
    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * A fresh start shows the release notes first; its OK leads to the welcome screen, which is
     * returned so callers can look up its views.
     */
    private WelcomeActivity welcome() throws Exception {
        app.host.await(ReleaseNotesActivity.class, 10000);
        app.host.tap("OK");
        return app.host.await(WelcomeActivity.class, 10000);
    }

    /**
     * Looks the field up on whatever activity is in front at the moment of the call.
     */
    private void type(int id, String text) {
        ((EditText) app.host.foreground().findViewById(id)).setText(text);
    }

    @Test
    public void logInShowsTheAccountsSites() throws Exception {
        UserSteps.logIn(app.host, "alice");
        // One second of app time lets the sites load before the screen text is read.
        app.host.run(1000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Home"));
        assertTrue(app.server.loggedIn("alice@example.com"));
    }

    @Test
    public void theKeyboardsDoneKeyLogsIn() throws Exception {
        welcome();
        type(R.id.txt_email, "alice@example.com");
        type(R.id.txt_password, "alice-pass");
        ((EditText) app.host.foreground().findViewById(R.id.txt_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.host.await(FteActivity.class, 15000);
        assertTrue(app.server.loggedIn("alice@example.com"));
    }

    @Test
    public void logInStaysDisabledWhileAFieldIsEmptyOrTheEmailInvalid() throws Exception {
        TextView logIn = welcome().findViewById(R.id.btn_login);
        assertFalse(logIn.isEnabled());
        // This address has no dot after the @, and it must keep the button off even with a
        // password.
        type(R.id.txt_email, "alice@example");
        type(R.id.txt_password, "alice-pass");
        assertFalse(logIn.isEnabled());
        type(R.id.txt_email, "alice@example.com");
        assertTrue(logIn.isEnabled());
        // Emptying the password turns the button off again, so the rule is rechecked on each
        // change.
        type(R.id.txt_password, "");
        assertFalse(logIn.isEnabled());
    }

    @Test
    public void theThirdAndFifthFailedLoginsOfAnEmailShowTheLoginDialog() throws Exception {
        welcome();
        type(R.id.txt_email, "bob@example.com");
        // One slot per attempt; a slot stays null when no dialog was showing for that attempt.
        String[] dialogs = new String[5];
        for (int i = 0; i < 5; i++) {
            type(R.id.txt_password, "wrong-" + i);
            app.host.tap("Log in");
            // The hidden progress bar marks that the attempt's answer came back.
            UserSteps.until(app.host, () -> !app.host.foreground().findViewById(R.id.pb_progress).isShown());
            assertTrue(i + ": " + app.host.screenText(), app.host.screenText().contains("The email or the password is not correct."));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog can be one from an earlier attempt; it was dismissed then, so
            // isShowing filters it out.
            if (dialog != null && dialog.isShowing()) {
                dialogs[i] = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
                dialog.dismiss();
            }
            app.host.run(1500); // reads the message while the app closes the refused connection
        }
        // Attempts count from 0, so index 2 is the third failure and index 4 the fifth.
        assertEquals("Too many failed login attempts. Wait a while, then try again.", dialogs[2]);
        assertEquals("Your account has been locked. Reset your password to unlock it.", dialogs[4]);
        assertNull(dialogs[0]);
        assertNull(dialogs[3]);
    }

    /** Logs in with the fingerprint switch on, then closes the program and starts it again: the prompt shows. */
    private void logInWithFingerprintAndStartAgain() throws Exception {
        welcome();
        type(R.id.txt_email, "alice@example.com");
        type(R.id.txt_password, "alice-pass");
        // The switch is set before Log in; the biometric prompt that login raises is then passed.
        app.host.tap("Log in with fingerprint");
        app.host.tap("Log in");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.host.await(FteActivity.class, 15000);
        // After the restart and half a second on the welcome screen, a prompt must be showing.
        app.host.restart();
        app.host.await(WelcomeActivity.class, 10000);
        app.host.run(500);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void fingerprintLogsInWithTheSavedCredentials() throws Exception {
        logInWithFingerprintAndStartAgain();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.host.await(FteActivity.class, 15000);
        assertTrue(app.server.loggedIn("alice@example.com"));
    }

    @Test
    public void aFingerprintErrorClearsTheSavedPassword() throws Exception {
        logInWithFingerprintAndStartAgain();
        // A lockout error must fall back to the password.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
        app.host.run(500);
        assertTrue(app.host.screenText().contains("Too many fingerprint attempts. Log in with your password."));
        // The password field is emptied and the fingerprint switch turned off, while remember-me
        // stays on.
        assertEquals("", ((EditText) app.host.foreground().findViewById(R.id.txt_password)).getText().toString());
        assertFalse(((CompoundButton) app.host.foreground().findViewById(R.id.cb_fingerprint)).isChecked());
        assertTrue(((CompoundButton) app.host.foreground().findViewById(R.id.cb_remember_me)).isChecked());
        // The stored password key must be gone from the preferences too.
        assertNull(GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_password", null));
    }
}
