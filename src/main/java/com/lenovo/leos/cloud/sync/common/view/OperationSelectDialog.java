/*
 * Provides a dialog with two buttons, "all" and "change", on top of Dialogs.SelectButtonDialog
 * with theme 0. It looks the buttons up by ids -1 and -2, and its text setters skip a missing
 * button and return the dialog for chaining.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.widget.Button;

/**
 * 选择框：包含俩指定操作的对话框
 *
 */
public class OperationSelectDialog extends Dialogs.SelectButtonDialog {

	public OperationSelectDialog(Context context) {
		super(context, 0);
	}

	/**
	 * 设置“全部”按钮的文字
	 * @return 当前对话框。
	 */
	public OperationSelectDialog setAllButtonText(String text) {
		Button b = getAllButton();
		if (b != null) {
			b.setText(text);
		}
		return this;
	}

	/**
	 * 设置“变更”按钮的文字
	 * @return 当前对话框。
	 */
	public OperationSelectDialog setChangeButtonText(String text) {
		Button b = getChangeButton();
		if (b != null) {
			b.setText(text);
		}
		return this;
	}
	
	/**
	 * 获取“全部”按钮
	 */
	public Button getAllButton() {
		// Returns whatever getButtonById yields for -1; the setters above treat it as possibly
		// null.
		return getButtonById(-1);
	}

	/**
	 * 获取“变更”按钮
	 */
	public Button getChangeButton() {
		return getButtonById(-2);
	}

}
