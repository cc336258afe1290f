/*
 * Shows the current group's time in a centred text label that floats beside a PhotoScrollView
 * handle. linkToScrollBar sizes the label and adds this view to the scroll view's parent, aligned
 * to its right edge with a right margin that clears the handle. While dragging, the scroll view
 * moves the label with setScroll and changes its text with setText. It starts invisible, and the
 * scroll view fades it in and out.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class ScrollbarIndicator extends RelativeLayout {
	/**
	 * The textView displaying the text
	 */
	private TextView textView;
	
	/**
	 * The PhotoScrollView that this indicator is linked to
	 */
	private PhotoScrollView scrollView;
	
	/**
	 * Right margin in pixels, 15dp plus the 46dp handle width, so the label sits left of the
	 * handle.
	 */
	private int size;
	private Context context;
	
	
	public ScrollbarIndicator(final Context context) {
		super(context);
		this.context = context;
		textView = new TextView(context); 
		setVisibility(View.INVISIBLE);
	}
	
	/** Links the indicator to the PhotoScrollView and adds it to the scroll view's parent. */
	public void linkToScrollBar(final PhotoScrollView scrollView) {
		this.scrollView = scrollView; 
		size = getDP(15, this) + PhotoScrollView.dip2px(46); 
		LayoutParams lp = refreshMargins(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));	
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSize());
		textView.setSingleLine(true); 
	    textView.setGravity(Gravity.CENTER);
	    textView.setBackgroundDrawable(getResources().getDrawable(R.drawable.photo_time_line));
	    
	    LayoutParams labelLayout = new LayoutParams(getDP(114, this), getDP(40, this));	
	    labelLayout.addRule(CENTER_IN_PARENT, -1);
		addView(textView, labelLayout);
	    
		// The scroll view must already have a ViewGroup parent; setIndicator waits for attachment
		// or layout to ensure this.
		lp.addRule(ALIGN_RIGHT, scrollView.getId());
	    ((ViewGroup) scrollView.getParent()).addView(this, lp);
	}
	
	public void removeScrollBar(final PhotoScrollView scrollView) {
		((ViewGroup) scrollView.getParent()).removeView(this);
	}
	
	void setText(final String text) {
		// Skips the update when the text is equal, because onDown sends the group time on every
		// move.
		if (!textView.getText().equals(text)) {
			textView.setText(text);
		}
	}
	
	/**
	 * Truncates toward zero: 15dp at density 1.5 gives 22.
	 */
	static int getDP(int DP, View v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, v.getResources().getDisplayMetrics()); 
	}
	
	/**
	 * Ignored while invisible, so the label keeps its last Y until it is shown again.
	 */
	void setScroll(final float positionY) {
		if (getVisibility() == View.VISIBLE) setY(positionY);
	}
	
	LayoutParams refreshMargins(LayoutParams lp) {
			lp.setMargins(0, getDP(20, this), size, 0);
		return lp;
	}

	void setTextColor(@ColorInt int color) {
		textView.setTextColor(getResources().getColor(R.color.page_font_def));
	}
	
	private int getTextSize(){
		return 12;
	}
	
}
