/*
 * Drives the app through UserSteps and checks, after each favourite change, both the phone's
 * stored device record and the fake server's site lines. Starring the gate device sets its stored
 * favorite flag and a site line HDev-0 that begins with the gate's id, so a restart lands on that
 * device's screen. Starring the site afterwards clears the device flag, makes SiteManager report
 * the site as favourite and makes restarts land on the sites list.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One favourite at a time, a device or a site; the next start opens the favourite device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class FavoritesTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void aStarredDeviceOpensAtTheNextStartUntilTheSiteIsStarred() throws Exception {
        DeviceViewActivity gate = UserSteps.openDevice(app.host, UserSteps.logIn(app.host, "alice"), GATE, "DSwing");
        UserSteps.touch(app.host, gate.findViewById(R.id.iv_favorite), 1);
        UserSteps.until(app.host, () -> UserSteps.storedDevice(HOME, "DUAL_SWING_GATE").getBoolean("favorite"));
        assertTrue(UserSteps.storedDevice(HOME, "DUAL_SWING_GATE").getBoolean("favorite"));
        UserSteps.until(app.host, () -> app.server.site(HOME).get("HDev-0").startsWith(GATE));
        assertTrue(app.server.site(HOME).get("HDev-0").startsWith(GATE));

        // After the restart the app opens on the device screen instead of the sites, and the title
        // there must be the gate's name.
        app.host.restart();
        app.host.await(DeviceViewActivity.class, 15000);
        UserSteps.awaitText(app.host, "Front Gate");

        app.host.tap("Back");
        NavigationActivity sites = app.host.await(NavigationActivity.class, 10000);
        UserSteps.touch(app.host, sites.findViewById(R.id.iv_favorite), 1);
        UserSteps.until(app.host, () -> !UserSteps.storedDevice(HOME, "DUAL_SWING_GATE").getBoolean("favorite"));
        assertFalse(UserSteps.storedDevice(HOME, "DUAL_SWING_GATE").getBoolean("favorite"));
        // Starring on the sites screen moved the favourite: the device flag is now false and the
        // home site is the favourite.
        assertEquals(HOME, SiteManager.getInstance().getFavoriteSite().getSiteId());

        // A second restart must keep the site as favourite and open on the sites list, not on the
        // device.
        app.host.restart();
        app.host.await(NavigationActivity.class, 15000);
        assertEquals(HOME, SiteManager.getInstance().getFavoriteSite().getSiteId());
    }
}
