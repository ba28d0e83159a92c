package com.calnelio.gtoaccess.fragment.devicepairing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.ListView;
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

/** The networks the phone's scans find, as the pairing lists them for the device to use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SelectWiFiNetworkFragmentTest {
    static final String HOME = "HomeNet,02:00:00:00:00:01,[WPA2-PSK-CCMP][ESS],-50,2437";
    static final String CAFE = "Cafe,02:00:00:00:00:07,[ESS],-85,2412";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The names on the list's rows, in alphabetical order (the order on screen follows the host's signal levels). */
    private static List<Object> rows(Activity add) {
        Adapter list = ((ListView) add.findViewById(R.id.lv_networks)).getAdapter();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItem(i));
        }
        rows.sort(null);
        return rows;
    }

    @Test
    public void networksOn24GHzAreListedOnceEachAndKeptThroughAFewMissedScans() throws Exception {
        Activity add = UserSteps.addDeviceAtAlicesHome(app.host);
        app.host.tap("Next");
        app.host.tap("Next");
        // one row per network; none for a 5 GHz band, a hidden or ad hoc network, or a device's own
        app.host.wifiScan(CAFE, HOME, "HomeNet,02:00:00:00:00:02,[WPA2-PSK-CCMP][ESS],-75,2462",
                "HomeNet-5G,02:00:00:00:00:05,[WPA2-PSK-CCMP][ESS],-45,5180",
                ",02:00:00:00:00:08,[WPA2-PSK-CCMP][ESS],-40,2412",
                "Printer,02:00:00:00:00:09,[IBSS],-40,2412",
                "GTO-GDO-3D1E6B52,02:00:00:00:00:06,[ESS],-40,2412");
        assertEquals(Arrays.asList("Cafe", "HomeNet"), rows(add));
        // a network that three scans in a row miss stays; the fourth drops it
        for (int scan = 0; scan < 3; scan++) {
            app.host.wifiScan(HOME);
        }
        assertEquals(Arrays.asList("Cafe", "HomeNet"), rows(add));
        app.host.wifiScan(HOME);
        assertEquals(Arrays.asList("HomeNet"), rows(add));
    }
}
