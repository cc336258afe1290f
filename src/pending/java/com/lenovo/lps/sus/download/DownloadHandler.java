/*
 * Forwards download messages to the listener's callback. Code 1 reports progress, code 2 clears
 * the notification and passes the message on for install, and code 3 reports the result.
 * Notification changes happen only when notifications are enabled and the device is neither silent
 * nor in background mode.
 */
package com.lenovo.lps.sus.download;

import android.os.Handler;
import android.os.Message;

import com.lenovo.lps.sus.control.DeviceState;
import com.lenovo.lps.sus.util.Logger;
import com.lenovo.lps.sus.util.NetUtil;

class DownloadHandler extends Handler {
	final DownloadListener3 listener;

	DownloadHandler(DownloadListener3 downloadListener) {
		listener = downloadListener;
	}

	@Override
	public void handleMessage(Message message) {
		if (message == null) {
			return;
		}
		switch (message.what) {
		case 1:
			int progress = ((Integer) message.getData().getInt("progress"))
					.intValue();
			Long filesize = message.getData().getLong("filesize");
			Long downloadsize = message.getData().getLong("downloadsize");
			String downloadType = message.getData().getString("downloadType");
			// Sizes are made non-negative and the downloaded size is capped at the total, so a
			// filesize of 1000 with a downloadsize of 1200 reaches onProgress as 1000 and 1000.
			if (filesize.longValue() < 0L)
				filesize = Long.valueOf(0L);
			if (downloadsize.longValue() < 0L)
				downloadsize = Long.valueOf(0L);
			if (downloadsize.longValue() > filesize.longValue()) {
				downloadsize = filesize;
			}
			if ((listener.callback != null) && (!NetUtil.isNotificationDisabled())
					&& (!DeviceState.isSilentMode()) && (!DeviceState.isBackgroundMode())) {
				Logger.log("SUS", "notifyUpdate");
				listener.callback.notifyUpdate(progress);
			}
			// Progress is reported even when the notification is suppressed.
			if (listener.callback != null) {
				listener.callback.onProgress(listener.downloadItem, progress, filesize
						.longValue(), downloadsize.longValue(),
						downloadType);
			}
			break;
		case 2:
			if ((listener.callback != null) && (!NetUtil.isNotificationDisabled())
					&& (!DeviceState.isSilentMode()) && (!DeviceState.isBackgroundMode())) {
				listener.callback.clearNotification();
			}
			if ((listener.callback != null) && (message != null)) {
				Logger.log("SUS", "installNotification");
				listener.callback.installNotification(message);
			}
			break;
		case 3:
			// obj must hold a Boolean, or the cast fails.
			boolean needRetry = ((Boolean) message.obj).booleanValue();
			if (listener.callback != null)
				listener.callback.onDownloadResult(needRetry);
			break;
		}
	}
}
