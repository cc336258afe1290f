/*
 * Provides a titled single-choice dialog with two period items whose values are "6" and "10", and
 * the second is ticked by default. initBackupup ticks the item matching a stored period, and
 * getBackupPeriod parses the chosen value back to an int.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class PhotoBackupDialog extends Dialogs.ListDialog {
	private ListItem[] listItems;
	public PhotoBackupDialog(Context context) {
		this(context, 0);
	}

	public PhotoBackupDialog(Context context, int theme) {
		super(context, theme);
		initItems(context);
		setTitle(R.string.sync_setting_autophotobackup);
		Button b = getButton();
		b.setText(R.string.exit_dialog_confirm);
		
	}
	
	@Override
	public ListItem[] getListItems() {
		// Builds the items if needed, so they are returned even when this runs before the
		// constructor's own initItems call.
		initItems(getContext());
		return listItems;
	}
	
	private void initItems(Context context) {
		// Builds the items only once, so later calls keep the same array.
		if (listItems == null) {
			listItems = new ListItem[] {
					new ListItem(getContext().getString(R.string.sync_setting_text1), "6", false),
					new ListItem(getContext().getString(R.string.sync_setting_text2), "10", true) };
		}
	}
	/**
	 * 初始化默认选择项
	 * @param period 传入时间段
	 */
	public void initBackupup(int period) {
		// Ticks each item whose value equals the period's text, e.g. period 6 matches "6"; a
		// period matching no value leaves every item unticked.
		String p = Integer.toString(period);
		for (ListItem i : mListItems) {
			i.setChecked(TextUtils.equals(i.getValue(), p));
		}
	}

	/**
	 * 获取选中时的备份时间段
	 * @return 备份时间段，-1表示未选择
	 */
	public int getBackupPeriod() {
		ListItem item = getSelected();
		// A selected "10" yields 10; with no selection the result is -1.
		return item != null ? Integer.valueOf(item.getValue()) : -1;
	}

	public Button getButton() {
		return getButtonById(-1);
	}
	
}
