/*
 * As alice, opens device screens of the seeded home site. On the garage door's screen she sets
 * vacation mode, dims the connected light, hides the light from Home, renames the door, and reads
 * its activity history and technical information. On the gate's screen a long press changes its
 * type. Each change is checked where it ends up: the server's attributes or site text, or the
 * device record in the app's database read through storedDevice. The helpers at the end read the
 * activity tab's RecyclerView by view type and position.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device screen, from a single tap on a cell of the site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DeviceViewActivityTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void ownerSeesTheDeviceSetsItUpAndReadsItsHistory() throws Exception {
        DeviceViewActivity screen = UserSteps.openDevice(app.host, UserSteps.logIn(app.host, "alice"), GARAGE, "GDO");
        // The door shows Closed, and the screen offers to show the light on Home.
        UserSteps.awaitText(app.host, "Garage", "Closed", "Show Light on Home");

        UserSteps.touch(app.host, screen.findViewById(R.id.iv_vacation_mode), 1);
        UserSteps.awaitText(app.host, "Vacation mode is on");
        // The tap reaches the server as the GDO sub-device's VcnMode_B attribute.
        assertEquals("true", app.server.attributes(GARAGE, "GDO").get("VcnMode_B"));

        View slider = screen.findViewById(R.id.sb_connected_device_slider);
        // The thumb is dragged to 40 percent of the track; the server then holds On_P 40 for the
        // Light sub-device.
        UserSteps.slide(app.host, slider, 40);
        UserSteps.awaitText(app.host, "On, dimmed to 40%");
        assertEquals("40", app.server.attributes(GARAGE, "Light").get("On_P"));

        UserSteps.touch(app.host, screen.findViewById(R.id.cb_show_connected_device), 1);
        // Unchecking sets show to false in the stored LIGHT record; the test waits for that before
        // asserting it.
        UserSteps.until(app.host, () -> !UserSteps.storedDevice(HOME, "LIGHT").getBoolean("show"));
        assertEquals(false, UserSteps.storedDevice(HOME, "LIGHT").getBoolean("show"));

        UserSteps.touch(app.host, screen.findViewById(R.id.ll_device_name), 1);
        EditText name = screen.findViewById(R.id.txt_device_name);
        name.setText("Big door");
        // Pressing Done submits the name. The site's HDev-0 line then starts with the door's id
        // and the new name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        UserSteps.until(app.host, () -> app.server.site(HOME).get("HDev-0").contains("Big door"));
        assertTrue(app.server.site(HOME).get("HDev-0").startsWith(GARAGE + ",Big door,"));

        // the history arrives after the tab first draws and moves the technical information's header
        app.host.tap("Activity");
        UserSteps.awaitText(app.host, "Vacation mode turned on", "Dimmed to 40%", "by Alice Smith");
        // The foreground device screen is taken again once the Activity tab shows its history.
        DeviceViewActivity activityTab = app.host.await(DeviceViewActivity.class, 1000);
        RecyclerView list = activityTab.findViewById(R.id.rv_device_view);
        UserSteps.touch(app.host, activityTab.findViewById(R.id.iv_tech_info), 1);
        UserSteps.awaitText(app.host, "Serial number: SKY-GDO-000101", "Build number: 1.0.7");
        // The single header row has view type 7. Once expanded, its ten rows of type 8 must come
        // right after it, in order.
        int header = rows(list, 7).get(0);
        assertEquals(Arrays.asList(header + 1, header + 2, header + 3, header + 4, header + 5, header + 6, header + 7, header + 8,
                header + 9, header + 10), rows(list, 8));
        // Build number, build date and profile id are the first three rows under the header.
        assertEquals("Build number: 1.0.7", techInfo(list, header + 1));
        assertEquals("Build date: 2024-01-15T09:30:00.000Z", techInfo(list, header + 2));
        assertEquals("Profile id: C185BCF5-8276-4451-B0B4-A2613C82FC9E", techInfo(list, header + 3));

        // A second tap collapses the section: no type 8 rows remain, and the header keeps its
        // position.
        UserSteps.touch(app.host, activityTab.findViewById(R.id.iv_tech_info), 1);
        assertEquals(Arrays.asList(), rows(list, 8));
        assertEquals(Arrays.asList(header), rows(list, 7));
    }

    @Test
    public void aLongPressOnAGateSetsItsType() throws Exception {
        DeviceViewActivity screen = UserSteps.openDevice(app.host, UserSteps.logIn(app.host, "alice"), GATE, "DSwing");
        UserSteps.awaitText(app.host, "The battery is critically low", "Replace the battery soon");
        // Before the change, the stored record has the type DUAL_SWING_GATE.
        assertEquals("DUAL_SWING_GATE", UserSteps.storedDevice(HOME, "DUAL_SWING_GATE").getString("type"));

        // A one-second press opens the choice of type. Picking Swing gate makes a SWING_GATE
        // record with the gate's id appear in the stored data.
        UserSteps.press(app.host, screen.findViewById(R.id.bv_operable_device), 1000);
        app.host.tap("Swing gate");
        UserSteps.until(app.host, () -> UserSteps.storedDevice(HOME, "SWING_GATE") != null);
        assertEquals(GATE, UserSteps.storedDevice(HOME, "SWING_GATE").getString("deviceId"));
    }

    /** The positions of the list's rows of the type (7 the technical information's header, 8 its rows). */
    private static List<Integer> rows(RecyclerView list, int type) {
        List<Integer> rows = new ArrayList<>();
        // Walks every adapter position and collects those of the given view type; the list is
        // empty when there are none.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type) {
                rows.add(i);
            }
        }
        return rows;
    }

    /** The text of the technical information row at the position, once scrolled into view. */
    private String techInfo(RecyclerView list, int position) throws Exception {
        // Scrolls and runs the host first so a view holder is bound at that position, since
        // RecyclerView returns none for positions not laid out.
        list.scrollToPosition(position);
        app.host.run(100);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.lbl_tech_info)).getText().toString();
    }
}
