/*
 * A segmented tab control built from two or three child buttons found after inflation. The
 * selected button is disabled with white text, and the others are enabled with the top-bar color.
 * Child clicks come to this class, which switches the selection and then forwards the click to one
 * outer listener stored through the overridden setOnClickListener. currentId records the selected
 * button's id, so a repeat click does not switch again. setButtonSelected picks by index: 0 left,
 * 1 middle, 2 right.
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

public class TabToggleBackupButton extends LinearLayout implements
		View.OnClickListener {
	private Button btnLeft;
	private Button btnRight;
	private Button btnMiddle;

	/**
	 * setOnClickListener stores the outer listener here rather than registering it on the layout,
	 * so it only receives clicks relayed from the child buttons.
	 */
	private OnClickListener mListener;

	private int currentId;

	public TabToggleBackupButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabToggleBackupButton(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		btnLeft = (Button) findViewById(R.id.tab_toggle_left);
		btnRight = (Button) findViewById(R.id.tab_toggle_right);
		btnMiddle = (Button) findViewById(R.id.tab_toggle_middle);

		// The middle button is optional, and a layout without it still gets left and right wired;
		// any exception here is only printed.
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
	 * Ignored while the whole control is disabled. The selection switches before the listener
	 * runs, so the listener sees the new button states.
	 */
	public void onClick(View v) {
		if (isEnabled()) {
			if (currentId != v.getId()) {
				switchButton(v);
			}
			if (mListener != null) {
				mListener.onClick(v);
			}
			currentId = v.getId();
		}
	}

	/**
	 * Index 1 with no middle button passes null to switchButton. That takes the middle branch
	 * because btnMiddle == null, leaves left and right both enabled, and sets currentId to NO_ID,
	 * so no button appears selected.
	 */
	public void setButtonSelected(int id) {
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
	
	/**
	 * Off the main thread the call does nothing, and it never touches the middle button's text.
	 */
	public void updateButtonText(final String left, final String right) {
		if (UI.inMainThread()) {
			btnLeft.setText(left);
			btnRight.setText(right);
		}
	}

	/**
	 * Any view that is neither the left nor the middle button selects the right button, including
	 * null when a middle button exists.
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
