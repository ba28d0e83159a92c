/*
 * Logs in as alice, opens App info from the menu and checks the version text. It then checks that
 * the web site link sends out a view intent for the configured website address.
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
public class AppInfoActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void appInfoShowsTheVersionAndOpensTheWebsite() throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.host.tap("Menu");
        app.host.tap("App info");
        app.host.await(AppInfoActivity.class, 5000);
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(app.host.screenText(), app.host.screenText().contains("Version 1.0.0"));

        app.host.tap("Visit the web site");
        // The last intent the host recorded leaving the app is taken as the one the link sent.
        Intent page = app.host.outside.get(app.host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(EnvironmentConfig.getCurrent().websiteUrl, page.getDataString());
    }
}
