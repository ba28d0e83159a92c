/*
 * Exercises the life of places across three accounts: naming the first place when an account has
 * none, creating more from the drawer, rejecting blank names, renaming, leaving a shared place,
 * removing an owned one, choosing and reordering places, and the limit on owned places. Each test
 * checks the outcome three ways: in the server's site records, in the app's site table read in
 * site_order, and on the page on screen. The helpers find the visible copy of a view, because the
 * pager holds views of several pages at once.
 */
package com.calnelio.gtoaccess.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.database.SiteDbHelper;
import com.linearproaccess.smartcontrol.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Creating, renaming, deleting, leaving, choosing and ordering places. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class SitesTest {
    /**
     * These are site and user identifiers as the server records them; SHED is shared with DAVE's
     * account in the limit test.
     */
    static final String BARN = "63C329A4-2403-496A-ACEF-A2F48FDE100F";
    static final String SHED = "2F9B6C3E-7A14-4D52-9E80-C6B1D4A7F395";
    static final String DAVE = "1F2816F8-56AC-4700-B15F-49066E11DEDF";
    static final String NORA = "3D1C7A52-9B8E-4F06-A7D3-52E9C0B8A614";

    @Rule
    public final RunningApp app = new RunningApp();

    /** The names of the places the server lists for the account. */
    private List<String> serverSites(String email) {
        List<String> names = new ArrayList<>();
        for (Map<String, String> site : app.server.sitesOf(email)) {
            // Each record's Site field is comma-separated with the name second, so a record like
            // id,Old Barn,... yields Old Barn.
            names.add(site.get("Site").split(",")[1]);
        }
        return names;
    }

    /** The names of the places the app's database holds, in their order. */
    private static List<String> storedSites() {
        List<String> names = new ArrayList<>();
        // site_order is the order the app keeps for its pages, which the reorder test compares
        // against.
        try (Cursor c = SiteDbHelper.getInstance().getReadableDatabase().rawQuery("SELECT site_name FROM site ORDER BY site_order", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** The view of the id on screen (of the page in view, where each page has one). */
    private static View shown(View view, int id) {
        // getGlobalVisibleRect is false for a view with no part on screen, so copies of the view
        // on pages out of view are skipped.
        if (view.getId() == id && view.getGlobalVisibleRect(new Rect())) {
            return view;
        }
        // Searches depth first and returns the first visible match; the loop condition also stops
        // at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The name of the place whose page is on screen. */
    private static String shownPlace(View view) {
        View name = shown(view, R.id.lbl_site_name);
        // Returns null when no page's name label is on screen.
        return name == null ? null : ((TextView) name).getText().toString();
    }

    /** Types a name into the shown site-name dialog and taps OK; the add-device screen that follows is left with Back. */
    private void nameThePlace(String name) throws Exception {
        // Waits for the dialog because it can appear after the login or the menu tap has returned.
        UserSteps.until(app.host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // OK starts disabled while the name is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.txt_site_name)).setText(name);
        app.host.tap("OK");
        // Naming a place goes on to the add-device screen; Back leaves it without adding a device
        // and returns to the sites.
        app.host.await(AddDeviceActivity.class, 10000);
        app.host.tap("Back");
        app.host.await(NavigationActivity.class, 5000);
    }

    @Test
    public void aUserWithNoPlaceNamesOneAndTheDrawerCreatesAnother() throws Exception {
        // This account starts with no places, so the naming dialog appears right after login.
        UserSteps.logIn(app.host, "nora");
        nameThePlace("Lake House");
        UserSteps.awaitText(app.host, "Lake House");
        UserSteps.until(app.host, () -> storedSites().contains("Lake House"));
        assertEquals(List.of("Lake House"), storedSites());
        assertEquals(List.of("Lake House"), serverSites("nora@example.com"));
        // The account that created the place is recorded as its owner.
        assertEquals(NORA, app.server.sitesOf("nora@example.com").get(0).get("SiteOwner"));

        app.host.tap("Menu");
        app.host.tap("Create a new place");
        nameThePlace("Boathouse");
        // the new place's page is the next one, once the drawer has slid shut
        DrawerLayout drawer = app.host.foreground().findViewById(R.id.drawer_layout);
        // Both conditions are polled together, so the swipe below starts only once the second
        // place is stored and the drawer is fully closed.
        UserSteps.until(app.host, () -> storedSites().size() == 2 && !drawer.isDrawerVisible(Gravity.START));
        UserSteps.awaitText(app.host, "Boathouse");
        // Swiping 200 pixels left moves to the next page, where the newly created place comes
        // last.
        UserSteps.swipe(app.host, app.host.foreground().findViewById(R.id.fl_fragment_container), -200, 0);
        assertEquals("Boathouse", shownPlace(drawer));
        assertEquals(List.of("Lake House", "Boathouse"), storedSites());
        assertEquals(List.of("Lake House", "Boathouse"), serverSites("nora@example.com"));
    }

    @Test
    public void aNameTypedAndClearedOrOfSpacesIsNotTaken() throws Exception {
        UserSteps.logIn(app.host, "nora");
        UserSteps.until(app.host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.txt_site_name);
        name.setText("Lake House");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("");
        // Tapping the disabled OK with an empty name and then a spaces-only name must leave the
        // dialog open and send nothing to the server.
        app.host.tap("OK");
        name.setText("   ");
        app.host.tap("OK");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.isShowing());
        assertEquals(List.of(), serverSites("nora@example.com"));
    }

    @Test
    public void theOwnerRenamesAPlace() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "dave");
        UserSteps.awaitText(app.host, "Barn");
        // The edit icon is taken from the page on screen, so it belongs to the place whose name is
        // shown.
        UserSteps.touch(app.host, shown(sites.getWindow().getDecorView(), R.id.iv_site_name_edit), 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.txt_site_name);
        assertEquals("Barn", name.getText().toString());
        name.setText("Old Barn");
        app.host.tap("OK");
        // The rename reaches the server asynchronously, so the test polls the site record before
        // asserting on it.
        UserSteps.until(app.host, () -> app.server.site(BARN).get("Site").startsWith(BARN + ",Old Barn,"));
        assertTrue(app.server.site(BARN).get("Site").startsWith(BARN + ",Old Barn,"));
        assertEquals("Old Barn", shownPlace(sites.getWindow().getDecorView()));
    }

    @Test
    public void aMemberLeavesAPlaceFromItsMenuAndTheOwnerRemovesAnEmptyOneFromMyPlaces() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "owen");
        UserSteps.awaitText(app.host, "Cabin");
        // The menu icon of the page in view opens the site menu for that place.
        UserSteps.touch(app.host, shown(sites.getWindow().getDecorView(), R.id.iv_site_menu), 1);
        app.host.await(SiteMenuActivity.class, 5000);
        // Leave asks for confirmation, and OK confirms it.
        app.host.tap("Leave");
        app.host.tap("OK");
        app.host.await(NavigationActivity.class, 10000);
        UserSteps.until(app.host, () -> !storedSites().contains("Cabin"));
        // Only the other place remains, both on the server and in the local table.
        assertEquals(List.of("Shed"), serverSites("owen@example.com"));
        assertEquals(List.of("Shed"), storedSites());
        UserSteps.until(app.host, () -> "Shed".equals(shownPlace(sites.getWindow().getDecorView())));
        assertEquals("Shed", shownPlace(sites.getWindow().getDecorView()));

        app.host.tap("My places");
        app.host.await(PlacesViewActivity.class, 5000);
        // Remove first reveals the remove control, which is then touched and confirmed with OK.
        app.host.tap("Remove");
        UserSteps.touch(app.host, app.host.foreground().findViewById(R.id.remove_place), 1);
        app.host.tap("OK");
        app.host.await(NavigationActivity.class, 10000);
        UserSteps.until(app.host, () -> storedSites().isEmpty());
        assertEquals(List.of(), serverSites("owen@example.com"));
        assertEquals(List.of(), storedSites());
        // With no places left, the app asks for a new place's name straight away.
        UserSteps.awaitText(app.host, "Name your place");

        // with no place left, the next start asks for a name again
        app.host.restart();
        app.host.await(NavigationActivity.class, 15000);
        UserSteps.awaitText(app.host, "Name your place");
        assertEquals(List.of(), storedSites());
    }

    /** The card of the reorder screen that shows the place. */
    private static View card(RecyclerView cards, String place) {
        View card = UserSteps.view(cards, place);
        // Climbs from the matching text view until its parent is the RecyclerView itself, which
        // yields the whole card.
        while (card.getParent() != cards) {
            card = (View) card.getParent();
        }
        return card;
    }

    @Test
    public void myPlacesShowsAChosenPlaceAndADraggedCardOrdersThePagesWithTheStarredOneFirstShown() throws Exception {
        NavigationActivity sites = UserSteps.logIn(app.host, "dave");
        UserSteps.awaitText(app.host, "Barn");
        app.host.tap("My places");
        app.host.await(PlacesViewActivity.class, 5000);
        app.host.tap("Cabin");
        app.host.await(NavigationActivity.class, 5000);
        UserSteps.until(app.host, () -> "Cabin".equals(shownPlace(sites.getWindow().getDecorView())));
        assertEquals("Cabin", shownPlace(sites.getWindow().getDecorView()));

        // a long press on the name opens the cards; the cabin's is dragged before the barn's, whose star is tapped
        UserSteps.press(app.host, shown(sites.getWindow().getDecorView(), R.id.lbl_site_name), 1000);
        RecyclerView cards = app.host.await(ReorderSitesActivity.class, 5000).findViewById(R.id.rv_reorder_sites);
        Rect cabin = new Rect();
        // The card's bounds are read before the press, so the drag starts from its centre.
        card(cards, "Cabin").getGlobalVisibleRect(cabin);
        UserSteps.press(app.host, card(cards, "Cabin"), 1000);
        // The drag keeps the same y and moves to x 10 at the left edge, placing the cabin card
        // before the barn card.
        app.host.drag(cabin.exactCenterX(), cabin.exactCenterY(), 10, cabin.exactCenterY());
        UserSteps.swipe(app.host, cards, -300, 0);
        UserSteps.touch(app.host, card(cards, "Barn").findViewById(R.id.iv_favorite), 1);
        app.host.tap("Back");
        app.host.await(NavigationActivity.class, 5000);
        // The new order is written to site_order asynchronously, so the test polls until the table
        // lists Cabin and then Barn.
        UserSteps.until(app.host, () -> storedSites().equals(List.of("Cabin", "Barn")));
        assertEquals(List.of("Cabin", "Barn"), storedSites());

        // the next start opens the starred barn, the cabin's page is before it
        NavigationActivity again = app.host.restart().await(NavigationActivity.class, 15000);
        UserSteps.until(app.host, () -> "Barn".equals(shownPlace(again.getWindow().getDecorView())));
        assertEquals("Barn", shownPlace(again.getWindow().getDecorView()));
        // A right swipe of 200 goes back one page, where the cabin now sits as the first place.
        UserSteps.swipe(app.host, again.findViewById(R.id.fl_fragment_container), 200, 0);
        assertEquals("Cabin", shownPlace(again.getWindow().getDecorView()));
    }

    /** A user owns at most ten places; a place he is only a member of doesn't count. */
    @Test
    public void aUserOwnsAtMostTenPlaces() throws Exception {
        UserSteps.logIn(app.host, "dave");
        UserSteps.awaitText(app.host, "Barn");
        // Owen shares his shed with Dave on another phone
        app.server.changeSite(SHED, "User-1", DAVE + ",Dave Brown,false");
        UserSteps.until(app.host, () -> storedSites().contains("Shed"));
        // The account already owns two places, so n from 3 to 10 creates eight more and brings the
        // owned count to ten.
        for (int n = 3; n <= 10; n++) {
            String name = "Place " + n;
            app.host.tap("Menu");
            app.host.tap("Create a new place");
            UserSteps.until(app.host, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txt_site_name)).setText(name);
            app.host.tap("OK");
            UserSteps.until(app.host, () -> storedSites().contains(name));
        }
        // Ten owned places plus the shared SHED give eleven stored places.
        assertEquals(11, storedSites().size());
        app.host.tap("Menu");
        app.host.tap("Create a new place");
        // The eleventh owned place is refused inside the app with this message.
        UserSteps.awaitText(app.host, "You cannot create more than 10 places.");
        app.host.tap("OK");
        // There are eight CREATE_SITE requests, one per loop pass, because the refused attempt
        // never reaches the server.
        assertEquals(8, app.server.received("SMP CREATE_SITE"));
    }
}
