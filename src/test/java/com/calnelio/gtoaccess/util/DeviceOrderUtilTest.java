/*
 * Checks two steps of the site grid's ordering helper on hand-built cells. assignCellLinks ties a
 * device's cells to its first cell while they follow one another. removeEmptyGroups drops groups
 * with no cells and renumbers the groups below, moving their indicator lists in step.
 */
package com.calnelio.gtoaccess.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import com.calnelio.gtoaccess.view.BubbleView;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.LinkedIndicatorView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceOrderUtilTest {
    /**
     * Every cell gets the same profile guid, which no assertion uses, and an emptied mLinked, so
     * any link found afterwards was written by assignCellLinks.
     */
    private static CellData cell(String deviceId, String tag, int index) {
        CellData data = new CellData(deviceId, "C185BCF5-8276-4451-B0B4-A2613C82FC9E", tag);
        data.mIndex = index;
        data.mLinked = "";
        return data;
    }

    @Test
    public void aDeviceSCellsAreLinkedToItsFirstWhileTheyFollowEachOther() {
        // The second id differs from the first only in letter case yet is asserted linked to cell
        // 0, so ids match regardless of case; cell 3 has A's id but comes after B, which breaks
        // the run.
        List<CellData> cells = Arrays.asList(cell("A", "GDO", 0), cell("a", "Light", 1), cell("B", "DSwing", 2),
                cell("A", "Aux", 3));
        DeviceOrderUtil.assignCellLinks(cells);
        // The first cell's mLinked becomes "1", and cell 1 points back to index 0 through
        // mLinkedTo; an unlinked cell keeps "" and -1.
        assertEquals("1", cells.get(0).mLinked);
        assertEquals(0, cells.get(1).mLinkedTo);
        assertEquals("", cells.get(2).mLinked);
        assertEquals(-1, cells.get(2).mLinkedTo);
        // apart from its first cell, a device's cell starts a set of its own
        assertEquals("", cells.get(3).mLinked);
        assertEquals(-1, cells.get(3).mLinkedTo);
    }

    @Test
    public void emptyGroupsGoAndTheGroupsBelowMoveUpWithTheirIndicators() {
        Context context = RuntimeEnvironment.getApplication();
        CellData door = cell("A", "GDO", 0);
        CellData light = cell("A", "Light", 1);
        // Groups 1 and 2 stay empty, so of four groups two are left, and the light's cell must
        // move from group 3 to group 1.
        door.mGroup = 0;
        light.mGroup = 3;
        LinkedIndicatorView indicator = new LinkedIndicatorView(context, light);
        List<List<CellView>> groups = new ArrayList<>();
        List<List<LinkedIndicatorView>> indicators = new ArrayList<>();
        for (int g = 0; g < 4; g++) {
            groups.add(new ArrayList<>());
            indicators.add(new ArrayList<>());
        }
        groups.get(0).add(new BubbleView(context, door));
        groups.get(3).add(new BubbleView(context, light));
        indicators.get(3).add(indicator);

        assertEquals(1, DeviceOrderUtil.removeEmptyGroups(groups, indicators));
        assertEquals(2, groups.size());
        assertEquals(2, indicators.size());
        assertEquals(0, door.mGroup);
        assertEquals(1, light.mGroup);
        // The very indicator object is expected at the light's new group index, so the indicator
        // lists are shifted, not rebuilt.
        assertSame(indicator, indicators.get(1).get(0));
    }
}
