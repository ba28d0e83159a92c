package com.calnelio.gtoaccess.fragment.devicepairing;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.AddDeviceActivity;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import standin.cloud.LocalDevice;

/** The device that answers on its access point is checked before it gets the credentials: its site, and whether it sees the chosen network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ConnectDeviceApFragmentTest {
    static final String NEW_DOOR = "3D1E6B52-9A4F-4C1B-8E2D-5F7A0C9B1E24";
    static final String BARN_DOOR = "6A5D2B9A-B7C4-4CF4-8746-B86595EBC8C3";

    @Rule
    public final RunningApp app = new RunningApp();

    /** From the network list: HomeNet and its password. */
    private void sendHomeNet() throws Exception {
        app.host.tap("HomeNet");
        app.host.tap("Next");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_wifi_password)).setText("home-pass");
        app.host.tap("OK");
        app.host.run(1000);
    }

    @Test
    public void aDeviceOfAnotherSiteOrOneThatDoesNotSeeTheNetworkIsStopped() throws Exception {
        app.host.wifiScan("HomeNet,02:00:00:00:00:01,[WPA2-PSK-CCMP][ESS],-50,2437");
        AddDeviceActivity add = UserSteps.addDeviceAtAlicesHome(app.host);
        app.host.tap("Next");
        app.host.tap("Next");

        // a door of Dave's barn, its pair button pressed: refused, it gets nothing
        LocalDevice device = app.device(BARN_DOOR).sees("HomeNet", "WPA2", -50, "home-pass");
        device.pressPairButton();
        sendHomeNet();
        app.host.run(5000);
        app.host.tap("Open Wi-Fi settings");
        app.host.joinWifi("GTO-GDO-6A5D2B9A", -40);
        UserSteps.awaitText(app.host, add.getString(R.string.message_wrong_device));
        app.host.tap("OK");
        assertEquals("BarnNet", device.network());

        // back on the list; a new door that doesn't see HomeNet: warned, "Choose another" goes back to the list
        app.host.back();
        device.stop();
        device = app.device(NEW_DOOR).sees("Neighbour", "WPA2", -60, "other-pass");
        app.host.joinWifi("GTO-GDO-3D1E6B52", -40);
        sendHomeNet();
        UserSteps.awaitText(app.host, add.getString(R.string.dialog_no_wifi_signal_title));
        app.host.tap("Choose another");
        UserSteps.awaitText(app.host, "HomeNet");
        // or it takes HomeNet anyway, and can't join it
        sendHomeNet();
        UserSteps.awaitText(app.host, add.getString(R.string.dialog_no_wifi_signal_title));
        app.host.tap("Continue anyway");
        UserSteps.awaitText(app.host, "Connect this phone back to HomeNet.");
        assertEquals("", device.network());
    }
}
