/*
 * After alice logs in, opens the developer options and checks the shown ids and current server. It
 * then picks another server from the list, taps Log messages and has the app log in again there.
 * Entries of the phone's log under the GtoSdk tag tell whether message texts were logged and which
 * servers a backend channel was opened to. The shared preferences hold the index of the chosen
 * server.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Spinner;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.linearproaccess.smartcontrol.R;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import app.api.config.EnvironmentConfig;

@RunWith(RobolectricTestRunner.class)
public class DeveloperOptionsActivityTest {
    @Rule
    public final RunningApp app = new RunningApp();

    /** Whether the phone's log shows a message's text as sent. */
    private static boolean messagesLogged() {
        // A message counts as logged when an entry of that tag contains ": sent ".
        return ShadowLog.getLogsForTag("GtoSdk").stream().anyMatch(l -> l.msg.contains(": sent "));
    }

    /** The servers (host:port) that the phone's log shows a backend channel opened to. */
    private static List<String> backendsOpened() {
        // Keeps each KeepAliveChannel "Creating socket" entry and takes the text inside "[to
        // ...]". For example, "KeepAliveChannel[to messaging-dev.example:8080]: Creating socket"
        // gives "messaging-dev.example:8080". Repeats are dropped.
        return ShadowLog.getLogsForTag("GtoSdk").stream().filter(l -> l.msg.startsWith("KeepAliveChannel[") && l.msg.endsWith("]: Creating socket"))
                .map(l -> l.msg.replaceAll(".*\\[to (.*)\\]: .*", "$1")).distinct().collect(Collectors.toList());
    }

    @Test
    public void aPickedServerIsSavedAndTheAppLogsInAgainThereWithoutLoggingMessages() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        sites.startActivity(new Intent(sites, DeveloperOptionsActivity.class));
        DeveloperOptionsActivity options = app.host.await(DeveloperOptionsActivity.class, 5000);
        UserSteps.awaitText(app.host, "5704922E-6989-4681-88EF-33BBB91A1B99", GtoApplication.getMobileDeviceId(),
                "Server: " + EnvironmentConfig.getCurrent().socketUrl);
        // Message texts are logged before the switch; after Log messages is tapped, the new
        // session logs none.
        assertTrue(messagesLogged());

        // The dev server's position in the list selects the spinner entry and is later checked
        // against the saved preference.
        int dev = Arrays.asList(DeveloperOptionsActivity.getServerUrls()).indexOf("wss://messaging-dev.example:8080/Message.svc");
        ((Spinner) options.findViewById(R.id.sp_servers)).setSelection(dev);
        UserSteps.awaitText(app.host, "Server: wss://messaging-dev.example:8080/Message.svc");
        app.host.tap("Log messages");
        // Cleared so the checks below see only what the new login writes.
        ShadowLog.clear();
        app.host.tap("Use this server");
        app.host.await(NavigationActivity.class, 15000);
        UserSteps.until(app.host, () -> app.server.loggedIn("alice@example.com"));
        assertTrue(app.server.loggedIn("alice@example.com"));
        // Only the chosen server's host and port, exactly once.
        assertEquals(Collections.singletonList("messaging-dev.example:8080"), backendsOpened());
        // -1 is returned only if nothing was saved under the key.
        assertEquals(dev, GtoApplication.getSharedPreferences().getInt("prefs_key_server_option", -1));
        assertFalse(messagesLogged());
    }
}
