/*
 * Ties a FrameLayout's height to its width: when a positive factor comes from XML, the height is
 * capped at width times factor before normal FrameLayout measuring.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.lenovo.leos.cloud.sync.R;

public class PercentFrameLayout extends FrameLayout {
	private float factor;

	public PercentFrameLayout(Context context) {
		this(context, null);
	}

	public PercentFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PercentFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PercentFrameLayout, defStyleAttr, 0);
		// A missing attribute yields -1, which leaves measuring untouched.
		factor = array.getFloat(0, -1);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: a width of 300 with factor 0.5 gives an AT_MOST height of 150, replacing
		// whatever height spec the parent passed. An UNSPECIFIED width has no size to scale, so it
		// throws.
		if (factor > 0) {
			int mode = MeasureSpec.getMode(widthMeasureSpec);
			if (mode == MeasureSpec.UNSPECIFIED) {
				throw new IllegalArgumentException("widthMeasureSpec mode can not be UNSPECIFIED");
			}
			int width = (int) (MeasureSpec.getSize(widthMeasureSpec) * factor);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
