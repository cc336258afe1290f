package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.OnekeyActivity2;

/**
 * Lets the user pick what one key backs up or restores: contacts, messages and call log, all
 * checked at first. The confirm button hands the choice to the OnCheckClickListener; cancel
 * closes the dialog.
 */
public class OnekeySelectorDialog extends Dialogs.ListDialog {

	/**
	 * Operation types read by OnekeyProgressView.initTitle.
	 */
	public static final int OPERATION_TYPE_BACKUP = 1;
	public static final int OPERATION_TYPE_REGAIN = 2;

	/** Gets one flag per item: 0 contacts, 1 messages, 2 call log. */
	public interface OnCheckClickListener {
		void onCheckClick(boolean[] hasCheckeds);
	}

	private int operationType = OPERATION_TYPE_BACKUP;
	private OnCheckClickListener checkClickListener;

	public OnekeySelectorDialog(Context context) {
		this(context, 0);
	}

	public OnekeySelectorDialog(Context context, int theme) {
		super(context, theme);
		getList().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		operationType = getOperationType();
		String title = getTitleText();
		if (title != null) {
			setTitle(title);
		}
		setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (checkClickListener != null) {
					checkClickListener.onCheckClick(getCheckeds());
				} else {
					dialog.dismiss();
				}
			}
		});
		setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/** The title; the backup and restore selectors give their own. */
	protected String getTitleText() {
		return null;
	}

	protected int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public void setTitleText(String title) {
		setTitle(title);
	}

	public void setOnButtonClickListener(OnCheckClickListener listener) {
		this.checkClickListener = listener;
	}

	/** Runs while the list is built, so it uses no field of this class. */
	@Override
	public ListItem[] getListItems() {
		Context context = getContext();
		return new ListItem[] {
				new ListItem(context.getString(R.string.contact_text), OnekeyActivity2.TASK_TYPE_CONTACT, true),
				new ListItem(context.getString(R.string.sms_text), OnekeyActivity2.TASK_TYPE_SMS, true),
				new ListItem(context.getString(R.string.calllog_text), OnekeyActivity2.TASK_TYPE_CALLLOG, true) };
	}

	/** Every item is checked again, as on the first show. */
	@Override
	public void resetItemData() {
		if (mListItems == null) {
			return;
		}
		ListView list = getList();
		for (int i = 0; i < mListItems.length; i++) {
			mListItems[i].setChecked(true);
			list.setItemChecked(i, true);
		}
		((ListSelectAdapter) list.getAdapter()).notifyDataSetChanged();
	}

	public boolean[] getCheckeds() {
		boolean[] checkeds = new boolean[mListItems == null ? 0 : mListItems.length];
		for (int i = 0; i < checkeds.length; i++) {
			checkeds[i] = mListItems[i].isChecked();
		}
		return checkeds;
	}
}
