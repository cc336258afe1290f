/*
 * TabHost that logs and drops exceptions thrown while dispatching window focus, and lets a slider
 * listener transform the canvas by the open fraction before children draw. Every scrollTo, which
 * View.scrollBy also goes through, stores x in a static field that getPercentOpen turns into that
 * fraction.
 */
package com.lenovo.leos.cloud.sync.launch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TabHost;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class LeTabHost extends TabHost{
	/**
	 * Static, so one value is shared by all instances and read by the other slider views.
	 */
	private static float  SCROLL_X = 0.0f;
	private LeftSliderLayout.OnLeftSliderLayoutStateListener mListener;
    
	public LeTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    public void dispatchWindowFocusChanged(boolean hasFocus) {
        try{
            super.dispatchWindowFocusChanged(hasFocus);
        }catch(Exception e){
            LogUtil.e(e.getMessage());
        }
    }
	
	@Override
    protected void dispatchDraw(Canvas canvas){
		if (mListener != null) {
            canvas.save();
            mListener.transformCanvas(canvas, getPercentOpen());
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
	}
	
	 @Override
	    public void scrollTo(int x, int y) {
	        super.scrollTo(x, y);
	        SCROLL_X = x;
	    }
    
    public void setListener(LeftSliderLayout.OnLeftSliderLayoutStateListener listener) {
         mListener = listener;
    }
    
    public static float getPercentOpen() {
        // Example: SLIDING_WIDTH 900 and a scroll of -450 give 0.5; the sign is dropped.
        return Math.abs(SCROLL_X) / LeftSliderLayout.SLIDING_WIDTH;
    }
}
