/*
 * Drives the main screen for an account with several places on a fixed screen size. It waits for
 * the first place's cells to come online, then checks the row names, the offline gate and the cell
 * states. It swipes to the second place and opens a device from the all-devices list, checking the
 * device id handed to its screen. Finally it checks that Back from the main menu returns to the
 * sites and that the still-selected menu tab opens the menu again.
 */
package com.calnelio.gtoaccess.activity;

import static com.calnelio.gtoaccess.UserSteps.cell;
import static com.calnelio.gtoaccess.UserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.view.CellView;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class NavigationActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void theSitesTheirDevicesTheDeviceListAndTheMenuAreShown() throws Exception {
        Activity sites = UserSteps.logIn(app.host, "dave");
        String leftDoor = "6A5D2B9A-B7C4-4CF4-8746-B86595EBC8C3";
        String backGate = "9E4CD96A-31EC-4EAE-9C23-358E40B7D783";
        // Waits for the cell to exist and to report online; the null check comes first so the
        // second call cannot throw while the page is still loading.
        until(app.host, () -> cell(sites, leftDoor, "GDO") != null && !cell(sites, leftDoor, "GDO").getCellData().isOffline());
        // the first place: its cells as the devices report them, its rows with names; the gate answers nothing
        UserSteps.awaitText(app.host, "Barn", "Left Door", "Right Door");
        ListView rows = sites.findViewById(R.id.device_list);
        // Builds the third row straight from the adapter, so the check does not depend on which
        // rows the list has laid out on screen.
        View gateRow = rows.getAdapter().getView(2, null, rows);
        assertEquals("Back Gate", ((TextView) gateRow.findViewById(R.id.txt_device_name_operate)).getText().toString());
        assertEquals("Offline", ((TextView) gateRow.findViewById(R.id.txt_gdo_time)).getText().toString());
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, cell(sites, leftDoor, "GDO").getState());
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, cell(sites, leftDoor, "Light").getState());
        assertFalse(cell(sites, leftDoor, "GDO").getCellData().isOffline());
        assertTrue(cell(sites, backGate, "DSwing").getCellData().isOffline());

        // a swipe to the next place
        UserSteps.swipe(app.host, sites.findViewById(R.id.fl_fragment_container), -300, 0);
        until(app.host, () -> cell(sites, "94B70E99-B0FD-44E3-B64F-2615E7F8DC01", "DSwing") != null);
        // Once the second page is in view, the first place's cell is no longer found.
        assertTrue(cell(sites, leftDoor, "GDO") == null);

        // the device list of every place; a device opens its screen
        app.host.tap("Device List");
        UserSteps.awaitText(app.host, "All devices", "Barn", "Right Door", "Cabin", "Cabin Gate");
        app.host.tap("Right Door");
        // The device_id extra carries the tapped device's identifier to the device screen.
        Intent opened = app.host.await(DeviceViewActivity.class, 10000).getIntent();
        assertEquals("46E3D08B-107A-44D7-B60D-4BAE1787DE87", opened.getStringExtra("device_id"));
        app.host.back();
        app.host.await(NavigationActivity.class, 10000);

        app.host.tap("Main Menu");
        UserSteps.awaitText(app.host, "My profile", "Manage networks", "Log out");
        // back shows the sites; the menu's tab, still selected, shows the menu again
        app.host.back();
        UserSteps.awaitText(app.host, "Cabin Gate");
        // Log out appears only in the menu, so its absence shows the menu has closed.
        assertFalse(app.host.screenText().contains("Log out"));
        app.host.tap("Main Menu");
        UserSteps.awaitText(app.host, "Log out");
    }
}
