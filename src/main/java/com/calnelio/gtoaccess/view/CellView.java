/*
 * Abstract base view for one cell: it holds the cell's data and shared paints, and turns touches
 * and drags into listener callbacks. Touches go through onTouchEvent, which sets or clears the
 * cell data's hit flag, and then to a gesture detector whose listener clears the flag again and
 * reports single, double or long taps. Once enabled, a long click starts a drag that carries the
 * source group and position both as clip data items and as the cell data local state. Each cell
 * that receives drag events asks the drop listener whether its group has room, and forwards hover
 * and drop updates to it. Subclasses supply icon updates, animation timing and the in-action
 * starts, while the stored timeout runnables can be removed from this view's queue.
 */
package com.calnelio.gtoaccess.view;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class CellView extends View {
	public static final int INDICATOR_ICON_ALIGN_TOP = 0x01;
	public static final int INDICATOR_ICON_ALIGN_BOTTOM = 0x02;
	public static final int COUNT_FRAME = 4;
	private static final String TAG = "CellView";
	public static final int TIMEOUT_DEVICE_STATE = 20 * 1000; // 20 seconds
	/**
	 * Derived from the state timeout: 2 * 20 * 1000 = 40 000, in the same units.
	 */
	public static final int TIMEOUT_DEVICE_OPERATION = TIMEOUT_DEVICE_STATE * 2;

	protected RectF mBounds; // The bounding rectangle for the cell (screen
								// coord)
	protected CellData mCellData;

	protected Paint mPaint; // Paint to draw the cell
	protected TextPaint mTextPaint; // Paint to draw the cell's text
	protected Paint mIconPaint; // Paint to draw cell and device's icons

	protected OnCellViewListener mCellViewListener; // Animation listener
	protected OnTapListener mOnTapListener;
	protected GestureDetectorCompat mGestureDetector;

	/**
	 * When false, onDragEvent returns true for every action without changing any state.
	 */
	protected boolean mDraggable = true;
	protected boolean mDragInProgress;
	protected boolean mHovering;
	/**
	 * Set on ACTION_DRAG_STARTED; it decides whether ACTION_DRAG_ENDED posts a redraw and what
	 * unrecognised drag actions return.
	 */
	protected boolean mAcceptsDrag;
	protected DropListener mOnDropListener;

	/**
	 * When false, touches skip hit marking and the gesture detector and fall through to View's own
	 * handling.
	 */
	protected boolean mUseGestureDetector = true;

	/**
	 * Kept so the matching remove method can cancel a pending post of this runnable before it is
	 * replaced.
	 */
	protected TimeoutForDeviceOperation mTimeoutForDeviceOperation;
	protected TimeoutForDeviceState mTimeoutForDeviceState;
	protected int mRotateDegree;

	public enum DrawingSize {
		ZERO, ONE, TWO_OR_THREE, FOUR, FIVE_OR_MORE;
	}

	public enum DeviceType {
		GARAGE, GATE, SWING_GATE, DUAL_SWING_GATE, LIGHT, OUTLET, AUX_SWING, AUX_DUAL_SWING, UNKNOWN;
	}

	/**
	 * The two empty-new-group states swap with each other on drag enter, exit and drop, and
	 * NO_DEVICE_CONNECTED and the IN_ACTION* states block hit marking on touch down.
	 */
	public enum State {
		DEFAULT, DEFAULT_OPEN_OR_ON, DEFAULT_CLOSE_OR_OFF, IN_ACTION, IN_ACTION_OPENING_OR_TURNING_ON, IN_ACTION_CLOSING_OR_TURNING_OFF, IN_ACTION_OPEN_OR_ON, IN_ACTION_CLOSE_OR_OFF, NO_DEVICE_CONNECTED, EMPTY_NEW_GROUP, ENTER_EMPTY_NEW_GROUP;

		/**
		 * True only for the plain IN_ACTION constant; the IN_ACTION_* variants return false.
		 */
		public boolean isInAction() {
			if (this.equals(IN_ACTION)) {
				return true;
			}

			return false;
		}

	}

	/**
	 * onHasEnoughSpace returns a destination position, and a negative value means no room;
	 * onGetLinkedViews fills the list it is given, which becomes the set of cells drawn in the
	 * drag shadow.
	 */
	interface DropListener {
		public int onHasEnoughSpace(int fromGroup, int srcPosition,
				int toGroup);

		public void onDrop(int from, int srcPosition, int to,
				int destPosition);

		public void onUpdateHover(int action, int group);

		public void onGetLinkedViews(CellView anchorCell,
				List<CellView> linkedCells);
	}

	/**
	 * Every callback gets the cell data after its hit flag has been cleared and the cell icon
	 * refreshed.
	 */
	public interface OnTapListener {

		void onSingleTap(CellData data);

		void onLongPress(CellData data);

		void onDoubleTap(CellData data);

	}

	public interface OnCellViewListener {

		public void onAnimationEnded(CellData cellView);

	}

	public static abstract class TimeoutForDeviceState implements Runnable {

	}

	public static abstract class TimeoutForDeviceOperation implements Runnable {

	}

	/**
	 * Gesture callbacks arrive through mGestureDetector, which is fed only from onTouchEvent while
	 * mUseGestureDetector is true.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown");
			// Returning true for the down event makes onTouchEvent report it as handled, so this
			// view goes on receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// GestureDetector fires this only after the double-tap timeout has passed, so a single
			// tap and a double tap never both reach the listener.
			Log.d(TAG, "onSingleTapConfirmed");

			if (mOnTapListener != null) {
				mCellData.setCellHit(false); // Turn off CellHit state
				updateCellIcon();
				mOnTapListener.onSingleTap(mCellData);
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap");

			if (mOnTapListener != null) {
				mCellData.setCellHit(false); // Turn off CellHit state
				updateCellIcon();
				mOnTapListener.onDoubleTap(mCellData);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress");

			if (mOnTapListener != null) {
				mCellData.setCellHit(false); // Turn off CellHit state
				updateCellIcon();
				mOnTapListener.onLongPress(mCellData);
			}
		}
	}

	/**
	 * This constructor leaves mCellData null, so setCell must run before any touch or drag event,
	 * because those paths read the cell data.
	 */
	public CellView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaints(context);
	}

	public CellView(Context context, CellData cellData) {
		super(context);

		mCellData = cellData;

		initPaints(context);
	}

	/**
	 * Both constructors call this, so the paints and the gesture detector always exist. Centered
	 * alignment makes the x passed when drawing text the text's midpoint.
	 */
	private void initPaints(Context context) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mIconPaint = new Paint();
		mIconPaint.setAntiAlias(true);

		mGestureDetector = new GestureDetectorCompat(context, new GestureListener());
	}

	/**
	 * False for the two empty-new-group states, which show hover by switching their own state
	 * rather than through the drop listener.
	 */
	public boolean applyHoverState() {
		return getCellData().getCellViewState() != CellView.State.ENTER_EMPTY_NEW_GROUP
				&& getCellData().getCellViewState() != CellView.State.EMPTY_NEW_GROUP;
	}

	/**
	 * mOnDropListener is called here without a null check, so it must be set before a long click
	 * can happen.
	 */
	public void enableLongClickListener() {
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.d(TAG, "onLongClick");

				if (v instanceof CellView) {

					// The source group is stored at index 0 and the source
					// position at index 1
					ClipData dragData = ClipData.newPlainText("Dragged from cell: ",
							String.valueOf(mCellData.mGroup));
					// A second item holds the source position; processDrop ignores a drop that
					// arrives with fewer than two items.
					dragData.addItem(new ClipData.Item(
							String.valueOf(mCellData.mPosition)));

					// Instantiates the drag shadow builder.
					CellView startView = (CellView) v;
					// Filled by the drop listener; EditGroupShadowBuilder draws every cell in it,
					// positioned relative to one another.
					List<CellView> linkedCells = new ArrayList<CellView>();

					mOnDropListener.onGetLinkedViews(startView,
							linkedCells);
					View.DragShadowBuilder myShadow = new EditGroupShadowBuilder(
							startView, linkedCells);

					// Start the drag
					v.startDrag(dragData, // the data to be dragged
							myShadow, // the drag shadow builder
							mCellData, // local state read by the drop targets
							0 // flags
							);

					// Returning true marks the long click as consumed, so the view does not also
					// perform a normal click.
					return true;
				}
				else {

					return false;
				}
			}
		});
	}

	public CellData getCellData() {
		return mCellData;
	}

	public DrawingSize getSize() {
		return mCellData.mSize;
	}

	public CellView.State getState() {
		return mCellData.getCellViewState();
	}

	public boolean isDraggable() {
		return mDraggable;
	}

	public boolean isHovering() {
		return mHovering;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
	}

	/**
	 * Returning true for ACTION_DRAG_STARTED keeps this view registered for the rest of the drag,
	 * and the value returned for ACTION_DROP tells the drag source whether the drop was taken.
	 */
	@Override
	public boolean onDragEvent(DragEvent event) {

		// Do not perform a drag if drag is disabled
		if (!mDraggable) {
			return true;
		}

		// Checks the drag action
		boolean result = true;
		switch (event.getAction()) {
		case DragEvent.ACTION_DRAG_STARTED:

			Log.d(TAG, "Drag started, text =" + mCellData.mText);

			mDragInProgress = true;
			mAcceptsDrag = true;
			mHovering = false;

			postInvalidate();
			break;

		case DragEvent.ACTION_DRAG_LOCATION:

			result = false;
			break;

		case DragEvent.ACTION_DRAG_ENTERED:
			Log.d(TAG, "Entered cell @ " + mCellData.mText);

			// For example, a cell in EMPTY_NEW_GROUP becomes ENTER_EMPTY_NEW_GROUP here and
			// switches back on exit or drop, without calling the drop listener.
			if (mCellData.getCellViewState() == State.EMPTY_NEW_GROUP) {
				// Switch the empty cell to the hovering state
				mCellData.setCellViewState(State.ENTER_EMPTY_NEW_GROUP);
				updateCellIcon();

			} else if (applyHoverState()) {
				// Both values are -1 when the local state is not CellData, for example when the
				// drag did not start from a cell.
				int fromGroup = getSourceGroup(event);
				int fromPosition = getSourcePosition(event);

				// Updates hover state and color if there is enough
				// space
				if (mOnDropListener != null
						&& mOnDropListener.onHasEnoughSpace(
								fromGroup, fromPosition,
								mCellData.mGroup) >= 0)
					mOnDropListener.onUpdateHover(
							DragEvent.ACTION_DRAG_ENTERED, mCellData.mGroup);
			}

			result = false;
			break;

		case DragEvent.ACTION_DRAG_ENDED:

			Log.d(TAG, "Drag ended, text = " + mCellData.mText);

			// Turns off any color indicators we were previously using to show
			// 'hover area'
			mDragInProgress = false;
			mHovering = false;

			// Restores the icon only for cells outside the empty-new-group states, since those
			// have already been reset on exit or drop.
			if (applyHoverState())
				updateCellIcon();

			if (mAcceptsDrag)
				postInvalidate();

			else {
				result = false;
			}

			break;

		case DragEvent.ACTION_DRAG_EXITED:
			Log.d(TAG, "Exited cell @ " + mCellData.mText);

			if (mCellData.getCellViewState() == State.ENTER_EMPTY_NEW_GROUP) {
				// Switch back to the off state
				mCellData.setCellViewState(State.EMPTY_NEW_GROUP);
				updateCellIcon();

			} else if (applyHoverState()) {

				// Same room check as on enter, so the listener only receives an exit for a group
				// it was told was entered.
				int fromGroup = getSourceGroup(event);
				int fromPosition = getSourcePosition(event);

				if (mOnDropListener != null
						&& mOnDropListener.onHasEnoughSpace(
								fromGroup, fromPosition,
								mCellData.mGroup) >= 0)
					mOnDropListener.onUpdateHover(
							DragEvent.ACTION_DRAG_EXITED, mCellData.mGroup);
			}

			result = false;
			break;

		case DragEvent.ACTION_DROP:
			Log.d(TAG, "Got a drop! cell = " + mCellData.mText);

			if (mCellData.getCellViewState() == State.ENTER_EMPTY_NEW_GROUP) {

				// Switch back to the off state
				mCellData.setCellViewState(State.EMPTY_NEW_GROUP);
				updateCellIcon();
			}

			// Runs for every drop on this cell; the room check and the listener calls happen
			// inside.
			processDrop(event);

			break;

		default:
			Log.d(TAG, "other drag event: " + event);
			result = mAcceptsDrag;
		}

		return result;
	}

	/**
	 * On down, the hit flag is set unless the state is NO_DEVICE_CONNECTED or an in-action state.
	 * For example, DEFAULT becomes hit, while IN_ACTION_OPEN_OR_ON is left alone.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent: " + event.getAction());

		if (mUseGestureDetector) {

			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN: {

				if (mCellData.getCellViewState() != State.NO_DEVICE_CONNECTED
						&& mCellData.getCellViewState() != State.IN_ACTION
						&& mCellData.getCellViewState() != State.IN_ACTION_CLOSING_OR_TURNING_OFF
						&& mCellData.getCellViewState() != State.IN_ACTION_OPENING_OR_TURNING_ON
						&& mCellData.getCellViewState() != State.IN_ACTION_CLOSE_OR_OFF
						&& mCellData.getCellViewState() != State.IN_ACTION_OPEN_OR_ON) {

					// Marks the cell as hit
					mCellData.setCellHit(true);
					updateCellIcon();
				}

				break;
			}
			case MotionEvent.ACTION_UP:
			// Clearing here covers gestures the detector reports as no tap, such as a drag off the
			// cell that ends in a cancel.
			case MotionEvent.ACTION_CANCEL: {

				if (mCellData.isCellHit()) {
					// Removes cell activation
					mCellData.setCellHit(false);
					updateCellIcon();
				}

				break;
			}
			}

			// Taps are interpreted by the gesture detector
			return mGestureDetector.onTouchEvent(event);

		} else {
			return super.onTouchEvent(event);
		}
	}

	public abstract void initCellAndDeviceIcons();

	public abstract void updateDeviceIcon();

	public abstract void updateCellIcon();

	public abstract void updateVisualState();

	public abstract void setAnimationStartTime(long time);

	public abstract void setCompleteAnimationStartTime(long time);

	public abstract void setAnimationClosePulseStartTime(long time);

	/**
	 * View.removeCallbacks takes this runnable out of the view's message queue if it was posted
	 * and has not run yet.
	 */
	public void removeTimeoutForDeviceOperation() {

		if (mTimeoutForDeviceOperation != null)
			removeCallbacks(mTimeoutForDeviceOperation);
	}

	public void removeTimeoutForDeviceState() {

		if (mTimeoutForDeviceState != null)
			removeCallbacks(mTimeoutForDeviceState);
	}

	/**
	 * Only replaces the reference; icons and visual state are not refreshed here.
	 */
	public void setCell(CellData data) {
		this.mCellData = data;
	}

	public void setCellViewListener(OnCellViewListener listener) {
		mCellViewListener = listener;
	}

	public void setDraggable(boolean draggable) {
		mDraggable = draggable;
	}

	public void setHovering(boolean hovering) {
		mHovering = hovering;
	}

	public void setOnDropListener(CellView.DropListener listener) {
		mOnDropListener = listener;
	}

	public void setOnTapListener(CellView.OnTapListener listener) {
		mOnTapListener = listener;
	}

	/**
	 * Writes through to the cell data, so anything else holding the same CellData sees the new
	 * size.
	 */
	public void setSize(CellView.DrawingSize size) {
		mCellData.mSize = size;
	}

	public void setState(CellView.State state) {
		mCellData.setCellViewState(state);
	}

	public void setTimeoutForDeviceOperation(
			TimeoutForDeviceOperation runnable) {
		// Cancels any pending post of the previous runnable before the field loses track of it.
		removeTimeoutForDeviceOperation();

		mTimeoutForDeviceOperation = runnable;
	}

	public void setTimeoutForDeviceState(TimeoutForDeviceState runnable) {
		removeTimeoutForDeviceState();

		mTimeoutForDeviceState = runnable;
	}

	public abstract void startInAction();

	public abstract void startInActionOpenOrClose();

	public void setUseGestureDetector(boolean use) {
		mUseGestureDetector = use;
	}

	/**
	 * Reads the local state attached when the drag started, so it reports the source cell and not
	 * this target cell.
	 */
	private int getSourceGroup(DragEvent event) {

		int sourceGroup = -1;
		Object obj = event.getLocalState();

		Log.d(TAG, "getSourceGroup: obj is " + obj);

		// If drag event interacts with the cellview
		if (obj != null && obj instanceof CellData) {

			CellData cellData = (CellData) obj;
			sourceGroup = cellData.mGroup;
			Log.d(TAG,
					"getSourceGroup: sourceGroup is " + sourceGroup);
		}

		return sourceGroup;
	}

	private int getSourcePosition(DragEvent event) {

		int sourcePosition = -1;
		Object obj = event.getLocalState();

		Log.d(TAG, "getSourcePosition: obj is " + obj);

		// If drag event interacts with the cellview
		if (obj != null && obj instanceof CellData) {

			CellData cellData = (CellData) obj;
			sourcePosition = cellData.mPosition;
			Log.d(TAG, "getSourcePosition: sourcePosition is "
					+ sourcePosition);
		}

		return sourcePosition;
	}

	/**
	 * Expects the clip built in enableLongClickListener: item 0 is the group and item 1 is the
	 * position. Text that is not numeric makes Integer.parseInt throw. For example, with items "2"
	 * and "5" dropped on group 0, if onHasEnoughSpace(2, 5, 0) returns 3, hover is updated and
	 * onDrop(2, 5, 0, 3) runs. If it returns -1, onDrop(2, 5, 0, -1) still runs, but without the
	 * hover update.
	 */
	private void processDrop(DragEvent event) {

		// Gets the item containing the dragged data
		ClipData data = event.getClipData();

		final int count = data.getItemCount();
		Log.d(TAG, "processDrop: count = " + count);
		if (count > 1) {

			// Gets sourceGroup representation from index 0
			ClipData.Item fromGroupItem = data.getItemAt(0);
			String sFromGroup = fromGroupItem.coerceToText(getContext())
					.toString();
			int fromGroup = Integer.parseInt(sFromGroup);

			// Gets sourcePosition representation from index 1
			ClipData.Item srcPositionItem = data.getItemAt(1);
			String sSrcPosition = srcPositionItem.getText().toString();
			int srcPosition = Integer.parseInt(sSrcPosition);

			int to = mCellData.mGroup;

			Log.d(TAG, "Dropped item: " + srcPositionItem + "  text = "
					+ mCellData.mText);

			if (mOnDropListener != null) {
				int destPosition = mOnDropListener.onHasEnoughSpace(fromGroup,
						srcPosition, to);

				if (destPosition >= 0)
					mOnDropListener
							.onUpdateHover(DragEvent.ACTION_DROP, to);

				mOnDropListener.onDrop(fromGroup, srcPosition, to, destPosition);
			}
		}
	}
}
