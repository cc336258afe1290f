/*
 * Shows a single-choice list dialog for picking the default download location. The list's only
 * entry is the wrapped storage string from BackupLocationHelper. initBodyView overrides the base
 * dialog's body hook to build the list, set the title and relabel the positive button.
 * reSetAdapter later rebuilds the adapter so the entry reflects the current storage value.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;

import java.util.ArrayList;
import java.util.List;

public class DownLocalDialog extends Dialogs.LenovoDialog {
	/**
	 * Assigned only in initBodyView, so reSetAdapter must not run before the body has been built.
	 */
	ListView mList;
	Context context;

	public DownLocalDialog(Context context) {
		super(context, 0);
		this.context = context;
	}

	public Button getButton() {
		return getButtonById(DialogInterface.BUTTON_POSITIVE);
	}

	public void reSetAdapter() {
		mList.setAdapter(createAdapter(context));
	}

	@Override
	protected void initBodyView(Context context) {
		setContentView(R.layout.lenovo_dialog_list);
		mList = (ListView) mBody.findViewById(R.id.lenovo_dialog_list_id);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A zero cache colour hint makes the list's scrolling cache transparent, so the dialog
		// background is not painted over while the list scrolls.
		mList.setCacheColorHint(0);
		mList.setAdapter(createAdapter(context));
		setTitle(R.string.setting_default_download_location);
		getButton().setText(R.string.exit_dialog_confirm);
	}

	private ListAdapter createAdapter(Context context) {
		List<String> messages = new ArrayList<String>();
		// The list holds exactly one entry, so the adapter only ever has position 0.
		messages.add(BackupLocationHelper.getWrappedStorage(context));
		return new ListSelectAdapter(context, messages);
	}

	class ListSelectAdapter extends ArrayAdapter<String> {

		public ListSelectAdapter(Context context, List<String> objects) {
			super(context, R.layout.list_item_single_not_checkbox,
					R.id.lenovo_dialog_list_item_text, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The row id is set to its position and the tag to its text, so a click handler can
			// read either from the row view; with one entry the id is 0.
			view.setId(position);
			String item = getItem(position);
			if (item != null)
				view.setTag(item);
			return view;
		}
	}
}
