/*
 * Lays out children in a fixed-column grid of square cells. onMeasure splits the width left after
 * padding and gaps into equal columns, measures every child exactly at that square size and adds
 * up the rows for its own height. onLayout then places children row by row from those measured
 * sizes and the same gaps, so it depends on measure having run first. setColumnCount triggers a
 * fresh measure and layout.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

/**
 * 类似GridView的控件，子项为正方形，没有通用的回收机制
 */
public class RecentGridPhotoView extends ViewGroup {
	/**
	 * Column count and the horizontal and vertical gaps in pixels; XML attributes can override
	 * these defaults.
	 */
	private int columnCount = 4;
	private int dividerHorizontalHeight = 0;
	private int dividerVerticalHeight = 0;
	public static final String TAG="RecentGridPhotoView";
	public RecentGridPhotoView(Context context) {
		this(context, null);
	}

	public RecentGridPhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecentGridPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs, defStyleAttr);
	}

	private void init(Context context, AttributeSet attrs, int defStyleAttr) {

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RecentGridPhotoView, defStyleAttr, 0);
		int cnt = array.getIndexCount();
		for (int i = 0; i < cnt; i++) {
			int index = array.getIndex(i);
			// Cases match attribute positions in the styleable; attributes not set in XML keep the
			// field defaults.
			switch (index) {
			case 0:
				columnCount = array.getInt(index, 4);
				break;
			case 1:
				dividerHorizontalHeight = array.getDimensionPixelOffset(index, 0);
				break;
			case 2:
				dividerVerticalHeight = array.getDimensionPixelOffset(index, 0);
				break;
			}
		}
		array.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		int paddingLeft;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			paddingLeft = getPaddingStart();
		} else {
			paddingLeft = getPaddingLeft();
		}
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			int columnNumber = i;
			View child = getChildAt(columnNumber);
			// The first column restarts at the start padding and later columns step right by one
			// cell plus the horizontal gap; the row is i / columnCount, so with 4 columns child 5
			// lands in row 1, column 1.
			if (i % columnCount == 0) {
				left = paddingLeft;
			} else {
				left = left + child.getMeasuredWidth() + dividerHorizontalHeight;
			}
			int top = getPaddingTop() + ((i / columnCount) * (child.getMeasuredHeight() + dividerVerticalHeight));
			child.layout(left + 0, top + 0, left + child.getMeasuredWidth() + 0,
					top + child.getMeasuredHeight() + 0);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		width = width - getPaddingLeft() - getPaddingRight();
		int childCount = getChildCount();
		// Example: 400 px of width, no padding, 4 columns and an 8 px gap give cells of (400 - 24)
		// / 4 = 94 px; five children need 2 rows, so the content height is 94 * 2 + 8 = 196 plus
		// vertical padding.
		int row = (int) Math.ceil((double) childCount / columnCount);
		LogUtil.d(TAG,"width " + width + " row " + row + " columnCount " + columnCount);
		int modeType = MeasureSpec.getMode(heightMeasureSpec);

		int childWidth = (width - ((columnCount - 1) * dividerHorizontalHeight)) / columnCount;
		int childHeight = childWidth;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int childSpecWidth = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
			int childSpecHeight = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);

			child.measure(childSpecWidth, childSpecHeight);
		}
		int height = ((childHeight) * row) + ((row - 1) * dividerVerticalHeight)
				+ (getPaddingTop() + getPaddingBottom());
		// EXACTLY takes the parent's height as is, AT_MOST caps the content height, and
		// UNSPECIFIED keeps it.
		switch (modeType) {
		case MeasureSpec.EXACTLY:
			height = MeasureSpec.getSize(heightMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			break;
		case MeasureSpec.AT_MOST:
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			break;
		}

		// The reported width is the full spec size including padding, not the reduced width used
		// to size the cells.
		width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/**
	 * requestLayout reruns measure and layout so the cells resize for the new count.
	 */
	public void setColumnCount(int column) {
		columnCount = column;
		requestLayout();
	}

}
