/*
 * Process-wide singleton that lazily decodes drawable resources into Bitmap caches for cell and
 * device icons, and picks the device icon for a cell. Each table of resource ids has a Bitmap
 * array of the same size. A getter decodes an entry on its first request through the weakly held
 * Resources given to setResources, then serves the cached Bitmap. updateDeviceIcon reads a
 * CellData's state, size and, for lights, its dim level, turns them into an index with
 * getLightDimIndex, and stores what getDeviceIcon returns into data.mDeviceIcon.
 */
package com.calnelio.gtoaccess.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnelio.gtoaccess.view.CellData;
import com.calnelio.gtoaccess.view.CellView;
import com.linearproaccess.smartcontrol.R;

import java.lang.ref.WeakReference;

public class ImageAssets {

    /**
     * Holder idiom: INSTANCE is built when the holder class is first initialized, which happens on
     * the first getInstance call, and the JVM runs that class initialization once even under
     * concurrent calls.
     */
    private static class SingletonHolder {
        private static final ImageAssets INSTANCE = new ImageAssets();
    }

    public static ImageAssets getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Each id table lines up index by index with the Bitmap cache of the matching name, so a
     * getter uses one index for both arrays; the four-entry tables accept 0..3.
     */
    private final int[] defaultOnIconIds = new int[] {
        2131231181,
        2131231255,
        2131231066,
        2131231056
    };
    private final int[] defaultIconIds = new int[] {
        2131231174,
        2131231248,
        2131231059,
        2131231049
    };
    private final int[] hitCellIconIds = new int[] {
        2131231177,
        2131231251,
        2131231062,
        2131231052
    };
    private final int[] notOperableIconIds = new int[] {
        2131231179,
        2131231253,
        2131231064,
        2131231054
    };
    private final int[] inActionIconIds = new int[] {
        2131231178,
        2131231252,
        2131231063,
        2131231053
    };
    private final int[] completeCellIconIds = new int[] {
        2131231175,
        2131231249,
        2131231060,
        2131231050
    };
    private final int[] offlineCellIconIds = new int[]{
        R.drawable.one_up_offline,
        R.drawable.two_three_up_offline,
        R.drawable.four_up_offline,
        R.drawable.five_six_seven_up_offline
    };
    /**
     * Only three entries, so getNewGroupCellIcon accepts 0..2 and throws for 3.
     */
    private final int[] newGroupIconIds = new int[] {
        2131231022,
        2131231021,
        2131231023,
    };

    /**
     * Held weakly so this process-wide cache does not keep the Resources alive; once it is
     * cleared, getters still return bitmaps decoded earlier and null for the rest. The field is
     * null until setResources runs, and getters dereference it, so setResources must come first.
     */
    private WeakReference<Resources> resourcesRef;

    /**
     * A null slot means not decoded yet, or decoding was skipped because Resources was gone, so
     * the next request tries again.
     */
    private Bitmap[] defaultOnIcons = new Bitmap[4];
    private Bitmap[] defaultIcons = new Bitmap[4];
    private Bitmap[] hitCellIcons = new Bitmap[4];
    private Bitmap[] notOperableIcons = new Bitmap[4];
    private Bitmap[] inActionIcons = new Bitmap[4];
    private Bitmap[] completeCellIcons = new Bitmap[4];
    private Bitmap[] offlineCellIcons = new Bitmap[4];
    private Bitmap[] newGroupIcons = new Bitmap[3];

