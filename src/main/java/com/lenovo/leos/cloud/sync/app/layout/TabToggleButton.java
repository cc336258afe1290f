/*
 * The same segmented control of two or three child buttons, with a different order of steps and a
 * different index mapping. Clicks reach the outer listener before the selection switches, and the
 * switch is skipped if the listener disabled the control in the meantime. setButtonSelected maps
 * 0, 1, 2 to left, right, middle, while setButtonSelectedV2 maps them to left, middle, right.
 * Button text is only changed from the main thread.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.UI;

public class TabToggleButton extends LinearLayout implements
		View.OnClickListener {
	private Button btnLeft;
	private Button btnRight;
	private Button btnMiddle;

	/**
	 * The outer listener, stored by the overridden setOnClickListener and called only for child
	 * button clicks.
	 */
	private OnClickListener mListener;

	/**
	 * Id of the selected button, set by switchButton and by onClick. A click on the same id skips
	 * switching but still reaches the listener.
	 */
	private int currentId;

	public TabToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabToggleButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnLeft = (Button) findViewById(R.id.tab_toggle_left);
		btnRight = (Button) findViewById(R.id.tab_toggle_right);
		btnMiddle = (Button) findViewById(R.id.tab_toggle_middle);

		try {
			btnLeft.setOnClickListener(this);
			btnRight.setOnClickListener(this);
			if (btnMiddle != null)
				btnMiddle.setOnClickListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		mListener = l;
	}

	/**
	 * The listener runs first and sees the buttons in their old states. isEnabled is checked again
	 * afterwards because the listener may disable the control; in that case the buttons do not
	 * switch, but currentId still records the clicked id.
	 */
	public void onClick(View v) {
		if (isEnabled()) {
			if (mListener != null) {
				mListener.onClick(v);
			}
			if (currentId != v.getId()) {
				if (isEnabled()) {
					switchButton(v);
				}
			}
			currentId = v.getId();
		}
	}

	public void setButtonSelected(int id) {
		switch (id) {
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			switchButton(btnRight);
			break;
		// Index 2 is ignored when the layout has no middle button, so the current selection stays.
		case 2:
			if (btnMiddle != null)
				switchButton(btnMiddle);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike setButtonSelected, index 1 here passes btnMiddle even when it is null, which leaves
	 * left and right both enabled.
	 */
	public void setButtonSelectedV2(int id) {
		switch (id) {
		case 0:
			switchButton(btnLeft);
			break;
		case 1:
			switchButton(btnMiddle);
			break;
		case 2:
			switchButton(btnRight);
			break;
		default:
			break;
		}
	}
	
	public void updateButtonText(final String left, final String right) {
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			btnRight.setText(right);
		}
	}
	
	/**
	 * Needs a middle button in the layout, since btnMiddle is used without a null check; off the
	 * main thread nothing changes.
	 */
	public void setButtonText(final String left, final String midlle, final String right) {
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			btnRight.setText(right);
			btnMiddle.setText(midlle);
		}
	}

	/**
	 * Example: with three buttons, switchButton(btnRight) falls to the last branch. Right becomes
	 * disabled with white text, and left and middle become enabled in the top-bar color.
	 */
	protected void switchButton(View v) {
		Resources resource = getResources();
		currentId = v != null ? v.getId() : View.NO_ID;
		if (btnLeft == v){
			btnLeft.setEnabled(false);
			btnLeft.setTextColor(resource.getColor(R.color.white));
			btnRight.setEnabled(true);
			btnRight.setTextColor(resource.getColor(R.color.top_bar_font));
			if (btnMiddle != null){
				btnMiddle.setEnabled(true);
				btnMiddle.setTextColor(resource.getColor(R.color.top_bar_font));
			}
		}else if(btnMiddle == v) {
			if (btnMiddle != null){
				btnMiddle.setEnabled(false);
				btnMiddle.setTextColor(resource.getColor(R.color.white));
			}
			btnRight.setEnabled(true);
			btnRight.setTextColor(resource.getColor(R.color.top_bar_font));
			btnLeft.setEnabled(true);
			btnLeft.setTextColor(resource.getColor(R.color.top_bar_font));
		}else {
			btnLeft.setEnabled(true);
			btnLeft.setTextColor(resource.getColor(R.color.top_bar_font));
			if (btnMiddle != null){
				btnMiddle.setEnabled(true);
				btnMiddle.setTextColor(resource.getColor(R.color.top_bar_font));
			}
			btnRight.setEnabled(false);
			btnRight.setTextColor(resource.getColor(R.color.white));
		}
	}
}
