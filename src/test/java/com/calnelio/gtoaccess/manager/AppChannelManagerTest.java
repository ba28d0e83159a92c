/*
 * Checks that when the server locks out an account that is logged in, the app returns to the
 * welcome screen and shows the server's reason as a toast.
 */
package com.calnelio.gtoaccess.manager;

import static org.junit.Assert.assertEquals;

import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.WelcomeActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppChannelManagerTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void aGoodbyeOfAnotherKindSendsTheUserBackToWelcomeWithItsMessage() throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.server.lockOut("alice@example.com");
        // The lockout reaches the app asynchronously, so the test waits up to ten seconds for the
        // welcome screen before it reads the latest toast.
        app.host.await(WelcomeActivity.class, 10000);
        assertEquals("Your account is locked.", ShadowToast.getTextOfLatestToast());
    }
}
