/*
 * Runs on the activity's handler and works on the activity's countdown, handler, countdownTask,
 * autoHideDialog and context fields. Each run lowers the count by one. At zero it cancels any
 * pending run and dismisses the dialog; otherwise it writes the count into the dialog's time
 * TextView and reposts itself after 1500 ms.
 */
package com.lenovo.lps.sus.control;

import android.widget.TextView;

import com.lenovo.lps.sus.util.NetUtil;

/**
 * Counts down the auto-hide prompt: dismisses the dialog when the count
 * reaches zero, otherwise shows the remaining count and reposts itself.
 */
class CountdownTimer implements Runnable {
	final SUSNotificationActivity activity;

	CountdownTimer(SUSNotificationActivity notificationActivity) {
		activity = notificationActivity;
	}

	@Override
	public void run() {
		// A count already at zero is not lowered, so that run goes straight to dismissal.
		if (activity.countdown>0) {
			activity.countdown--;
		}
		if (activity.countdown == 0) {
			if (activity.handler != null) {
				activity.handler.removeCallbacks(activity.countdownTask);
			}
			if ((activity.autoHideDialog != null) && (activity.context != null)) {
				if (activity.autoHideDialog != null) {
					activity.autoHideDialog.dismiss();
					// The reset happens only after a dismissal, so the next prompt counts down
					// from 3 again.
					activity.countdown = 3;
				}
			}
		} else {
			String time = activity.countdown.toString();
			if ((time != null) && (time.length() > 0)) {
				if ((activity.autoHideDialog != null) && (activity.context != null)) {
					TextView noticeInfo = (TextView) activity.autoHideDialog
							.findViewById(NetUtil.getResourceId(
									activity.context,
									SUSNotificationActivity.resourcePackage,
									"SUS_NOTIFICATION_AUTOHIDPROMPTINFOTEXTVIEW_TIME"));
					if (noticeInfo != null) {
						noticeInfo.setText(time);
					}
				}
			}
			if ((activity.handler != null) && (activity.countdownTask != null)) {
				// Removing before posting leaves at most one run queued.
				activity.handler.removeCallbacks(activity.countdownTask);
				activity.handler.postDelayed(activity.countdownTask, 1500);
			}
		}
	}
}
