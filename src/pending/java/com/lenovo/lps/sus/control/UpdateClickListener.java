/*
 * Turns a click on any dialog button into a user-requested update event with payload 0, sent to
 * the given handler; which button was pressed is ignored.
 */
package com.lenovo.lps.sus.control;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.lenovo.lps.sus.event.EventCode;

class UpdateClickListener implements DialogInterface.OnClickListener {
	private final Handler handler;

	UpdateClickListener(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		Message msg = new Message();
		// With no handler the click does nothing.
		if (handler != null) {
			msg.what = EventCode.toCode(EventCode.SUS_USER_REQUPDATE_EVENT);
			msg.obj = Integer.valueOf(0);
			handler.sendMessage(msg);
		}
	}
}
