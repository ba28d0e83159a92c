/*
 * Places a geofence for a device from a simulated phone location and checks the map overlay, the
 * radius slider and what reaches the server. The locate helper grants fine location, walks the
 * drawer to the device's geofence screen, feeds one GPS fix through the shadowed LocationManager
 * and waits for the accuracy text. The tests then read the activity's private marker and circle by
 * reflection. Accepting writes the fence into the site line DevOpts-0, while backing out leaves
 * the coordinates out of the site.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.linearproaccess.smartcontrol.R;
import java.lang.reflect.Field;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LocateDeviceActivityTest {
    private static final String BARN = "63C329A4-2403-496A-ACEF-A2F48FDE100F";

    @Rule
    public final RunningApp app = new RunningApp();

    /**
     * Dave, who allowed the app his location, opens the geofence setup of the Barn's left door and its
     * location: the phone is at the given place with the given accuracy.
     */
    private LocateDeviceActivity locate(double latitude, double longitude, float accuracy) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UserSteps.logIn(app.host, "dave");
        UserSteps.awaitText(app.host, "Left Door");
        app.host.tap("Menu");
        app.host.tap("Geofence triggers");
        UserSteps.awaitText(app.host, "Left Door");
        app.host.tap("Left Door");
        app.host.tap("Location not set");
        LocateDeviceActivity screen = app.host.await(LocateDeviceActivity.class, 5000);
        // Dismisses the OK dialog shown on opening before the location is simulated.
        app.host.tap("OK");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(accuracy);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // The float accuracy is joined into the text with its decimal, so 12 is awaited as
        // Accuracy: 12.0 m.
        UserSteps.awaitText(app.host, "Accuracy: " + accuracy + " m");
        return screen;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException; setAccessible lets a private field be read.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void thePhonesLocationPlacesTheFenceAndAcceptStoresItInTheDevice() throws Exception {
        LocateDeviceActivity screen = locate(43.0731, -89.4012, 12);
        Marker marker = (Marker) field(screen, "marker");
        Circle fence = (Circle) field(screen, "radiusCircle");
        assertEquals(43.0731, marker.getPosition().latitude, 1e-9);
        assertEquals(-89.4012, fence.getCenter().longitude, 1e-9);

        UserSteps.slide(app.host, screen.findViewById(R.id.radius_seekbar), 50);
        // Slider position 50 gives a radius of 258 m, shown with one decimal and set on the circle
        // unchanged.
        assertTrue(app.host.screenText(), app.host.screenText().contains("Radius: 258.0 m"));
        assertEquals(258, fence.getRadius(), 0);
        app.host.tap("Accept");
        UserSteps.awaitText(app.host, "Location set");
        app.host.back();
        // The line must begin with two zeros, then longitude -89.4012 before latitude 43.0731,
        // then the radius 258.
        UserSteps.until(app.host, () -> String.valueOf(app.server.site(BARN).get("DevOpts-0")).startsWith("0,0,-89.4012,43.0731,258,"));
        assertTrue(app.server.site(BARN).toString(), String.valueOf(app.server.site(BARN).get("DevOpts-0")).startsWith("0,0,-89.4012,43.0731,258,"));
    }

    @Test
    public void aFenceSmallerThanTheAccuracyIsRedAndWarnedAndBackStoresNothing() throws Exception {
        LocateDeviceActivity screen = locate(43.0731, -89.4012, 60);
        Circle fence = (Circle) field(screen, "radiusCircle");
        // With an accuracy of 60 m the initial fence is red, and so is the 15 m fence at slider
        // position 0.
        assertEquals(Color.RED, fence.getStrokeColor());

        UserSteps.slide(app.host, screen.findViewById(R.id.radius_seekbar), 0);
        assertEquals(15, fence.getRadius(), 0);
        assertEquals(Color.RED, fence.getStrokeColor());
        // Dismisses the warning shown for a fence smaller than the accuracy.
        app.host.tap("OK");
        UserSteps.slide(app.host, screen.findViewById(R.id.radius_seekbar), 20);
        // Position 20 gives 112 m, above the 60 m accuracy, so the stroke turns green.
        assertEquals(Color.GREEN, fence.getStrokeColor());
        assertTrue(app.host.screenText(), app.host.screenText().contains("Radius: 112.0 m"));

        app.host.back();
        UserSteps.awaitText(app.host, "Location not set");
        app.host.back();
        app.host.run(1000);
        // Backing out twice without Accept must leave the latitude out of every site line.
        assertFalse(app.server.site(BARN).toString(), app.server.site(BARN).toString().contains("43.0731"));
    }
}
