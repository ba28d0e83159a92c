/*
 * Runs the whole app on a tall phone screen, logs in, and drags the gate's cell into a new empty
 * group in the site grid's group editing. Cancel must undo the move, and Save must keep it across
 * a restart that reads the layout back from the local database. Robolectric has no surface for a
 * real drag, so the DragAndDrop shadow takes over View.startDragAndDrop: it checks the shadow
 * size, records the clip data and local state, and drag() then plays the drag events to the target
 * itself. spot() picks a point to press so that the long press reaches the dragged cell and not a
 * later cell drawn over it.
 */
package com.calnelio.gtoaccess.view;

import static com.calnelio.gtoaccess.UserSteps.cell;
import static com.calnelio.gtoaccess.UserSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.calnelio.gtoaccess.RunningApp;
import com.calnelio.gtoaccess.UserSteps;
import com.calnelio.gtoaccess.activity.NavigationActivity;
import com.linearproaccess.smartcontrol.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = SiteViewGroupTest.DragAndDrop.class)
public class SiteViewGroupTest {
    /**
     * Device guids that cells are looked up by, together with a tag: the garage has a GDO and a
     * Light cell, the gate one DSwing cell.
     */
    static final String GARAGE = "C7C2E0AF-309C-4094-A40F-39147812BF64";
    static final String FRONT_GATE = "8BB6BA00-FF09-463C-9167-6A3348C3E057";

    /**
     * The phone's part of a drag and drop, which the host lacks (it has no surface for the shadow):
     * a drag starts with a shadow of positive size, as the platform requires, and its data is kept.
     */
    @Implements(View.class)
    public static class DragAndDrop extends ShadowView {
        /**
         * Static, because Robolectric makes a shadow for each view while drag() reads the last
         * drag started by any view.
         */
        static ClipData data;
        static Object localState;

        @Implementation
        protected boolean startDragAndDrop(ClipData data, View.DragShadowBuilder shadow, Object localState, int flags) {
            Point size = new Point();
            // Asks the app's own shadow builder for its size, so a builder reporting zero or
            // negative size fails here as it would on a device.
            shadow.onProvideShadowMetrics(size, new Point());
            if (size.x <= 0 || size.y <= 0) {
                throw new IllegalStateException("Drag shadow dimensions must be positive");
            }
            DragAndDrop.data = data;
            DragAndDrop.localState = localState;
            // Reports the drag as started without any system drag; drag() supplies the events.
            return true;
        }
    }

    @Rule
    public final RunningApp app = new RunningApp();

    /** A point of the view that no later cell of its grid covers, in window coordinates. */
    private static Point spot(View view) {
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        ViewGroup grid = (ViewGroup) view.getParent();
        // Samples a 5x5 grid of points inset a tenth from the edges, row by row: for a 200x100
        // rect at (0,0), x runs 20, 60, 100, 140, 180 and y runs 10, 30, 50, 70, 90.
        for (int y = shown.top + shown.height() / 10; y < shown.bottom; y += shown.height() / 5) {
            point:
            for (int x = shown.left + shown.width() / 10; x < shown.right; x += shown.width() / 5) {
                // Only children after the view are checked, because later children are drawn on
                // top and get the touch first.
                for (int i = grid.indexOfChild(view) + 1; i < grid.getChildCount(); i++) {
                    Rect over = new Rect();
                    if (grid.getChildAt(i).getGlobalVisibleRect(over) && over.contains(x, y)) {
                        continue point;
                    }
                }
                return new Point(x, y);
            }
        }
        // Every sampled point lies under a later cell.
        throw new AssertionError("covered: " + view);
    }

    /** A long press on one cell, then the finger moves onto the other view and lets go. */
    private void drag(View from, View onto) throws Exception {
        // Cleared so the wait below is satisfied only by a drag that this press starts.
        DragAndDrop.data = null;
        Point at = spot(from);
        View window = from.getRootView();
        long t = SystemClock.uptimeMillis();
        // Only a DOWN is sent; the finger stays down while until keeps the app running until the
        // long press has started a drag.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        until(app.host, () -> DragAndDrop.data != null);
        // The held press ends with CANCEL rather than UP, so the cell gets no release once the
        // drag is under way.
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, at.x, at.y, 0));
        assertTrue("no drag started", DragAndDrop.data != null);
        Rect target = new Rect();
        onto.getGlobalVisibleRect(target);
        // The events of a real drag in their order, all at the centre of the target view.
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP,
            DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions) {
            // As on a device, only DROP carries the clip data; every event carries its description
            // and the local state.
            window.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(target.exactCenterX())
                    .setY(target.exactCenterY()).setLocalState(DragAndDrop.localState)
                    .setClipDescription(DragAndDrop.data.getDescription())
                    .setClipData(action == DragEvent.ACTION_DROP ? DragAndDrop.data : null).setResult(true).build());
            app.host.run(100);
        }
    }

    private int group(Activity sites, String device, String tag) {
        // The group index of the cell with that device guid and tag.
        return cell(sites, device, tag).getCellData().mGroup;
    }

    @Test
    public void aCellDraggedToANewGroupIsKeptOnSaveAndDroppedOnCancel() throws Exception {
        Activity sites = UserSteps.logIn(app.host, "alice");
        // cell() can return null while the grid is still being filled, so the cell must exist
        // before its offline flag is read.
        until(app.host, () -> cell(sites, FRONT_GATE, "DSwing") != null && !cell(sites, FRONT_GATE, "DSwing").getCellData().isOffline());
        app.host.run(1000);
        assertEquals(0, group(sites, FRONT_GATE, "DSwing"));

        // Entering group edit mode shows group_edit_right_button, which is asserted next.
        UserSteps.touch(app.host, sites.findViewById(R.id.iv_group_edit), 1);
        assertTrue(sites.findViewById(R.id.group_edit_right_button).isShown());
        SiteViewGroup grid = (SiteViewGroup) cell(sites, FRONT_GATE, "DSwing").getParent();
        // The grid offers a placeholder view tagged "new empty group"; dropping the cell there
        // moves it into group 1.
        drag(cell(sites, FRONT_GATE, "DSwing"), grid.findViewWithTag("new empty group"));
        assertEquals(1, cell(sites, FRONT_GATE, "DSwing").getCellData().mGroup);
        // Cancel leaves edit mode and puts the cell back in the group it had before editing began.
        app.host.tap("Cancel");
        assertFalse(sites.findViewById(R.id.group_edit_right_button).isShown());
        assertEquals(0, group(sites, FRONT_GATE, "DSwing"));

        UserSteps.touch(app.host, sites.findViewById(R.id.iv_group_edit), 1);
        drag(cell(sites, FRONT_GATE, "DSwing"), grid.findViewWithTag("new empty group"));
        app.host.tap("Save");
        assertFalse(sites.findViewById(R.id.group_edit_right_button).isShown());

        // the program starts again ("Remember me"), its layout read back from the local database
        app.host.restart();
        Activity again = app.host.await(NavigationActivity.class, 15000);
        until(app.host, () -> cell(again, GARAGE, "GDO") != null);
        // Both garage cells are still in group 0 after the restart.
        assertEquals(0, group(again, GARAGE, "GDO"));
        assertEquals(0, group(again, GARAGE, "Light"));
        // The gate's cell is looked for only after the grid has been scrolled up by 400, since its
        // new group sits below the garage's.
        UserSteps.swipe(app.host, again.findViewById(R.id.svg_site), 0, -400);
        until(app.host, () -> cell(again, FRONT_GATE, "DSwing") != null);
        assertEquals(1, group(again, FRONT_GATE, "DSwing"));
    }
}
