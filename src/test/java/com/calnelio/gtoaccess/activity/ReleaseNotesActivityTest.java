/*
 * Checks that release notes appear only on the first start after the installed version name
 * changes. A plain restart goes straight to the sites, a changed version shows the notes once, and
 * the start after that skips them.
 */
package com.calnelio.gtoaccess.activity;

import static org.robolectric.Shadows.shadowOf;

import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReleaseNotesActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void releaseNotesShowOnceAfterAnUpdate() throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.host.restart();
        app.host.await(NavigationActivity.class, 15000);

        // the app is updated: the next start shows what is new, OK goes on to the sites
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.1.0";
        app.host.restart();
        app.host.await(ReleaseNotesActivity.class, 15000);
        app.host.tap("OK");
        app.host.await(NavigationActivity.class, 5000);

        app.host.restart();
        app.host.await(NavigationActivity.class, 15000);
    }
}
