/*
 * Message dialog with a finish title and vertically centred text. Its single confirm button is set
 * up with a null listener.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class FinishDialog extends MessageResultDialog{

	public FinishDialog(Context context) {
		this(context, 0);
	}
	
	public FinishDialog(Context context, int theme) {
		super(context, theme);
		
		setTitle(context.getString(R.string.dialog_finish_title));
		setMessageGravity(Gravity.CENTER_VERTICAL);
		
		setPositiveButton(context.getString(R.string.dialog_confirm), null);
	}

	/**
	 * Returns this for chaining and changes nothing when there is no positive button.
	 */
	public FinishDialog setButtonTest(String str) {
		Button button = getConfirmButton();
		if (button != null){
			button.setText(str);
		}
		return this;
	}
	
	public void setMessageGravity(int val) {
		// mText is the message view of the base dialog.
		mText.setGravity(val);
	}
	public Button getConfirmButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}
}
