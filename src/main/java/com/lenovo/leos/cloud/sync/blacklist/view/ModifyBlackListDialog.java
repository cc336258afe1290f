package com.lenovo.leos.cloud.sync.blacklist.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;

/**
 * Layout comes entirely from modify_blacklist_dialog; initBodyView adds nothing.
 */
public class ModifyBlackListDialog extends Dialogs.LenovoDialog {
	
	public ModifyBlackListDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.modify_blacklist_dialog);
	}

	@Override
	protected void initBodyView(Context context) {
	}

}
