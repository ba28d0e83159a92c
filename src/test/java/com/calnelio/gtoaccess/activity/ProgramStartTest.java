/*
 * Starts the app with no prior state and checks the first-run path: the release notes screen, then
 * after OK the welcome screen with visible email and password fields and a Log in label. The
 * server and host are started and ended here by hand rather than through the RunningApp rule.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.linearproaccess.smartcontrol.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {
    private CloudServer server;
    private Host host;

    @Before
    public void serverUp() throws Exception {
        server = CloudServer.launch();
    }

    @After
    public void serverDown() throws Exception {
        // The host stays null when start failed, so only a started host is ended; the server is
        // shut down either way.
        if (host != null) {
            host.end();
        }
        server.shutdown();
    }

    @Test
    public void cleanStartLeadsThroughWhatIsNewToTheLoginForm() throws Exception {
        host = Host.start();
        host.await(ReleaseNotesActivity.class, 10000);
        host.tap("OK");

        WelcomeActivity welcome = host.await(WelcomeActivity.class, 10000);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.txt_email).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.txt_password).getVisibility());
        assertTrue(host.screenText().contains("Log in"));
    }
}
