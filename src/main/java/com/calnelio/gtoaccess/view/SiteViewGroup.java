/*
 * Lays out a site's device cells as groups stacked vertically, each group one measured height tall
 * and holding up to seven slots, and handles scrolling and drag-and-drop between groups. initCells
 * rebuilds the parallel lists cellViewGroups and linkedIndicatorGroups, either from stored group
 * and position data or by packing devices in list order. onMeasure and onSizeChanged then size the
 * view, and arrangeCells computes every cell's centre, which onLayout turns into child bounds.
 * Cells call back into onHasEnoughSpace, onGetLinkedViews and onDrop, so a device is moved
 * together with its linked set. The static updateCellView maps a reported device attribute onto a
 * cell's state, icon and animation, and may persist measured operation times.
 */
package com.calnelio.gtoaccess.view;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EdgeEffect;
import android.widget.OverScroller;

import api.callback.AcpHandler;
import app.device.DimmableLight;

import com.calnelio.gtoaccess.manager.DeviceManager;
import com.calnelio.gtoaccess.model.HomeDeviceLocalData;
import com.calnelio.gtoaccess.model.Site;
import com.calnelio.gtoaccess.util.DatabaseUtil;
import com.calnelio.gtoaccess.util.DeviceOrderUtil;
import com.calnelio.gtoaccess.util.ImageAssets;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Every cell built here gets this view as its drop listener, so the drag callbacks below
 * (onHasEnoughSpace, onGetLinkedViews, onDrop, onUpdateHover) run against this view's group lists.
 */
public class SiteViewGroup extends ViewGroup implements CellView.DropListener {

    private static final String TAG = "SiteViewGroup";

    /**
     * Tags are looked up with findViewWithTag: onDrop uses the first to detect the trailing
     * new-group cell, and toggleDummyView uses the second to find its placeholder child.
     */
    private static final String TAG_NEW_EMPTY_GROUP = "new empty group";
    private static final String TAG_DUMMY_VIEW = "dummy view";

    private final Context context;
    // XML attributes -- initialized at creation time
    private int textColor;
    private float textSize;
    /**
     * When true, cells are made non-draggable, touch interception swallows every event and
     * onTouchEvent returns false, so neither cells nor scrolling react.
     */
    private boolean readOnly;
    private int indicatorIconAlign;

    /**
     * The outer index is the group number. Inner lists are unordered until arrangeCells sorts them
     * by mPosition, so a cell's list index and its mPosition can differ; getCellView matches on
     * mGroup and mPosition instead of using the index.
     */
    private final List<List<CellView>> cellViewGroups = new ArrayList<>(); // List of Device CellView objects
    /**
     * Indexed by the same group number as cellViewGroups. The two lists are not always the same
     * length, because showNewGroupEditCell and showZeroDeviceCell add only a cell group; onDrop
     * adds a missing indicator list on demand.
     */
    private final List<List<LinkedIndicatorView>> linkedIndicatorGroups = new ArrayList<>();

    /**
     * Replaced in onSizeChanged with the padded content area. Its height is split evenly among
     * groups, and its width drives cell sizes in getCellSize.
     */
    private RectF contentRect = new RectF();
    private EdgeEffect topEdgeEffect;
    private EdgeEffect bottomEdgeEffect;
    private Site site;
    private CellView.OnTapListener tapListener;
    /**
     * Set on ACTION_UP or ACTION_CANCEL. The next onScroll call clears it and does nothing, so the
     * first scroll step of the following gesture is dropped.
     */
    private boolean suppressScroll;
    private GestureDetectorCompat gestureDetector;
    private OverScroller scroller;
    /**
     * Height taken from the height measure spec in onMeasure. onDrop multiplies it by a group
     * number to scroll a group to the top.
     */
    private int groupHeight;
    /**
     * Created once and reused each time edit mode shows the trailing new-group slot; initCells
     * detaches it with removeAllViews but keeps the reference.
     */
    private CellView newGroupCellView;
    /**
     * Last drag Y in this view's coordinates, written by ACTION_DRAG_LOCATION and replayed by the
     * auto-scroll timer while the finger stays still.
     */
    private int dragY;
    /**
     * Refreshed on drag entry and after every successful auto-scroll step; the timer compares
     * against it to avoid scrolling twice within one tick.
     */
    private long lastDragTime;
    private int touchSlop;
    private float touchDownY;
    private boolean isDragging;
    /**
     * Reposts itself on every run, so once started it keeps running every 8 ms until
     * stopAutoScroll removes the pending post.
     */
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips a step if a scroll happened less than 7 ms ago, for example one made directly
            // from a drag-location event, so timer and events do not both scroll in the same 8 ms
            // tick.
            if (System.currentTimeMillis() - lastDragTime >= 7) {
                int initialScrollY = Math.round(getScrollY());
                scrollWhileDragging(initialScrollY, dragY);
            }
            startAutoScroll();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so the
     * auto-scroll runnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Width and height of contentRect, filled in onSizeChanged; they bound onScroll and the fling
     * range.
     */
    private final Point contentSize = new Point();
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            releaseEdgeEffects();
            // Touching the screen stops any fling still running, so computeScroll no longer moves
            // the content.
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(SiteViewGroup.this);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (suppressScroll) {
                suppressScroll = false;
                return true;
            }

