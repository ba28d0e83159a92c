/*
 * Simulates the phone's network going on, off and back while logged in, using Robolectric's
 * connectivity shadow and the connectivity broadcast. A new connection makes the app send a fresh
 * HELLO and log in. Losing the network shows a message and ends the server session. When the
 * network returns, the app logs in again and the sites show a change made on the server in the
 * meantime.
 */
package com.calnelio.gtoaccess.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.view.CellView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {
    private static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    private static final String ALICE = "alice@example.com";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The phone's active network becomes one of the type (-1: none), and its system says so to the apps. */
    private void network(int type) throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // A negative type clears the active network; otherwise a connected network of that type,
        // such as TYPE_WIFI, becomes active.
        shadowOf(phone.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // EXTRA_NO_CONNECTIVITY is true only for type -1, matching the cleared network.
        phone.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
        // Half a second lets the receivers handle the broadcast before the caller checks the
        // result.
        app.host.run(500);
    }

    @Test
    public void withoutNetworkTheChannelClosesAndOnItsReturnTheAppLogsInAndTheSitesShowTheNews() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GARAGE, "Light") != null);
        // The HELLO count is saved before the change so the wait below can tell a new HELLO from
        // the one sent at login.
        int hellos = app.server.received("CMP HELLO");
        network(ConnectivityManager.TYPE_WIFI);
        UserSteps.until(app.host, () -> app.server.received("CMP HELLO") > hellos && app.server.loggedIn(ALICE));
        assertTrue(app.server.loggedIn(ALICE));

        network(-1);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message.isShowing());
        assertEquals("There is no network connection.", shadowOf(message).getMessage().toString());
        UserSteps.until(app.host, () -> !app.server.loggedIn(ALICE));
        assertFalse(app.server.loggedIn(ALICE));

        // meanwhile someone switches the garage light on at the wall
        app.server.press(GARAGE, "Light", "On");
        network(ConnectivityManager.TYPE_MOBILE);
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GARAGE, "Light").getState() == CellView.State.DEFAULT_OPEN_OR_ON);
        assertTrue(app.server.loggedIn(ALICE));
        assertFalse(message.isShowing());
        assertEquals(CellView.State.DEFAULT_OPEN_OR_ON, UserSteps.cell(sites, GARAGE, "Light").getState());
    }
}
