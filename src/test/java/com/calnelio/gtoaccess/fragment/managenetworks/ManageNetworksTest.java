/*
 * Drives the Manage networks screen as owners and as a member, checking the list's text and the
 * server's copies of sites and device details. openNetworks logs in and waits for a known device
 * name so the sites have loaded. It then opens the screen from the main menu, and row finds a
 * visible list row by its text. Tests update a location from its pin and a network's name and
 * password. They also change the server's sites under the open screen, and let one device fail to
 * answer for a minute. Expected screen text lists each network followed by its devices.
 */
package com.calnelio.gtoaccess.fragment.managenetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.linearproaccess.smartcontrol.R;
import java.time.Duration;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ManageNetworksTest {
    private static final String BARN = "63C329A4-2403-496A-ACEF-A2F48FDE100F";
    private static final String CABIN = "9E0A211C-1592-4E6C-A405-A0CF06558504";
    private static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    private static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    private static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";
    /**
     * Location id that the barn's devices point at.
     */
    private static final String BARN_LOCATION = "1629ABF7-3026-8C70-809C-D836112ACEFF";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The user logs in and opens Manage networks from the main menu. */
    private void openNetworks(String user, String shown) throws Exception {
        UserSteps.logIn(app.host, user);
        UserSteps.awaitText(app.host, shown);
        app.host.tap("Main Menu");
        app.host.tap("Manage networks");
        UserSteps.awaitText(app.host, "Manage networks");
    }

    /** The shown row of the network list that holds the text. */
    private View row(String text) {
        ListView list = app.host.foreground().findViewById(R.id.lv_networks);
        // Only the list's current children are searched, so a row scrolled off is not found; the
        // error then carries the screen text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (UserSteps.view(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + text + ": " + app.host.screenText());
    }

    private void type(int id, String text) {
        ((EditText) app.host.foreground().findViewById(id)).setText(text);
    }

    @Test
    public void theOwnersDevicesAreListedByLocationAndNetwork() throws Exception {
        openNetworks("dave", "Left Door");
        UserSteps.awaitText(app.host, "CabinNet");
        // One line per shown text, in screen order: each network name followed by its devices.
        assertEquals("Back\nManage networks\nBarnNet\nRight Door\nLeft Door\nBack Gate\nCabinNet\nCabin Gate\n", app.host.screenText());
    }

    @Test
    public void aLocationUpdatedFromItsPinIsHeldForEachDeviceAndShownAgain() throws Exception {
        openNetworks("dave", "Left Door");
        // The BarnNet row's first icon opens the location form, filled with the current address.
        UserSteps.touch(app.host, row("BarnNet").findViewById(R.id.iv_icon_first), 1);
        UserSteps.awaitText(app.host, "Update location", "3 Elm Rd", "IL");
        type(R.id.txt_location_name, "Farm");
        type(R.id.txt_address, "12 Mill Rd");
        type(R.id.txt_city, "Decatur");
        type(R.id.txt_postal_code, "62521");
        app.host.tap("Update");
        UserSteps.awaitText(app.host, "Manage networks", "BarnNet", "Right Door", "Left Door", "Back Gate");
        assertEquals("The location was updated.", ShadowToast.getTextOfLatestToast());
        Map<String, String> barn = app.server.site(BARN);
        // Locn-0 holds the location id, name, network, postal code, city, address, state, an empty
        // field and the country, in that order.
        assertEquals(BARN_LOCATION + ",Farm,BarnNet,62521,Decatur,12 Mill Rd,IL,,United States", barn.get("Locn-0"));
        // Each of the barn's three devices must still reference the location id, bracketed by
        // commas.
        for (String device : new String[] {"HDev-0", "HDev-1", "HDev-2"}) {
            assertTrue(barn.get(device), barn.get(device).contains("," + BARN_LOCATION + ","));
        }
        UserSteps.touch(app.host, row("BarnNet").findViewById(R.id.iv_icon_first), 1);
        // Reopening shows the new values, so they come from the stored location.
        UserSteps.awaitText(app.host, "Farm", "12 Mill Rd", "Decatur", "62521");
    }

    @Test
    public void onlyTheOwnerManagesNetworks() throws Exception {
        UserSteps.logIn(app.host, "bob");
        UserSteps.awaitText(app.host, "Front Gate");
        app.host.tap("Main Menu");
        UserSteps.awaitText(app.host, "My profile");
        // bob's main menu lacks the entry; it is reached from Menu instead, and tapping it only
        // shows an alert.
        assertFalse(app.host.screenText(), app.host.screenText().contains("Manage networks"));
        app.host.tap("Menu");
        app.host.tap("Manage networks");
        assertEquals("Only the owner can manage networks.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The site page stays in front after the refusal.
        assertTrue(app.host.foreground() instanceof NavigationActivity);
    }

    @Test
    public void theListFollowsTheConfigurationsGroupingDevicesOfEverySiteByLocation() throws Exception {
        openNetworks("dave", "Left Door");
        // substring(8) drops the 8 characters "HDev-0: ", leaving the device record through its
        // trailing comma; appending a location id and ",DSwing" completes it.
        String gate = "HDev-0: 94B70E99-B0FD-44E3-B64F-2615E7F8DC01,Cabin Gate,9DE8EFE6-2A1C-4291-96B3-BE5B45892335,1,";
        // the cabin's gate moves to the barn's network; the barn's back gate points at no location;
        // a location of the cabin has no network name
        app.server.changeSite(CABIN, "HDev-0", gate.substring(8) + BARN_LOCATION + ",DSwing",
                "Locn-0", BARN_LOCATION + ",Barn,BarnNet", "Locn-1", "0D6A3C0E-5B7D-4E43-9A8F-2C1B0E9D7F61,Shed,");
        // The back gate's location field is left empty.
        app.server.changeSite(BARN, "HDev-2", "9E4CD96A-31EC-4EAE-9C23-358E40B7D783,Back Gate,9DE8EFE6-2A1C-4291-96B3-BE5B45892335,1,,DSwing");
        // The screen reloads on its own, and the device with no location drops off the list.
        UserSteps.until(app.host, () -> !app.host.screenText().contains("Back Gate"));
        assertEquals("Back\nManage networks\nBarnNet\nRight Door\nLeft Door\nCabin Gate\n", app.host.screenText());
        // Moves the cabin gate to the Shed location, whose network name is empty.
        app.server.changeSite(CABIN, "HDev-0", gate.substring(8) + "0D6A3C0E-5B7D-4E43-9A8F-2C1B0E9D7F61,DSwing");
        // A location without a network name is listed under this heading.
        UserSteps.awaitText(app.host, "UNIDENTIFIED NETWORK");
        assertEquals("Back\nManage networks\nBarnNet\nRight Door\nLeft Door\nUNIDENTIFIED NETWORK\nCabin Gate\n", app.host.screenText());
    }

    @Test
    public void aNetworkUpdatedFromItsNameIsGivenToEachDeviceAndHeldForThem() throws Exception {
        openNetworks("alice", "Front Gate");
        app.host.tap("HomeNet");
        UserSteps.awaitText(app.host, "Update network", "HomeNet");
        type(R.id.txt_ssid, "HomeNet-5G");
        type(R.id.txt_password, "new-net-pass");
        app.host.tap("Update");
        UserSteps.awaitText(app.host, "Manage networks", "HomeNet-5G", "Garage", "Front Gate");
        assertEquals("HomeNet-5G was updated.", ShadowToast.getTextOfLatestToast());
        assertEquals("HomeNet-5G", app.server.deviceDetails(GARAGE).get("DeviceSSID"));
        assertEquals("HomeNet-5G", app.server.deviceDetails(GATE).get("DeviceSSID"));
        // The new location is written after the device details, so the test waits for Locn-1.
        UserSteps.until(app.host, () -> app.server.site(HOME).containsKey("Locn-1"));
        Map<String, String> home = app.server.site(HOME);
        // The new location's id is not known in advance; splitting gives it and its length.
        String[] location = home.get("Locn-1").split(",");
        // The substring skips the id and its comma.
        assertEquals("Home,HomeNet-5G,62701,Springfield,1 Main St,Illinois,,United States", home.get("Locn-1").substring(location[0].length() + 1));
        // Both of the site's devices must now point at the new location.
        assertTrue(home.get("HDev-0"), home.get("HDev-0").contains("," + location[0] + ","));
        assertTrue(home.get("HDev-1"), home.get("HDev-1").contains("," + location[0] + ","));
    }

    @Test
    public void updateWaitsForAPassword() throws Exception {
        openNetworks("dave", "Left Door");
        UserSteps.awaitText(app.host, "CabinNet");
        app.host.tap("CabinNet");
        UserSteps.awaitText(app.host, "Update network", "CabinNet");
        // Tapping Update with no password leaves the form open and the button disabled.
        app.host.tap("Update");
        assertFalse(app.host.foreground().findViewById(R.id.btn_update).isEnabled());
        type(R.id.txt_password, "cabin-pass");
        assertTrue(app.host.foreground().findViewById(R.id.btn_update).isEnabled());
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsToldAfterAMinuteAndStaysOnItsNetwork() throws Exception {
        openNetworks("dave", "Left Door");
        app.host.tap("BarnNet");
        UserSteps.awaitText(app.host, "Update network");
        type(R.id.txt_ssid, "BarnNet-2");
        type(R.id.txt_password, "new-net-pass");
        app.host.tap("Update");
        // Waits until one barn device has taken the new name on the server.
        UserSteps.until(app.host, () -> "BarnNet-2".equals(app.server.deviceDetails("46E3D08B-107A-44D7-B60D-4BAE1787DE87").get("DeviceSSID")));
        app.host.run(1000);
        assertTrue(app.host.screenText(), app.host.screenText().contains("Update network"));
        // Advances the main looper by 60 seconds, so the timeout fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        UserSteps.awaitText(app.host, "Manage networks", "BarnNet-2");
        assertEquals("BarnNet-2 could not be updated on device Back Gate.", ShadowToast.getTextOfLatestToast());
        // Back Gate stays under BarnNet while the devices that answered move under BarnNet-2.
        assertEquals("Back\nManage networks\nBarnNet\nBack Gate\nBarnNet-2\nRight Door\nLeft Door\nCabinNet\nCabin Gate\n", app.host.screenText());
        // Back Gate still points at the barn's location.
        assertTrue(app.server.site(BARN).get("HDev-2").contains("," + BARN_LOCATION + ","));
    }
}
