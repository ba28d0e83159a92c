/*
 * Follows the maintenance reminders shown on a place's device rows. The icon opens a dialog naming
 * the installer and model, and its call and web buttons send dial and view intents. Dismiss writes
 * the device's options back with a time stamp and hides the icon, while Remind me later hides the
 * other icon. A rotation with the dialog open must close it, leaving the icon to reopen it.
 */
package com.calnelio.gtoaccess.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import app.api.site.RecordFormat;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.adapter.DeviceListAdapter;
import com.linearproaccess.smartcontrol.R;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The owner's reminder of a device due for maintenance, with its installer's call and web page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MaintNotifyDialogFragmentTest {
    static final String BARN = "63C329A4-2403-496A-ACEF-A2F48FDE100F";

    @Rule
    public final RunningApp app = new RunningApp();

    @After
    public void remindersShownAgainInTheNextProcess() {
        // mShowMaintenance is static, so it is reset to true after each test to stop a value
        // changed here from carrying into the next test.
        DeviceListAdapter.mShowMaintenance = true;
    }

    /** The maintenance icon in the site's row of the device. */
    private static View maintenanceIcon(Activity sites, String device) {
        ListView rows = sites.findViewById(R.id.device_list);
        // Only rows that are currently laid out are searched, so a device scrolled off the list
        // gives null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = row.findViewById(R.id.txt_device_name_operate);
            if (name != null && name.getText().toString().equals(device)) {
                return row.findViewById(R.id.img_maint);
            }
        }
        return null;
    }

    private static boolean shown(Activity sites, String device) {
        View icon = maintenanceIcon(sites, device);
        // An absent icon and a hidden icon both count as not shown.
        return icon != null && icon.isShown();
    }

    @Test
    public void theOwnerCallsTheInstallerThenDismissesOneReminderAndPostponesTheOther() throws Exception {
        Activity before = UserSteps.logIn(app.host, "dave");
        UserSteps.until(app.host, () -> shown(before, "Right Door"));
        UserSteps.touch(app.host, maintenanceIcon(before, "Right Door"), 1);
        // the phone turns with the reminder open: it closes, and the icon opens it again
        Activity sites = app.host.rotate().foreground();
        UserSteps.until(app.host, () -> shown(sites, "Right Door"));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        UserSteps.touch(app.host, maintenanceIcon(sites, "Right Door"), 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your device is due for maintenance. Contact Acme Doors.\n\nModel number: GDO-3000",
                ((TextView) dialog.findViewById(R.id.maint_dialog_message)).getText().toString());
        dialog.findViewById(R.id.btn_maint_call).performClick();
        app.host.run(100);
        dialog.findViewById(R.id.btn_maint_web).performClick();
        app.host.run(100);
        // The call intent comes first and the web intent second, in the order the buttons were
        // clicked.
        Intent call = app.host.outside.get(0), web = app.host.outside.get(1);
        assertEquals(Intent.ACTION_DIAL + " tel:555-0100", call.getAction() + " " + call.getData());
        assertEquals(Intent.ACTION_VIEW + " http://www.acme-doors.example", web.getAction() + " " + web.getData());
        app.host.tap("Dismiss");
        UserSteps.until(app.host, () -> app.server.site(BARN).get("DevOpts-1").startsWith("1,0,"));
        long today = RecordFormat.startOfDayMillis();
        // 24 * 3600 * 1000 is 86,400,000 ms, so a zero remainder shows the stamp falls exactly on
        // a day boundary in epoch time.
        assertEquals(0, today % (24 * 3600 * 1000));
        // After Dismiss, the record's second field is 0 and the start-of-day stamp ends it, while
        // the installer fields are kept.
        assertEquals("1,0,,,0,0,,Acme Doors,GDO-3000,www.acme-doors.example,555-0100," + today, app.server.site(BARN).get("DevOpts-1"));
        UserSteps.until(app.host, () -> !shown(sites, "Right Door"));
        // the gate's row is below them: the list scrolls up
        UserSteps.swipe(app.host, sites.findViewById(R.id.device_list), 0, -150);
        assertTrue(shown(sites, "Back Gate"));

        // "remind later" keeps the reminder on the server and hides them until the app starts again
        UserSteps.touch(app.host, maintenanceIcon(sites, "Back Gate"), 1);
        assertEquals("Your device is due for maintenance. Contact your installer.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.maint_dialog_message)).getText().toString());
        app.host.tap("Remind me later");
        // There are two UPDATE_SITE_CONFIG requests in all: one from Dismiss and one from Remind
        // me later.
        UserSteps.until(app.host, () -> app.server.received("SMP UPDATE_SITE_CONFIG") == 2);
        // The second device's record keeps 1 in its second field, unlike the dismissed one.
        assertEquals("1,1,,,0,0,,,,,,1704067200000", app.server.site(BARN).get("DevOpts-2"));
        UserSteps.until(app.host, () -> !shown(sites, "Back Gate"));
        assertFalse(shown(sites, "Back Gate"));
    }
}
