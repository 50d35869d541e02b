/*
 * Lays out children in a grid of equally sized cells with even gaps. onMeasure measures each
 * visible child, remeasures all of them to the largest width and height found, and stores those
 * maxima for onLayout. onLayout tries column counts from one upward, comparing horizontal and
 * vertical gaps. It stops once the difference stops shrinking or every child fits in one row.
 * Children marked GONE are skipped in every pass.
 */
package com.talvenex.freshmusic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Arranges its visible children in an evenly spaced grid of equally sized
 * cells.
 */
public class MainBoard extends ViewGroup {
	public MainBoard(Context context) {
		super(context, null);
	}

	public MainBoard(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public MainBoard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		final int height = b - t;

		final int count = getChildCount();

		// Find number of visible children
		int visibleCount = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				visibleCount += 1;
			}
		}

		// With nothing visible, no child is positioned and the grid search is skipped.
		if (visibleCount == 0) {
			return;
		}

		// Find the best grid size to fit the data
		int bestSpaceDif = Integer.MAX_VALUE;
		int cols = 1;
		int rows;
		int hSpace;
		int wSpace;
		while (true) {
			// Ceiling division: for example, 5 children in 2 columns gives (5-1)/2+1 = 3 rows.
			rows = (visibleCount - 1) / cols + 1;
			// hSpace is the gap between columns and wSpace the gap between rows, assuming each
			// cell holds the largest child.
			hSpace = (width - maxChildWidth * cols) / (cols + 1);
			wSpace = (height - maxChildHeight * rows) / (rows + 1);

			int spaceDif = Math.abs(wSpace - hSpace);
			// Grids with empty cells have their difference multiplied by ten, so exact fits are
			// favoured.
			if (rows * cols != visibleCount) {
				spaceDif *= 10;
			}
			if (spaceDif >= bestSpaceDif) {
				// The previous grid fitted better, go back to it
				cols--;
				visibleCount--;
				// visibleCount was decremented so that visibleCount / cols + 1 equals the earlier
				// (visibleCount - 1) / cols + 1; for example, 5 children back at 2 columns gives
				// 4/2+1 = 3 rows. It is not used as a count afterwards.
				rows = visibleCount / cols + 1;
				hSpace = (width - maxChildWidth * cols) / (cols + 1);
				wSpace = (height - maxChildHeight * rows) / (rows + 1);
				break;
			}
			// One row already holds every child, so more columns would only add empty cells.
			if (rows == 1) {
				break;
			}
			cols++;
			bestSpaceDif = spaceDif;
		}

		// Position elements
		hSpace = Math.max(0, hSpace);
		// Negative gaps, from children larger than the board, are clamped to 0, and the cells then
		// share the space equally.
		wSpace = Math.max(0, wSpace);
		// For example, width 300, 2 columns and hSpace 20 give (300-60)/2 = 120.
		int childWidth = (width - (cols + 1) * hSpace) / cols;
		int childHeight = (height - (rows + 1) * wSpace) / rows;

		int childCount = 0;
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int row = childCount / cols;
				int col = childCount % cols;
				int left = childWidth * col + (col + 1) * hSpace;
				int top = childHeight * row + (row + 1) * wSpace;
				// With no gap, the last column and the last row stretch to the edge, so
				// integer-division remainders are not left empty.
				int right = hSpace == 0 && col == cols - 1 ? width : left
						+ childWidth;
				int bottom = wSpace == 0 && row == rows - 1 ? height : top
						+ childHeight;
				child.layout(left, top, right, bottom);
				childCount += 1;
			}
		}
	}

	/**
	 * maxChildWidth and maxChildHeight are the largest child sizes from the last onMeasure;
	 * onLayout reads them, so they are valid only after a measure pass.
	 */
	private int maxChildWidth = 0;
	private int maxChildHeight = 0;

	/**
	 * AT_MOST lets each child choose its size up to the board's space. The board then reports the
	 * largest child size, resolved against the parent's spec, not the size of the whole grid.
	 */
	@Override
	protected void onMeasure(int w, int h) {
		maxChildWidth = 0;
		maxChildHeight = 0;

		// First pass. Find max child dimensions
		final int widthSize = MeasureSpec.getSize(w);
		final int heightSize = MeasureSpec.getSize(h);
		final int widthSpec = MeasureSpec.makeMeasureSpec(widthSize,
				MeasureSpec.AT_MOST);
		final int heightSpec = MeasureSpec.makeMeasureSpec(heightSize,
				MeasureSpec.AT_MOST);

		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(widthSpec, heightSpec);
				maxChildWidth = Math.max(maxChildWidth,
						child.getMeasuredWidth());
				maxChildHeight = Math.max(maxChildHeight,
						child.getMeasuredHeight());
			}
		}

		// Second pass. Expand children to have the same dimensions
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(
				maxChildWidth, MeasureSpec.EXACTLY);
		final int childheightSpec = MeasureSpec.makeMeasureSpec(
				maxChildHeight, MeasureSpec.EXACTLY);

		// EXACTLY forces every visible child to the common cell size.
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childheightSpec);
			}
		}

		// Set own dimensions
		setMeasuredDimension(resolveSize(maxChildWidth, w),
				resolveSize(maxChildHeight, h));
	}

}
