package com.calnelio.gtoaccess.manager;

import static org.junit.Assert.assertEquals;

import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.cloud.CloudServer;
import standin.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AppChannelManagerTest {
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
    public void aGoodbyeOfAnotherKindSendsTheUserBackToWelcomeWithItsMessage() throws Exception {
        UserSteps.logIn(host, "alice");
        server.lockOut("alice@example.com");
        host.await(WelcomeActivity.class, 10000);
        assertEquals("Your account is locked.", ShadowToast.getTextOfLatestToast());
    }
}
