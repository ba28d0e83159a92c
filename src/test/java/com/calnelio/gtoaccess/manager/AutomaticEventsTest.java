/*
 * Drives the owner's automatic timing screen end to end against the test server. openAutoTimings
 * logs in and opens the garage's settings, and timedEvent fills the next empty timed-event slot
 * through the time picker and the action chooser. Leaving the screen is what sends the site
 * configuration. The first test turns on the idle auto-close with a shortened minute, checks the
 * stored slots and the local record, then opens the door and waits for the app to close it by
 * itself. The second test checks that events under two minutes apart are refused before anything
 * is saved.
 */
package com.calnelio.gtoaccess.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.activity.SetupNotificationsActivity;
import com.linearproaccess.smartcontrol.R;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Idle auto-close and timed events, set up by the owner; the door left open closes by itself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AutomaticEventsTest {
    /**
     * Site and device identifiers as the test server seeds them: stored config is looked up by
     * HOME, and device attributes by GARAGE.
     */
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";

    @Rule
    public final RunningApp app = new RunningApp();

    @After
    public void minutesAsTheyAre() {
        // minuteMillis lives on the shared singleton and outlives the test, so without this reset
        // a later test would run with 200 ms minutes and with the garage's automatic events still
        // on.
        AutomaticEventsManager.getInstance().minuteMillis = 60000;
        AutomaticEventsManager.getInstance().setAutomaticEventsStatus(GARAGE, false);
    }

    /** The owner's automatic timing screen of the site's garage door. */
    static SetupNotificationsActivity openAutoTimings(RunningApp app) throws Exception {
        UserSteps.logIn(app.host, "alice");
        app.host.tap("Menu");
        app.host.tap("Automatic timing");
        app.host.await(SetupNotificationsActivity.class, 5000);
        app.host.tap("Garage");
        // Waiting for the auto-close label ensures the garage's settings have loaded before the
        // caller touches the screen's views.
        UserSteps.awaitText(app.host, "Close automatically after");
        return (SetupNotificationsActivity) app.host.foreground();
    }

    /** The first slot still without a time gets the time and the action ("Open", "Close"...). */
    static void timedEvent(RunningApp app, int hour, int minute, String action) throws Exception {
        app.host.tap("Pick time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime alone reports nothing to the screen: the positive button delivers the chosen
        // time, and the short run lets the screen update before the action is chosen.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.run(200);
        app.host.tap("Choose event");
        app.host.tap(action);
    }

    @Test
    public void anOpenDoorClosesAfterTheIdleTimeAndTimedEventsAreKept() throws Exception {
        // a minute of the idle time lasts a fifth of a second in this run
        AutomaticEventsManager.getInstance().minuteMillis = 200;
        SetupNotificationsActivity screen = openAutoTimings(app);
        // Switching auto timing on opens a dialog, which is cancelled here; the assertions below
        // rely on the switch staying on.
        UserSteps.touch(app.host, screen.findViewById(R.id.sw_auto_timing), 1);
        ShadowDialog.getLatestDialog().cancel();
        ((Spinner) screen.findViewById(R.id.sp_idle_time)).setSelection(1);
        timedEvent(app, 7, 30, "Close");
        // Leaving the screen sends the configuration, so the test waits for the fifth slot,
        // AAct-4, to appear on the server.
        app.host.back();
        UserSteps.until(app.host, () -> app.server.site(HOME).containsKey("AAct-4"));
        assertTrue(app.server.site(HOME).get("DevOpts-0").startsWith("0,0,,,0,1,5 min,"));
        // the four empty slots go first, then the events by time
        assertTrue(app.server.site(HOME).get("AAct-4").matches("1,HDev-0,0,0,\\d{8}0730,1,1440"));
        // ACls-0 holds the idle auto-close for the first device, ending in the five minutes that
        // were chosen.
        assertEquals("1,HDev-0,5", app.server.site(HOME).get("ACls-0"));
        // The local record keeps the same event in display form: 7:30 AM, device 0, and action 0
        // for the "Close" that was picked.
        JSONObject event = UserSteps.storedDevice(HOME, "GARAGE").getJSONArray("autoEvents").getJSONObject(0);
        assertEquals("7:30 AM", event.getString("eventTime"));
        assertEquals(0, event.getInt("eventDevice"));
        assertEquals(0, event.getInt("eventAction"));

        app.host.back();
        NavigationActivity sites = app.host.await(NavigationActivity.class, 5000);
        // the sites are read again on the way back: the grid settles first
        app.host.run(1500);
        // Touching the door's cell sends the first OPERATE_DEVICE and opens the door.
        UserSteps.touch(app.host, UserSteps.cell(sites, GARAGE, "GDO"), 2);
        UserSteps.until(app.host, () -> "true".equals(app.server.attributes(GARAGE, "GDO").get("Open_B")));
        assertEquals(1, app.server.received("ACP OPERATE_DEVICE"));
        // The second OPERATE_DEVICE comes from the app, not from the user: with five idle minutes
        // of 200 ms each, the door is closed about a second after it opened.
        UserSteps.until(app.host, () -> app.server.received("ACP OPERATE_DEVICE") == 2);
        UserSteps.until(app.host, () -> "0".equals(app.server.attributes(GARAGE, "GDO").get("Open_P")));
        assertEquals("false", app.server.attributes(GARAGE, "GDO").get("Open_B"));
    }

    @Test
    public void timedEventsLessThanTwoMinutesApartAreNotSavedAndTheOthersAreSavedInTimeOrder() throws Exception {
        openAutoTimings(app);
        // Events at 7:32 and then 7:31 are one minute apart, so leaving the screen brings up the
        // refusal, and no UPDATE_SITE_CONFIG is sent.
        timedEvent(app, 7, 32, "Close");
        timedEvent(app, 7, 31, "Open");
        app.host.back();
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Timed events must be at least two minutes apart.", shadowOf(refusal).getMessage().toString());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, app.server.received("SMP UPDATE_SITE_CONFIG"));

        // Tapping the saved 7:31 row reopens its picker, and moving it to 7:30 leaves two minutes
        // before 7:32. The next leave saves both events sorted by time, so 7:30 takes AAct-3 and
        // 7:32 takes AAct-4.
        app.host.tap("7:31 AM");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.host.back();
        UserSteps.until(app.host, () -> app.server.site(HOME).containsKey("AAct-4"));
        // Exactly one save is counted, because the refused attempt sent nothing.
        assertEquals(1, app.server.received("SMP UPDATE_SITE_CONFIG"));
        // (held disabled while the idle auto-close is off)
        assertTrue(app.server.site(HOME).get("AAct-3").matches("0,HDev-0,0,1,\\d{8}0730,1,1440"));
        assertTrue(app.server.site(HOME).get("AAct-4").matches("0,HDev-0,0,0,\\d{8}0732,1,1440"));
    }
}
