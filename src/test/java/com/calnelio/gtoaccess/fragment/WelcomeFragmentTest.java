package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import androidx.biometric.BiometricPrompt;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.FteActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.ReleaseNotesActivity;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentTest {
    private CloudServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        server = CloudServer.launch();
        host = Host.start();
    }

    @After
    public void end() throws Exception {
        host.end();
        server.shutdown();
    }

    private WelcomeActivity welcome() throws Exception {
        host.await(ReleaseNotesActivity.class, 10000);
        host.tap("OK");
        return host.await(WelcomeActivity.class, 10000);
    }

    private void type(int id, String text) {
        ((EditText) host.foreground().findViewById(id)).setText(text);
    }

    @Test
    public void logInShowsTheAccountsSites() throws Exception {
        UserSteps.logIn(host, "alice");
        host.run(1000);
        assertTrue(host.screenText(), host.screenText().contains("Home"));
        assertTrue(server.loggedIn("alice@example.com"));
    }

    @Test
    public void logInStaysDisabledWhileAFieldIsEmptyOrTheEmailInvalid() throws Exception {
        TextView logIn = welcome().findViewById(R.id.btn_login);
        assertFalse(logIn.isEnabled());
        type(R.id.txt_email, "alice@example");
        type(R.id.txt_password, "alice-pass");
        assertFalse(logIn.isEnabled());
        type(R.id.txt_email, "alice@example.com");
        assertTrue(logIn.isEnabled());
        type(R.id.txt_password, "");
        assertFalse(logIn.isEnabled());
    }

    @Test
    public void theThirdAndFifthFailedLoginsOfAnEmailShowTheLoginDialog() throws Exception {
        welcome();
        type(R.id.txt_email, "bob@example.com");
        String[] dialogs = new String[5];
        for (int i = 0; i < 5; i++) {
            type(R.id.txt_password, "wrong-" + i);
            host.tap("Log in");
            UserSteps.until(host, () -> !host.foreground().findViewById(R.id.pb_progress).isShown());
            assertTrue(i + ": " + host.screenText(), host.screenText().contains("The email or the password is not correct."));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialogs[i] = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
                dialog.dismiss();
            }
            host.run(1500); // reads the message while the app closes the refused connection
        }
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
        host.tap("Log in with fingerprint");
        host.tap("Log in");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.await(FteActivity.class, 15000);
        host.restart();
        host.await(WelcomeActivity.class, 10000);
        host.run(500);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void fingerprintLogsInWithTheSavedCredentials() throws Exception {
        logInWithFingerprintAndStartAgain();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.await(FteActivity.class, 15000);
        assertTrue(server.loggedIn("alice@example.com"));
    }

    @Test
    public void aFingerprintErrorClearsTheSavedPassword() throws Exception {
        logInWithFingerprintAndStartAgain();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts");
        host.run(500);
        assertTrue(host.screenText().contains("Too many fingerprint attempts. Log in with your password."));
        assertEquals("", ((EditText) host.foreground().findViewById(R.id.txt_password)).getText().toString());
        assertFalse(((CompoundButton) host.foreground().findViewById(R.id.cb_fingerprint)).isChecked());
        assertTrue(((CompoundButton) host.foreground().findViewById(R.id.cb_remember_me)).isChecked());
        assertNull(GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_password", null));
    }
}
