/*
 * Logs in three times across two restarts to show that remember me decides the next start. With it
 * off, the start shows the welcome screen again; with it on, the start opens the sites list and
 * the server counts the account as logged in without anything being typed.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.calnelio.gtoaccess.RunningApp;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void withRememberMeTheNextStartLogsInSilently() throws Exception {
        app.host.await(ReleaseNotesActivity.class, 10000);
        app.host.tap("OK");
        WelcomeActivity welcome = app.host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText("alice@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText("alice-pass");
        app.host.tap("Remember me");
        app.host.tap("Log in");
        // The first login of a fresh install passes through the help screen, which this tap
        // leaves.
        app.host.tap(app.host.await(FteActivity.class, 15000).getString(R.string.fte_create_site_help));
        app.host.await(NavigationActivity.class, 10000);

        // remember me off: the next start asks again
        app.host.restart();
        welcome = app.host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText("alice@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText("alice-pass");
        app.host.tap("Remember me");
        app.host.tap("Log in");
        app.host.await(NavigationActivity.class, 15000);

        // remember me on: the next start goes straight to the sites
        app.host.restart();
        app.host.await(NavigationActivity.class, 10000);
        // Gives the silent login a second to finish before the sites text and the server's login
        // state are checked.
        app.host.run(1000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Home"));
        assertTrue(app.server.loggedIn("alice@example.com"));
    }
}