    /**
     * Ten-entry device tables: updateDeviceIcon uses 0..4 for compact cells and 5..9 for large
     * ones, and within each half the light's dim step picks the entry.
     */
    private int[] garageIconIds = new int[]{
        2131231080,
        2131231077,
        2131231078,
        2131231079,
        2131231082,
        2131231086,
        2131231083,
        2131231084,
        2131231085,
        2131231088
    };
    private int[] gateIconIds = new int[]{
        2131231210,
        2131231207,
        2131231208,
        2131231209,
        2131231212,
        2131231216,
        2131231213,
        2131231214,
        2131231215,
        2131231218
    };
    private int[] swingGateIconIds = new int[]{
        2131231227,
        2131231224,
        2131231225,
        2131231226,
        2131231229,
        2131231234,
        2131231231,
        2131231232,
        2131231233,
        2131231236
    };
    private int[] dualSwingGateIconIds = new int[]{
        2131231027,
        2131231024,
        2131231025,
        2131231026,
        2131231029,
        2131231033,
        2131231030,
        2131231031,
        2131231032,
        2131231035
    };
    private int[] lightIconIds = new int[]{
        2131231128,
        2131231125,
        2131231126,
        2131231127,
        2131231130,
        2131231136,
        2131231133,
        2131231134,
        2131231135,
        2131231138
    };
    /**
     * Outlet-like tables have four entries, which updateDeviceIcon indexes as 0 compact off, 1
     * compact on, 2 large off and 3 large on.
     */
    private int[] outletIconIds = new int[]{
        2131230935,
        2131230937,
        2131230938,
        2131230940
    };
    /**
     * Same ids as outletIconIds, but each type decodes into its own cache array.
     */
    private int[] auxSwingIconIds = new int[]{
        2131230935,
        2131230937,
        2131230938,
        2131230940
    };
    private int[] auxDualSwingIconIds = new int[]{
        2131230935,
        2131230937,
        2131230938,
        2131230940
    };
    private Bitmap[] garageIcons = new Bitmap[10];
    private Bitmap[] gateIcons = new Bitmap[10];
    private Bitmap[] swingGateIcons = new Bitmap[10];
    private Bitmap[] dualSwingGateIcons = new Bitmap[10];
    private Bitmap[] lightIcons = new Bitmap[10];
    private Bitmap[] outletIcons = new Bitmap[4];
    private Bitmap[] auxSwingIcons = new Bitmap[4];
    private Bitmap[] auxDualSwingIcons = new Bitmap[4];

    /**
     * Eight entries for getDeviceDisabledIcon, with four in the next table for
     * getConnectedDeviceDisabledIcon; the caller picks the index, and nothing here maps a device
     * type to it.
     */
    private final int[] deviceDisabledIconIds = new int[] {
        2131231081,
        2131231211,
        2131231228,
        2131231028,
        2131231087,
        2131231217,
        2131231235,
        2131231034
    };
    private final int[] connectedDeviceDisabledIconIds = new int[] {
        2131231129,
        2131230936,
        2131231137,
        2131230939
    };
    private Bitmap[] deviceDisabledIcons = new Bitmap[8];
    private Bitmap[] connectedDeviceDisabledIcons = new Bitmap[4];

    private int[] cellIndicatorIconIds = new int[] {
        2131231258,
        2131230953
    };
    private Bitmap[] cellIndicatorIcons = new Bitmap[2];

    private ImageAssets() {
        // do nothing in constructor
    }

