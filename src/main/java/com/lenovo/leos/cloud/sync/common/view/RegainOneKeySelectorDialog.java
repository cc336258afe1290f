/*
 * The restore variant of OnekeySelectorDialog: it takes its title from the regain_onekey string
 * and reports operation type OPERATION_TYPE_RESTORE, whose value is 2.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class RegainOneKeySelectorDialog extends OnekeySelectorDialog {
	public final static int OPERATION_TYPE_RESTORE=2;

	public RegainOneKeySelectorDialog(Context context, int theme) {
		super(context, theme);
	}

	public RegainOneKeySelectorDialog(Context context) {
		super(context);
	}

	@Override
	protected String getTitleText() {
		return getContext().getResources().getString(R.string.regain_onekey);
	}

	@Override
	protected int getOperationType() {
		return OPERATION_TYPE_RESTORE;
	}
}
