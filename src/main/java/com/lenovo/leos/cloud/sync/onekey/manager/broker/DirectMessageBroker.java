/*
 * Handles broker events inside the app instead of broadcasting them; the all-finish event stops
 * OnekeyTaskService through an explicit class-based intent.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.broker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.onekey.service.OnekeyTaskService;

public class DirectMessageBroker implements IMessageBroker {

	private Context context;
	
	public DirectMessageBroker(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void sendProgressMessage(Bundle bundle) {
		String key = bundle.getString("moduleKey");
		String message = bundle.getString("message");
		int progress = bundle.getInt("taskProgress",0);
		
	}

	@Override
	public void sendFinishMessage(Bundle bundle) {
		String key = bundle.getString("moduleKey");
		String message = bundle.getString("resultMessage");
		int progress = bundle.getInt("taskProgress",0);
		
	}

	@Override
	public void sendAllFinishMessage(Bundle bundle) {
		// stopService on a service that is not running just returns false, so repeated all-finish
		// events are harmless.
		Intent serviceIntent = new Intent(context, OnekeyTaskService.class);
		context.stopService(serviceIntent);
	}

}
