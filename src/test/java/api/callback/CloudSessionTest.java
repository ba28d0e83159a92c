/*
 * Drives the SDK's protocol objects from ChannelRegistry against a cloud server launched for each
 * test, checking login, site configuration, a door operation and the door's history. setUp points
 * the connection manager at the current environment's socket URL with a fresh device id. Each test
 * then registers listeners, sends a request and blocks on a CountDownLatch until the matching
 * callback fires. Every listener is recorded in listeners, so tearDown can log out, remove each
 * one from all four protocols and stop the server, leaving no callbacks behind for the next test.
 */
package api.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.api.config.EnvironmentConfig;
import app.api.site.Profile;
import app.api.site.Site2;
import app.api.site.UserPermission;
import com.calnelio.gtoaccess.util.AndroidChannelSocketFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import standin.cloud.CloudServer;

/** Logging in and using a site through the SDK, against the stand-in cloud server of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudSessionTest {
    /**
     * Ids and the account email that the assertions compare the callbacks against.
     */
    private static final String ALICE = "alice@example.com";
    private static final String ALICE_ID = "5704922E-6989-4681-88EF-33BBB91A1B99";
    private static final String VIEWER_ID = "7263825F-D70B-495B-876D-A3E44CDD3D47";
    private static final String SITE = "26A06651-80FA-44D9-9590-59BE07708CCE";
    private static final String DOOR = "C7C2E0AF-309C-4094-A40F-39147812BF64";

    private CloudServer server;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Filled by the welcome callback with the email, user id, confirmed flag, site ids, site names
     * and versions, in that order.
     */
    private final Object[] welcome = new Object[6];
    /**
     * JUnit makes a new instance for each test, so each test's login starts from a count of 1.
     */
    private final CountDownLatch loggedIn = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Started before the SDK is pointed at a backend, so it is up before any test logs in.
        server = CloudServer.launch();
        // Channels open their sockets through a factory built on the Robolectric application.
        ChannelRegistry.setSocketFactory(new AndroidChannelSocketFactory(RuntimeEnvironment.getApplication()));
        ConnectionManager cmp = ChannelRegistry.getCmpProtocol();
        // A random id on every run, so no two tests present the same device.
        cmp.setThisDeviceId(UUID.randomUUID().toString());
        cmp.setBackendUri(URI.create(EnvironmentConfig.getCurrent().socketUrl));
    }

    @After
    public void tearDown() throws Exception {
        ChannelRegistry.getCmpProtocol().logoutUser();
        // Each listener is removed from all four protocols, even from those it was never added to.
        for (Listener l : listeners) {
            ChannelRegistry.getCmpProtocol().removeListener(l);
            ChannelRegistry.getSmpProtocol().removeListener(l);
            ChannelRegistry.getAcpProtocol().removeListener(l);
            ChannelRegistry.getErpProtocol().removeListener(l);
        }
        server.shutdown();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Fails the test instead of hanging when no callback arrives within 20 seconds.
        assertTrue("no answer from the server", latch.await(20, TimeUnit.SECONDS));
    }

    /** Logs in and returns the reason of a goodbye, or null after a welcome. */
    private DeviceListener.DisconnectReason login(String password) throws InterruptedException {
        // A one-slot array lets the anonymous listener write the reason that the method returns.
        final DeviceListener.DisconnectReason[] reason = new DeviceListener.DisconnectReason[1];
        DefaultDeviceListener listener = new DefaultDeviceListener() {
            @Override
            public void userWelcomedToBackend(String email, String userId, boolean confirmed,
                    List<String> siteIds, List<String> siteNames, List<Long> versions) {
                // Copies all six arguments in order, so welcome[3] holds the site ids and
                // welcome[5] the versions.
                System.arraycopy(new Object[] {email, userId, confirmed, siteIds, siteNames, versions}, 0, welcome, 0, 6);
                loggedIn.countDown();
            }

            @Override
            public void goodbye(DisconnectReason disconnectReason) {
                reason[0] = disconnectReason;
                // Both answers release the latch, so a wrong password returns its reason instead
                // of timing out.
                loggedIn.countDown();
            }
        };
        listeners.add(listener);
        // The listener is in place before the credentials are set.
        ChannelRegistry.getCmpProtocol().addDeviceListener(listener);
        ChannelRegistry.getCmpProtocol().setLoggedInUser(ALICE, password);
        await(loggedIn);
        return reason[0];
    }

    @Test
    public void loginIsWelcomedWithTheAccountsSites() throws Exception {
        // A null reason means the welcome came, so the asserts below read what it copied.
        assertNull(login("alice-pass"));
        // The first three slots are the email, the user id and the confirmed flag.
        assertEquals(Arrays.asList(ALICE, ALICE_ID, true), Arrays.asList(welcome).subList(0, 3));
        assertEquals(Arrays.asList(SITE), welcome[3]);
        assertEquals(Arrays.asList("Home"), welcome[4]);
        assertEquals(Arrays.asList(1L), welcome[5]);
    }

    @Test
    public void wrongPasswordIsSentAway() throws Exception {
        assertEquals(DeviceListener.DisconnectReason.InvalidLogin, login("not-her-password"));
    }

    @Test
    public void siteConfigArrivesAsSite2() throws Exception {
        // Logs in first; the login result is not checked in this test.
        login("alice-pass");
        final Site2[] site = new Site2[1];
        final CountDownLatch received = new CountDownLatch(1);
        CloudCallbackAdapter listener = new CloudCallbackAdapter() {
            @Override
            public void siteConfig(Site2 config) {
                site[0] = config;
                received.countDown();
            }
        };
        listeners.add(listener);
        ChannelRegistry.getSmpProtocol().registerListener(listener);
        // Sent only after the listener is registered, so the siteConfig callback reaches it.
        ChannelRegistry.getSmpProtocol().requestSiteConfig(SITE);
        await(received);

        assertEquals("Home", site[0].getName());
        assertTrue(site[0].findOwner().isAdmin());
        Profile door = site[0].findDevice(DOOR);
        assertEquals("C185BCF5-8276-4451-B0B4-A2613C82FC9E", door.getProfileId());
        assertEquals("GDO,Light", door.getPrimaryData());
        // Two devices in total, although only the door is looked up by id.
        assertEquals(2, site[0].getDevices().size());
        // The second user's visibility is checked for the door alone.
        assertEquals(UserPermission.Visibility.Visible, site[0].findUser(VIEWER_ID).getVisibility(DOOR));
    }

    @Test
    public void openedDoorReportsOpenAndIsInItsHistory() throws Exception {
        login("alice-pass");
        final CountDownLatch open = new CountDownLatch(1);
        DeviceStateAdapter states = new DeviceStateAdapter() {
            @Override
            public void deviceState(String siteId, String deviceId, long esn, AcpHandler.DeviceStateType type,
                    HashMap<String, List<AcpHandler.DeviceAttribute>> subDevices) {
                List<AcpHandler.DeviceAttribute> door = subDevices.get("GDO");
                // A missing GDO entry gives an empty list, so reports without it are skipped.
                for (AcpHandler.DeviceAttribute a : door == null ? new ArrayList<AcpHandler.DeviceAttribute>() : door) {
                    // Only an event for the door with Open_P exactly 100 releases the latch.
                    if (deviceId.equals(DOOR) && type == AcpHandler.DeviceStateType.Event
                            && a.getAttributeName() == AcpHandler.AttributeName.Open_P && a.percentValue() == 100) {
                        open.countDown();
                    }
                }
            }
        };
        listeners.add(states);
        // The state adapter is handed over before the open command is sent.
        ChannelRegistry.getAcpProtocol().performAction(states);
        ChannelRegistry.getAcpProtocol().operateDevice(DOOR, "GDO", AcpHandler.DeviceAction.Open, 0);
        await(open);

        final List<EventReportService.EventReport> history = new ArrayList<>();
        final CountDownLatch received = new CountDownLatch(1);
        DefaultHistoryListener historyListener = new DefaultHistoryListener() {
            @Override
            public void onHistory(String siteId, String deviceId, List<EventReportService.EventReport> reports) {
                history.addAll(reports);
                received.countDown();
            }
        };
        listeners.add(historyListener);
        ChannelRegistry.getErpProtocol().addHistoryListener(historyListener);
        // Asked for only after the open event arrived, so the history should already contain it.
        ChannelRegistry.getErpProtocol().requestHistory(SITE, DOOR, 10);
        await(received);
        // The first report is taken as the latest, which relies on the server listing the newest
        // report first.
        EventReportService.EventReport latest = history.get(0);
        // The status, source and kind must be the open event, the GDO sub-device and the account's
        // user id.
        assertEquals(Arrays.asList("E.OPEN", "GDO", ALICE_ID), Arrays.asList(latest.status, latest.source, latest.kind));
    }
}
