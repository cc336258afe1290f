/*
 * Relative layout whose children, once a listener is set, are drawn through the listener's canvas
 * transform for LeTabHost.getPercentOpen(); save and restore keep that transform from reaching
 * later drawing.
 */
package com.lenovo.leos.cloud.sync.launch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LeftSlideBelowView extends RelativeLayout {
	private LeftSliderLayout.OnLeftSliderLayoutStateListener mListener;
	
	public LeftSlideBelowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mListener != null) {
			canvas.save();
			mListener.transformCanvas(canvas, LeTabHost.getPercentOpen());
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}

	public void setListener(LeftSliderLayout.OnLeftSliderLayoutStateListener listener) {
		mListener = listener;
	}
}
