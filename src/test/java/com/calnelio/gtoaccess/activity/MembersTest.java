package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The members of a place, their roles and permissions, and inviting one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MembersTest {
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String BOB = "7263825F-D70B-495B-876D-A3E44CDD3D47";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The row of a list that shows the text. */
    private static View row(ListView list, String text) {
        View row = UserSteps.view(list, text);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Runs until the server holds the line, for at most 10 s, and returns it. */
    private String awaitLine(String key, String line) throws Exception {
        UserSteps.until(app.host, () -> line.equals(app.server.site(HOME).get(key)));
        return app.server.site(HOME).get(key);
    }

    /** From the place menu back to the sites, the drawer's Log out, and the user logs in. */
    private NavigationActivity logInAnew(String user) throws Exception {
        app.host.tap("Back");
        app.host.await(NavigationActivity.class, 5000);
        app.host.tap("Menu");
        app.host.tap("Log out");
        app.host.await(WelcomeActivity.class, 10000);
        return UserSteps.logInAs(app.host, user);
    }

    @Test
    public void theOwnerChangesAMembersRoleAndPermissionsAndRemovesHim() throws Exception {
        UserSteps.logIn(app.host, "alice");
        UserSteps.awaitText(app.host, "Home");
        app.host.tap("Menu");
        UserSteps.awaitText(app.host, "Alice Smith", "alice@example.com");
        app.host.tap("Manage members");
        app.host.await(SiteMenuActivity.class, 5000);
        UserSteps.awaitText(app.host, "Alice Smith", "Owner (me)", "Bob Jones", "Member");

        app.host.tap("Bob Jones");
        ListView member = app.host.await(MemberViewActivity.class, 5000).findViewById(R.id.lv_member_view);
        UserSteps.awaitText(app.host, "Bob Jones", "Garage", "Front Gate");
        UserSteps.touch(app.host, row(member, "Administrator").findViewById(R.id.rb_administrator), 1);
        // an administrator operates every device: no device is named
        assertEquals(BOB + ",Bob Jones,true,", awaitLine("User-1", BOB + ",Bob Jones,true,"));
        UserSteps.touch(app.host, row(member, "Administrator").findViewById(R.id.rb_user), 1);
        UserSteps.touch(app.host, row(member, "Front Gate").findViewById(R.id.cb_view_device), 1);
        assertEquals(BOB + ",Bob Jones,false," + GATE + "=0", awaitLine("User-1", BOB + ",Bob Jones,false," + GATE + "=0"));

        app.host.tap("Remove");
        app.host.tap("Remove");
        app.host.await(SiteMenuActivity.class, 5000);
        UserSteps.until(app.host, () -> app.server.site(HOME).get("User-1") == null);
        assertNull(app.server.site(HOME).get("User-1"));

        // Bob, logging in next, has no place
        logInAnew("bob");
        UserSteps.awaitText(app.host, "Name your place");
    }

    @Test
    public void theOwnerInvitesAnAccountThatSeesThePlaceWhenItLogsIn() throws Exception {
        UserSteps.logIn(app.host, "alice");
        UserSteps.awaitText(app.host, "Home");
        app.host.tap("Menu");
        app.host.tap("Invite a new member");
        InviteMemberActivity invite = app.host.await(InviteMemberActivity.class, 5000);
        ((EditText) invite.findViewById(R.id.txt_first_name)).setText("Nora");
        ((EditText) invite.findViewById(R.id.txt_last_name)).setText("Hill");
        ((EditText) invite.findViewById(R.id.txt_email)).setText("alice@example.com");
        UserSteps.awaitText(app.host, "You cannot invite yourself.");
        assertFalse(invite.findViewById(R.id.btn_next).isShown());
        ((EditText) invite.findViewById(R.id.txt_email)).setText("nora@example.com");
        app.host.tap("Next");

        // no device shown: the dialog asks first; Edit goes back to the switches, the garage is shown
        ListView permissions = invite.findViewById(R.id.lv_all_devices);
        UserSteps.awaitText(app.host, "Nora Hill", "All devices", "Garage", "Front Gate");
        UserSteps.touch(app.host, row(permissions, "All devices").findViewById(R.id.cb_view_device), 1);
        app.host.tap("Send invitation");
        UserSteps.awaitText(app.host, "No devices shared");
        app.host.tap("Edit");
        assertEquals(0, app.server.received("SMP INVITE_USER"));
        UserSteps.touch(app.host, row(permissions, "Garage").findViewById(R.id.cb_view_device), 1);
        app.host.tap("Send invitation");
        app.host.await(NavigationActivity.class, 10000);
        String line = app.server.site(HOME).get("Inv-0");
        assertTrue(line, line.endsWith(",nora@example.com,Nora Hill,false," + GATE + "=0/" + GARAGE + "=1"));

        app.host.tap("Menu");
        app.host.tap("Manage members");
        app.host.await(SiteMenuActivity.class, 5000);
        UserSteps.awaitText(app.host, "nora@example.com", "Invited member");

        // Nora, logging in next, sees the place and its garage
        NavigationActivity sites = logInAnew("nora");
        UserSteps.until(app.host, () -> UserSteps.cell(sites, GARAGE, "GDO") != null);
        assertNotNull(UserSteps.cell(sites, GARAGE, "GDO"));
        assertNull(UserSteps.cell(sites, GATE, "DSwing"));
        UserSteps.awaitText(app.host, "Home");
    }

    /** Opens a row of the place menu's members and tells whether its screen offers to remove the member. */
    private boolean removable(String member) throws Exception {
        app.host.tap(member);
        app.host.await(MemberViewActivity.class, 5000);
        UserSteps.awaitText(app.host, "Device permissions");
        boolean removable = app.host.screenText().contains("Remove");
        app.host.tap("Back");
        app.host.await(SiteMenuActivity.class, 5000);
        return removable;
    }

    /**
     * A member knows only himself and may leave; an administrator may not remove the owner; the owner
     * may remove an administrator but not herself, nor the place while it has members (the message
     * shows, nothing is sent).
     */
    @Test
    public void whoMayRemoveWhom() throws Exception {
        UserSteps.logIn(app.host, "bob");
        UserSteps.awaitText(app.host, "Home");
        app.host.tap("Menu");
        app.host.tap("Manage members");
        app.host.await(SiteMenuActivity.class, 5000);
        UserSteps.awaitText(app.host, "Bob Jones", "Member (me)", "Leave");
        assertFalse(app.host.screenText().contains("Alice Smith"));

        // made an administrator on another phone
        app.server.changeSite(HOME, "User-1", BOB + ",Bob Jones,true,");
        UserSteps.awaitText(app.host, "Alice Smith", "Owner", "Administrator (me)");
        assertFalse(removable("Alice Smith"));

        logInAnew("alice");
        app.host.tap("Menu");
        app.host.tap("Manage members");
        app.host.await(SiteMenuActivity.class, 5000);
        UserSteps.awaitText(app.host, "Owner (me)", "Bob Jones", "Administrator");
        assertFalse(removable("Alice Smith"));
        assertTrue(removable("Bob Jones"));
        app.host.tap("Remove");
        UserSteps.awaitText(app.host, "Place not empty");
        app.host.tap("OK");
        assertEquals(0, app.server.received("SMP DELETE_SITE"));
        assertEquals(BOB + ",Bob Jones,true,", app.server.site(HOME).get("User-1"));
    }
}
