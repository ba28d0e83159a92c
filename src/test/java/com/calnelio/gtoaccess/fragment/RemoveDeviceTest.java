/*
 * Logs in as an owner and removes two devices of one site, each in a different way. After each
 * removal it checks that the device's cell has left the site page and that the server's copy of
 * the site no longer holds it. The gate is removed by swiping its list row and confirming a
 * dialog. The garage device is removed from its own screen, which hands back a new
 * NavigationActivity. Both steps share one running app and server.
 */
package com.calnelio.gtoaccess.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The owner removes a device by swiping its row, and one from its device screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class RemoveDeviceTest {
    /**
     * Site id whose server copy is read after each removal.
     */
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void ownerRemovesDevicesFromTheRowAndFromTheDeviceScreen() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        UserSteps.awaitText(app.host, "Front Gate");
        View row = UserSteps.view(sites.findViewById(R.id.device_list), "Front Gate");
        // The view found by text lies inside the row's layout; climbing until the parent is the
        // ListView gives the whole row, which the swipe must move.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        // A left swipe of half the row's width must uncover the remove label touched next.
        UserSteps.swipe(app.host, row, -row.getWidth() / 2f, 0);
        UserSteps.touch(app.host, row.findViewById(R.id.lbl_remove), 1);
        // The dialog must be up before "Remove" is tapped by its text.
        UserSteps.until(app.host, () -> ShadowDialog.getLatestDialog() != null);
        app.host.tap("Remove");
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GATE, "DSwing") == null);
        assertNull(UserSteps.cell(sites, GATE, "DSwing"));
        assertFalse(app.server.site(HOME).toString().contains("Front Gate"));

        UserSteps.openDevice(app.host, sites, GARAGE, "GDO");
        app.host.tap("Remove device");
        app.host.tap("Remove");
        // Later lookups use the returned activity, not sites.
        NavigationActivity back = app.host.await(NavigationActivity.class, 10000);
        UserSteps.until(app.host, () -> UserSteps.cell(back, GARAGE, "GDO") == null);
        assertNull(UserSteps.cell(back, GARAGE, "GDO"));
        // The site on the server must no longer hold the key HDev-0.
        assertFalse(app.server.site(HOME).containsKey("HDev-0"));
    }
}
