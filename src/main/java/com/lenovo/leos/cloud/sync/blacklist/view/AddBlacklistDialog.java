/*
 * Offers two ways to add a blacklist entry, picking from messages or typing a number; each row
 * opens its screen and closes the dialog.
 */
package com.lenovo.leos.cloud.sync.blacklist.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TableRow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.blacklist.activity.BlackHandInputActivity;
import com.lenovo.leos.cloud.sync.blacklist.activity.BlackListActivity;
import com.lenovo.leos.cloud.sync.blacklist.activity.BlackSmsSelectActivity;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;

public class AddBlacklistDialog extends Dialogs.LenovoDialog {

	private TableRow addFromSmsRow;
	private TableRow addByHandRow;
	
	private Activity context;
	
	public AddBlacklistDialog(Activity context, int theme) {
		super(context, theme);
		setContentView(R.layout.add_blacklist_dialog);
		this.context = context;
		
		addFromSmsRow = (TableRow)findViewById(R.id.add_from_sms_row);
		addByHandRow = (TableRow)findViewById(R.id.add_by_hand_row);
		
		addFromSmsRow.setOnClickListener(onRowClickListener);
		addByHandRow.setOnClickListener(onRowClickListener);
		
		setTitle(R.string.add_blacklist);
	}

	/**
	 * Both rows start their activity for result with the same request code, REQUEST_ADD_BLACKLIST,
	 * so the calling activity sees both outcomes under one code.
	 */
	private View.OnClickListener onRowClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int clickId = v.getId();
			if(clickId == R.id.add_from_sms_row) {
				context.startActivityForResult(new Intent(context, BlackSmsSelectActivity.class), BlackListActivity.REQUEST_ADD_BLACKLIST);
				// Dismissed after launching, so the dialog is already gone when the result comes
				// back.
				dismiss();
			}else if(clickId == R.id.add_by_hand_row) {
				context.startActivityForResult(new Intent(context, BlackHandInputActivity.class), BlackListActivity.REQUEST_ADD_BLACKLIST);
				dismiss();
			}
		}
	};

	/**
	 * Left empty because the body comes from the layout set in the constructor.
	 */
	@Override
	protected void initBodyView(Context context) {
	}

}
