package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.linearproaccess.smartcontrol.R;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.cloud.LocalDevice;

/** The owner adds a new door over Wi-Fi, from the site page's Add device to the site page showing it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AddDeviceActivityTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String NEW_DOOR = "3D1E6B52-9A4F-4C1B-8E2D-5F7A0C9B1E24";
    static final String DEVICE_AP = "GTO-GDO-3D1E6B52";

    @Rule
    public final RunningApp app = new RunningApp();

    @Test
    public void ownerAddsANewDoorOverWifi() throws Exception {
        LocalDevice device = app.device(NEW_DOOR).sees("HomeNet", "WPA2", -55, "home-pass");
        // the phone's scans find HomeNet, its 5 GHz band and the new door's own network
        app.host.wifiScan("HomeNet,02:00:00:00:00:01,[WPA2-PSK-CCMP][ESS],-50,2437",
                "HomeNet-5G,02:00:00:00:00:05,[WPA2-PSK-CCMP][ESS],-45,5180",
                DEVICE_AP + ",02:00:00:00:00:06,[ESS],-40,2412");
        AddDeviceActivity add = UserSteps.addDeviceAtAlicesHome(app.host);

        // installer information, then the hints (the tutorial setting is on at first)
        ((EditText) add.findViewById(R.id.txt_installer_name)).setText("Door Pros");
        ((EditText) add.findViewById(R.id.txt_phone)).setText("555-0100");
        ((EditText) add.findViewById(R.id.txt_email)).setText("help@doorpros.example");
        app.host.tap("Next");
        UserSteps.awaitText(app.host, add.getString(R.string.helpful_hints));
        app.host.tap("Next");

        // the home network only; an empty password is not taken
        UserSteps.awaitText(app.host, "HomeNet");
        assertTrue(!app.host.screenText().contains("HomeNet-5G") && !app.host.screenText().contains(DEVICE_AP));
        app.host.tap("HomeNet");
        app.host.tap("Next");
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.txt_wifi_password)).setText("");
        app.host.tap("OK");
        assertTrue(password.isShowing());
        ((EditText) password.findViewById(R.id.txt_wifi_password)).setText("home-pass");
        app.host.tap("OK");

        // the pair button, then the door's network in the phone's settings: the door takes the credentials
        UserSteps.awaitText(app.host, add.getString(R.string.message_switch_to_device_ap));
        app.host.run(5000);
        app.host.tap("Open Wi-Fi settings");
        app.host.joinWifi(DEVICE_AP, -40);
        UserSteps.awaitText(app.host, "Connect this phone back to HomeNet.");
        assertEquals("HomeNet", device.network());

        // back on HomeNet the door is found; its name and place
        app.host.tap("Open Wi-Fi settings");
        app.host.joinWifi("HomeNet", -50);
        UserSteps.awaitText(app.host, add.getString(R.string.device_name));
        ((EditText) add.findViewById(R.id.txt_device_name)).setText("Side Door");
        ((EditText) add.findViewById(R.id.dlv_location_name)).setText("Garage");
        app.host.tap("Next");
        UserSteps.awaitText(app.host, add.getString(R.string.smart_home_description));
        app.host.tap("OK");

        // the site holds the door and its place; the site page shows it
        NavigationActivity sites = app.host.await(NavigationActivity.class, 5000);
        UserSteps.until(app.host, () -> UserSteps.cell(sites, NEW_DOOR, "GDO") != null);
        Map<String, String> site = app.server.site(HOME);
        assertTrue(site.get("HDev-2").startsWith(NEW_DOOR + ",Side Door,"));
        assertTrue(site.get("Locn-0").contains(",Garage,HomeNet,"));
        assertTrue(site.get("HDev-2").contains(site.get("Locn-0").split(",")[0]));
        assertTrue(UserSteps.cell(sites, NEW_DOOR, "GDO") != null);
        // the installer is kept for the door (InstallerInformationActivity shows it)
        Map<String, Object> installer = FirebaseFirestore.getInstance(FirebaseApp.getInstance("gdo-data-app"))
                .collection("linear-dealers").document(NEW_DOOR).get().getResult().getData();
        assertEquals("Door Pros", installer.get("companyName"));
        assertEquals("help@doorpros.example", installer.get("email"));
    }
}
