/*
 * Feeds DEVICE_STATE reports for a garage door into a CellData and checks the state it settles on,
 * as the site page would. Each report applies its attributes and then refreshes a BubbleView
 * through SiteViewGroup.updateCellView. Setup gives ImageAssets the app's resources before any
 * cell view exists, resets and initialises the door's state, then reports it closed and still.
 * Reports without Event_B leave the door in a resting state; with Event_B they carry it through
 * the in-action states.
 */
package com.calnelio.gtoaccess.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import api.callback.AcpHandler.AttributeName;
import api.callback.AcpHandler.DeviceAttribute;
import api.callback.AcpHandler.DeviceStateType;
import com.calnelio.gtoaccess.util.ImageAssets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A cell's state from the reports of its device, as the site page applies them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CellDataTest {
    private CellData door;
    private CellView cell;

    @Before
    public void closedDoor() {
        ImageAssets.getInstance().setResources(RuntimeEnvironment.getApplication().getResources());
        door = new CellData("C7C2E0AF-309C-4094-A40F-39147812BF64", "C185BCF5-8276-4451-B0B4-A2613C82FC9E", "GDO");
        door.mDeviceType = CellView.DeviceType.GARAGE;
        door.resetDeviceStateValues();
        door.initMainState();
        // A first report of a closed, still door, so each test starts from DEFAULT_CLOSE_OR_OFF.
        report("UOpDis_B", false, "Open_B", false, "Open_P", 0);
        cell = new BubbleView(RuntimeEnvironment.getApplication(), door);
    }

    /** A DEVICE_STATE of the door's sub-device: attribute names and values, in order. */
    private void report(Object... namesAndValues) {
        List<DeviceAttribute> attributes = new ArrayList<>();
        // Arguments come in name/value pairs; a name that is not an AttributeName constant makes
        // valueOf throw IllegalArgumentException, and an odd count runs past the array's end.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            attributes.add(new DeviceAttribute(AttributeName.valueOf((String) namesAndValues[i]), namesAndValues[i + 1]));
        }
        door.applyDeviceStateUpdate(attributes, DeviceStateType.Report);
        // The view is refreshed after each report, as on the site page, so the asserted state is
        // the one the page would end up with.
        SiteViewGroup.updateCellView(cell, null);
    }

    @Test
    public void aReportAtRestShowsTheDoorOpenOnlyWhenItIsOpenAtAll() {
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, door.getCellViewState());
        report("Open_B", true, "Open_P", 100);
        assertEquals(CellView.State.DEFAULT_OPEN_OR_ON, door.getCellViewState());
        report("Open_B", false, "Open_P", 0);
        assertEquals(CellView.State.DEFAULT_CLOSE_OR_OFF, door.getCellViewState());
        // part way up counts as open
        report("Open_B", true, "Open_P", 40);
        assertEquals(CellView.State.DEFAULT_OPEN_OR_ON, door.getCellViewState());
    }

    @Test
    public void eventsTakeTheDoorThroughItsMotionToItsEnd() {
        // operated here: the page marked the cell in action
        door.setCellViewState(CellView.State.IN_ACTION);
        // Opening_P with Event_B gives the opening state; the next event with Open_P 100 ends the
        // motion in IN_ACTION_OPEN_OR_ON, still in action rather than back at rest.
        report("Open_B", true, "Opening_P", 50, "Event_B", true);
        assertEquals(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON, door.getCellViewState());
        report("Open_B", true, "Open_P", 100, "Event_B", true);
        assertEquals(CellView.State.IN_ACTION_OPEN_OR_ON, door.getCellViewState());

        // operated elsewhere: a closing door at rest here starts its motion on the event
        door.setCellViewState(CellView.State.DEFAULT_OPEN_OR_ON);
        // From a resting open state, a Closing_P event alone puts the cell in action.
        report("Open_B", true, "Closing_P", 50, "Event_B", true);
        assertEquals(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF, door.getCellViewState());
        report("Open_B", false, "Open_P", 0, "Event_B", true);
        assertEquals(CellView.State.IN_ACTION_CLOSE_OR_OFF, door.getCellViewState());
    }
}
