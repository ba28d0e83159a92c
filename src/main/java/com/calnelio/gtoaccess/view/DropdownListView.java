/*
 * A compound view that wraps an inflated EditText; the arrow icon on its right toggles a popup
 * listing at most three of the items set with setData. When a touch lifts inside the icon area,
 * the popup is shown if it is closed; if it is open, it is dismissed and the keyboard is shown;
 * with no items, only the keyboard is shown. Picking a row copies its text into the field, moves
 * the cursor to the end, notifies the selection listener and dismisses the popup. The popup and
 * its three label and divider rows are built on the first show and reused after that, with unused
 * rows hidden and the height computed from the number of visible rows.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnelio.gtoaccess.util.UiUtil;
import com.linearproaccess.smartcontrol.R;

import java.util.ArrayList;
import java.util.List;

public class DropdownListView extends LinearLayout {
	private EditText mEditText;
	private LayoutInflater mInflater;
	/**
	 * setData stores the caller's list itself, so changes the caller makes later appear on the
	 * next refresh or show.
	 */
	private List<String> mItems = new ArrayList<String>();
	/**
	 * Parallel to mItemDividers: index i holds the label row and its divider, in the order they
	 * are added in showDropdownList.
	 */
	private List<TextView> mItemLabels = new ArrayList<TextView>();
	private List<View> mItemDividers = new ArrayList<View>();
	private PopupWindow mPopupWindow;
	/**
	 * Captured once in onFinishInflate and used only for its width, which defines the tap area;
	 * later icon swaps do not update it.
	 */
	private Drawable mArrowDrawable;
	private OnDropListSelectedListener mDropListSelectedListener;
	private Context mContext;
	private OnClickListener mItemClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			String selectedText = textView.getText().toString();

			mEditText.setText(selectedText);
			// Puts the cursor after the copied text instead of at the start.
			mEditText.setSelection(mEditText.getText().length());

			// Callback
			if (mDropListSelectedListener != null) {
				mDropListSelectedListener.onDropListSelected();
			}

			dismissDropdownList();
		}
	};

	public interface OnDropListSelectedListener {
		void onDropListSelected();
	}

	public DropdownListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing this as root attaches the layout's children to this view, so onFinishInflate can
		// find the edit field.
		mInflater.inflate(R.layout.dropdown_list_view, this);
	}

	/**
	 * Returns the index of the last item equal to the field's text, or -1 when none matches. For
	 * example, items a, b, a with text a give 2.
	 */
	private int getSelectedPosition() {
		int selectedPosition = -1;

		// Finds out if input is an element in the list
		for (int i = 0; i < mItems.size(); i++) {
			String item = mItems.get(i);

			if (item.equals(mEditText.getText().toString())) {
				selectedPosition = i;
			}
		}

		return selectedPosition;
	}

	/**
	 * Restores the down arrow only when there are items, and does nothing to the popup if it has
	 * never been built.
	 */
	public void dismissDropdownList() {

		// Shows Drop-down icon if there is at least one item
		if (mItems.size() >= 1) {

			mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.drop_arrow, 0);
		}

		if (mPopupWindow != null) {
			Log.d("DropdownListView", "dismissDropdownList");

			mPopupWindow.dismiss();
		}
	}

	public EditText getEditText() {
		return mEditText;
	}

	public Editable getText() {
		return mEditText.getText();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mEditText = (EditText) findViewById(R.id.txt_name);
		// Index 2 of getCompoundDrawables is the right-hand drawable. If the layout sets none, it
		// is null and the touch listener never opens the list.
		mArrowDrawable = mEditText.getCompoundDrawables()[2];

		mEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mArrowDrawable != null) {
						// A lift counts as an arrow tap when its raw x is at or past the field's
						// right edge minus the icon's width.
						if (event.getRawX() >= (mEditText.getRight() - mArrowDrawable
								.getBounds().width())) {

							// Gets the current selected position
							int selectedPosition = getSelectedPosition();

							Log.d("DropdownListView", "onClick: Selected position = "
									+ selectedPosition
									+ "  size = "
									+ mItems.size());

							// Focuses the field first so that the keyboard shown below targets it.
							mEditText.requestFocus();

							if (mItems.size() == 0) {

								// There is no drop arrow icon but we still want
								// to show soft
								// keyboard
								UiUtil.showKeyboard(getContext(), mEditText);

							}

							// Only shows drop list if there at least one record
							else if (mPopupWindow != null
									&& mPopupWindow.isShowing()) {

								UiUtil.showKeyboard(getContext(), mEditText);
								dismissDropdownList();
							} else {

								// Displays the drop-down list
								showDropdownList(selectedPosition);
							}

							// Consuming only arrow taps lets every other touch go through to the
							// EditText for normal editing.
							return true;
						}
					}
				}

				return false;
			}
		});
	}

	/**
	 * With items, it also overwrites the current text with the first item. With none, it removes
	 * every compound drawable, including the arrow.
	 */
	public void refresh() {

		if (mItems.size() == 0) {
			mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else {
			mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.drop_arrow, 0);
			
			// Automatically sets the first item as the text
			mEditText.setText(mItems.get(0));
			mEditText.setSelection(mEditText.getText().length());
		}
	}

	public void setData(List<String> items) {
		mItems = items;
	}

	public void setHint(int resId) {
		mEditText.setHint(resId);
	}

	public void setInputType(int type) {
		mEditText.setInputType(type);
	}

	public void setOnDropListSelectedListener(OnDropListSelectedListener listener) {
		mDropListSelectedListener = listener;
	}

	public void showDropdownList(int selectedPosition) {
		// The up arrow marks the open state until dismissDropdownList puts the down arrow back.
		mEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.drop_arrow_up, 0);

		// The rows are built only once, so the login_email_list layout must provide the three
		// label ids and three divider ids looked up below.
		if (mPopupWindow == null) {
			mItemLabels.clear();
			mItemDividers.clear();

			View content = mInflater.inflate(
					R.layout.login_email_list, null);

			// First item
			TextView lblFirst = (TextView) content.findViewById(R.id.lbl_first);
			lblFirst.setOnClickListener(mItemClickListener);
			mItemLabels.add(lblFirst);
			mItemDividers.add(content.findViewById(R.id.v_first_divider));

			// Second item
			TextView lblSecond = (TextView) content
					.findViewById(R.id.lbl_second);
			lblSecond.setOnClickListener(mItemClickListener);
			mItemLabels.add(lblSecond);
			mItemDividers.add(content.findViewById(R.id.v_second_divider));

			// Third item
			TextView lblThird = (TextView) content.findViewById(R.id.lbl_third);
			lblThird.setOnClickListener(mItemClickListener);
			mItemLabels.add(lblThird);
			mItemDividers.add(content.findViewById(R.id.v_third_divider));

			mPopupWindow = new PopupWindow(mContext);

			mPopupWindow.setContentView(content);
		}

		int minValue = 0;
		int maxValue = 3;

		// Caps the visible rows at three. For example, five items show rows 0 to 2, and two items
		// show rows 0 and 1 and hide row 2.
		int size = Math.min(mItems.size(), maxValue);
		int maxSize = mItemLabels.size();

		for (int i = minValue; i < size; i++) {
			TextView textView = mItemLabels.get(i);
			View divider = mItemDividers.get(i);

			textView.setVisibility(View.VISIBLE);
			textView.setText(mItems.get(i));

			divider.setVisibility(View.VISIBLE);
		}

		// Hides the other items
		if (size < maxSize) {
			for (int i = size; i < maxSize; i++) {
				TextView textView = mItemLabels.get(i);
				View divider = mItemDividers.get(i);

				textView.setVisibility(View.GONE);
				divider.setVisibility(View.GONE);
			}
		}

		int popupWindowWidth = mEditText.getWidth();

		Resources resources = mContext.getResources();

		// Row height times the row count, plus one divider fewer than rows. Two rows give 2 row
		// heights plus 1 divider. Zero rows give a height of 0.
		int popupWindowHeight = (int) (size
				* resources.getDimension(R.dimen.login_email_dropdown_list_height));

		if (size > 0) {
			popupWindowHeight = (int) (popupWindowHeight
					+ (size - 1)
					* resources
							.getDimension(R.dimen.login_email_dropdown_list_divider));
		}

		Log.d("DropdownListView", "size = " + size + "  maxSize = " + maxSize
				+ "  popupWindowWidth = " + popupWindowWidth
				+ " popupWindowHeight = " + popupWindowHeight);

		mPopupWindow.setWidth(popupWindowWidth);
		mPopupWindow.setHeight(popupWindowHeight);

		// The popup is as wide as the edit field and is anchored just below it.
		mPopupWindow.showAsDropDown(mEditText);
	}

}
