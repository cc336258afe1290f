/*
 * Regain page for apps not yet installed; it reuses all base regain behaviour and only sets its
 * own blank tip, group id and button text.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * 未安装页面.
 * 
 */
public class NotInstallFragment extends BaseRaginFragment {

	@Override
	protected void setBlankTips(TextView textView) {
		textView.setText(R.string.app_not_have_installed_message);// 没有未安装应用

	}

	@Override
	protected int getGroupId() {
		return 5;
	}

	@Override
	protected int getOperationText() {
		return R.string.regain_app_button_text;
	}

}
