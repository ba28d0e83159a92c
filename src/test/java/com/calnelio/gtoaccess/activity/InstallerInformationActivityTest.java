/*
 * Seeds an installer record for the garage device in the Firestore of the app's named Firebase
 * instance, then opens the installer information from the drawer and checks its four values.
 * Tapping the phone number must hand out a dial intent, and tapping the email a wrapped send-to
 * intent; both are read as the last entry of the host's outside list.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** What the installer step stored for a device shows on its installer information; a tap calls or mails the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class InstallerInformationActivityTest {
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void theInstallerOfADeviceIsShownCalledAndMailed() throws Exception {
        // the phone has a mail app
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a placeholder activity for mailto send-to intents with Robolectric's package
        // manager, so a query for a mail app finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        UserSteps.logIn(app.host, "alice");
        // as the installer step of the garage's pairing stored it (AddDeviceActivity)
        Map<String, Object> installer = new HashMap<>();
        installer.put("companyName", "Door Pros");
        installer.put("phoneNumber", "555-0100");
        installer.put("email", "help@doorpros.example");
        installer.put("model", "GDO-2");
        // The record is keyed by the device id, so it belongs to the garage row of the list; set
        // is not awaited here, and the text wait below covers its arrival.
        FirebaseFirestore.getInstance(FirebaseApp.getInstance("gdo-data-app")).collection("linear-dealers").document(GARAGE).set(installer);

        app.host.tap("Menu");
        app.host.tap("Installer information");
        app.host.await(InstallerInformationActivity.class, 5000);
        app.host.tap("Garage");
        UserSteps.awaitText(app.host, "Door Pros", "555-0100", "help@doorpros.example", "GDO-2");

        app.host.tap("555-0100");
        // Each intent that leaves the app is appended to outside, so the last entry is the one
        // this tap produced.
        Intent dial = app.host.outside.get(app.host.outside.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-0100", dial.getDataString());
        app.host.tap("help@doorpros.example");
        // The email tap yields an intent that carries the actual send-to intent as its
        // EXTRA_INTENT, so the assertions unwrap it first.
        Intent mail = app.host.outside.get(app.host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {"help@doorpros.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
