/*
 * Drives the favourite helper against a site loaded the way the app loads one from its database. A
 * one-row cursor carrying the site's configuration text goes to SiteManager, the site's cells are
 * built, and DeviceManager gets local records made from that cell list, in that order. Each test
 * then stars devices or the site and reads back which devices' records are starred and which
 * device leads the site configuration. After each test the saved user data and Firebase instances
 * are cleared so the next setup starts from nothing.
 */
package com.calnelio.gtoaccess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.widget.ImageView;
import com.calnelio.gtoaccess.application.GtoApplication;
import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.google.firebase.FirebaseApp;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One favourite at a time: a device of a site, or a site; the favourite device leads the site's device order. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteUtilTest {
    /**
     * Fixed guids, so the configuration text and the assertions name the same site, devices, user
     * and device profiles.
     */
    static final String HOME = "26A06651-80FA-44D9-9590-59BE07708CCE";
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";
    static final String ALICE = "5704922E-6989-4681-88EF-33BBB91A1B99";
    static final String GDO_PROFILE = "C185BCF5-8276-4451-B0B4-A2613C82FC9E";
    static final String GATE_PROFILE = "9DE8EFE6-2A1C-4291-96B3-BE5B45892335";

    private Site home;

    /** Alice's site as the app loads it from its database, with the local records of its three cells. */
    @Before
    public void homeWithAGarageDoorItsLightAndAGate() {
        // Saves the user id that the configuration below names as site owner and as its one user.
        GtoApplication.saveEmailAndUserId("alice@example.com", null, ALICE);
        MatrixCursor row = new MatrixCursor(new String[] {"site_guid", "site_name", "sequence_number", "configuration",
            "site_order", "site_favorite"});
        // The garage's entry lists two cell tags with the comma between them escaped as \,
        // (written \\ in Java), so it stays one field; the gate has one tag. The trailing 0, 0
        // leave the site unordered and unstarred.
        row.addRow(new Object[] {HOME, "Home", 1, "Site: " + HOME + ",Home,1\nSiteOwner: " + ALICE + "\nUser-0: " + ALICE + ",Alice Smith,true\n"
                + "HDev-0: " + GARAGE + ",Garage," + GDO_PROFILE + ",1,,GDO\\,Light\nHDev-1: " + GATE + ",Front Gate," + GATE_PROFILE
                + ",1,,DSwing\n", 0, 0});
        // A MatrixCursor starts before its first row, so it is moved onto the row before
        // addSiteFromCursor reads it.
        row.moveToFirst();
        SiteManager.getInstance().addSiteFromCursor(row);
        home = SiteManager.getInstance().getSite(HOME);
        home.initCells();
        DeviceManager.getInstance().setHomeDeviceLocalData(HOME, DeviceManager.createHomeDeviceLocalData(home.getCellDataList()));
    }

    @After
    public void forget() {
        GtoApplication.clearData();
        FirebaseApp.clearInstancesForTest();
    }

    /** The devices whose cells are starred: the garage door's two (door and light) or the gate's one. */
    private static List<String> favorites() {
        List<String> guids = new ArrayList<>();
        // One record comes back per starred cell, so the garage, with two cells, shows up twice.
        for (HomeDeviceLocalData device : DeviceManager.getInstance().getFavoriteHomeDevice(HOME)) {
            guids.add(device.getGuid());
        }
        return guids;
    }

    @Test
    public void starringADeviceUnstarsTheOtherAndPutsItFirst() {
        FavoriteUtil.setFavoriteDevice(null, null, HOME, "Home", GATE);
        assertEquals(List.of(GATE), favorites());
        assertEquals(GATE, home.getSiteConfiguration().getDevices().get(0).getGuid());

        FavoriteUtil.setFavoriteDevice(null, null, HOME, "Home", GARAGE);
        // Starring the garage takes the star from the gate, stars both garage cells and moves the
        // garage to the front of the site's devices.
        assertEquals(List.of(GARAGE, GARAGE), favorites());
        assertEquals(GARAGE, home.getSiteConfiguration().getDevices().get(0).getGuid());
        assertTrue(FavoriteUtil.isFavoriteDevice(HOME, GARAGE));

        // Setting the already starred device again turns its star off, leaving no favourite.
        FavoriteUtil.setFavoriteDevice(null, null, HOME, "Home", GARAGE);
        assertEquals(List.of(), favorites());
    }

    @Test
    public void starringTheSiteUnstarsItsDeviceAndTheOtherWayRound() {
        FavoriteUtil.setFavoriteDevice(null, null, HOME, "Home", GATE);
        ImageView star = new ImageView(RuntimeEnvironment.getApplication());
        // favoriteSite is handed the star view, which is then clicked as a user would click it;
        // after the click the site is starred and the gate's record is not.
        FavoriteUtil.favoriteSite(star, home, 0, null);
        star.performClick();
        assertTrue(home.isFavorited());
        assertEquals(List.of(), favorites());

        // Starring the gate, this time with an activity given, takes the star from the site, so a
        // site and one of its devices are never starred together.
        FavoriteUtil.setFavoriteDevice(Robolectric.setupActivity(android.app.Activity.class), null, HOME, "Home", GATE);
        assertFalse(home.isFavorited());
        assertEquals(List.of(GATE), favorites());
    }
}
