/*
 * Keeps one Handler in a static field, which setHandler replaces; the receive callback has an
 * empty body.
 */
package com.lenovo.lps.sus.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class SUSReceiver extends BroadcastReceiver {
	/**
	 * Static, so one Handler is shared by all receiver instances.
	 */
	private static Handler handler = null;
	
	public static void setHandler(Handler handler) {
		SUSReceiver.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
