package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import com.linearproaccess.smartcontrol.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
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
    public void withRememberMeTheNextStartLogsInSilently() throws Exception {
        host.await(ReleaseNotesActivity.class, 10000);
        host.tap("OK");
        WelcomeActivity welcome = host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText("alice@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText("alice-pass");
        host.tap("Remember me");
        host.tap("Log in");
        host.tap(host.await(FteActivity.class, 15000).getString(R.string.fte_create_site_help));
        host.await(NavigationActivity.class, 10000);

        // remember me off: the next start asks again
        host.restart();
        welcome = host.await(WelcomeActivity.class, 10000);
        ((EditText) welcome.findViewById(R.id.txt_email)).setText("alice@example.com");
        ((EditText) welcome.findViewById(R.id.txt_password)).setText("alice-pass");
        host.tap("Remember me");
        host.tap("Log in");
        host.await(NavigationActivity.class, 15000);

        // remember me on: the next start goes straight to the sites
        host.restart();
        host.await(NavigationActivity.class, 10000);
        host.run(1000);
        assertTrue(host.screenText(), host.screenText().contains("Home"));
        assertTrue(server.loggedIn("alice@example.com"));
    }
}
