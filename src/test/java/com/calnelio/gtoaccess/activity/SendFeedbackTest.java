/*
 * Opens Send feedback from the menu and inspects the intent the app hands outside itself: a
 * chooser wrapping a mailto SENDTO to the configured support address, with the user's full name in
 * the body.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import app.api.config.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void sendFeedbackOpensAnEmailToTheSupportAddress() throws Exception {
        UserSteps.logIn(app.host, "alice");
        UserSteps.awaitText(app.host, "Home");
        app.host.tap("Menu");
        app.host.tap("Send feedback");
        // The last entry of outside is the most recent intent sent out of the app.
        Intent chooser = app.host.outside.get(app.host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(EnvironmentConfig.getCurrent().supportEmail, email.getData().getSchemeSpecificPart());
        // The body is passed as the failure message, so a mismatch shows what was actually sent.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("User: Alice Smith"));
    }
}
