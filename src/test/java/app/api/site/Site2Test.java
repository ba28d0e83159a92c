/*
 * Parses a fixed site text, writes it back with toText and parses that again. The text holds a
 * site line, an owner, two members, one device with its options, one location and one invitation.
 * The tests check that every field and each member's or invitation's per-device access entries
 * come through. They also check that an empty geofence size leaves the later device options in
 * place, and how updatePermissions and updateAccess rewrite the access entries before a further
 * round trip.
 */
package app.api.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Site2Test {
    private static final String OWNER = "11111111-1111-4111-8111-111111111111";
    private static final String VIEWER = "22222222-2222-4222-8222-222222222222";
    private static final String DOOR = "33333333-3333-4333-8333-333333333333";

    /**
     * Each field line ends in CRLF. The 7 at the end of the Site line is the sequence.
     * "GDO\\,Light" is an escaped comma that the device reads back as "GDO,Light". The viewer's
     * User-1 line ends in DOOR=1, while the owner's line has no access entry.
     */
    private static final String TEXT =
            "Site:44444444-4444-4444-8444-444444444444,Home,7\r\n"
            + "SiteOwner:" + OWNER + "\r\n"
            + "User-0:" + OWNER + ",Olivia Owner,true,\r\n"
            + "User-1:" + VIEWER + ",Victor Viewer,false," + DOOR + "=1\r\n"
            + "HDev-0:" + DOOR + ",Garage,C185BCF5-8276-4451-B0B4-A2613C82FC9E,1,55555555-5555-4555-8555-555555555555,GDO\\,Light\r\n"
            + "DevOpts-0:1,0,-122.4,37.7,150,1,300,Ann Installer,M-100,http://installer.example,555-0100,1700000000000\r\n"
            + "Locn-0:55555555-5555-4555-8555-555555555555,House,1 Main St,Springfield,IL,62701,US,,\r\n"
            + "Inv-0:66666666-6666-4666-8666-666666666666,Invite,Ivy Invitee,false,ivy@example.com\r\n";

    @Test
    public void siteTextSurvivesParseAndText() throws Exception {
        Site2 site = Site2.parse(TEXT);
        String once = site.toText();
        Site2 again = Site2.parse(once);
        String twice = again.toText();

        // each toText raises the sequence by one; everything else stays as it was
        assertEquals(once.replace(",8\r\n", ",9\r\n"), twice);
        // Worked trace: parse reads 7, the first toText writes 8, the second text is parsed at 8,
        // and its toText writes 9 and leaves the object's sequence at 9.
        assertEquals(9, again.getSequence());
        assertEquals("Victor Viewer", again.findUser(VIEWER).getName());
        // The expected visibility comes from fromChar('1'), the same digit as the viewer's DOOR=1
        // entry.
        assertEquals(UserPermission.Visibility.fromChar('1'), again.findUser(VIEWER).getVisibility(DOOR));
        assertTrue(again.findOwner().isAdmin());
        Profile door = again.findDevice(DOOR);
        assertEquals("Garage", door.getName());
        assertEquals("C185BCF5-8276-4451-B0B4-A2613C82FC9E", door.getProfileId());
        // The escaped comma of the HDev line comes back as a plain comma here.
        assertEquals("GDO,Light", door.getPrimaryData());
        assertEquals("Ann Installer", door.getMaintenance().getInstallerName());
        // 150 is the fifth field of the DevOpts line; the installer name is the eighth.
        assertEquals(150, door.getMaintenance().getGeofenceSize());
        assertEquals("House", again.getLocations().get(0).getName());
        assertEquals(1, again.getInvitations().size());
    }

    /** A device's options with an empty geofence size: it reads as 0, and the fields after it keep their places. */
    @Test
    public void anEmptyGeofenceSizeKeepsTheDeviceOptionsAfterIt() throws Exception {
        // Blanking the size leaves two commas in a row, so the field count is unchanged. The later
        // fields (auto-close 1, idle time 300, installer name) still land in their own slots, and
        // the empty size reads as 0.
        Profile door = Site2.parse(TEXT.replace("37.7,150,", "37.7,,")).findDevice(DOOR);
        assertEquals(0, door.getGeofenceSize());
        assertTrue(door.getAutoCloseDoorIdle());
        assertEquals("300", door.getCloseDoorIdleTime());
        assertEquals("Ann Installer", door.getInstallerName());
    }

    /**
     * A member's and an invitation's access to each device, as "device=digit" entries of the site
     * text: 0 hides, 1 shows, anything else or no entry operates; setting Operable drops the entry.
     */
    @Test
    public void accessFlagsOfMembersAndInvitationsInTheSiteText() throws Exception {
        // Two device ids that occur only in access entries, not as devices of the site.
        String gate = "77777777-7777-4777-8777-777777777777", light = "88888888-8888-4888-8888-888888888888";
        // The viewer's entries become door=1, gate=0 and light=7, joined by slashes. The
        // invitation's last two fields change from false and the email to true and a gate=0 entry.
        Site2 site = Site2.parse(TEXT.replace(DOOR + "=1\r\n", DOOR + "=1/" + gate + "=0/" + light + "=7\r\n")
                .replace("false,ivy@example.com", "true," + gate + "=0"));
        UserPermission viewer = site.findUser(VIEWER);
        assertEquals(UserPermission.Visibility.Visible, viewer.getVisibility(DOOR));
        assertEquals(UserPermission.Visibility.Invisible, viewer.getVisibility(gate));
        // 7 is neither 0 nor 1, so the light reads as Operable.
        assertEquals(UserPermission.Visibility.Operable, viewer.getVisibility(light));
        // The owner's line has no entry for DOOR, so the door reads as Operable.
        assertEquals(UserPermission.Visibility.Operable, site.findOwner().getVisibility(DOOR));

        // updatePermissions returns true when it changes the entries. Setting Operable drops the
        // gate entry, so the second identical call finds nothing to change and returns false.
        assertTrue(viewer.updatePermissions(gate, UserPermission.Visibility.Operable));
        assertFalse(viewer.updatePermissions(gate, UserPermission.Visibility.Operable));
        assertTrue(viewer.updatePermissions(DOOR, UserPermission.Visibility.Invisible));
        // With gate dropped and door changed to 0, the expected text puts the changed door entry
        // after the untouched light=7 entry.
        assertEquals(light + "=7/" + DOOR + "=0", viewer.getPermissions());

        PendingInvitation ivy = site.getInvitations().get(0);
        assertTrue(ivy.isAdmin());
        assertEquals(UserPermission.Visibility.Invisible, ivy.getAccess(gate));
        assertEquals(UserPermission.Visibility.Operable, ivy.getAccess(DOOR));
        // The invitation gains a DOOR entry for Visible beside its existing gate=0 entry.
        assertTrue(ivy.updateAccess(DOOR, UserPermission.Visibility.Visible));

        // A further round trip shows these in-memory changes are written into the site text.
        Site2 again = Site2.parse(site.toText());
        assertEquals(UserPermission.Visibility.Invisible, again.findUser(VIEWER).getVisibility(DOOR));
        assertEquals(UserPermission.Visibility.Operable, again.findUser(VIEWER).getVisibility(gate));
        assertEquals(UserPermission.Visibility.Visible, again.getInvitations().get(0).getAccess(DOOR));
        assertEquals(UserPermission.Visibility.Invisible, again.getInvitations().get(0).getAccess(gate));
    }
}
