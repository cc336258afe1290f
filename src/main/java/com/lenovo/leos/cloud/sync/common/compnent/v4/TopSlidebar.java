/*
 * A two- or three-tab header with a ScrollerLine indicator. initInflater builds the tabs and fixes
 * tabCount. A tab click asks the indicator to snap to that tab, and the indicator reports back
 * through TimeScrollToTabListener. That listener forwards the index to the registered
 * OnSlideBarChangeListener and recolors the tabs. clickTabState moves the indicator and recolors
 * the tabs itself.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class TopSlidebar extends LinearLayout implements View.OnClickListener {

	private Context context;
	private TextView firstTab;
	private TextView secondTab;
	private TextView thirdTab;
	private ScrollerLine scrollLine;
	private ViewGroup root;
	/**
	 * Stays 0 until initInflater runs, and onClick and clickTabState check for that before
	 * touching the indicator; after that it is 2 or 3.
	 */
	private int tabCount;
	private OnSlideBarChangeListener slideBarChangeListener;
	private ColorStateList textBlack;
	private ColorStateList textLightBlack;
	
	/**
	 * Set through setClick; when false, onClick ignores tab taps even though the tabs stay
	 * enabled.
	 */
	private boolean isClick = true;

	public TopSlidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void setTabtext(CharSequence firstStr, CharSequence secondStr) {
		setTabtext(firstStr, secondStr, null);
	}
	
	public void setTabtext(CharSequence firstStr, CharSequence secondStr, CharSequence thirdStr) {
		firstTab.setText(firstStr);
		secondTab.setText(secondStr);
		// An empty or null third text leaves the third tab's current text in place.
		if (!TextUtils.isEmpty(thirdStr))
			thirdTab.setText(thirdStr);
	}
	
	public void setThirdTabtext(CharSequence thirdStr) {
		thirdTab.setText(thirdStr);
	}
	
	public void initInflater(CharSequence firstStr, CharSequence secondStr) {
		initInflater(firstStr, secondStr, null);
	}
	
	public void initInflater(CharSequence firstStr, CharSequence secondStr, CharSequence thirdStr) {
		root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.v4_top_tab_bar, null);
		this.addView(root, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		scrollLine = (ScrollerLine) root.findViewById(R.id.scrollLine);
		// The indicator calls this back with a tab index, which then drives changeTabState.
		scrollLine.setOnScrollToTabListener(new TimeScrollToTabListener());
		
		firstTab = (TextView) root.findViewById(R.id.tab_first);
		firstTab.setText(firstStr);
		secondTab = (TextView) root.findViewById(R.id.tab_second);
		secondTab.setText(secondStr);
		thirdTab = (TextView) root.findViewById(R.id.tab_third);
		// Empty or null third text means a two-tab bar, so the third tab and its scroll_third view
		// are hidden.
		if (TextUtils.isEmpty(thirdStr)) {
			tabCount = 2;
			thirdTab.setVisibility(View.GONE);
			root.findViewById(R.id.scroll_third).setVisibility(View.GONE);
		} else {
			tabCount = 3;
			root.findViewById(R.id.scroll_third).setVisibility(View.VISIBLE);
			thirdTab.setVisibility(View.VISIBLE);
			thirdTab.setText(thirdStr);
		}
		firstTab.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		thirdTab.setOnClickListener(this);
		
	}
	
	public void enableClick(boolean enable) {
		thirdTab.setEnabled(enable);
		secondTab.setEnabled(enable);
		firstTab.setEnabled(enable);
	}
	
	public void setClick(boolean click) {
		isClick = click;
	}
	
	@Override
	public void onClick(View v) {
		if (!isClick || tabCount == 0)
			return;
		switch (v.getId()) {
		case R.id.tab_first:
			// The modulo keeps the index below tabCount; for example, with three tabs the second
			// tab snaps to offset 1.
			scrollLine.snapToScreenOffset(tabCount, 0 % tabCount);
			break;
		case R.id.tab_second:
			scrollLine.snapToScreenOffset(tabCount, 1 % tabCount);
			break;
		case R.id.tab_third:
			scrollLine.snapToScreenOffset(tabCount, 2 % tabCount);
			break;
		default:
			break;
		}
	}
	
	public void clickTabState(int index){
		if (tabCount == 0)
			return;
		// With tabCount 3, index 1 snaps to offset 1 and makes the second tab black.
		scrollLine.snapToScreenOffset(tabCount, index % tabCount);
		doSetTabTextState(index);
	}
	
	private void doSetTabTextState(int pos) {
		// Color lists are reloaded on every call; the fields only hold the latest ones.
		textBlack = context.getResources().getColorStateList(R.color.v4_black);
		textLightBlack = context.getResources().getColorStateList(R.color.v4_black_60);
		// The selected tab gets the v4_black list and the others the v4_black_60 list; positions
		// outside 0 to 2 change no colors.
		switch (pos) {
		case 0:
			firstTab.setTextColor(textBlack);
			secondTab.setTextColor(textLightBlack);
			thirdTab.setTextColor(textLightBlack);
			break;
		case 1:
			firstTab.setTextColor(textLightBlack);
			secondTab.setTextColor(textBlack);
			thirdTab.setTextColor(textLightBlack);
			break;
		case 2:
			firstTab.setTextColor(textLightBlack);
			secondTab.setTextColor(textLightBlack);
			thirdTab.setTextColor(textBlack);
			break;
		}
	}
	
	private void changeTabState(int pos) {
		// The listener runs before the recolor. It must be registered before the indicator reports
		// a tab, since it is used without a null check.
		slideBarChangeListener.onSlideBarChanged(pos);
		doSetTabTextState(pos);
	}
	
	public void setOnSlideBarChangeListener(OnSlideBarChangeListener slideBarChangeListener) {
		this.slideBarChangeListener = slideBarChangeListener;
	}
	
	public interface OnSlideBarChangeListener {
		public void onSlideBarChanged(int pos);
	}
	
	private class TimeScrollToTabListener implements ScrollerLine.OnScrollToTabListener{
		@Override
		public void doAction(int tabIndex) {
			changeTabState(tabIndex);
		}
	}

	public void clearPosition() {
		// Passes 0 to the indicator; tab colors and the listener are left as they are.
		scrollLine.setDefaultScreen(0);
	}
}
