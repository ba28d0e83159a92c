/*
 * Opens the setup list from the drawer's Automatic timing and Geofence triggers rows and from the
 * main menu's Notifications, checking that every place's devices are listed. In the drawer's lists
 * a tapped device opens its own setup page. In the main menu's list a tap leaves the list in
 * front.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertTrue;

import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer's setup rows list the places' devices; the chosen one opens its setup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SetupNotificationsActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void eachPlaceListsItsDevicesAndTheChosenOneOpensItsSetup() throws Exception {
        UserSteps.logIn(app.host, "dave");
        app.host.tap("Menu");
        app.host.tap("Automatic timing");
        app.host.await(SetupNotificationsActivity.class, 5000);
        UserSteps.awaitText(app.host, "Automatic timing", "Barn", "Left Door", "Right Door", "Back Gate", "Cabin", "Cabin Gate", "On for all");
        app.host.tap("Right Door");
        UserSteps.awaitText(app.host, "Right Door", "Close automatically after", "Never", "Pick time", "Choose event");

        // The first Back returns from the device's page to the list, and the second returns from
        // the list to the sites.
        app.host.back();
        UserSteps.awaitText(app.host, "Cabin Gate");
        app.host.back();
        app.host.await(NavigationActivity.class, 5000);
        app.host.tap("Menu");
        app.host.tap("Geofence triggers");
        app.host.await(SetupNotificationsActivity.class, 5000);
        app.host.tap("Left Door");
        // The geofence page of a device with no location reports it as not set.
        UserSteps.awaitText(app.host, "Geofence triggers", "Left Door", "Open and close by location", "Location not set");
    }

    @Test
    public void theMainMenusNotificationsListsTheDevicesAndATapOnOneKeepsTheList() throws Exception {
        UserSteps.logIn(app.host, "dave");
        app.host.tap("Main Menu");
        app.host.tap("Notifications");
        app.host.await(SetupNotificationsActivity.class, 5000);
        UserSteps.awaitText(app.host, "Barn", "Left Door", "Cabin Gate");
        app.host.tap("Left Door");
        // Half a second lets any screen change happen before the test checks that the list is
        // still in front.
        app.host.run(500);
        assertTrue(app.host.foreground() instanceof SetupNotificationsActivity);
        assertTrue(app.host.screenText().contains("Cabin Gate"));
    }
}
