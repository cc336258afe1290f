/*
 * Cancelable dialog saying the network is not connected. It offers one button to open network
 * settings and one to cancel, and it acts as the click listener for both.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;

public class NetworkTipDialog extends MessageResultDialog implements
		android.content.DialogInterface.OnClickListener {
	private Context context;

	public NetworkTipDialog(Context context) {
		super(context, 0);
		this.context = context;
		setTitle(R.string.net_title);
		setMessage(R.string.net_not_connect);
		setCancelable(true);
		setPositiveButton(R.string.netsetting, this);
		setNegativeButton(R.string.cancel, this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The negative button cancels, which fires any cancel listener. Any other button opens
		// network settings and then dismisses.
		if (which == DialogInterface.BUTTON_NEGATIVE) {
			dialog.cancel();
		} else {
			Networks.opentNetworkSettingActivity(context);
			dialog.dismiss();
		}
	}

	@Override
	protected int getLayoutId() {
		// Gives the base dialog the confirm-style layout.
		return R.layout.lenovo_dialog_confirm;
	}
}
