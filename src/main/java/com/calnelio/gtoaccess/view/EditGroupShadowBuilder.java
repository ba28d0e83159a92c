/*
 * A drag shadow that paints a group of cell views as one image, each cell offset by its cell data
 * position from the group's top-left corner. The framework calls onProvideShadowMetrics before
 * onDrawShadow. The metrics pass works out the bounding box from each cell's data left and top
 * plus its current width and height, stores the corner in mLeft and mTop, and puts the touch point
 * at the anchor cell's center. The draw pass uses that stored corner to translate each cell before
 * drawing it.
 */
package com.calnelio.gtoaccess.view;

import android.graphics.Canvas;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import java.util.List;

public class EditGroupShadowBuilder extends View.DragShadowBuilder {

	int mLeft;
	int mTop;

	CellView mAnchorCell;

	List<CellView> mCells;

	public EditGroupShadowBuilder(CellView anchorCell, List<CellView> cells) {
		super(anchorCell);

		mAnchorCell = anchorCell;
		mCells = cells;

	}

	/**
	 * For example, cells at (10, 20) and (120, 20), each 100 by 50, give a bottom of 70 and top
	 * 20, so height 50. Their rights of 110 and 220 give width 220 - 10 = 210.
	 */
	private int computeHeight() {

		int bottom = 0;

		for (CellView cell : mCells) {

			int currentBottom = cell.getCellData().getTop() + cell.getHeight();
			bottom = Math.max(currentBottom, bottom);
		}

		int height = bottom - computeTop();

		return height;
	}

	/**
	 * An empty list leaves MAX_VALUE, which is reset to 0 so that later subtractions stay
	 * sensible.
	 */
	private int computeLeft() {

		int left = Integer.MAX_VALUE;
		for (CellView cell : mCells) {

			left = Math.min(cell.getCellData().getLeft(), left);
		}

		if (left == Integer.MAX_VALUE) {
			left = 0;
		}

		return left;
	}

	private int computeTop() {

		int top = Integer.MAX_VALUE;
		for (CellView cell : mCells) {

			top = Math.min(cell.getCellData().getTop(), top);
		}

		if (top == Integer.MAX_VALUE) {
			top = 0;
		}

		return top;
	}

	private int computeWidth() {

		int right = 0;

		for (CellView cell : mCells) {

			int currentRight = cell.getCellData().getLeft() + cell.getWidth();
			right = Math.max(currentRight, right);
		}

		int width = right - computeLeft();

		return width;
	}

	@Override
	public void onDrawShadow(Canvas canvas) {

		Log.d(EditGroupShadowBuilder.class.getSimpleName(),
				"onDrawShadow:  " + "left is " + mLeft + " top is " + mTop);

		for (CellView cell : mCells) {

			CellData cellData = cell.getCellData();

			Log.d(EditGroupShadowBuilder.class.getSimpleName(),
					"onDrawShadow:  " + cellData.mFriendlyName + "left "
							+ cellData.getLeft() + " top " + cellData.getTop());

			canvas.save();

			// Transforms the shadow region relative to the dragged cells
			canvas.translate(cell.getCellData().getLeft() - mLeft, cell
					.getCellData().getTop() - mTop);
			cell.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void onProvideShadowMetrics(Point outShadowSize,
			Point outShadowTouchPoint) {

		View view = getView();
		if (view != null) {

			mTop = computeTop();
			mLeft = computeLeft();

			int width = computeWidth();
			int height = computeHeight();
			outShadowSize.set(width, height);

			// Places the touch point at the anchor cell's center
			int left = (int) mAnchorCell.getCellData().mCenterX - mLeft;
			int top = (int) mAnchorCell.getCellData().mCenterY - mTop;

			outShadowTouchPoint.set(left, top);
		}
	}

}
