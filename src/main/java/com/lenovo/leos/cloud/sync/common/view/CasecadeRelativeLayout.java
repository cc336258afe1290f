/*
 * A RelativeLayout that handles each touch itself and then copies its own pressed state onto every
 * direct child, so the children show as pressed together with the layout.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class CasecadeRelativeLayout extends RelativeLayout {

	public CasecadeRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public CasecadeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CasecadeRelativeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs first so that isPressed reflects this event before it is copied. Only direct
		// children are updated, not deeper descendants.
		boolean res = super.onTouchEvent(event);
		int count = getChildCount();
		for(int i=0; i<count; i++){
			View child = getChildAt(i);
			child.setPressed(isPressed());
		}
		return res;
	}

}
