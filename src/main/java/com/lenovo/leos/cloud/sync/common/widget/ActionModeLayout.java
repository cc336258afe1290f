/*
 * A frame layout that lets its children measure normally but then reports the display width in
 * pixels as its own measured width, keeping the height that the normal pass produced.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

public class ActionModeLayout extends FrameLayout {

	private int mScreenWidth;
	
	public ActionModeLayout(Context context) {
		super(context);
		init(context);
	}

	public ActionModeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ActionModeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ActionModeLayout(Context context, AttributeSet attrs, int defStyle,
							int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super pass must run first, because it measures the children and sets the height that
		// the next line reuses.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		//强制填满ActionBar
		setMeasuredDimension(mScreenWidth, getMeasuredHeight());
	}

	/**
	 * Every constructor calls this after super, so the width is in place before the first measure
	 * pass; nothing else writes mScreenWidth, so it keeps the width read at construction.
	 */
	private void init(Context context){
		DisplayMetrics dm =  context.getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
	}
}
