/*
 * Checks that the help screen follows the first login only. The release notes are dismissed, the
 * first login leads to the help, and tapping its create-site text reaches the sites list; after
 * logging out, a second login goes straight to the sites.
 */
package com.calnelio.gtoaccess.activity;

import android.widget.EditText;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FteActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Fills the welcome screen's email and password and taps Log in; the welcome screen must be in
     * the foreground within 10 s.
     */
    private void logIn() throws Exception {
        WelcomeActivity welcome = app.host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText("alice@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText("alice-pass");
        app.host.tap("Log in");
    }

    @Test
    public void theFirstLoginShowsTheHelpOnceBeforeTheSites() throws Exception {
        app.host.await(ReleaseNotesActivity.class, 10000);
        app.host.tap("OK");
        logIn();
        FteActivity help = app.host.await(FteActivity.class, 15000);
        app.host.tap(help.getString(R.string.fte_create_site_help));
        app.host.await(NavigationActivity.class, 5000);
        UserSteps.awaitText(app.host, "Home");

        app.host.tap("Menu");
        app.host.tap("Log out");
        logIn();
        app.host.await(NavigationActivity.class, 15000);
    }
}
