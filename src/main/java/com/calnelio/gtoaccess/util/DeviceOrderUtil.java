package com.calnelio.gtoaccess.util;

import android.text.TextUtils;
import android.util.Log;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.calnelio.gtoaccess.view.LinkedIndicatorView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class to provide custom utilities for ordering devices within their indicated group.
 */
public class DeviceOrderUtil {

    /**
     * Made private as class only contains static methods and is not meant to be instantiated.
     */
    private DeviceOrderUtil() {
    }

    /**
     * Identifies duplicate {@link CellData} objects in a list, and adds their correct
     * {@link CellData#mLinked} view indices.
     *
     * @param cellDataList  List of {@link CellData} data objects to find duplicates in.
     */
    public static void assignCellLinks(List<CellData> cellDataList) {
        // Check that there are cells to process
        if (cellDataList.size() == 0) {
            return;
        }

        // Duplicates are found only among adjacent cells, so cells for one device must be
        // consecutive. Example with ids A, A, B, A at mIndex 0..3 and cell 0's mLinked empty: cell
        // 0 gets mLinked "1", cell 1 gets mLinkedTo 0, and cells 2 and 3 each start a new run with
        // mLinked "".
        String lastId;                      // the device ID of the last processed cell view
        CellData firstCellData;             // the first cell data view associated with a particular device ID
        boolean isFirst = true;             // indicates if dCellData is the first cell view for the device

        // instantiate variables
        firstCellData = cellDataList.get(0);
        // Cell 0's mLinked is never cleared, so it must start empty or new indices are appended
        // after its existing text.
        lastId = firstCellData.getDeviceId();

        // Loop through cells
        for (int i=1; i<cellDataList.size(); i++) {
            // Each cell from index 1 on needs a non-null device id, because equalsIgnoreCase is
            // called on it.
            CellData dCellData = cellDataList.get(i);

            // If the new cell view is associated with the same device ID, it is a duplicate
            if (dCellData.getDeviceId().equalsIgnoreCase(lastId)) {
                // Device ids are matched case-insensitively.
                isFirst = false;
            }
            else {
                // If the new cell view belongs to a new device, remove its duplicate indicator and
                // replace lastId and firstCellData with the new values
                isFirst = true;
                lastId = dCellData.getDeviceId();
                // A cell that starts a new run drops any links it held before, so old indices are
                // not carried over.
                dCellData.mLinked = "";
                firstCellData = dCellData;
            }

            // Handle items that are not the first cell of a new device
            if (!isFirst) {
                // Assign first device index to linkedTo variable
                dCellData.mLinkedTo = firstCellData.mIndex;
                // Add this duplicate cell to the first cell list of linked cells
                firstCellData.mLinked +=
                        (TextUtils.isEmpty(firstCellData.mLinked)?"":",") + dCellData.mIndex;
            }
        }
    }

