/*
 * Checks that the first-time help and add-device tutorial switches in settings are stored and
 * obeyed. Turning help on and rotating keeps settings in front, and leaving settings then shows
 * the help. Turning both switches off survives a restart: afterwards a device screen shows no help
 * image and the add-device flow shows no hints.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.CompoundButton;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SettingsActivityTest {
    private static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Opens settings through the menu and waits for it, so that checked can read its switches.
     */
    private void openSettings() throws Exception {
        app.host.tap("Menu");
        app.host.tap("Settings");
        app.host.await(SettingsActivity.class, 5000);
    }

    private boolean checked(int id) {
        // Reads the switch from whichever activity is in front; the view must be a CompoundButton
        // or the cast fails.
        return ((CompoundButton) app.host.foreground().findViewById(id)).isChecked();
    }

    @Test
    public void theHelpAndTutorialSwitchesAreKeptAndHonoured() throws Exception {
        // The location permissions are granted before the app is logged in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        UserSteps.logIn(app.host, "alice");
        openSettings();
        assertTrue(checked(R.id.cb_add_device));
        assertFalse(checked(R.id.cb_overlay)); // the first-time help was seen at the login
        app.host.tap("Show the first-time help");
        // the phone turns: the settings stay in front, and the help waits for the way back
        app.host.rotate();
        assertTrue(app.host.foreground() instanceof SettingsActivity);
        app.host.back();
        FteActivity help = app.host.await(FteActivity.class, 5000);
        app.host.tap(help.getString(R.string.fte_create_site_help));
        app.host.await(NavigationActivity.class, 5000);

        // help on and off again, the tutorial off: kept over a new start, no help, no hints
        openSettings();
        app.host.tap("Show the first-time help");
        // The second tap turns the help back off, so the switch goes on and then off.
        app.host.tap("Show the first-time help");
        app.host.tap("Show the add-device tutorial");
        assertFalse(checked(R.id.cb_overlay) || checked(R.id.cb_add_device));
        app.host.back();
        app.host.run(500);
        // After Back and half a second, the sites must be in front rather than the help screen.
        assertTrue(app.host.foreground() instanceof NavigationActivity);
        app.host.restart();
        NavigationActivity sites = app.host.await(NavigationActivity.class, 15000);
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GARAGE, "GDO") != null);
        UserSteps.touch(app.host, UserSteps.cell(sites, GARAGE, "GDO"), 1);
        DeviceViewActivity device = app.host.await(DeviceViewActivity.class, 5000);
        app.host.run(500);
        // The help image exists on the device screen but must not be visible.
        assertFalse(device.findViewById(R.id.fte_device_image).isShown());
        app.host.back();

        app.host.await(NavigationActivity.class, 5000);
        AddDeviceActivity add = UserSteps.addDevice(app.host, sites);
        app.host.tap("Next");
        UserSteps.awaitText(app.host, add.getString(R.string.select_wifi_network));
        // With the tutorial off, the Wi-Fi step shows no helpful-hints text.
        assertFalse(app.host.screenText().contains(add.getString(R.string.helpful_hints)));
    }
}
