/*
 * Walks the geofence feature through the UI and the test server. geofenceOn grants location
 * permission, logs in, switches the garage's geofence on, sets its centre from a simulated GPS
 * fix, and waits for the coordinates to reach the site config. phoneAt moves the phone by feeding
 * a location to the shadowed LocationManager, so leaving or entering is a small jump away from or
 * back to the centre. The tests check that leaving with the door open offers a CLOSE action that
 * works, that transitions with the door already in the target state post no question, and that
 * after a reboot the saved fence is watched again. notification finds a posted notification by its
 * text.
 */
package com.calnelio.gtoaccess.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.LocateDeviceActivity;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.google.android.gms.location.GeofenceMonitor;
import com.linearproaccess.smartcontrol.R;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The garage's geofence, set by the owner; leaving or arriving asks to close or
 * open the door, and the answer does it; after the phone restarts, the fence is watched again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GeofenceTransitionsJobIntentServiceTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    /**
     * The fence centre; moving 0.01 degree of latitude or longitude away from it counts as leaving
     * in these tests.
     */
    static final double LATITUDE = 39.7817, LONGITUDE = -89.6501;

    @Rule
    public final RunningApp app = new RunningApp();

    /** The phone's location is the given place. */
    void phoneAt(double latitude, double longitude) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The 10 m accuracy is what the locate screen later shows as "Accuracy: 10.0 m".
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The short run lets the app receive the update before the caller continues.
        app.host.run(200);
    }

    /** Alice, at home, turns the garage's geofence on and places it around her phone. */
    NavigationActivity geofenceOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        app.host.tap("Menu");
        app.host.tap("Geofence triggers");
        app.host.tap("Garage");
        UserSteps.touch(app.host, app.host.foreground().findViewById(R.id.geofence_switch_button), 1);
        app.host.tap("OK");
        // Tapping the unset location opens LocateDeviceActivity, which takes its point from the
        // next simulated fix.
        app.host.tap("Location not set");
        app.host.await(LocateDeviceActivity.class, 5000);
        app.host.tap("OK");
        phoneAt(LATITUDE, LONGITUDE);
        UserSteps.awaitText(app.host, "Accuracy: 10.0 m");
        app.host.tap("Accept");
        UserSteps.awaitText(app.host, "Location set");
        app.host.back();
        // The config stores longitude before latitude, so the expected prefix puts LONGITUDE
        // first; String.valueOf keeps the wait from failing while the key is still absent.
        UserSteps.until(app.host, () -> String.valueOf(app.server.site(HOME).get("DevOpts-0")).startsWith("0,0," + LONGITUDE + "," + LATITUDE + ","));
        app.host.back();
        app.host.await(NavigationActivity.class, 5000);
        return sites;
    }

    /** The notification of the text, or null. */
    static Notification notification(String text) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void leavingWithTheDoorOpenAsksToCloseItAndTheAnswerClosesIt() throws Exception {
        NavigationActivity sites = geofenceOn();
        // Gives the sites grid time to settle before its cell is touched to open the door.
        app.host.run(1500);
        UserSteps.touch(app.host, UserSteps.cell(sites, GARAGE, "GDO"), 2);
        UserSteps.until(app.host, () -> "100".equals(app.server.attributes(GARAGE, "GDO").get("Open_P")));

        // Two fixes are needed: the first places the phone inside the fence, so the jump away is
        // then a leaving transition.
        phoneAt(LATITUDE, LONGITUDE);
        phoneAt(LATITUDE + 0.01, LONGITUDE);
        UserSteps.until(app.host, () -> notification("Do you want to close the door?") != null);
        Notification ask = notification("Do you want to close the door?");
        assertEquals("CLOSE", ask.actions[0].title.toString());
        // Sending the action's PendingIntent does what pressing CLOSE does; the door then closes
        // on the server, and a progress notification is posted.
        ask.actions[0].actionIntent.send();
        UserSteps.until(app.host, () -> "0".equals(app.server.attributes(GARAGE, "GDO").get("Open_P")));
        assertEquals("false", app.server.attributes(GARAGE, "GDO").get("Open_B"));
        assertTrue(notification("Attempting to close your door") != null);
    }

    /** Lets the job of a transition run: its refresh of the door's state is answered. */
    void transitionHandled(int refreshes) throws Exception {
        // Each transition makes the app request the door's state, so a count above the one taken
        // before the move shows the job ran; the extra second lets it finish deciding whether to
        // notify.
        UserSteps.until(app.host, () -> app.server.received("ACP REQUEST_DEVICE_STATE") > refreshes);
        assertTrue(app.server.received("ACP REQUEST_DEVICE_STATE") > refreshes);
        app.host.run(1000);
    }

    @Test
    public void leavingWithTheDoorClosedAsksNothingArrivingAsksToOpenIt() throws Exception {
        geofenceOn();
        phoneAt(LATITUDE, LONGITUDE);
        int refreshes = app.server.received("ACP REQUEST_DEVICE_STATE");
        // The door is closed, so this leaving transition is handled but must post no close
        // question.
        phoneAt(LATITUDE, LONGITUDE + 0.01);
        transitionHandled(refreshes);
        assertNull(notification("Do you want to close the door?"));

        phoneAt(LATITUDE, LONGITUDE);
        UserSteps.until(app.host, () -> notification("Do you want to open the door?") != null);
        Notification ask = notification("Do you want to open the door?");
        assertEquals("OPEN", ask.actions[0].title.toString());
        ask.actions[0].actionIntent.send();
        UserSteps.until(app.host, () -> "100".equals(app.server.attributes(GARAGE, "GDO").get("Open_P")));
        assertTrue(notification("Attempting to open your door") != null);

        // arriving with the door open asks nothing
        phoneAt(LATITUDE, LONGITUDE + 0.01);
        // To arrive with the door open, the phone first leaves again, and the test waits for the
        // close question that this leaving now posts.
        UserSteps.until(app.host, () -> notification("Do you want to close the door?") != null);
        refreshes = app.server.received("ACP REQUEST_DEVICE_STATE");
        phoneAt(LATITUDE, LONGITUDE);
        transitionHandled(refreshes);
        assertNull(notification("Do you want to open the door?"));
    }

    @Test
    public void afterARebootTheSavedFenceIsWatchedAgain() throws Exception {
        NavigationActivity sites = geofenceOn();
        Context phone = RuntimeEnvironment.getApplication();
        // Waiting until GeofenceMonitor lists the garage confirms the fence was registered before
        // the reboot.
        UserSteps.until(app.host, () -> GeofenceMonitor.watched(phone).contains(GARAGE));
        app.host.run(1500);
        UserSteps.touch(app.host, UserSteps.cell(sites, GARAGE, "GDO"), 2);
        UserSteps.until(app.host, () -> "100".equals(app.server.attributes(GARAGE, "GDO").get("Open_P")));

        app.host.reboot();
        // After the reboot, the garage is the only fence watched, restored from the saved setting.
        assertEquals(List.of(GARAGE), GeofenceMonitor.watched(phone));
        // The same inside-then-outside pair triggers a leaving transition, with the door still
        // open from earlier in this test.
        phoneAt(LATITUDE, LONGITUDE);
        phoneAt(LATITUDE + 0.01, LONGITUDE);
        UserSteps.until(app.host, () -> notification("Do you want to close the door?") != null);
        assertTrue(notification("Do you want to close the door?") != null);
    }
}
