package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.application.GtoApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityAccountTest {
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

    @Test
    public void logOutEndsTheSessionAndTheNextStartShowsWelcome() throws Exception {
        UserSteps.logIn(host, "alice");
        host.tap("Menu");
        host.tap("Log out");
        host.await(WelcomeActivity.class, 10000);
        host.run(500);
        assertFalse(server.loggedIn("alice@example.com"));
        assertNull(GtoApplication.getSharedPreferences().getString("prefs_key_logged_in_password", null));

        host.restart();
        host.await(WelcomeActivity.class, 10000);
    }
}
