/*
 * Builds a two-tab header bar inside a LinearLayout. initInflater inflates the tab layout, keeps
 * references to both tabs and their underlines, and sets tabCount to 2; onClick and clickTabState
 * check that count before acting. A tap goes through onClick, which maps the view id to position 0
 * or 1 and calls changeTabState, which notifies the registered listener and then restyles the
 * tabs. clickTabState restyles without notifying anyone, so code can set the selection directly.
 * The selected tab shows its underline and the new_style_color list, and the other hides its line
 * and uses v5_text_color_balck.
 */
package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class TopSlidebarV6 extends LinearLayout implements View.OnClickListener {
	private Context context;
	private ViewGroup root;
	private TextView firstTab;
	private TextView secondTab;
	private View firstTabLine;
	private View secondTabLine;
	private RelativeLayout topLeftRelayout;
	private RelativeLayout topRightRelayout;
	private ColorStateList textBlack;
	private ColorStateList textLightBlack;
	private OnSlideBarChangeListener slideBarChangeListener;
	private int tabCount;
	/**
	 * Defaults to true; setClick(false) makes onClick ignore taps while the tabs still look
	 * enabled.
	 */
	private boolean isClick = true;
	/**
	 * Layout inflation calls the (Context, AttributeSet) form, and the context is kept for
	 * inflating the tab layout and reading colors later.
	 */
	public TopSlidebarV6(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setTabtext(CharSequence firstTabtext, CharSequence secondTabText) {
		setTabtext(firstTabtext, secondTabText, null);
	}
	
	/**
	 * Requires initInflater to have run first, since both tab fields stay null until then.
	 */
	public void setTabtext(CharSequence firstTabtext, CharSequence secondTabText, CharSequence thirdTabText){
		firstTab.setText(firstTabtext);
		secondTab.setText(secondTabText);
	}

	public void initInflater(CharSequence firstTabtext, CharSequence secondTabText) {
		initInflater(firstTabtext, secondTabText, null);
	}

	public void initInflater(CharSequence firstTabtext, CharSequence secondTabText, CharSequence thirdTabText) {
		root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.v6_top_tab_bar, null);
		// The inflated root has no parent at inflate time, so it is attached here with
		// wrap-content size.
		addView(root,new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		firstTab = (TextView) root.findViewById(R.id.tab_first);
		firstTab.setText(firstTabtext);
		secondTab = (TextView) root.findViewById(R.id.tab_second);
		secondTab.setText(secondTabText);
		
		// A nonzero count is what lets onClick and clickTabState act; before this call both return
		// at once.
		tabCount = 2;
		firstTab.setOnClickListener(this);
		secondTab.setOnClickListener(this);
		firstTabLine = root.findViewById(R.id.tab_first_line);
		secondTabLine = root.findViewById(R.id.tab_second_line);
	    topLeftRelayout = (RelativeLayout) root.findViewById(R.id.top_left_relative);
	    topRightRelayout = (RelativeLayout) root.findViewById(R.id.top_right_relative);
	}
	
	/**
	 * Unlike setClick, this disables the TextViews themselves, so the views stop taking clicks.
	 */
	public void enableClick(boolean enabledClick){
		secondTab.setEnabled(enabledClick);
		firstTab.setEnabled(enabledClick);
	}

	public void setClick(boolean click){
		isClick = click;
	}
	@Override
	public void onClick(View view) {
		if(!isClick || tabCount == 0 ){
			return ;
		}
		switch (view.getId()) {
		case R.id.tab_first:
		case R.id.top_left_relative:
			changeTabState(0);
			break;
		case R.id.tab_second:
		case R.id.top_right_relative:
			changeTabState(1);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Selects a tab from code without calling the listener and ignores isClick; positions other
	 * than 0 or 1 change nothing.
	 */
	public void clickTabState(int position){
		if(tabCount == 0){
			return ;
		}
		doSetTabTextState(position);
	}
	
	private void doSetTabTextState(int position){
		// The color lists are looked up again on each call rather than cached at setup.
		textBlack = context.getResources().getColorStateList(R.color.v5_text_color_balck);
	    textLightBlack = context.getResources().getColorStateList(R.color.new_style_color);
		switch (position) {
		case 0:
			firstTab.setTextColor(textLightBlack);
			secondTab.setTextColor(textBlack);
			firstTabLine.setVisibility(View.VISIBLE);
			// GONE rather than INVISIBLE, so the unselected underline takes no space.
			secondTabLine.setVisibility(View.GONE);
			break;
		case 1:
			firstTab.setTextColor(textBlack);
			secondTab.setTextColor(textLightBlack);
			firstTabLine.setVisibility(View.GONE);
			secondTabLine.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void changeTabState(int position){
		// The listener is told before the restyle and is called without a check, so it must be set
		// before any tab is selected this way.
		slideBarChangeListener.onSlideBarChanged(position);
		doSetTabTextState(position);
	}

	public void setOnSlideBarChangeListener(OnSlideBarChangeListener onSlideBarChangeListener) {
		slideBarChangeListener = onSlideBarChangeListener;
	}
	
	public interface OnSlideBarChangeListener {
		public void onSlideBarChanged(int paramInt);
	}
	
	/**
	 * Lets a scroll to a tab follow the same path as a click, notifying the listener and
	 * restyling.
	 */
	private class TimeScrollToTabListener implements ScrollerLine.OnScrollToTabListener {
		  private TimeScrollToTabListener() {
		  }

		  @Override
		  public  void doAction(int index) {
			  changeTabState(index);
		  }
		}
}
