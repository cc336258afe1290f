/*
 * Shows a success dialog with a confirm and a cancel button. The three-argument constructor then
 * relabels the negative button according to the operation type and, for some operations, the
 * service type. init has to run before any relabelling because it sets both buttons, and the later
 * setNegativeButtonText call overwrites only the label it set.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

public class SingleTaskSuccessDialog extends ConfirmResultDialog{

	protected Activity mActivity;
	
	public SingleTaskSuccessDialog(Activity activity) {
		super(activity,R.style.Theme_Sync_Dialog);
		// Sets the title, the cancelable flag and the default confirm and cancel buttons that the
		// other constructor later adjusts.
		init(activity);
	}
	
	public SingleTaskSuccessDialog(Activity activity,int servieType,int operationType) {
		super(activity,R.style.Theme_Sync_Dialog);
		// This must come before the switch below, because getButtonById and setNegativeButtonText
		// act on the buttons that init creates.
		init(activity);
		// resId stays 0 for any operationType other than 1, 2 or 3, and for type 2 with a service
		// type other than 0, 1, 2 or 6; the button then keeps the label init gave it.
		int resId = 0;
		if(operationType==1){
			resId = R.string.dialog_button_show_cloud;
			if(servieType == 6){
				getButtonById(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
			}		
		}else if(operationType==2){
			switch(servieType){
				case 6:
					resId  = R.string.dialog_button_show_mms;
					break;
				case 1:
					resId = R.string.dialog_button_show_sms;
					break;
				case 0:
					resId = R.string.dialog_button_show_contact;
					break;
				case 2:
					resId = R.string.query_calllog;
					break;
			}
		}else if(operationType==3){
			resId = R.string.dialog_button_show_contact;
		}
		if (resId != 0) setNegativeButtonText(resId);
	} 
	
	public void init(Activity activity){
		mActivity = activity;
		// mText is inherited from the superclass; vertical centring affects only the message body.
		mText.setGravity(Gravity.CENTER_VERTICAL);
		setTitle(mActivity.getString(R.string.regain_dialog_succsee_title));
		setCancelable(true);
		setPositiveButton(mActivity.getString(R.string.dialog_confirm), null);
		setNegativeButton(mActivity.getString(R.string.cancel), null);
	}

}
