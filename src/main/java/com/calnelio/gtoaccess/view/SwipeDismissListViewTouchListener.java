package com.calnelio.gtoaccess.view;

import androidx.core.view.GestureDetectorCompat;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch listener for list items: swiping a row left reveals its Remove and Favorite buttons.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private static final String TAG = SwipeDismissListViewTouchListener.class.getSimpleName();

    // Divisor of the view width giving how far the content slides to reveal the buttons
    private int fraction = 4;

    // Cached ViewConfiguration and system-wide constant values
    private int touchedPosition;
    private int buttonPosition;
    private int viewWidth = 1;

    private boolean buttonsLeftAlone = false;
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationDuration;

    // Transient properties
    private List<Boolean> dismissStates;// whether the buttons of each row are revealed
    private int pendingPosition;
    private boolean paused;
    private int slideOffset;

    // HelperClass to help determine the double and single Tap for Favorite and Remove buttons
    private GestureDetectorCompat removeDetector;
    private GestureDetectorCompat favoriteDetector;


    /**
     * Remove reacts to onSingleTapConfirmed, while Favorite reacts to onSingleTapUp.
     */
    private class RemoveTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d(TAG, "onSingleTapConfirmed - Remove");
            if (callbacks != null)
                callbacks.onTapRemove(touchedPosition, buttonPosition);
            return true;
        }
    }
    private class FavoriteTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (callbacks != null)
                callbacks.onTapFavorite(touchedPosition, buttonPosition);
            return true;
        }
    }

    /**
     * The callback interface used by {@link SwipeDismissListViewTouchListener} to inform its client
     * about actions on list item positions.
     */
    public interface DismissCallbacks {
        /**
         * Called to determine whether the given position can be dismissed.
         */
        boolean canDismiss(int position);

    /**
     * Called to determine whether the given position was selected for removal  */
    boolean canRemove(int position);
    /**
     * the user has tapped the Remove Button
     */
    void onTapRemove(int position, int touchedPosition);

    /**
     * the user has tapped the Favorite Button
     */
    void onTapFavorite(int position, int touchedPosition);

    /**
     * Called when the user has indicated they she would like to dismiss one or more list item
     * positions.
     *
     * @param listView               The originating {@link ListView}.
     * @param reverseSortedPositions An array of positions to dismiss, sorted in descending
     *                               order for convenience.
     */
    void onDismiss(ListView listView, int[] reverseSortedPositions);
}

    // Transient properties
    private View downView;
    private View removeView;
    private View contentView;
    private View favoriteView;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    private int position;
    private ListView listView;
    private DismissCallbacks callbacks;

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView  The list view whose items should be dismissable.
     * @param callbacks The callback to trigger when the user has indicated that she would like to
     *                  dismiss one or more list items.
     */
    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only fast flicks count as flings.
        minFlingVelocity = 16 * vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.listView = listView;
        this.callbacks = callbacks;
        dismissStates = new ArrayList<>();
        removeDetector = new GestureDetectorCompat(listView.getContext(), new RemoveTapListener());
        favoriteDetector = new GestureDetectorCompat(listView.getContext(), new FavoriteTapListener());
    }

    /**
     * Enables or disables (pauses or resumes) watching for swipe-to-dismiss gestures.
     *
     * @param enabled Whether or not to watch for gestures.
     */
    public void setEnabled(boolean enabled) {
        paused = !enabled;
        // Pausing also hides every revealed button unless buttons are left alone.
        if(paused)  hideAllRemoveButtons();
    }

    public void setFraction(int _f) {
        // Only 2 to 7 are accepted, and any other value keeps the current divisor.
        if(_f > 1 && _f < 8) fraction = _f;
    }

    //************************************************************************************************
    /**
     * Helper function of swipes to hide all Remove Buttons
     */
    private void hideAllRemoveButtons() {
        hideRemoveButtonsExcept(-1);
    }

    private void hideRemoveButtonsExcept(int exception) {
        // While buttons are left alone nothing is hidden, including on pause and on a cancelled
        // swipe.
        if(buttonsLeftAlone) return;
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();
        // count is last minus first, so the inclusive loop covers every visible child. Both the
        // child index and the dismissStates index are i.
        int count = lastPos - firstPos;

        for (int i = 0; i <= count; i++) {
            if( (exception == -1) || (i != exception)) {
                // A failure on one child, such as an index beyond dismissStates' size, is only
                // logged, and the loop continues with the next child.
                try {// сделано для любого случая ошибки доступа
                    View downView = listView.getChildAt(i);
                    if(downView != null) {
                        View contentView = downView.findViewById(R.id.rl_content);
                        if(contentView != null) {
                            contentView.animate()
                                    .translationX(0)
                                    .alpha(1)
                                    .setDuration(animationDuration)
                                    .setListener(null);
                            dismissStates.set(i, false);
                        }
                    }
                }
                catch(Exception e) {
                    Log.d(TAG, "HideAllRemoveButtonsExceptFor: "+" Exception for "+i);
                }
            }
        }
    }
    //*****************************************************************************************

    public void leaveButtonsAlone(boolean _t) {
        buttonsLeftAlone = _t;
    }

    /**
     * Returns an {@link android.widget.AbsListView.OnScrollListener} to be added to the {@link
     * android.widget.ListView} using {@link ListView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)}. If a
     * scroll listener is already assigned, the caller should still pass scroll changes through to
     * this listener. This will ensure that this {@link SwipeDismissListViewTouchListener}
     * is paused during list view scrolling.
     *
     * @see SwipeDismissListViewTouchListener
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        Log.d(TAG, "AbsListView.OnScrollListener makeScrollListener");
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Touch scrolling pauses swipes, and the fling and idle states resume them.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // The list may report a width of 0 before layout. Starting at 1 makes each touch re-read
        // the width until it is at least 2.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused)
                    return false;
                Log.d(TAG, "onTouch: ACTION_DOWN");
                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCounts = listView.getChildCount();
                Log.d(TAG, "onTouch: childCount = " + childCounts);
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Raw coordinates are made list-relative to match the child hit rects.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];

                // Grown to one entry per child present at each down; new rows start as false.
                for(int jj = dismissStates.size(); jj<childCounts; jj++) dismissStates.add(false);

                for (int i = 0; i < childCounts; i++) {
                    View child = listView.getChildAt(i);

                    child.getHitRect(rect);

                    if (rect.contains(x, y)) {
                        // position is a child index within the visible rows, not an adapter
                        // position. The adapter position is stored in pendingPosition and
                        // touchedPosition.
                        position = i;
                        downView = child;

                        contentView = downView.findViewById(R.id.rl_content);

                        removeView = downView.findViewById(R.id.lbl_remove);
                        if(removeView != null) {
                            // The tag carries the child index so the listener reads it at tap
                            // time. The listeners are replaced on every down.
                            removeView.setTag(position);

                            removeView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int position = (Integer) v.getTag();
                                    Log.d(TAG, "onTouch: position = "+position);

                                    // Remove taps are consumed only while this row's buttons are
                                    // revealed. Favorite taps are always consumed.
                                    if(dismissStates.get(position)) {
                                        buttonPosition = position;
                                        removeDetector.onTouchEvent(event);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }

                        favoriteView = downView.findViewById(R.id.lbl_favorite);
                        if(favoriteView != null) {
                            favoriteView.setTag(position);
                            favoriteView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    int position = (Integer) v.getTag();
                                    Log.d(TAG, "onTouch: position = "+position);

                                    buttonPosition = position;
                                    favoriteDetector.onTouchEvent(event);
                                    return true;
                                }
                            });
                        }
                        break;
                    }
                }

                if (downView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    int downPosition = listView.getPositionForView(downView);
                    pendingPosition = downPosition;
                    touchedPosition = pendingPosition;

                    // Rows that cannot be dismissed get no velocity tracker, so MOVE ignores the
                    // gesture and UP only hides all buttons.
                    if (callbacks.canDismiss(downPosition)) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(motionEvent);
                    } else {
                        downView = null;
                        contentView = null;
                        removeView = null;
                        favoriteView = null;
                    }
                }
                // Returning false lets the list still receive the down for clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                // A gesture without a tracker still hides all buttons on release.
                if (velocityTracker == null) {
                    hideAllRemoveButtons();
                    break;
                }

                Log.d(TAG, "onTouch: ACTION_UP:  childCount = " + listView.getChildCount()+", mPosition "+position);
                float deltaX = motionEvent.getRawX() - downX;

                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // A swipe counts once it passes viewWidth / fraction in integer pixels, e.g. 1080
                // / 4 = 270. Otherwise a fling within the velocity range that is more horizontal
                // than vertical counts.
                if (Math.abs(deltaX) > viewWidth / fraction && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }

                if (dismiss && pendingPosition != AbsListView.INVALID_POSITION && contentView != null) {
                    // A left swipe parks the content at -viewWidth / fraction to reveal the
                    // buttons, and a right swipe returns it to 0. Only the left swipe marks the
                    // row and hides the other rows.
                    contentView.animate()
                            .translationX(dismissRight ? 0 : -viewWidth / fraction)
                            .alpha(1)
                            .setDuration(animationDuration);
                    if(!dismissRight) {
                        dismissStates.set(position, true);
                        hideRemoveButtonsExcept(position);
                    }
                } else {
                    // cancel
                    hideAllRemoveButtons();
                }
                // The tracker is recycled once and nulled, since its null check gates MOVE, UP and
                // CANCEL for the next gesture.
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                contentView = null;
                removeView = null;
                favoriteView = null;

                // INVALID_POSITION marks that no row is pending, so a later UP cannot act on a
                // stale row.
                pendingPosition = AbsListView.INVALID_POSITION;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }

                Log.d(TAG, "onTouch: ACTION_MOVE");

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // A swipe begins past the touch slop when the horizontal movement is at least
                // twice the vertical.
                if (Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    // Subtracting the slop keeps the content from jumping by the slop distance on
                    // the first swiping move.
                    slideOffset = (deltaX > 0 ? slop : -slop);
                    // Keeps the list from intercepting the gesture as a vertical scroll.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The cancel keeps the pointer index so the list clears the row's pressed
                    // state.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (motionEvent.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping && contentView != null) {
                    float xTranslation = contentView.getTranslationX();
                    //предотвратить чрезмерную прокрутку влево или вправо
                    if (deltaX > 0 && Math.abs(xTranslation) < 0.0001)
                        return true;// disable swipe to right

                    // A leftward drag stops once the translation reaches half the list width.
                    if (deltaX < 0 && (viewWidth/2 - Math.abs(xTranslation)) < 0.0001)
                        return true;// disable swipe to left

                    // compute the new content offset
                    float offsetX;

                    if (deltaX > 0) {
                        // A rightward drag starts from the revealed offset and moves back toward
                        // rest. With width 1080, fraction 4 and slop 16, a deltaX of 100 gives 100
                        // - 16 - 270 = -186.
                        offsetX = deltaX - slideOffset + -viewWidth / fraction;
                    } else {
                        // A leftward drag on a row already past the reveal point keeps the reveal
                        // offset as its base. Otherwise it starts from rest.
                        if (xTranslation <= -viewWidth/fraction)
                            offsetX = deltaX - slideOffset + -viewWidth / fraction;
                        else
                            offsetX = deltaX - slideOffset;
                    }

                    // Clamped so the content never moves right of its resting position.
                    if(offsetX > 0) offsetX = 0;
                    // The revealed flag follows whether the offset has reached the reveal
                    // distance.
                    if(Math.abs(offsetX) >= viewWidth / fraction)
                        dismissStates.set(position, true);
                    else
                        dismissStates.set(position, false);

                    contentView.setTranslationX(offsetX);
                    contentView.setAlpha(1.0f);
                    // Consumed so the list neither scrolls nor clicks while the row slides.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Only a swipe in progress is animated back, and dismissStates is left as it was.
                if (contentView != null && swiping) {
                    // return the content to its resting position
                    contentView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                downView = null;
                contentView = null;
                removeView = null;
                favoriteView = null;

                pendingPosition = AbsListView.INVALID_POSITION;
                swiping = false;
                break;
            }
        }
        // Events not consumed above go on to the list.
        return false;
    }

    /**
     * Puts the row's content back at rest without animation and leaves dismissStates unchanged.
     */
    public void resetView(View view) {
        if(view == null) return;

        // The view is expected to contain rl_content.
        View cView = view.findViewById(R.id.rl_content);
        cView.setAlpha(1.0f);
        cView.setTranslationX(0);
    }
}
