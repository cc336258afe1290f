/*
 * Floating label that shows a text value beside a custom ScrollView's scrollbar. It is created
 * invisible, and linkToScrollBar attaches it as a sibling in the scroll view's parent. setScroll
 * then moves it vertically and setText updates its text, while removeScrollBar detaches it from
 * that parent.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class ScrollbarIndicator extends RelativeLayout {
	private TextView textView;

	@SuppressLint({ "NewApi", "NewApi" })
	public ScrollbarIndicator(Context context) {
		super(context);
		textView = new TextView(context);
		setVisibility(View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	public void linkToScrollBar(ScrollView sv) {
		int indicatorMarginEnd = sv.getIndicatorMarginEnd();
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeParams.setMarginEnd(indicatorMarginEnd);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getTextSize());
		textView.setSingleLine(true);
		textView.setGravity(Gravity.CENTER);
		// Falls back to the photo_time_line drawable when the scroll view supplies no background.
		textView.setBackgroundDrawable(sv.getTextBackground() == null ? getResources().getDrawable(R.drawable.photo_time_line) : sv.getTextBackground());
		
		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(sv.getIndicatorSize().width(), sv.getIndicatorSize().height());
		textLp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		addView(textView, textLp);
		relativeParams.addRule(RelativeLayout.ALIGN_RIGHT, sv.getId());
		ViewGroup vg = (ViewGroup) sv.getParent();
		vg.addView(this, relativeParams);
	}

	public void removeScrollBar(ScrollView sv) {
		ViewGroup vg = (ViewGroup) sv.getParent();
		vg.removeView(this);
	}

	void setText(String value) {
		// Skips setText when the text is unchanged, which spares a text relayout on every scroll
		// step.
		if(!textView.getText().equals(value)){
			textView.setText(value);
		}
	}

	static int getDP(int dp, View view) {
		Resources resources = view.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	void setScroll(float y) {
		// A hidden indicator is not moved.
		if (getVisibility() == View.VISIBLE)
			setY(y);
	}

	@SuppressLint("NewApi")
	void setTextColor(int color) {
		textView.setTextColor(color);
	}
	
	@SuppressLint("NewApi")
	void setTextSize(float size) {
		// The size is in pixels, unlike the 12 dip set at link time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	private int getTextSize(){
		return 12;
	}

}
