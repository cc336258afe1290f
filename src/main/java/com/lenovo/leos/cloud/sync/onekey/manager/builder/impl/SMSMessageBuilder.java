/*
 * SMS message builder; it reuses all base result texts and supplies the SMS module name from
 * resources.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.builder.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class SMSMessageBuilder extends BaseMessageBuilder {

	public SMSMessageBuilder(Context context, int taskType) {
		super(context, taskType);
	}

	@Override
	protected String getModuleName() {
		return context.getString(R.string.onekey_module_sms);
	}

}