            // Positive distanceY scrolls the content down, so the bottom edge of the viewport is
            // checked; otherwise the top edge is. Example: scrollY 1600, viewport 800, content
            // 2400, distanceY 30 gives 2430, which exceeds 2400, so the whole step is dropped
            // rather than clamped.
            final int oldY = getScrollY();
            final float newY;
            if (distanceY > 0) {
                newY = oldY + distanceY + visibleRect.height();
            } else {
                newY = oldY + distanceY;
            }
            if (newY >= 0 && newY <= contentSize.y) {
                // The cast truncates fractional distances, so movements below one pixel do not
                // scroll.
                scrollBy(0, (int) distanceY);
                ViewCompat.postInvalidateOnAnimation(SiteViewGroup.this);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities are negated because OverScroller expects the scroll direction, which is
            // opposite to the finger's direction of travel.
            flingScroll((int) -velocityX, (int) -velocityY);
            return true;
        }
    };
    /**
     * Set only once in onSizeChanged to one group height starting at the content's top-left. Its
     * height serves as the viewport height for scroll limits, fling bounds and the auto-scroll
     * zones.
     */
    private final Rect visibleRect = new Rect();

    public SiteViewGroup(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public SiteViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Attributes are read by index from the SiteViewGroup styleable array; each default
        // applies when the XML omits that attribute.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SiteViewGroup,
                0, 0);

        try {
            textColor = typedArray.getColor(2, Color.BLACK);
            textSize = typedArray.getDimension(0, 14);
            readOnly = typedArray.getBoolean(5, false);
            indicatorIconAlign = typedArray.getInt(4, 2);
        } finally {
            // TypedArray instances are pooled, so recycle must run even if reading an attribute
            // throws, which the finally block guarantees.
            typedArray.recycle();
        }

        initView();
    }

    /**
     * Sizes and positions every cell from the current contentRect and group count. It runs in
     * onMeasure and again in onSizeChanged, so positions follow the newest content size.
     */
    private void arrangeCells() {
        int currentGroup = 0;

        for (List<CellView> group : cellViewGroups) {
            int currentCell = 0;
            int cellViewNumber = group.size();
            // Sorting by mPosition makes the list index match the slot order that
            // computeCellPosition receives as cellIndex.
            sortCellsByPosition(group);

            //Group of Four: re-position Cell Position 1 and 2 from the middle to the end
            if (cellViewNumber == 4) {
                final CellView cellView1 = group.get(1);
                final CellView cellView2 = group.get(2);

                if (cellView1 != null && cellView2 != null &&
                        cellView1.getCellData().mPosition == cellView2.getCellData().mLinkedTo) {
                    Log.d(TAG, "onDataChanged:  Group of Four: reposition 1 and 2 from the middle to the end");
                    group.remove(cellView1);
                    group.remove(cellView2);
                    group.add(cellView1);
                    group.add(cellView2);
                }
            }

            for (CellView cellView : group) {
                CellData cellData = cellView.getCellData();
                cellData.mHalfSize = getCellSize(cellViewNumber);

                // For connected devices, mHeight becomes one fifth of the cell's half size, for
                // example 100 becomes 20. onLayout reads mHeight from a linked indicator's cell
                // data as that indicator's half size.
                if (DeviceManager.isConnectedDevice(cellData.mDeviceType)) {
                    cellData.mHeight = cellData.mHalfSize / 5.f;
                }

                computeCellPosition(cellData, currentGroup, currentCell, cellViewNumber);
                currentCell++;
            }
            currentGroup++;
        }
    }

    /** Adds a view tagged TAG_DUMMY_VIEW if there is none, otherwise removes it. */
    private void toggleDummyView() {
        // Adding or removing a child requests a new layout pass, so after a drop arrangeCells
        // repositions the moved cells. The dummy child is never positioned because onLayout lays
        // out only cells and indicators.
        View dummyView = findViewWithTag(TAG_DUMMY_VIEW);
        if (dummyView != null) {
            removeView(dummyView);
        } else {
            dummyView = new View(context);
            dummyView.setTag(TAG_DUMMY_VIEW);
            addView(dummyView);
        }
    }

    private void releaseEdgeEffects() {
        topEdgeEffect.onRelease();
        bottomEdgeEffect.onRelease();
    }

    /**
     * Create or remove an empty cell view with draggable to create a new group.
     *
     * @param visible true: show, false: hide.
     */
    private void showNewGroupEditCell(boolean visible) {
        Log.d(TAG, site + " showNewGroupEditCellView: " + visible);

        // The reused cell gets mGroup equal to the current group count, which is the index of the
        // group appended just below. updateDrawingSizes then gives this lone EMPTY_NEW_GROUP cell
        // the ZERO size.
        if (visible) {
            if (newGroupCellView == null) {
                newGroupCellView = createEmptyCellView();
                newGroupCellView.setClickable(true);
                CellData newCellData = newGroupCellView.getCellData();
                newCellData.setCellViewState(CellView.State.EMPTY_NEW_GROUP);
                newCellData.mText = context.getString(R.string.drag_devices);
                newCellData.mLabel = context.getString(R.string.to_new_group);
                newCellData.mPosition = 0;
                newCellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(1);
                newGroupCellView.setOnDropListener(this);

                if (readOnly) {
                    newGroupCellView.setDraggable(false);
                }
            }

            newGroupCellView.getCellData().mGroup = cellViewGroups.size();
            newGroupCellView.setTag(TAG_NEW_EMPTY_GROUP);

            List<CellView> newGroup = new ArrayList<>();
            newGroup.add(newGroupCellView);
            cellViewGroups.add(newGroup);

            updateDrawingSizes();
            addView(newGroupCellView);
        } else if (newGroupCellView != null) {
            // The trailing group is removed only while it still holds just the placeholder. After
            // a drop into it, onDrop has already taken the placeholder out and re-added a fresh
            // trailing slot.
            if  (cellViewGroups.get(cellViewGroups.size() - 1).size() == 1 && cellViewGroups.get(cellViewGroups.size() - 1).contains(newGroupCellView)) {
                cellViewGroups.remove(cellViewGroups.size() - 1);
                removeView(newGroupCellView);
            }
        }
    }

    /**
     * Used when the site has no cell data or is a dummy site. initCells returns right after
     * calling it, so this placeholder gets no tap listener and no long-click handling.
     */
    private void showZeroDeviceCell() {
        Log.d(TAG, site + " showZeroDevice: group number: " + cellViewGroups.size());
        CellView zeroDeviceCellView = createEmptyCellView();
        zeroDeviceCellView.setClickable(true);
        CellData cellData = zeroDeviceCellView.getCellData();

        cellData.setCellViewState(CellView.State.NO_DEVICE_CONNECTED);
        cellData.mText = context.getString(R.string.no_devices);
        cellData.mLabel = context.getString(R.string.connected);
        cellData.mIcon = ImageAssets.getInstance().getNewGroupCellIcon(0);
        zeroDeviceCellView.setOnDropListener(this);

        if (readOnly) {
            zeroDeviceCellView.setDraggable(false);
        }

        List<CellView> zeroDevice = new ArrayList<>();
        zeroDevice.add(zeroDeviceCellView);
        cellViewGroups.add(zeroDevice);

        updateDrawingSizes();
        addView(zeroDeviceCellView);
    }

    /**
     * Collections.sort is stable, so cells with equal mPosition keep their current relative order.
     */
    private static void sortCellsByPosition(List<CellView> group) {
        Collections.sort(group, new Comparator<CellView>() {
            @Override
            public int compare(CellView cv1, CellView cv2) {
                return Integer.valueOf(cv1.getCellData().mPosition).compareTo(cv2.getCellData().mPosition);
            }
        });
    }

    private void startAutoScroll() {
        handler.postDelayed(autoScrollRunnable, 8);
    }

    private void stopAutoScroll() {
        handler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * viewNum is the group size minus one, so case 0 means one cell, cases 1 and 2 mean two or
     * three cells, case 3 means four, and anything else means five or more. An empty group falls
     * to default, but its loop has nothing to size.
     */
    private void updateDrawingSizes() {
        Log.d(TAG, site + " updateDrawingSizeAndFont: group number = " + cellViewGroups.size());

        for (List<CellView> group : cellViewGroups) {
            int viewNum = group.size() - 1;

            switch (viewNum) {
                case 0:
                    CellView cellView = group.get(0);
                    CellView.State state = cellView.mCellData.getCellViewState();
                    if (state == CellView.State.NO_DEVICE_CONNECTED || state == CellView.State.EMPTY_NEW_GROUP) {
                        cellView.setSize(CellView.DrawingSize.ZERO);
                    } else {
                        cellView.setSize(CellView.DrawingSize.ONE);
                    }
                    // Only a lone real cell uses the textSize attribute; every cell in a larger
                    // group gets -1 instead.
                    cellView.getCellData().mTextSize = textSize;
                    break;
                case 1:
                case 2:
                    for (CellView cv : group) {
                        cv.setSize(CellView.DrawingSize.TWO_OR_THREE);
                        cv.getCellData().mTextSize = -1;
                    }
                    break;
                case 3:
                    for (CellView cv : group) {
                        cv.setSize(CellView.DrawingSize.FOUR);
                        cv.getCellData().mTextSize = -1;
                    }
                    break;
                default:
                    for (CellView cv : group) {
                        cv.setSize(CellView.DrawingSize.FIVE_OR_MORE);
                        cv.getCellData().mTextSize = -1;
                    }
                    break;
            }

            for (CellView cv : group) {
                cv.getCellData().mIndicatorIconAlign = indicatorIconAlign;
            }
        }
    }

    /** @return int number of groups. */
    private int getNumberOfGroups() {
        return cellViewGroups.size();
    }

    /**
     * Find out which position of bottom cell.
     *
     * @return lowest Y position
     */
    private int getTopOfBottomCell() {
        int yPosition, lowestYPos = 0;
        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                CellData cellData = cellView.getCellData();
                yPosition = cellData.getTop();
                if (yPosition > lowestYPos)
                    lowestYPos = yPosition;
            }
        }

        return lowestYPos;
    }

    /**
     * Add a CellView to last group if it has enough space; otherwise a new empty group will
     * be created to accommodate it and this CellView will be added to it.
     *
     * @param cellData new CellView data
     * @param lastGroupSize the number of devices (or CellView) of the last group
     */
    private void addCellViewToLast(CellData cellData, int lastGroupSize) {
        DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
        CellView cellView = new BubbleView(getContext(), cellData);
        cellData.mTextColor = textColor;
        cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

        int availableSpace = 7 - lastGroupSize;
        final int requiredSpace = TextUtils.isEmpty(cellData.mLinked) ? 1 : (cellData.mLinked.split(",").length + 1);

        int line = -1;

        if (availableSpace >= requiredSpace) {
            int targetGroup = cellViewGroups.size() - 1;

            // needed counts down over empty slots and resets on an occupied one. Example: slots 0
            // and 1 are taken and 3 are required. needed reaches 0 at position 4, so line = 4 - 3
            // + 1 = 2, the first slot of the run.
            for (int position = 0, needed = requiredSpace; position < 7; position++) {
                CellView cv = getCellView(targetGroup, position);
                if (cv == null) {
                    needed--;
                } else {
                    needed = requiredSpace;
                }

                if (needed == 0) {
                    line = position - requiredSpace + 1;
                    break;
                }
            }

            if (line > -1) {
                cellData.mGroup = targetGroup;
                cellData.mPosition = line;
            } else { // Add to a new empty group.
                addNewGroup(cellData);
            }
        } else { // Add to a new empty group.
            addNewGroup(cellData);
        }

        Log.d(TAG, site + " addCellViewToLast: friendlyName = " + cellData.mFriendlyName + "  index = " + cellData.mIndex +
                "  group = " + cellData.mGroup + "  position = " + cellData.mPosition + "  deviceType = " + cellData.mDeviceType);

        // Add to data structure
        cellViewGroups.get(cellData.mGroup).add(cellView);
        // The chosen group index always exists here, because it is either the last existing group
        // or one just appended by addNewGroup together with its indicator list.
        addView(cellView);

        // Add Linked Indicator View
        if (DeviceManager.isConnectedDevice(cellData.mDeviceType)) {
            // The main cell is searched only among views already in this device's group. A link
            // indicator is added only when the main device is there and shown.
            CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo, cellViewGroups.get(cellData.mGroup));
            if (mainCellView != null) {
                CellData mainCellData = mainCellView.getCellData();
                if (mainCellData != null && mainCellData.mShow) {
                    LinkedIndicatorView linkedIndicatorView = new LinkedIndicatorView(context, cellData);
                    Log.d(TAG, site + " addCellViewToLast: cell.mLinkedTo = " + cellData.mLinkedTo);
                    linkedIndicatorGroups.get(cellData.mGroup).add(linkedIndicatorView);
                    addView(linkedIndicatorView);
                }
            }
        }
    }

    /**
     * Appends a cell list and an indicator list together so both share the new group index, and
     * puts the device in slot 0.
     */
    private void addNewGroup(CellData cellData) {
        List<CellView> group = new ArrayList<>();
        List<LinkedIndicatorView> linkedIndicatorViews = new ArrayList<>();

        cellViewGroups.add(group);
        linkedIndicatorGroups.add(linkedIndicatorViews);

        cellData.mGroup = cellViewGroups.size() - 1;
        cellData.mPosition = 0;
    }

    /**
     * Each group gets a band of height h = content height / group count. The band centre (group +
     * 0.5) * h is raised by 0.35h for a lone new-group cell, by 3h/20 for up to two cells, and by
     * h/8 otherwise. Example: height 3000 with 3 groups gives h = 1000; group 1 with four cells
     * centres at 1500 - 125 = 1375.
     */
    private void computeCellPosition(CellData cellData, int currentGroup, int cellIndex, int cellViewNumber) {
        float x, y;
        int numberOfGroups = getNumberOfGroups();
        float height = contentRect.height();
        float h = height / numberOfGroups;
        // x is the content's horizontal centre measured from contentRect.left, because onLayout
        // adds the left padding back.
        x = contentRect.centerX() - contentRect.left;
        y = ((currentGroup + 0.5f) * h);

        if (cellViewNumber == 1 && cellData.getCellViewState() == CellView.State.EMPTY_NEW_GROUP) {
            y -= h * 0.35;
        } else {
            y -= cellViewNumber <= 2 ? (h * 3) / 20.f : h / 8.f;
        }

        final float r = cellData.mHalfSize;
        final double sqrt2 = Math.sqrt(2);
        final double sqrt3 = Math.sqrt(3);

        switch (cellViewNumber) {
            case 0:
            case 1:
                cellData.mCenterX = x;
                cellData.mCenterY = y;
                break;
            // Two cells sit diagonally, each offset by r√2/2 on both axes. Their centres are then
            // exactly 2r apart, so the bubbles touch.
            case 2:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x - (float) (r * sqrt2) / 2.f;
                        cellData.mCenterY = y - (float) (r * sqrt2) / 2.f;
                        break;
                    case 1:
                        cellData.mCenterX = x + (float) (r * sqrt2) / 2.f;
                        cellData.mCenterY = y + (float) (r * sqrt2) / 2.f;
                        break;
                }
                break;
            // Three cells form an equilateral triangle with side 2r: one top cell at y - 2r√3/3
            // and two bottom cells at x ± r, y + r√3/3. The centroid sits on (x, y).
            case 3:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x;
                        cellData.mCenterY = y - (float) (r * sqrt3) * 2.f / 3.f;
                        break;
                    case 1:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y + (float) (r * sqrt3) / 3.f;
                        break;
                    case 2:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y + (float) (r * sqrt3) / 3.f;
                        break;
                }
                break;
            // Four cells sit at distance r√2 above, right of, left of and below the centre, so
            // neighbouring cells are 2r apart.
            case 4:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x;
                        cellData.mCenterY = y - (float) (r * sqrt2);
                        break;
                    case 1:
                        cellData.mCenterX = x + (float) (r * sqrt2);
                        cellData.mCenterY = y;
                        break;
                    case 2:
                        cellData.mCenterX = x - (float) (r * sqrt2);
                        cellData.mCenterY = y;
                        break;
                    case 3:
                        cellData.mCenterX = x;
                        cellData.mCenterY = y + (float) (r * sqrt2);
                        break;
                }
                break;
            // Five and more cells use a hexagonal grid with spacing 2r. Five cells fill top-right,
            // right, centre, left and top-left. Six cells form the full ring without a centre, and
            // seven add the centre as index 6. A count above seven matches no case and leaves the
            // centres as they were.
            case 5:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                    case 1:
                        cellData.mCenterX = x + r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 2:
                        cellData.mCenterX = x;
                        cellData.mCenterY = y;
                        break;
                    case 3:
                        cellData.mCenterX = x - r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 4:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                }
                break;
            case 6:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                    case 1:
                        cellData.mCenterX = x + r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 2:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y + (float) (r * sqrt3);
                        break;
                    case 3:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y + (float) (r * sqrt3);
                        break;
                    case 4:
                        cellData.mCenterX = x - r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 5:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                }
                break;
            case 7:
                switch (cellIndex) {
                    case 0:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                    case 1:
                        cellData.mCenterX = x + r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 2:
                        cellData.mCenterX = x + r;
                        cellData.mCenterY = y + (float) (r * sqrt3);
                        break;
                    case 3:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y + (float) (r * sqrt3);
                        break;
                    case 4:
                        cellData.mCenterX = x - r * 2;
                        cellData.mCenterY = y;
                        break;
                    case 5:
                        cellData.mCenterX = x - r;
                        cellData.mCenterY = y - (float) (r * sqrt3);
                        break;
                    case 6:
                        cellData.mCenterX = x;
                        cellData.mCenterY = y;
                        break;
                }
                break;
        }

        //for LinkedIndicatorView
        if (cellViewNumber > 1 && DeviceManager.isConnectedDevice(cellData.mDeviceType)) {
            CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo, cellViewGroups.get(currentGroup));
            if (mainCellView != null) {
                CellData mainCellData = mainCellView.getCellData();
                float mainCenterX = mainCellData.mCenterX;
                float mainCenterY = mainCellData.mCenterY;
                cellData.mScale = (float) (mainCenterX + cellData.mCenterX) / 2;
                cellData.mWidth = (float) (mainCenterY + cellData.mCenterY) / 2;
            }
        }
    }

    /**
     * @param number number of CellView objects within this group
     * @return the half size of each CellView
     */
    private float getCellSize(int number) {
        float halfSize;
        switch (number) {
            case 0:
            case 1:
                halfSize = (float) (contentRect.width() - getPaddingLeft() - getPaddingRight()) / 3.f;
                break;
            case 2:
            case 3:
                halfSize = (float) (contentRect.width() - getPaddingLeft() - getPaddingRight()) * 1.f / 4.f;
                break;
            case 4:
                halfSize = (float) (contentRect.width() - getPaddingLeft() - getPaddingRight()) * 1.f / 5.f;
                break;
            default:
                halfSize = (float) (contentRect.width() - getPaddingLeft() - getPaddingRight()) * 1.f / (2.f * (1.f + (float) Math.sqrt(3)));
                break;
        }

        return halfSize;
    }

    private void fillContentSize(Point contentSize) {
        contentSize.set((int) contentRect.width(), (int) contentRect.height());
    }

    /**
     * Autoscroll the view while dragging if the dragging point is near to the top or bottom.
     *
     * @param scrollY current vertical scroll offset
     * @param currY vertical position of the dragging point
     * @return true: successfully auto-scrolled; false: otherwise.
     */
    private boolean scrollWhileDragging(int scrollY, int currY) {
        int k = visibleRect.height() * 20 / 1290;
        if (currY < visibleRect.height() / 4) {
            if (scrollY > 0) {
                scrollBy(0, -k);
                lastDragTime = System.currentTimeMillis();
                return true;
            } else {
                Log.d(TAG, site + "... scroll is at top");
            }
        } else if (currY > visibleRect.height() / 4 * 3) {

            if (scrollY < contentRect.height() - visibleRect.height()) {
                scrollBy(0, k);
                lastDragTime = System.currentTimeMillis();
                return true;
            } else {
                Log.d(TAG, site + "... scroll is at bottom");
            }
        } else if (currY >= visibleRect.height() / 4 && currY <= visibleRect.height() / 4 * 3) {
            Log.d(TAG, site + "... finger in the middle zone");

        } else {
            Log.d(TAG, site + "... else?  currY " + currY + ", scrollY " + scrollY);
        }

        return false;
    }

    private CellData createEmptyCellData() {
        CellData cellData = new CellData("", "", "");
        cellData.mTextColor = textColor;
        cellData.mTextSize = -1;
        return cellData;
    }

    private CellView createEmptyCellView() {
        return new BubbleView(getContext(), createEmptyCellData());
    }

    /**
     * Create the Device CellView objects manually.
     *
     * @param groupNum the number of groups
     * @return true if database is updated; false otherwise.
     */
    private boolean createCustomCellViews(int groupNum) {
        boolean isDataChanged = false;
        List<CellData> cellDataSets = site.getCellDataList();
        String siteId = site.getSiteId();

        for (int i = 0; i < groupNum; i++) {
            List<CellView> group = new ArrayList<>();
            cellViewGroups.add(group);
            List<LinkedIndicatorView> linkedIndicatorViews = new ArrayList<>();
            linkedIndicatorGroups.add(linkedIndicatorViews);
        }

        DeviceOrderUtil.assignCellLinks(cellDataSets);

        if (DeviceOrderUtil.removeOutdatedHomeDeviceLocalData(siteId)) {
            isDataChanged = true;
        }

        for (CellData cellData : cellDataSets) {
            HomeDeviceLocalData ddd = DeviceManager.getInstance().getHomeDeviceLocal(siteId,
                    cellData.getDeviceId(), cellData.mTag);

            if (ddd != null) {
                DeviceManager.assignHomeDeviceLocalData(cellData, ddd, false);
                cellData.mTextColor = textColor;
                cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

                if (cellData.mShow) {
                    CellView cellView = new BubbleView(getContext(), cellData);

                    Log.v(TAG, site + " createCustomCellViews: friendlyName = " + cellData.mFriendlyName +
                            "  index = " + cellData.mIndex + "  group = " + cellData.mGroup +
                            "  position = " + cellData.mPosition + "  deviceType = " + cellData.mDeviceType);

                    // Add to data structure
                    cellViewGroups.get(cellData.mGroup).add(cellView);
                    // The stored mGroup must be below groupNum, because only that many groups
                    // exist at this point.
                    addView(cellView);

                    // findCellViewByIndex sees only views already added, so a main device found
                    // here must come earlier in cellDataSets. Otherwise the sub device takes the
                    // text branch instead of getting an indicator.
                    if (DeviceManager.isConnectedDevice(cellData.mDeviceType)) {
                        CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo, cellViewGroups.get(cellData.mGroup));
                        if (mainCellView != null && mainCellView.getCellData() != null
                                && mainCellView.getCellData().mShow) {
                            LinkedIndicatorView linkedIndicatorView = new LinkedIndicatorView(context, cellData);
                            Log.d(TAG, site + " createCustomCellViews: cellData.mLinkedTo = " + cellData.mLinkedTo);
                            linkedIndicatorGroups.get(cellData.mGroup).add(linkedIndicatorView);
                            addView(linkedIndicatorView);
                        } else {
                            // No visible main device in this group: set the sub device's text.
                            updateConnectedCellViewText(site, cellData);
                        }
                    }
                } else {
                    Log.d(TAG, site + " cellData index: " + cellData.mIndex + "  group = " + cellData.mGroup +
                            "  position = " + cellData.mPosition + " is hidden.");
                }
            }
        }

        // Devices without local data are added to the last group or a new group.
        for (CellData cellData : cellDataSets) {
            HomeDeviceLocalData ddd = DeviceManager.getInstance().getHomeDeviceLocal(siteId, cellData.getDeviceId(), cellData.mTag);

            if (ddd == null) {
                Log.d(TAG, site + " createCustomCellViews: homeDeviceLocalData is null. index: " + cellData.mIndex +
                        "  add a new device to the last group or a new group.");
                // The size comes from DeviceManager for group groupNum - 1, or from the placed views
                // once a new group was added; the slot search in addCellViewToLast then checks the
                // views already placed.
                int lastGroupSize = cellViewGroups.size() > groupNum
                        ? cellViewGroups.get(cellViewGroups.size() - 1).size()
                        : DeviceManager.getInstance().getLastGroupSize(site.getSiteId(), groupNum - 1);
                // Each appended device makes the method report a change, so initCells saves the
                // newly chosen positions.
                addCellViewToLast(cellData, lastGroupSize);
                isDataChanged = true;
            }
        }

        // Make sure every cell has a view state and a main state.
        for (CellData cellData : cellDataSets) {
            // This pass covers every cell data entry, including hidden devices, so later state
            // checks never see a null view state or main state.
            if (cellData.getCellViewState() == null) {
                cellData.setCellViewState(CellView.State.DEFAULT_CLOSE_OR_OFF);
            }
            if (cellData.getMainState() == null) {
                cellData.initMainState();
            }
        }

        return isDataChanged;
    }

    /**
     * Packs devices in list order into consecutive slots, opening a new group when a device's
     * linked set no longer fits in seven. Example: the current group holds 5 and the device lists
     * "8,9", needing 3; since 7 - 5 = 2, it starts a new group at position 0. Every device gets a
     * view, whatever its mShow.
     */
    private void createDefaultCellViews() {
        List<CellData> cellDataList = site.getCellDataList();
        if (cellDataList.size() == 0) {
            Log.d(TAG, site + " createDefaultCellViews: cellDataList size is 0");
            return;
        }
        DeviceOrderUtil.assignCellLinks(cellDataList);
        List<CellView> group = new ArrayList<>();
        List<LinkedIndicatorView> linkedIndicatorViews = new ArrayList<>();
        boolean addNewGroup = true;
        int targetGroup;
        int targetPosition = 0;

        for (CellData cellData : cellDataList) {
            Log.v(TAG, site + " createDefaultCellViews: index: " + cellData.mIndex + "  deviceId: " +
                    cellData.getDeviceId() + "  linked: " + cellData.mLinked + "  linked to: " + cellData.mLinkedTo);
            DeviceManager.assignDefaultHomeDeviceLocalData(cellData);
            cellData.setOperableByUser(site.isDeviceOperableByUserInThisSite(cellData.getDeviceId()));

            // The first group pair is added lazily on the first device, so an empty list returns
            // earlier without creating a group.
            if (addNewGroup) {
                cellViewGroups.add(group);
                linkedIndicatorGroups.add(linkedIndicatorViews);
                addNewGroup = false;
            }

            int requiredSpace = TextUtils.isEmpty(cellData.mLinked) ? 1 : (cellData.mLinked.split(",").length + 1);
            if (7 - group.size() >= requiredSpace) {
                targetGroup = cellViewGroups.size() - 1;
                targetPosition = group.size();
            } else {
                group = new ArrayList<>();
                linkedIndicatorViews = new ArrayList<>();

                cellViewGroups.add(group);
                linkedIndicatorGroups.add(linkedIndicatorViews);

                targetGroup = cellViewGroups.size() - 1;
                targetPosition = 0;
            }

            cellData.mGroup = targetGroup;
            cellData.mPosition = targetPosition;
            cellData.mTextColor = textColor;
            Log.v(TAG, site + " createDefaultCellViews: friendlyName = " + cellData.mFriendlyName + "  index = " + cellData.mIndex +
                    "  group = " + cellData.mGroup + "  position = " + cellData.mPosition + "  deviceType = " + cellData.mDeviceType);
            CellView cellView = new BubbleView(getContext(), cellData);

            // Add to data structure
            group.add(cellView);
            addView(cellView);

            // Add Linked Indicator View
            if (DeviceManager.isConnectedDevice(cellData.mDeviceType)) {
                // Only the group being filled is searched, so a sub device whose main device
                // landed in an earlier group gets no indicator.
                CellView mainCellView = findCellViewByIndex(cellData.mLinkedTo, group);
                if (mainCellView != null) {
                    CellData mainCellData = mainCellView.getCellData();
                    if (mainCellData != null && mainCellData.mShow) {
                        LinkedIndicatorView linkedIndicatorView = new LinkedIndicatorView(context, cellData);
                        Log.d(TAG, site + " createDefaultCellViews: cellData.mLinkedTo = " + cellData.mLinkedTo);
                        linkedIndicatorViews.add(linkedIndicatorView);
                        addView(linkedIndicatorView);
                    }
                }
            }
        }
    }

    /**
     * Sets the text of a connected sub device cell: the main device's text if the main device is hidden,
     * otherwise the sub device tag.
     *
     * @param siteData site data
     * @param cellData cell data
     */
    public static void updateConnectedCellViewText(Site siteData, CellData cellData) {
        CellData mainCellData = DeviceOrderUtil.getCellDataByIndex(cellData.mLinkedTo, siteData.getCellDataList());

        if (mainCellData != null && !mainCellData.mShow) {
            // The main device is hidden: display its name
            cellData.mText = mainCellData.mText;
        } else {
            // Display the sub-device tag
            cellData.mText = cellData.getSubDeviceTag();
        }
    }

    /**
     * Only vertical scrolling matters, because computeScroll pins x to 0. The fling may overshoot
     * by one eighth of the viewport in each direction; for example, an 800-pixel viewport allows
     * 100 pixels. maxY keeps the settle point at the content height minus one viewport.
     */
    private void flingScroll(int velocityX, int velocityY) {
        releaseEdgeEffects();
        scroller.forceFinished(true);

        final int startX = 0;
        final int startY = getScrollY();

        scroller.fling(startX, startY, velocityX, velocityY, 0, contentSize.x - visibleRect.width(),
                0, contentSize.y - visibleRect.height(), visibleRect.width() / 8, visibleRect.height() / 8);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Matches on the device index mIndex, not the slot, and returns the first hit or null.
     */
    private static CellView findCellViewByIndex(int index, List<CellView> group) {
        for (CellView cellView : group) {
            CellData cellData = cellView.getCellData();
            if (cellData != null && cellData.mIndex == index) {
                return cellView;
            }
        }

        return null;
    }

    /**
     * Find LinkedIndicatorView at the specified group and position.
     *
     * @param group group number
     * @param position position of the group
     * @return the LinkedIndicatorView found
     */
    private LinkedIndicatorView findLinkedIndicatorView(int group, int position) {
        for (LinkedIndicatorView linkedIndicatorView : linkedIndicatorGroups.get(group)) {
            CellData cellData = linkedIndicatorView.getCellData();
            if (cellData != null && cellData.mGroup == group && cellData.mPosition == position) {
                return linkedIndicatorView;
            }
        }

        return null;
    }

    /**
     * Find offset of a specific group ('group') relative to the beginning of the view group.
     *
     * @param group group number
     * @return int Vertical offset of the group
     */
    private int getGroupScrollOffset(int group) {
        int numberOfGroups = getNumberOfGroups();
        float height = contentRect.height();
        float h = height / numberOfGroups;
        return (int) h * group;
    }

    /** Sets up gesture detection, scrolling and edge effects. */
    private void initView() {
        Log.d(TAG, "init");

        final Context context = getContext();
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context);
        topEdgeEffect = new EdgeEffect(context);
        bottomEdgeEffect = new EdgeEffect(context);

        // touchSlop is the platform's scaled threshold that onInterceptTouchEvent uses before
        // treating vertical movement as a scroll.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // computeScroll runs during drawing. While the fling is active, each frame moves to the
        // scroller's current Y and asks for another frame, which ends when computeScrollOffset
        // returns false.
        if (scroller.computeScrollOffset()) {
            // scroller returns the new location of the view
            final int x = 0;
            final int y = scroller.getCurrY();

            scrollTo(x, y);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Enables or disables the gesture detector of every CellView.
     *
     * @param enable true: CellView can response to gesture; false: cannot.
     */
    public void enableCellViewGestureDetector(boolean enable) {
        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                cellView.setUseGestureDetector(enable);
            }
        }
    }

    /**
     * Find CellView at the specified group and position.
     *
     * @param group group number
     * @param position position of the group
     * @return the CellView found
     */
    public CellView getCellView(int group, int position) {
        for (CellView cellView : cellViewGroups.get(group)) {
            CellData cellData = cellView.getCellData();
            if (cellData != null && cellData.mGroup == group && cellData.mPosition == position) {
                return cellView;
            }
        }

        return null;
    }

    /**
     * Get the number of CellView objects in a group.
     *
     * @param group group number
     * @return int number of CellView objects
     */
    public int getCellViewNumber(int group) {
        if (group < cellViewGroups.size()) {
            return cellViewGroups.get(group).size();
        } else {
            return 0;
        }
    }

    /**
     * setSiteData and setOnTapListener must be called first, because the site drives everything
     * here and the listener is copied into each cell. removeAllViews also detaches the dummy view
     * and the new-group cell.
     */
    public void initCells() {
        // Clear the views first.
        removeAllViews();
        cellViewGroups.clear();
        linkedIndicatorGroups.clear();

        if (site == null) {
            return;
        }

        final String siteId = site.getSiteId();
        List cellDataSets = site.getCellDataList();

        Log.d(TAG, site + " initCells: size: " + cellDataSets.size());

        // A dummy site is treated like one with no devices and shows only the placeholder.
        if (cellDataSets == null || cellDataSets.size() == 0 || site.isDummySite()) {
            //Check if there is no device
            showZeroDeviceCell();
            return;
        }

        int numGroup = DeviceManager.getInstance().getNumGroup(siteId);
        boolean hasSetPosition = DeviceManager.getInstance().hasSetGroupAndPosition(siteId);
        Log.d(TAG, site + " initCells: numGroup: " + numGroup + " hasSetGroupAndPosition: " + hasSetPosition);

        // The stored layout is used only when the manager reports both a group count and saved
        // positions; otherwise devices are packed by list order.
        if (numGroup > 0 && hasSetPosition) {//This site has group data.
            boolean isDataChanged = createCustomCellViews(numGroup);

            if (isDataChanged) {
                saveHomeDeviceLocalData();
            }
        } else { // Add to a default position if the values are not set.
            createDefaultCellViews();
        }

        //Remove the empty group.
        DeviceOrderUtil.removeEmptyGroups(cellViewGroups, linkedIndicatorGroups);

        // Sizes are assigned after empty groups are pruned, so each group's size class reflects
        // its final cell count.
        updateDrawingSizes();

        //Add handler and listener for each CellView
        for (List<CellView> cellViews : cellViewGroups) {
            for (CellView cellView : cellViews) {
                cellView.initCellAndDeviceIcons();
                cellView.setOnTapListener(tapListener);
                cellView.setOnDropListener(this);
                cellView.setClickable(true);

                // Cells in NO_DEVICE_CONNECTED state do not get long-click handling.
                if (cellView.getCellData().getCellViewState() != CellView.State.NO_DEVICE_CONNECTED) {
                    cellView.enableLongClickListener();
                }

                if (readOnly) {
                    cellView.setDraggable(false);
                }
            }
        }
    }

    /**
     * Counts the cell views over all groups.
     *
     * @return true if there is more than one cell view
     */
    public boolean isMoreThanOneCellView() {
        int countCellView = 0;
        boolean moreThanOneCellView = false;

        for (List<CellView> group : cellViewGroups) {
            countCellView += group.size();
            if (countCellView > 1) {
                // At least two cell views
                moreThanOneCellView = true;
                break;
            }
        }

        return moreThanOneCellView;
    }

    /**
     * Only garage cells the user may operate count. The break leaves just the inner loop, but the
     * flag is already true, so the result is the same.
     */
    public boolean isMoreThanOneGDOCellView() {
        boolean moreThanOneGdo = false;
        int countGdo = 0;

        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                if (cellView.getCellData().mDeviceType == CellView.DeviceType.GARAGE &&
                        site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId())) {
                    countGdo++;
                }

                if (countGdo > 1) {
                    // At least two operable cell views of the same device type
                    moreThanOneGdo = true;
                    break;
                }
            }
        }

        return moreThanOneGdo;
    }

    public boolean isMoreThanOneGateCellView() {
        boolean moreThanOneGate = false;
        int countGate = 0;

        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                final CellView.DeviceType deviceType = cellView.getCellData().mDeviceType;

                // Any of the three gate types counts toward the same total, so one swing gate and
                // one dual swing gate already return true.
                if ((deviceType == CellView.DeviceType.DUAL_SWING_GATE || deviceType == CellView.DeviceType.GATE || deviceType == CellView.DeviceType.SWING_GATE) &&
                        site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId())) {
                    countGate++;
                }

                if (countGate > 1) {
                    // At least two operable cell views of the same device type
                    moreThanOneGate = true;
                    break;
                }
            }
        }

        return moreThanOneGate;
    }

    public boolean isMoreThanOneLightCellView() {
        boolean moreThanOneLight = false;
        int countLight = 0;

        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                if (cellView.getCellData().mDeviceType == CellView.DeviceType.LIGHT &&
                        site.isDeviceOperableByUserInThisSite(cellView.getCellData().getDeviceId())) {
                    countLight++;
                }

                if (countLight > 1) {
                    // At least two operable cell views of the same device type
                    moreThanOneLight = true;
                    break;
                }
            }
        }

        return moreThanOneLight;
    }

    /**
     * Entering starts the auto-scroll timer. Each location event stores dragY and tries an
     * immediate scroll, and its result is the return value. Exit, drop and end stop the timer. In
     * read-only mode, location events return false and nothing scrolls.
     */
    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean processed = false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                lastDragTime = System.currentTimeMillis();
                startAutoScroll();
                break;
            case DragEvent.ACTION_DRAG_LOCATION: {
                if (readOnly) {
                    return false;
                }

                int initialScrollY = Math.round(getScrollY());
                int currY = Math.round(event.getY());
                dragY = currY;
                processed = scrollWhileDragging(initialScrollY, currY);
                break;
            }
            case DragEvent.ACTION_DRAG_EXITED:
            case DragEvent.ACTION_DROP:
            case DragEvent.ACTION_DRAG_ENDED:
                Log.d(TAG, site + "... stopping drag timer " + event.getAction());
                stopAutoScroll();
                break;
            default:
                Log.d(TAG, site + "... other event " + event.getAction());
        }

        return processed;
    }

    /**
     * first is the start slot found by onHasEnoughSpace, and a negative value means no drop. The
     * moved set is the main device followed by its mLinked entries in listed order. They take
     * consecutive positions from first; for example, with first 2, a main device and two subs land
     * at 2, 3 and 4.
     */
    @Override
    public void onDrop(int sourceGroup, int sourcePosition, int targetGroup, int first) {
        Log.d(TAG, site + " onDrop: sourceGroup = " + sourceGroup + "  sourcePosition = " + sourcePosition +
                "  targetGroup = " + targetGroup + "  first = " + first);

        stopAutoScroll();

        if (first < 0) {
            return;
        }

        if (sourceGroup < cellViewGroups.size() && sourceGroup < linkedIndicatorGroups.size() &&
                targetGroup < cellViewGroups.size()) {
            List<CellView> sourceGroupList = cellViewGroups.get(sourceGroup);
            List<LinkedIndicatorView> sourceLinkedIndicatorList = linkedIndicatorGroups.get(sourceGroup);
            List<CellView> targetGroupList = cellViewGroups.get(targetGroup);
            List<LinkedIndicatorView> targetLinkedIndicatorList;

            // A target group created by showNewGroupEditCell has no indicator list yet, so one is
            // appended here.
            if (targetGroup >= linkedIndicatorGroups.size()) {
                targetLinkedIndicatorList = new ArrayList<>();
                linkedIndicatorGroups.add(targetLinkedIndicatorList);
            } else {
                targetLinkedIndicatorList = linkedIndicatorGroups.get(targetGroup);
            }

            // The dragged cell must exist at the source slot; its data decides which linked set
            // moves.
            CellView sourceCellView = getCellView(sourceGroup, sourcePosition);
            CellData sourceData = sourceCellView.getCellData();

            Log.d(TAG, site + " target first position: " + first);

            // Modify data
            List<CellData> listLinkedDeviceSetCellData = new ArrayList<>();
            // The removal loop looks up each cell by its current group and position, so it must
            // finish before the next loop overwrites mGroup and mPosition; otherwise getCellView
            // would search the target slots.
            List<CellView> listLinkedCellView = new ArrayList<>();
            List<LinkedIndicatorView> listLinkedIndicator = new ArrayList<>();

            if (!TextUtils.isEmpty(sourceData.mLinked)) {
                // The dragged cell is a main device, so it goes first, followed by each listed
                // index that resolves to cell data.
                listLinkedDeviceSetCellData.add(sourceCellView.getCellData());

                for (Object i : Arrays.asList(sourceData.mLinked.split(","))) {
                    CellData linkedCell = DeviceOrderUtil.getCellDataByIndex(Integer.valueOf((String) i), site.getCellDataList());
                    if (linkedCell != null) {
                        listLinkedDeviceSetCellData.add(linkedCell);
                    }
                }
            } else if (sourceData.mLinkedTo >= 0
                    && DeviceOrderUtil.getCellDataByIndex(sourceData.mLinkedTo, site.getCellDataList()) != null) {
                // The dragged cell is a sub device, so the whole set of its main device moves,
                // main first.
                CellData main = DeviceOrderUtil.getCellDataByIndex(sourceData.mLinkedTo, site.getCellDataList());
                String linked = main.mLinked;
                Log.d(TAG, site + " onDrop: main linked: " + linked);
                listLinkedDeviceSetCellData.add(main);
                for (Object i : Arrays.asList(linked.split(","))) {
                    CellData linkedCell = DeviceOrderUtil.getCellDataByIndex(Integer.valueOf((String) i), site.getCellDataList());
                    if (linkedCell != null) {
                        listLinkedDeviceSetCellData.add(linkedCell);
                    }
                }
            } else {
                listLinkedDeviceSetCellData.add(sourceData);
            }

            for (CellData linkedDevice : listLinkedDeviceSetCellData) {
                CellView linkedCellView = getCellView(linkedDevice.mGroup, linkedDevice.mPosition);
                if (linkedCellView != null) {
                    sourceGroupList.remove(linkedCellView);
                    listLinkedCellView.add(linkedCellView);
                }

                LinkedIndicatorView linkedIndicatorView = findLinkedIndicatorView(linkedDevice.mGroup, linkedDevice.mPosition);
                if (linkedIndicatorView != null) {
                    sourceLinkedIndicatorList.remove(linkedIndicatorView);
                    listLinkedIndicator.add(linkedIndicatorView);
                }
            }

            int currentPos = first;

            for (CellData linkedDevice : listLinkedDeviceSetCellData) {
                linkedDevice.mGroup = targetGroup;
                linkedDevice.mPosition = currentPos;
                Log.d(TAG, site + " Target: " + linkedDevice.mText + "  group: " + linkedDevice.mGroup +
                        "  position: " + linkedDevice.mPosition);
                currentPos++;
            }

            for (CellView linkedCellView : listLinkedCellView) {
                if (linkedCellView != null) {
                    targetGroupList.add(linkedCellView);
                }
            }
            for (LinkedIndicatorView linkedIndicator : listLinkedIndicator) {
                if (linkedIndicator != null) {
                    targetLinkedIndicatorList.add(linkedIndicator);
                }
            }

            boolean removeNewGroupView = false;
            if (targetGroup == getNumberOfGroups() - 1) {
                // The tagged new-group cell is attached only while edit mode shows it. Dropping
                // onto that trailing group removes the placeholder, so the group keeps only the
                // moved cells.
                View maybeNewGroupView = findViewWithTag(TAG_NEW_EMPTY_GROUP);
                if (maybeNewGroupView != null) {//This is new group cell
                    targetGroupList.remove(newGroupCellView);
                    removeView(newGroupCellView);
                    removeNewGroupView = true;
                }
            }

            //Toggle dummy view.
            if (!removeNewGroupView) {
                // Without a placeholder removal there is no child change yet, so the dummy toggle
                // forces the relayout that repositions the moved cells.
                toggleDummyView();
            }

            //Remove empty group in mCells
            int numOfRemovedGroup = DeviceOrderUtil.removeEmptyGroups(cellViewGroups, linkedIndicatorGroups);
            // Example with groupHeight 800 and target group 3: if an earlier group was removed,
            // the view scrolls to 1600 only when currently scrolled below that; otherwise it
            // scrolls to 2400.
            if (numOfRemovedGroup >= 0 && numOfRemovedGroup < targetGroup) {
                // An empty group above the target group was removed,
                // so scroll to the row before the target group if it is above the current scroll position.
                int previousGroupOffset = (targetGroup - 1) * groupHeight;
                if (previousGroupOffset >= 0 && previousGroupOffset < getScrollY()) {
                    scrollTo(0, previousGroupOffset);
                }
            } else {
                // No empty group above the target group was removed: scroll to the target group.
                scrollTo(0, targetGroup * groupHeight);
            }

            // Re-shows the placeholder as a fresh trailing group, with mGroup set to the new group
            // count, so another new group can be created.
            if (removeNewGroupView) {
                showNewGroupEditCell(true);
            }
        } else {
            Log.d(TAG, site + " OnDrop:  Outofbounds index: mCellViews.size() " + cellViewGroups.size() +
                    ", mLinkedIndicatorViews.size() " + linkedIndicatorGroups.size());
        }
    }

    /**
     * Appends the linked set, main device first, to the caller's list without clearing it. A cell
     * with no links and mLinkedTo < 0 adds itself.
     */
    @Override
    public void onGetLinkedViews(final CellView cellView, final List<CellView> listLinkedCellView) {
        CellData cellData = cellView.getCellData();
        if (cellData == null) {
            return;
        }

        if (!TextUtils.isEmpty(cellData.mLinked)) {
            listLinkedCellView.add(cellView);
            // Each mLinked entry must parse as an integer. Entries that match no cell data or no
            // view at their stored slot are skipped.
            for (Object i : Arrays.asList(cellData.mLinked.split(","))) {
                CellData linkedCell = DeviceOrderUtil.getCellDataByIndex(Integer.valueOf((String) i), site.getCellDataList());
                if (linkedCell != null) {
                    CellView linkedCellView = getCellView(linkedCell.mGroup, linkedCell.mPosition);
                    if (linkedCellView != null) {
                        listLinkedCellView.add(linkedCellView);
                    }
                }
            }
        } else if (cellData.mLinkedTo >= 0
                && DeviceOrderUtil.getCellDataByIndex(cellData.mLinkedTo, site.getCellDataList()) != null) {
            // add main device cell view first
            CellData main = DeviceOrderUtil.getCellDataByIndex(cellData.mLinkedTo, site.getCellDataList());
            String linked = main.mLinked;
            CellView mainCellView = getCellView(main.mGroup, main.mPosition);
            if (mainCellView != null) {
                listLinkedCellView.add(mainCellView);
            }
            for (Object i : Arrays.asList(linked.split(","))) {
                CellData linkedCell = DeviceOrderUtil.getCellDataByIndex(Integer.valueOf((String) i), site.getCellDataList());
                if (linkedCell != null) {
                    CellView linkedCellView = getCellView(linkedCell.mGroup, linkedCell.mPosition);
                    if (linkedCellView != null) {
                        listLinkedCellView.add(linkedCellView);
                    }
                }
            }
        } else {
            listLinkedCellView.add(cellView);
        }
    }

    /**
     * @return position number of start device; -1: otherwise
     */
    @Override
    public int onHasEnoughSpace(int sourceGroup, int sourcePosition, int targetGroup) {
        Log.d(TAG, site + " onHasEnoughSpace: sourceGroup = " + sourceGroup + "  sourcePosition = " + sourcePosition + "  targetGroup = " + targetGroup);

        if (sourceGroup < 0 || sourcePosition < 0 || targetGroup < 0) {
            return -1;
        } else if (sourceGroup == targetGroup) {
            Log.d(TAG, site + " onHasEnoughSpace: Cannot drop to the same group.");
            return -1;
        }

        List<CellView> groupList = cellViewGroups.get(targetGroup);
        int first = -1;

        // Count the free places of the target group from the site's cell data.
        int remainingFreeSpace = 7;
        for (CellData item: site.getCellDataList()) {
            Log.d(TAG, "name " + item.mText + " index " + item.mIndex + " group " + item.mGroup);
            if (item.mGroup == targetGroup) {
                remainingFreeSpace--;
            }
        }

        CellView sourceCellView = getCellView(sourceGroup, sourcePosition);
        CellData sourceData = sourceCellView.getCellData();
        Log.d(TAG, site + " onHasEnoughSpace: source linked: " + sourceData.mLinked + "  linked to: " + sourceData.mLinkedTo);

        int needBlocks;

        // A main device needs itself plus its listed links. A sub device needs its main device's
        // links plus one, or just one if the main device is not found.
        if (DeviceManager.isMainDevice(sourceData.mDeviceType)) {
            // The main device and its linked devices.
            needBlocks = sourceData.mLinked.split(",").length + 1;
        } else {
            // The main device of this sub device and its linked devices.
            CellData mainDevice = DeviceOrderUtil.getCellDataByIndex(sourceData.mLinkedTo, site.getCellDataList());
            needBlocks = (mainDevice == null ? 0 : mainDevice.mLinked.split(",").length) + 1;
        }
        Log.d(TAG, site + " onHasEnoughSpace: Needing space for " + needBlocks + " and we have space for " + remainingFreeSpace + " left");

        if (remainingFreeSpace < needBlocks) {
            Log.d(TAG, site + " onHasEnoughSpace: The target group doesn't have enough space.");
            return -1;
        }

        boolean hasEnoughSpaceToDrop;
        // A group holding only the new-group placeholder accepts the set at slot 0 without
        // scanning.
        if (groupList.size() == 1 && groupList.contains(newGroupCellView)) {
            hasEnoughSpaceToDrop = true;
            first = 0;
        } else {//Check if there is enough spaces in this dest group
            hasEnoughSpaceToDrop = false;
        }

        if (!hasEnoughSpaceToDrop) {
            // The same run search as addCellViewToLast. Example: slots 0, 1 and 3 are taken and 2
            // blocks are needed. The count drops at 2, resets at 3, and reaches 0 at 5, so first =
            // 5 - 2 + 1 = 4.
            for (int i = 0, blockToCheck = needBlocks; i < 7; i++) {
                CellView cv = getCellView(targetGroup, i);
                if (cv == null) {
                    blockToCheck--;
                } else {
                    blockToCheck = needBlocks;
                }

                if (blockToCheck == 0) {
                    first = i - needBlocks + 1;//The start position
                    hasEnoughSpaceToDrop = true;
                    break;
                }
            }
        }

        if (!hasEnoughSpaceToDrop) {
            Log.d(TAG, site + " onHasEnoughSpace: The target group has no space.");
        }

        return first;
    }

    /**
     * Raw Y is used so the view's own scrolling does not shift the reference point. Once vertical
     * travel exceeds touchSlop, the gesture is intercepted, children stop receiving it, and it
     * stays intercepted until up or cancel.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();

        if (readOnly) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    return true;
                }

                if ((int) Math.abs(event.getRawY() - touchDownY) > touchSlop) {
                    isDragging = true;
                    return true;
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;
        }

        return false;
    }

    /**
     * Each cell gets a square of side twice its half size around its centre, shifted by the
     * padding. Example: centre (500, 375), half size 200 and padding 16 give (316, 191, 716, 591).
     * Indicators use mScale as x, mWidth as y and mHeight as half size.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                CellData cellData = cellView.getCellData();
                float centerX = cellData.mCenterX;
                float halfSize = cellData.mHalfSize;
                float centerY = cellData.mCenterY;

                cellView.layout((int) (centerX - halfSize + paddingLeft), (int) (centerY - halfSize + paddingTop),
                        (int) (centerX + halfSize + paddingLeft), (int) (centerY + halfSize + paddingTop));
            }
        }

        // The loop stops at the shorter of the two group lists, so an indicator list without a
        // matching cell group is never laid out.
        for (int i = 0; i < linkedIndicatorGroups.size() && i < cellViewGroups.size(); i++) {
            for (LinkedIndicatorView linkedIndicatorView : linkedIndicatorGroups.get(i)) {
                CellData cellData = linkedIndicatorView.getCellData();
                float scale = cellData.mScale;
                float scaleHalfSize = cellData.mHeight;
                float width = cellData.mWidth;
                linkedIndicatorView.layout((int) (scale - scaleHalfSize + paddingLeft), (int) (width - scaleHalfSize + paddingTop),
                        (int) (scale + scaleHalfSize + paddingLeft), (int) (width + scaleHalfSize + paddingTop));
            }
        }
    }

    /**
     * The height spec's size becomes one group's height, and the total grows with the group count.
     * Example: 800 with 3 groups and no padding measures 2400 tall. arrangeCells here still uses
     * the previous contentRect; onSizeChanged repeats it with the new size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each group takes the measured height; the view grows with the number of groups.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        w = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), w);
        groupHeight = MeasureSpec.getSize(heightMeasureSpec);
        int h = groupHeight * getNumberOfGroups() + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(w, h);
        arrangeCells();
    }

    /**
     * If the scroll position lies past the top of the lowest cell, for example after groups were
     * removed, the view jumps to the last group's offset.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float horizontalPadding = getPaddingLeft() + getPaddingRight();
        float verticalPadding = getPaddingTop() + getPaddingBottom();
        contentRect = new RectF(0, 0, w - horizontalPadding, h - verticalPadding);
        contentRect.offsetTo(getPaddingLeft(), getPaddingTop());

        // The visible rect is set once, one group high, from the top-left of the content.
        if (visibleRect.height() <= 0) {
            visibleRect.set((int) contentRect.left, (int) contentRect.top, (int) contentRect.right,
                    (int) contentRect.top + groupHeight);
        }

        fillContentSize(contentSize);
        arrangeCells();

        if (getScrollY() > getTopOfBottomCell()) {
            scrollTo(getScrollX(), getGroupScrollOffset(getNumberOfGroups() - 1));
        }
    }

    /**
     * Read-only mode ignores touches here. suppressScroll is set before the detector sees the up
     * or cancel event, so no onScroll in the current gesture clears it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (readOnly) {
            return false;
        }
        final int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isDragging = false;
            suppressScroll = true;
        }

        boolean retValue = gestureDetector.onTouchEvent(event);
        return retValue || super.onTouchEvent(event);
    }

    /**
     * Only cells whose applyHoverState is true react, and the icon is redrawn only when the hover
     * flag actually changes. The group must be a valid index.
     */
    @Override
    public void onUpdateHover(int action, int group) {
        for (CellView cellView : cellViewGroups.get(group)) {
            if (cellView.applyHoverState()) {
                switch (action) {
                    case DragEvent.ACTION_DRAG_ENTERED:
                        if (!cellView.isHovering()) {
                            cellView.setHovering(true);
                            cellView.updateCellIcon();
                        }
                        break;

                    case DragEvent.ACTION_DROP:
                    case DragEvent.ACTION_DRAG_EXITED:
                        if (cellView.isHovering()) {
                            cellView.setHovering(false);
                            cellView.updateCellIcon();
                        }
                        break;
                }
            }
        }
    }

    /** Redraw cells with new size and position. */
    public void refresh() {
        requestLayout();
    }

    public void removeDeviceOperationTimeouts() {
        if (cellViewGroups == null) {
            return;
        }
        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                cellView.removeTimeoutForDeviceState();
                cellView.removeTimeoutForDeviceOperation();
            }
        }
    }

    public void saveHomeDeviceLocalData() {
        Log.d(TAG, site + " saveHomeDeviceLocalData");
        saveHomeDeviceLocalData(site);
    }

    /**
     * Set the whole device view group to edit mode or normal mode.
     *
     * @param editMode true: edit mode; false: normal mode.
     */
    public void setGroupEditMode(boolean editMode) {
        Log.d(TAG, site + " setGroupEditMode: " + editMode);
        showNewGroupEditCell(editMode);
        if (!editMode) { // Cancel the dragging timer.
            stopAutoScroll();
        }
    }

    /**
     * Set the {@link CellView.OnTapListener} that is given to each CellView.
     */
    public void setOnTapListener(CellView.OnTapListener l) {
        tapListener = l;
    }

    /**
     * Only stores the site; initCells must be called to rebuild the cells.
     */
    public void setSiteData(Site site) {
        this.site = site;
    }

    /**
     * Redraw a CellView object according to specified CellData.
     *
     * @param cellData CellData to be updated to UI.
     */
    public void updateCellView(CellData cellData) {
        if (cellData == null) {
            return;
        }
        Log.d(TAG, "BEFORE updateCellView: " + cellData);
        updateCellView(getCellView(cellData.mGroup, cellData.mPosition), site);
        Log.d(TAG, "AFTER  updateCellView: " + cellData);
    }

    /**
     * Update the visual state of every cell view of the given device.
     *
     * @param deviceId device id
     */
    public void updateVisualState(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        for (List<CellView> group : cellViewGroups) {
            for (CellView cellView : group) {
                CellData cellData = cellView.getCellData();
                if (cellData != null && deviceId.equalsIgnoreCase(cellData.getDeviceId())) {
                    cellView.updateVisualState();
                }
            }
        }
    }

    /**
     * Does nothing until the site's cells are initialised. It then builds local data from every
     * cell data entry, stores it in the manager and the database, and logs any exception without
     * rethrowing it.
     */
    public static void saveHomeDeviceLocalData(final Site site) {
        if (site == null) {
            Log.e(TAG, "saveHomeDeviceLocalData: site == null");
            return;
        }

        if (!site.isCellsInitialized()) {
            Log.d(TAG, "saveHomeDeviceLocalData: Skipping updating database as we have not initialized site " + site.getSiteId());
            return;
        }

        try {
            List<HomeDeviceLocalData> homeDeviceLocalDatas = DeviceManager.createHomeDeviceLocalData(site.getCellDataList());
            DeviceManager.getInstance().setHomeDeviceLocalData(site.getSiteId(), homeDeviceLocalDatas);
            DatabaseUtil.updateDeviceLocalData(site.getSiteId(), site.getSiteName(), homeDeviceLocalDatas);
        } catch (Exception e) {
            Log.e(TAG, "saveHomeDeviceLocalData: failed to save device local data for site " + site.getSiteId(), e);
        }
    }

    /**
     * Dimmable lights and lockout cells are refreshed directly, and a missing main state stops
     * here. Cells in an IN_ACTION_* state settle on an end state and may record timings. Other
     * event-B cells start or finish movement from the reported attribute. Anything else not in
     * IN_ACTION just refreshes its icon.
     */
    public static void updateCellView(final CellView cellView, Site site) {
        if (cellView == null) {
            return;
        }

        final CellData cellData = cellView.getCellData();
        if (cellData == null) {
            return;
        }
        CellView.State cellViewState = cellData.getCellViewState();

        if (cellData.getSubDeviceProxy() instanceof DimmableLight) {
            cellData.mIsCommandInitiator = (cellViewState == CellView.State.IN_ACTION);
            cellData.updateCell();
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();
            return;
        }

        if (cellData.isUlLockout()) {
            cellData.updateCell();
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();
            return;
        }

        final AcpHandler.DeviceAttribute deviceAttribute = cellData.getMainState();
        if (deviceAttribute == null) {
            return;
        }
        AcpHandler.AttributeName attributeName = deviceAttribute.getAttributeName();

        if (cellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                cellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF ||
                cellViewState == CellView.State.IN_ACTION_OPEN_OR_ON ||
                cellViewState == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
            // The settling logic runs only while the cell is still moving and event B holds; cells
            // already at an end state skip it.
            if ((cellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) &&
                    attributeName != AcpHandler.AttributeName.On_B &&
                    attributeName != AcpHandler.AttributeName.On_P &&
                    cellData.isEventB()) {

                // The elapsed time is measured from the start recorded when movement began at the
                // bottom of this method, and it stays -1 if no start was set.
                long operationTime = -1;
                if (cellData.mOperatingStartTime > 0) {
                    operationTime = System.currentTimeMillis() - cellData.mOperatingStartTime;
                }
                Log.d(TAG, site + " operationTime: " + operationTime);

                boolean bShouldUpdateHomeDeviceLocal = false;
                switch (attributeName) {
                    case Open_B:
                    case On_B:
                        if (deviceAttribute.booleanValue()) {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                        } else {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                        }
                        break;
                    case Open_P:
                    case On_P:
                        // Timings are kept only for runs between 0 and 100 seconds.
                        bShouldUpdateHomeDeviceLocal = (operationTime > 0 && operationTime < 100 * 1000);
                        if (deviceAttribute.percentValue() >= 100) {//Open Status
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                            if (bShouldUpdateHomeDeviceLocal) {//Save the operation time
                                if (attributeName == AcpHandler.AttributeName.Open_P) {
                                    // The open time is capped at 10 seconds.
                                    cellData.mTimeOpen = (int) Math.min(operationTime, 10 * 1000);
                                } else {
                                    cellData.mTimeLight = (int) Math.min(operationTime, 250);//max 250ms
                                }
                            }
                        } else if (deviceAttribute.percentValue() <= 0) {//Closed Status
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                            if (bShouldUpdateHomeDeviceLocal) {//Save the operation time
                                if (attributeName == AcpHandler.AttributeName.Open_P) {
                                    // The close pulse set by CloseWarning_P is subtracted, then
                                    // the result is capped at 15 s. Example: 12000 ms elapsed with
                                    // a 5000 ms pulse stores 7000.
                                    cellData.mTimeClose = (int) Math.min(operationTime - cellData.mTimeClosePulse, 15 * 1000);
                                } else {
                                    cellData.mTimeLight = (int) Math.min(operationTime, 250);//max 250ms
                                }
                            }
                        } else {//Intermediate Status
                            cellViewState = cellData.setCellViewState(cellData.isOpenOrOn() ? CellView.State.IN_ACTION_OPEN_OR_ON : CellView.State.IN_ACTION_CLOSE_OR_OFF);
                            if (bShouldUpdateHomeDeviceLocal) {//Save the operation time
                                if (attributeName == AcpHandler.AttributeName.Open_P) {
                                    if (cellViewState == CellView.State.IN_ACTION_OPEN_OR_ON) {
                                        cellData.mTimeOpen = (int) operationTime;

                                    } else {//close with Intermediate Status
                                        cellData.mTimeClose = (int) operationTime - cellData.mTimeClosePulse;
                                    }
                                } else {
                                    cellData.mTimeLight = (int) operationTime;
                                }
                            }
                        }
                        break;
                    // A fault sends a moving cell to the end state opposite its direction: opening
                    // becomes CLOSE_OR_OFF, and closing becomes OPEN_OR_ON.
                    case Fault_I:

                        if (cellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON) {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                        } else if (cellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                        }
                        break;

                    default:
                        break;

                }

                // Reaching an end state starts the completion animation from now.
                if (cellViewState == CellView.State.IN_ACTION_OPEN_OR_ON ||
                        cellViewState == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                    cellView.setCompleteAnimationStartTime(System.currentTimeMillis());
                }

                ImageAssets.getInstance().updateDeviceIcon(cellData);//update icons
                cellView.updateCellIcon();
                if (bShouldUpdateHomeDeviceLocal) {
                    Log.d(TAG, site + " save operation time");
                    SiteViewGroup.saveHomeDeviceLocalData(site);
                }
            }
        } else if (cellData.isEventB()) {
            if (cellViewState == CellView.State.IN_ACTION) {
                // This app initiated the command.
                cellData.mIsCommandInitiator = true;
            } else {
                cellData.mIsCommandInitiator = false;
            }

            switch (attributeName) {
                case Open_B:
                case On_B:
                    // Boolean open or on attributes move only launch-pad cells, and only into the
                    // moving states.
                    if (cellData.mIsLaunchPad) {
                        if (deviceAttribute.booleanValue()) {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                        } else {
                            cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                        }
                    }
                    break;
                case Open_P:
                case On_P:
                    if (!cellData.mIsLaunchPad) {
                        String subDeviceTag = cellData.getSubDeviceTag();

                        if (subDeviceTag.equalsIgnoreCase(DeviceManager.SubDeviceTag.Light.name())) {//Light Switch
                            if (deviceAttribute.percentValue() > 0) {
                                cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                            } else {
                                cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                            }
                        } else if (deviceAttribute.percentValue() != cellData.mPreOpenPValue) {
                            if (deviceAttribute.percentValue() > 0) {//Open Status
                                Log.d(TAG, "updateCellView:  Going from Open_P and " + cellViewState + " to new state IN_ACTION_OPEN_OR_ON");
                                cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPEN_OR_ON);
                            } else {//Closed Status
                                Log.d(TAG, "updateCellView:  Going from Open_P and " + cellViewState + " to new state IN_ACTION_CLOSE_OR_OFF");
                                cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSE_OR_OFF);
                            }
                        }
                    }
                    break;
                case CloseWarning_P:
                    // The 5000 ms warning pulse is stored so that the closing time recorded later
                    // can subtract it; Closing_P resets it to 0.
                    cellData.mTimeClosePulse = 5000;
                    cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                    break;
                case Opening_P:
                    cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_OPENING_OR_TURNING_ON);
                    break;

                case Closing_P:
                    cellData.mTimeClosePulse = 0;
                    cellViewState = cellData.setCellViewState(CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF);
                    break;
            }

            // A moving state records the start time that the settling branch above uses to measure
            // duration, marks the cell as initiator and starts both animations.
            if (cellViewState == CellView.State.IN_ACTION_OPENING_OR_TURNING_ON ||
                    cellViewState == CellView.State.IN_ACTION_CLOSING_OR_TURNING_OFF) {
                cellData.mOperatingStartTime = System.currentTimeMillis();
                cellData.mIsCommandInitiator = true;
                cellView.startInActionOpenOrClose();
                cellView.startInAction();
                cellView.postInvalidate();
            } else if (cellViewState == CellView.State.IN_ACTION_OPEN_OR_ON ||
                    cellViewState == CellView.State.IN_ACTION_CLOSE_OR_OFF) {
                cellView.setCompleteAnimationStartTime(System.currentTimeMillis());
                ImageAssets.getInstance().updateDeviceIcon(cellData);//update icons
                cellView.updateCellIcon();
            } else if (cellViewState != CellView.State.IN_ACTION) {//Simply update icon when not in the ACTION state
                cellData.updateCell();
                ImageAssets.getInstance().updateDeviceIcon(cellData);
                cellView.updateCellIcon();
            }
        } else if (cellViewState != CellView.State.IN_ACTION) {//Not event B: simply update icon when not in the ACTION state
            cellData.updateCell();
            ImageAssets.getInstance().updateDeviceIcon(cellData);
            cellView.updateCellIcon();
        }
    }
}
