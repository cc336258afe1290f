package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

/**
 * Base of the task progress dialogs: the dialog frame with a status text, a progress bar, a
 * percentage label and the cancel buttons (button1 confirms the cancel, button2 declines it).
 * Subclasses find their views in init(), which runs once the frame and the body are in place.
 */
public abstract class AbstractProgressDialog extends Dialogs.LenovoDialog {

	protected Context context;

	public AbstractProgressDialog(Context context) {
		super(context, R.style.Theme_Sync_Dialog);
		this.context = context;
		setCancelable(false);
		init();
	}

	@Override
	protected void initBodyView(Context context) {
		setContentView(R.layout.lenovo_dialog_progress_body);
	}

	protected abstract void init();

	public abstract void setMessage(String message);

	public abstract String getMessage();

	public abstract void changeProgress(int progress, String... arg);

	public abstract void setOnCancelYesClickListener(View.OnClickListener clickListener);

	public abstract void setOnCancelNoClickListener(View.OnClickListener clickListener);

	public abstract void setOnCancelClickListener(View.OnClickListener clickListener);
}
