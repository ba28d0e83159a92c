/*
 * Operates devices from the site page as three users and checks each change twice: on the server's
 * attributes and on the cell's state. One test double-taps cells and single-taps a row's bubble.
 * Another uses the shortcut rows and the All devices sheet. The third checks that a view-only
 * member gets a notice and nothing is sent. Waits go through awaitRest. After each group the count
 * of OPERATE requests is checked, and it accumulates within a test, so every operation must reach
 * the server exactly once.
 */
package com.calnelio.gtoaccess.fragment;

import static com.calnelio.gtoaccess.UserSteps.cell;
import static com.calnelio.gtoaccess.UserSteps.touch;
import static com.calnelio.gtoaccess.UserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

/** Operating devices from a site's page: its cells, rows, shortcut rows and action sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SiteViewFragmentTest {
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String FRONT_GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";
    static final String LEFT_DOOR = "6A5D2B9A-B7C4-4CF4-8746-B86595EBC8C3";
    static final String RIGHT_DOOR = "46E3D08B-107A-44D7-B60D-4BAE1787DE87";
    /**
     * Request name counted by app.server.received.
     */
    static final String OPERATE = "ACP OPERATE_DEVICE";

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Calling equals on the expected value makes a missing attribute (a null from the map) read as
     * false instead of throwing.
     */
    private boolean is(String device, String tag, String attribute, String value) {
        return value.equals(app.server.attributes(device, tag).get(attribute));
    }

    /** Waits until the device is at rest in the given state on the server and on its cell. */
    private void awaitRest(Activity sites, String device, String tag, String attribute, String value, CellView.State shown)
            throws Exception {
        // Both conditions are polled together, so a cell that settles before the server does, or
        // the reverse, keeps the wait going.
        until(app.host, () -> is(device, tag, attribute, value) && cell(sites, device, tag).getState() == shown);
        // The server's attributes become the failure message, showing what it held when the wait
        // ended.
        assertTrue(app.server.attributes(device, tag) + "", is(device, tag, attribute, value));
        assertEquals(shown, cell(sites, device, tag).getState());
    }

    @Test
    public void doubleTapsOnCellsAndTapsOnRowsOperateTheDevices() throws Exception {
        Activity sites = UserSteps.logIn(app.host, "alice");
        // The wait needs the garage cell to exist and be online before the first tap.
        until(app.host, () -> cell(sites, GARAGE, "GDO") != null && !cell(sites, GARAGE, "GDO").getCellData().isOffline());

        touch(app.host, cell(sites, GARAGE, "GDO"), 2);
        // Checked before the server answers: the cell must already show one of the IN_ACTION
        // states.
        assertTrue(cell(sites, GARAGE, "GDO").getState().name().startsWith("IN_ACTION"));
        // Open_P is 100 when open and 0 when closed; the light uses On_B true or false.
        awaitRest(sites, GARAGE, "GDO", "Open_P", "100", CellView.State.DEFAULT_OPEN_OR_ON);
        touch(app.host, cell(sites, GARAGE, "GDO"), 2);
        awaitRest(sites, GARAGE, "GDO", "Open_P", "0", CellView.State.DEFAULT_CLOSE_OR_OFF);

        touch(app.host, cell(sites, GARAGE, "Light"), 2);
        awaitRest(sites, GARAGE, "Light", "On_B", "true", CellView.State.DEFAULT_OPEN_OR_ON);
        touch(app.host, cell(sites, GARAGE, "Light"), 2);
        awaitRest(sites, GARAGE, "Light", "On_B", "false", CellView.State.DEFAULT_CLOSE_OR_OFF);

        touch(app.host, cell(sites, FRONT_GATE, "DSwing"), 2);
        awaitRest(sites, FRONT_GATE, "DSwing", "Open_P", "100", CellView.State.DEFAULT_OPEN_OR_ON);
        // the gate's row in the device list: its bubble closes the gate with one tap
        ListView rows = sites.findViewById(R.id.device_list);
        // The gate's row is taken by position 1; the name check below confirms that position still
        // holds it.
        View gateRow = rows.getChildAt(1);
        assertEquals("Front Gate", ((TextView) gateRow.findViewById(R.id.txt_device_name_operate)).getText().toString());
        touch(app.host, gateRow.findViewById(R.id.bv_gdo_device), 1);
        awaitRest(sites, FRONT_GATE, "DSwing", "Open_P", "0", CellView.State.DEFAULT_CLOSE_OR_OFF);
        // Six: two for the garage door, two for its light, then a double tap and a bubble tap on
        // the gate.
        assertEquals(6, app.server.received(OPERATE));
    }

    @Test
    public void shortcutRowsAndTheActionSheetOperateEveryDoorOrLight() throws Exception {
        Activity sites = UserSteps.logIn(app.host, "dave");
        until(app.host, () -> app.host.screenText().contains("All doors"));

        // This single tap must open both doors, giving two requests.
        app.host.tap("Open");
        awaitRest(sites, LEFT_DOOR, "GDO", "Open_P", "100", CellView.State.DEFAULT_OPEN_OR_ON);
        awaitRest(sites, RIGHT_DOOR, "GDO", "Open_P", "100", CellView.State.DEFAULT_OPEN_OR_ON);
        assertEquals(2, app.server.received(OPERATE));

        app.host.tap("All devices");
        // The sheet's button is clicked directly on the dialog rather than found by screen text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_turn_on_all_lights).performClick();
        awaitRest(sites, LEFT_DOOR, "Light", "On_B", "true", CellView.State.DEFAULT_OPEN_OR_ON);
        awaitRest(sites, RIGHT_DOOR, "Light", "On_B", "true", CellView.State.DEFAULT_OPEN_OR_ON);
        // Counts add up: two from the doors plus two for the lights.
        assertEquals(4, app.server.received(OPERATE));

        app.host.tap("All devices");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_all_doors).performClick();
        awaitRest(sites, LEFT_DOOR, "GDO", "Open_P", "0", CellView.State.DEFAULT_CLOSE_OR_OFF);
        awaitRest(sites, RIGHT_DOOR, "GDO", "Open_P", "0", CellView.State.DEFAULT_CLOSE_OR_OFF);
        assertEquals(6, app.server.received(OPERATE));
    }

    @Test
    public void aViewOnlyMemberIsToldAndNothingIsSent() throws Exception {
        Activity sites = UserSteps.logIn(app.host, "bob");
        until(app.host, () -> cell(sites, GARAGE, "GDO") != null);

        touch(app.host, cell(sites, GARAGE, "GDO"), 2);
        // Lets 1.5 seconds of app time pass so the notice can appear.
        app.host.run(1500);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice != null && notice.isShowing());
        assertEquals(sites.getString(R.string.no_permission_to_operate_device_text),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        assertEquals(0, app.server.received(OPERATE));
        // The garage door is still closed on the server.
        assertTrue(is(GARAGE, "GDO", "Open_P", "0"));
    }
}
