/*
 * Turns one-key task events into app-wide broadcasts, one action per event kind, each carrying the
 * event bundle as extras so receivers read the same keys.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.broker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BroadcastMessageBroker implements IMessageBroker {

	private Context context;
	
	public BroadcastMessageBroker(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void sendProgressMessage(Bundle bundle) {
		Intent progressIntent = new Intent("com.lenovo.leos.cloud.sync.broadcast.TASK_PROGRESS");
		sendBroadcast(bundle, progressIntent);
	}

	@Override
	public void sendFinishMessage(Bundle bundle) {
		Intent progressIntent = new Intent("com.lenovo.leos.cloud.sync.broadcast.TASK_FINISH");
		sendBroadcast(bundle, progressIntent);
	}

	@Override
	public void sendAllFinishMessage(Bundle bundle) {
		Intent progressIntent = new Intent("com.lenovo.leos.cloud.sync.broadcast.TASK_ALL_FINISH");
		sendBroadcast(bundle, progressIntent);
	}
	
	/**
	 * putExtras copies the bundle's entries into the intent, so later changes to the bundle do not
	 * reach the sent broadcast.
	 */
	private void sendBroadcast(Bundle bundle, Intent progressIntent) {
		progressIntent.putExtras(bundle);
		context.sendBroadcast(progressIntent);
	}

}
