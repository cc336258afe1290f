/*
 * The restore variant of OnekeyProgressDialog, titled with the regain_onekey string resource from
 * the dialog's own context.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class RegainOnekeyProgressDialog extends OnekeyProgressDialog {
	public RegainOnekeyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected String getTitleText() {
		return getContext().getResources().getString(R.string.regain_onekey);
	}
}