    /**
     * Retruns a {@link CellData} object identified by the provided index {@code iIndex} found
     * within {@code cellDataList}.
     *
     * @param iIndex        Index of the CellData object to be found.
     * @param cellDataList  List of potential {@link CellData} objects to find the correct index in.
     * @return  {@link CellData} object with index {@code iIndex}, or {@code null} if {@code iIndex}
     *          was not found within {@code cellDataList}.
     */
    public static CellData getCellDataByIndex(int iIndex, List<CellData> cellDataList) {
        // Matches on the mIndex field, not the list position. Null entries are skipped and the
        // first match wins.
        for (CellData cell : cellDataList) {
            if (cell != null && cell.mIndex == iIndex) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Removes empty CellView groups from provided parameter {@code cellGroups} and all associated
     * {@link LinkedIndicatorView} lists within {@code linkedIndicatorGroups}.
     *
     * @return  The index of the first removed empty group in {@code cellGroups}, or -1 if none
     *          was removed.
     */
    public static int removeEmptyGroups(List<List<CellView>> cellGroups,
                                         List<List<LinkedIndicatorView>> linkedIndicatorGroups) {
        int firstEmptyGroup = -1;

        // Loop through all group locations
        Iterator<List<CellView>> groupIterator = cellGroups.iterator();
        int i = 0;
        // The iterator is used so that empty groups can be removed while looping without a
        // ConcurrentModificationException.
        while (groupIterator.hasNext()) {
            List<CellView> group = groupIterator.next();

            // If the list isn't empty, move to the next group
            if (group.size() != 0) {
                i++;
                continue;
            }

            // store the index of the empty group
            groupIterator.remove();
            // linkedIndicatorGroups is expected to line up with cellGroups index by index.
            linkedIndicatorGroups.remove(i);
            firstEmptyGroup = firstEmptyGroup == -1 ? i : firstEmptyGroup;
            // i stays: the next group now stands at this index in both lists
        }

        // Every group from firstEmptyGroup onward has moved down, so mGroup is renumbered to the
        // new position. Example: for [g0, empty, g2] the method returns 1 and g2's cells get
        // mGroup 1.
        if (firstEmptyGroup != -1) {
            Log.d("DeviceOrderUtil",
                    "removeEmptyGroups: from group: " + firstEmptyGroup);

            // Update the group reflected within the CellData classes correctly
            for (int j=firstEmptyGroup; j<cellGroups.size(); j++) {
                for (CellView cell : cellGroups.get(j)) {
                    Log.d("DeviceOrderUtil",
                            "removeEmptyGroups: mGroup reset from " + cell.getCellData().mGroup + " to " + j +
                            " for device " + cell.getCellData().mText);
                    cell.getCellData().mGroup = j;
                }
            }
            // Do the same for LinkedIndicatorView lists
            for (int j=firstEmptyGroup; j<linkedIndicatorGroups.size(); j++) {
                for (LinkedIndicatorView indicator : linkedIndicatorGroups.get(j)) {
                    Log.d("DeviceOrderUtil",
                            "removeEmptyLinkedIndicatorGroups: mGroup reset from " + indicator.getCellData().mGroup +
                                    " to " + j + " for device " + indicator.getCellData().mText);
                    indicator.getCellData().mGroup = j;
                }
            }
        }

        return firstEmptyGroup;
    }

    /**
     * Removes any {@link HomeDeviceLocalData} objects held under the defined site ID
     * {@code siteId} that have no matching {@link CellData} object.
     *
     * @param siteId    Site ID identifying the site's objects to update.
     * @return          {@code true} if outdated data was identified and removed,
     *                  {@code false} if no outdated data was found.
     */
    public static boolean removeOutdatedHomeDeviceLocalData(String siteId) {
        // These maps serve as sets. Lookups here are case-sensitive, unlike the equalsIgnoreCase
        // matching used elsewhere.
        Map<String, String> homeGuids = new HashMap<>(); // guids of HomeDeviceLocalData objects
        Map<String, String> cellGuids = new HashMap<>(); // guids of CellData objects
        // Initialize lists
        List<HomeDeviceLocalData> homeDevices =
                DeviceManager.getInstance().getHomeDevices(siteId);
        Site site = SiteManager.getInstance().getSite(siteId);
        // A missing site, or one without cells, leaves cellGuids empty, so every home device of
        // that site is removed.
        List<CellData> cellDataList = site == null ? null : site.getCellDataList();

        // Extract device guids from HomeDeviceLocalData
        if (homeDevices != null) {
            for (HomeDeviceLocalData device : homeDevices) {
                String guid = device.getGuid();
                if (!homeGuids.containsKey(guid)) {
                    homeGuids.put(guid, guid);
                }
            }
        }
        // Extract device guids from CellData
        if (cellDataList != null) {
            for (CellData data : cellDataList) {
                if (!cellGuids.containsKey(data.getDeviceId())) {
                    cellGuids.put(data.getDeviceId(), data.getDeviceId());
                }
            }
        }

        // Remove guid associated objects from homeDevices if the guid is not additionally associated with a CellData object
        boolean found = false;
        // Entries are removed in place from the list that getHomeDevices returned. A null list
        // returns false.
        if (homeDevices != null) {
            Iterator<HomeDeviceLocalData> iterator = homeDevices.iterator();
            while (iterator.hasNext()) {
                if (!cellGuids.containsKey(iterator.next().getGuid())) {
                    iterator.remove();
                    found = true;
                }
            }
        }
        return found;
    }
}