    /**
     * Pattern shared by each single-table getter: decode on first request, cache the Bitmap and
     * return the cached one afterwards. An index outside the table throws
     * ArrayIndexOutOfBoundsException, and if Resources has been collected the slot stays null and
     * null is returned.
     */
    public Bitmap getCellIndicatorIcon(int iconIndex) {
        if (cellIndicatorIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                cellIndicatorIcons[iconIndex] = BitmapFactory.decodeResource(resources, cellIndicatorIconIds[iconIndex]);
            }
        }
        return cellIndicatorIcons[iconIndex];
    }

    public Bitmap getCompleteCellIcon(int iconIndex) {
        if (completeCellIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                completeCellIcons[iconIndex] = BitmapFactory.decodeResource(resources, completeCellIconIds[iconIndex]);
            }
        }
        return completeCellIcons[iconIndex];
    }

    public Bitmap getConnectedDeviceDisabledIcon(int iconIndex) {
        if (connectedDeviceDisabledIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                connectedDeviceDisabledIcons[iconIndex] = BitmapFactory.decodeResource(resources, connectedDeviceDisabledIconIds[iconIndex]);
            }
        }
        return connectedDeviceDisabledIcons[iconIndex];
    }

    public Bitmap getDefaultCellIcon(int iconIndex) {
        if (defaultIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                defaultIcons[iconIndex] = BitmapFactory.decodeResource(resources, defaultIconIds[iconIndex]);
            }
        }
        return defaultIcons[iconIndex];
    }

    public Bitmap getDefaultCellIconOn(int iconIndex) {
        if (defaultOnIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                defaultOnIcons[iconIndex] = BitmapFactory.decodeResource(resources, defaultOnIconIds[iconIndex]);
            }
        }
        return defaultOnIcons[iconIndex];
    }

    public Bitmap getDeviceDisabledIcon(int iconIndex) {
        if (deviceDisabledIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                deviceDisabledIcons[iconIndex] = BitmapFactory.decodeResource(resources, deviceDisabledIconIds[iconIndex]);
            }
        }
        return deviceDisabledIcons[iconIndex];
    }

    /**
     * Returns null for a null type, an unlisted type, or an index past the chosen table, because
     * the bounds exception is caught; for example, OUTLET with index 5 yields null instead of
     * throwing. Resources is fetched once up front, and a collected Resources leaves the slot
     * uncached.
     */
    public Bitmap getDeviceIcon(CellView.DeviceType deviceType, int iconIndex) {
        if (deviceType == null) {
            return null;
        }
        Resources resources = resourcesRef.get();

        try {
            switch (deviceType) {
                case GARAGE:
                    if (garageIcons[iconIndex] == null && resources != null) {
                        garageIcons[iconIndex] = BitmapFactory.decodeResource(resources, garageIconIds[iconIndex]);
                    }
                    return garageIcons[iconIndex];
                case GATE:
                    if (gateIcons[iconIndex] == null && resources != null) {
                        gateIcons[iconIndex] = BitmapFactory.decodeResource(resources, gateIconIds[iconIndex]);
                    }
                    return gateIcons[iconIndex];
                case SWING_GATE:
                    if (swingGateIcons[iconIndex] == null && resources != null) {
                        swingGateIcons[iconIndex] = BitmapFactory.decodeResource(resources, swingGateIconIds[iconIndex]);
                    }
                    return swingGateIcons[iconIndex];
                case DUAL_SWING_GATE:
                    if (dualSwingGateIcons[iconIndex] == null && resources != null) {
                        dualSwingGateIcons[iconIndex] = BitmapFactory.decodeResource(resources, dualSwingGateIconIds[iconIndex]);
                    }
                    return dualSwingGateIcons[iconIndex];
                case LIGHT:
                    if (lightIcons[iconIndex] == null && resources != null) {
                        lightIcons[iconIndex] = BitmapFactory.decodeResource(resources, lightIconIds[iconIndex]);
                    }
                    return lightIcons[iconIndex];
                case OUTLET:
                    if (outletIcons[iconIndex] == null && resources != null) {
                        outletIcons[iconIndex] = BitmapFactory.decodeResource(resources, outletIconIds[iconIndex]);
                    }
                    return outletIcons[iconIndex];
                case AUX_SWING:
                    if (auxSwingIcons[iconIndex] == null && resources != null) {
                        auxSwingIcons[iconIndex] = BitmapFactory.decodeResource(resources, auxSwingIconIds[iconIndex]);
                    }
                    return auxSwingIcons[iconIndex];
                case AUX_DUAL_SWING:
                    if (auxDualSwingIcons[iconIndex] == null && resources != null) {
                        auxDualSwingIcons[iconIndex] = BitmapFactory.decodeResource(resources, auxDualSwingIconIds[iconIndex]);
                    }
                    return auxDualSwingIcons[iconIndex];
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    public Bitmap getHitCellIcon(int iconIndex) {
        if (hitCellIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                hitCellIcons[iconIndex] = BitmapFactory.decodeResource(resources, hitCellIconIds[iconIndex]);
            }
        }
        return hitCellIcons[iconIndex];
    }

    public Bitmap getInActionCellIcon(int iconIndex) {
        if (inActionIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                inActionIcons[iconIndex] = BitmapFactory.decodeResource(resources, inActionIconIds[iconIndex]);
            }
        }
        return inActionIcons[iconIndex];
    }

    public Bitmap getNewGroupCellIcon(int iconIndex) {
        if (newGroupIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                newGroupIcons[iconIndex] = BitmapFactory.decodeResource(resources, newGroupIconIds[iconIndex]);
            }
        }
        return newGroupIcons[iconIndex];
    }

    public Bitmap getNotOperableCellIcon(int iconIndex) {
        if (notOperableIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                notOperableIcons[iconIndex] = BitmapFactory.decodeResource(resources, notOperableIconIds[iconIndex]);
            }
        }
        return notOperableIcons[iconIndex];
    }

    public Bitmap getOfflineCellIcon(int iconIndex) {
        if (offlineCellIcons[iconIndex] == null) {
            Resources resources = resourcesRef.get();
            if (resources != null) {
                offlineCellIcons[iconIndex] = BitmapFactory.decodeResource(resources, offlineCellIconIds[iconIndex]);
            }
        }
        return offlineCellIcons[iconIndex];
    }

    // Maps the light's dim level to an icon step in 0..4; other device types get 0.
    private int getLightDimIndex(CellData data) {
        // Lit and resting states read getLightDimPercent, while the two transition states below
        // use mSlideToDimPercent instead.
        int slide = data.getLightDimPercent();
        int index = 0;
        if (data.mDeviceType == CellView.DeviceType.LIGHT) {
            if (data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
                // Adding 24 before scaling by 4/100 buckets the percent into five steps: 50 gives
                // slide 74 and 296/100 = 2, so index 4 - 2 = 2, and 0 gives slide 24 and step 0,
                // so index 4. Opening and on branches invert the step, while closing and off
                // branches use it directly.
                slide = data.mSlideToDimPercent + 24;
                index = 4 - ((slide * 4) / 100);
            } else if (data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                slide = data.mSlideToDimPercent + 24;
                index = (slide * 4) / 100;
            } else if (data.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON ||
                data.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON) {
                // A negative percent skips the scaling and leaves index 0.
                if (slide >= 0) {
                    slide += 24;
                    index = 4 - ((slide * 4) / 100);
                }
            } else if (data.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF ||
                data.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF ||
                data.getCellViewState() == CellView.State.DEFAULT ||
                data.isOffline()) {
                // data.isOffline() only counts when the state matched none of the earlier
                // branches.
                if (slide >= 0) {
                    slide += 24;
                    index = (slide * 4) / 100;
                }
            }
            // Clamp to 0..4. Percent 110 gives slide 134 and 536/100 = 5, clamped to 4. A negative
            // mSlideToDimPercent such as -50 gives slide -26 and step -1, which is 5 in the
            // opening branch and -1 in the closing one, both clamped back into range.
            index = index > 4 ? 4 : index;
            index = index < 0 ? 0 : index;
        }
        return index;
    }

    /**
     * Outlet-like types have only four icons, so updateDeviceIcon gives them fixed indices instead
     * of dim steps.
     */
    private boolean isOutletLike(CellView.DeviceType deviceType) {
        return deviceType == CellView.DeviceType.OUTLET ||
            deviceType == CellView.DeviceType.AUX_SWING ||
            deviceType == CellView.DeviceType.AUX_DUAL_SWING;
    }

    /**
     * Must be called before any icon getter; swapping in another Resources does not clear bitmaps
     * already cached from the previous one.
     */
    public void setResources(Resources resources) {
        this.resourcesRef = new WeakReference<>(resources);
    }

    public void updateDeviceIcon(CellData data) {
        // Sizes other than FOUR and FIVE_OR_MORE use the compact half (0..4) of the ten-entry
        // tables.
        boolean isCompactCell = !(data.mSize == CellView.DrawingSize.FOUR || data.mSize == CellView.DrawingSize.FIVE_OR_MORE);
        int iconIndex = -1;
        int action = -1;
        // Plain IN_ACTION falls back to the on/off flag so it joins one of the two branches below.
        if (data.getCellViewState() == CellView.State.IN_ACTION) {
            action = data.isOpenOrOn() ? 1 : 0;
        }
        if (data.getCellViewState() == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
            data.getCellViewState() == CellView.State.IN_ACTION_OPEN_OR_ON ||
            data.getCellViewState() == CellView.State.DEFAULT_OPEN_OR_ON ||
            action == 1) {
            // On states: a light at dim step 2 gets 4 - 2 = 2 when compact or 9 - 2 = 7 when
            // large. Other non-outlet types always have step 0, so they get 4 or 9, and
            // outlet-like types get 1 or 3.
            iconIndex = getLightDimIndex(data);
            if (isCompactCell) {
                iconIndex = isOutletLike(data.mDeviceType) ? 1 : 4 - iconIndex;
            } else {
                iconIndex = isOutletLike(data.mDeviceType) ? 3 : 9 - iconIndex;
            }
        } else if (data.getCellViewState() == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF ||
            data.getCellViewState() == CellView.State.IN_ACTION_CLOSE_OR_OFF ||
            data.getCellViewState() == CellView.State.DEFAULT_CLOSE_OR_OFF ||
            data.getCellViewState() == CellView.State.DEFAULT ||
            data.isOffline() ||
            action == 0) {
            // Off states use the step as is, shifted by 5 for large cells, so a garage gets 0 or
            // 5. Outlet-like types get 0 when compact, since their step is always 0, or 2 when
            // large.
            iconIndex = getLightDimIndex(data);
            if (!isCompactCell) {
                iconIndex += 5;
                iconIndex = isOutletLike(data.mDeviceType) ? 2 : iconIndex;
            }
        }
        // States outside both groups leave iconIndex at -1, so mDeviceIcon keeps its previous
        // value.
        if (iconIndex > -1) {
            // A null from getDeviceIcon, whether from an unknown type, a bad index or collected
            // Resources, replaces the previous icon.
            data.mDeviceIcon = getDeviceIcon(data.mDeviceType, iconIndex);
        }
    }
}
