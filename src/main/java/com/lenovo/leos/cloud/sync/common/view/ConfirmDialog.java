/*
 * Shows a message dialog that cannot be dismissed by back or by touching outside. Its content
 * comes from confirm_dialog_layout, with the message set by resource id or by string. Button
 * labels are set with null listeners. The button getters call create first, so they return built
 * buttons even before show.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class ConfirmDialog extends CustomDialog{
	LinearLayout rootView;
	TextView confirmText;
	public ConfirmDialog(Context context) {
		super(context,false,null);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		rootView = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.confirm_dialog_layout, null);
		confirmText = (TextView)rootView.findViewById(R.id.dialog_msg);
		setView(rootView);
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	public void setConfirmText(int id) {
		confirmText.setText(id);
	}

	public void setConfirmText(String content) {
		confirmText.setText(content);
	}

	public void setConfirmButtonText(String text) {
		setPositiveButton(text, null);
		// When the base dialog already holds the button view, its label is written to it at once
		// as well.
		if (mButtonPositive != null) {
			mButtonPositive.setText(text);
		}
	}

	public void setCancelButtonText(String text) {
		setNegativeButton(text, null);
		if (mButtonNegative != null) {
			mButtonNegative.setText(text);
		}
	}

	/** The buttons are made with the dialog's views, so this builds them first if need be. */
	public Button getConfirmButton() {
		create();
		return getButton(BUTTON_POSITIVE);
	}

	public Button getCancelButton() {
		create();
		return getButton(BUTTON_NEGATIVE);
	}
	
	/**
	 * Both of these always return true.
	 */
	public Boolean isAllowBackgroundData() {
		return true;	
	}

	public boolean isChecked() {
		return true;
	}
	
}
