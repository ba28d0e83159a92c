/*
 * Delivers DEVICE_STATE messages through Inbound for sub-devices of a device created with the
 * garage-door profile. It checks how each report's SubDev attributes merge into the pending state
 * of a garage door and of a dimmable light. A report whose SendTime is earlier than one already
 * merged must leave the light's level as it was.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import api.callback.Inbound;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceStateMergeTest {
    private static final String GDO_PROFILE = "C185BCF5-8276-4451-B0B4-A2613C82FC9E";

    @BeforeClass
    public static void listen() {
        // Started once for the whole class, before any test delivers a report.
        Device.startListeners();
    }

    /**
     * Primary data "GDO,Light" gives the created MultiDevice the sub-devices the tests fetch by
     * the tags GDO and Light.
     */
    private static MultiDevice device(String guid) {
        Device.createDevice(guid, GDO_PROFILE, "GDO,Light");
        MultiDevice device = (MultiDevice) Device.findDevice(guid);
        assertNotNull(device);
        return device;
    }

    private static void deviceState(String guid, String sendTime, String tag, String attributes) {
        // Builds the wire text of an ACP/1.0 DEVICE_STATE event. Each header sits on its own CRLF
        // line and a blank line ends the headers. The sending device is "H/" plus the guid, and
        // the attributes travel in a SubDev-<tag> header.
        Inbound.deliver("ACP/1.0 DEVICE_STATE\r\nSendingSiteID: S\r\nSendingDeviceID: H/" + guid
                + "\r\nESN: 1\r\nType: Event\r\nSendTime: " + sendTime + "\r\nSubDev-" + tag + ": " + attributes + "\r\n\r\n");
    }

    @Test
    public void garageDoorReportMergesIntoOpenDoor() {
        String guid = "A0000000-0000-4000-8000-000000000001";
        GarageDoor door = (GarageDoor) device(guid).getSubDevice("GDO");

        // Opening at 40 percent gives motion Opening and a partially open position.
        deviceState(guid, "2024-01-01T10:00:00.000Z", "GDO", "Opening_P:40, Event_B:true");
        GarageDoor.DoorState moving = (GarageDoor.DoorState) door.pendingState;
        assertEquals(GarageDoor.DoorMotion.Opening, moving.motion);
        assertEquals(GarageDoor.DoorPosition.DoorPartiallyOpen, moving.doorPosition);

        // A later report with Open_P at 100 ends the motion (None) and sets the position to
        // DoorOpen at 100.
        deviceState(guid, "2024-01-01T10:00:02.000Z", "GDO", "Open_P:100, VcnMode_B:true, Event_B:true");
        GarageDoor.DoorState open = (GarageDoor.DoorState) door.pendingState;
        assertEquals(GarageDoor.DoorMotion.None, open.motion);
        assertEquals(GarageDoor.DoorPosition.DoorOpen, open.doorPosition);
        assertEquals(100, open.position);
        assertEquals(false, open.offline);
    }

    @Test
    public void dimmableLightReportMergesIntoLevel() {
        String guid = "A0000000-0000-4000-8000-000000000002";
        DimmableLight light = (DimmableLight) device(guid).getSubDevice("Light");

        // On at 60 percent gives level 60, the partially-on icon and the TurningOn animation.
        deviceState(guid, "2024-01-01T10:00:00.000Z", "Light", "On_B:true, On_P:60, Event_B:true");

        DimmableLight.LightState state = (DimmableLight.LightState) light.pendingState;
        assertEquals(60, state.level);
        assertEquals(DimmableLight.LightIcon.LightPartiallyOn, state.staticIcon);
        assertEquals(DimmableLight.LightTransition.TurningOn, state.animation);
        assertEquals(true, light.isOn());
        // an older report is dropped
        deviceState(guid, "2024-01-01T09:59:00.000Z", "Light", "On_B:false, On_P:0, Event_B:true");
        // The report's SendTime is 09:59, a minute before the one already merged, so the level
        // stays 60.
        assertEquals(60, light.getLevel());
    }
}
