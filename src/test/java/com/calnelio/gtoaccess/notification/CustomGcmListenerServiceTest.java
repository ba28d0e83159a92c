/*
 * Exercises the push path while the user is logged in. A service instance built through
 * Robolectric receives a new token, which the app must register with the server, and then a push
 * message whose text must become a notification. Finally the user operates the garage door, and
 * the test waits for the resulting device event to be notified as well, naming that user. notified
 * collects the text extra of each notification posted to the shadowed NotificationManager.
 */
package com.calnelio.gtoaccess.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push messages and the running app's device events become notifications; a new push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class CustomGcmListenerServiceTest {
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The texts of the notifications posted so far. */
    static List<String> notified() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // String.valueOf turns a missing text into "null" instead of throwing, so the lists
            // always compare as strings.
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void pushesAndDeviceEventsAreNotifiedAndANewTokenIsRegistered() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "alice");
        CustomGcmListenerService service = Robolectric.buildService(CustomGcmListenerService.class).create().get();

        service.onNewToken("push-token-2");
        // Registration runs asynchronously, so the test waits for the application's status flag
        // before it checks the token the server stored.
        UserSteps.until(app.host, GtoApplication::getGcmRegistrationStatus);
        assertEquals("push-token-2", app.server.token("alice@example.com"));
        assertTrue(GtoApplication.getGcmRegistrationStatus());

        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").addData("message", "Garage's Door Opened by Bob Jones").build());
        assertEquals(List.of("Garage's Door Opened by Bob Jones"), notified());

        // The touch needs the cell to exist and be online, so the test waits for both before
        // operating the door.
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GARAGE, "GDO") != null && !UserSteps.cell(sites, GARAGE, "GDO").getCellData().isOffline());
        UserSteps.touch(app.host, UserSteps.cell(sites, GARAGE, "GDO"), 2);
        UserSteps.until(app.host, () -> notified().contains("Garage's Door Opened by Alice Smith"));
        // The whole list is passed as the message, so a failure shows which notifications were
        // actually posted.
        assertTrue(notified().toString(), notified().contains("Garage's Door Opened by Alice Smith"));
    }
}
