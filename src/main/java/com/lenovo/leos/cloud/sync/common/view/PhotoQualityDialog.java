/*
 * Builds a single-choice dialog for photo quality with three fixed options, the first one
 * preselected, and labels the dialog's button as a confirm button.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.widget.Button;

import com.lenovo.leos.cloud.sync.R;

public class PhotoQualityDialog extends Dialogs.ListDialog{
	
	private Dialogs.ListDialog.ListItem[] items;

	public PhotoQualityDialog(Context context) {
		this(context, 0);
	}
	
	public PhotoQualityDialog(Context context, int theme) {
		super(context, theme);
		initItems(context);
		setTitle(R.string.sync_setting_photoquality);
		getButton().setText(R.string.exit_dialog_confirm);
	}
	
	/**
	 * The null check lets both the constructor and getListItems call this while the array is built
	 * only once.
	 */
	private void initItems(Context context) {
		if(items == null)
			items = new Dialogs.ListDialog.ListItem[]{
					new Dialogs.ListDialog.ListItem(context.getString(R.string.sync_setting_text3), "-1", true),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.sync_setting_text1), "6", false),
					new Dialogs.ListDialog.ListItem(context.getString(R.string.sync_setting_text2), "10", false)
			};
	}
	@Override
	public ListItem[] getListItems() {
		initItems(getContext());
		return items;
	}
	
	/**
	 * The button with id -1 in the parent dialog is the one given the confirm label in the
	 * constructor.
	 */
	public Button getButton() {
		return getButtonById(-1);
	}
}
