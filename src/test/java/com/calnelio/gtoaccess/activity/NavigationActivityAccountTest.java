/*
 * Logs in, logs out through the menu, and checks that the server no longer counts the account as
 * logged in and that the stored password preference is gone; a restart then lands on the welcome
 * screen instead of resuming the session.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.application.GtoApplication;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityAccountTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void logOutEndsTheSessionAndTheNextStartShowsWelcome() throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.host.tap("Menu");
        app.host.tap("Log out");
        app.host.await(WelcomeActivity.class, 10000);
        // Half a second of run time lets the logout finish before the server and the preferences
        // are checked.
        app.host.run(500);
        assertFalse(app.server.loggedIn("alice@example.com"));
        assertNull(GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_password", null));

        app.host.restart();
        app.host.await(WelcomeActivity.class, 10000);
    }
}
