/*
 * Counts the apps installed on the device and the app backups stored in the cloud, returning each
 * count as a string. The cloud count needs a service ticket and a network call.
 * queryCloudAppNumber runs it through WeakRunUtil and passes the value to an OnCallback.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;

/**
 * 查询云端、本地应用数量的工具类
 * 如果在子线程中调用，可直接在方法中获取结果。
 * 如果在主线程调用，请调用OnCallBack的回调方法，
 * 请注意业务逻辑。
 */
public class AppUtil {
	/**
	 * 获取本地应用数量
	 */
	public static String doQueryLocalAppNumber(Context context) {
		String s = "";
		try {
			// Returns an empty string if counting fails.
			s = String.valueOf(Devices.getLocalAppCount(context, false));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 查询云端应用数量的回调接口，适合在主线程调用
	 */
	public static synchronized void queryCloudAppNumber(final Context context, final OnCallback callback) {
		// The callback receives null whenever the cloud query fails.
		WeakRunUtil.execute(new Runnable() {

			@Override
			public void run() {
				String number = doQueryCloudAppNumber(context);
				callback.onGetData(number);
			}
		});
	}

	/**
	 * 获取云端应用数量
	 */
	public static String doQueryCloudAppNumber(Context context) {
		// Returns null when there is no ticket, when the server result is non-zero or missing, or
		// when any exception is thrown.
		try {
			String lpsust = getAppUserTicket(context, false);
			if (lpsust != null) {
				AppBackupService service = AppBackupService.getInstance(context);
				HttpResult result = service.getCloudBackupCount();
				if (result != null && result.getResult() == 0) {
					return String.valueOf(result.getCount());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getAppUserTicket(Context context, boolean queryServer) throws STAuthorizationException {
		// Reads the ticket for the same service that RemoteTask uses.
		return Utility.getServiceTicket(context, "contact.cloud.lps.lenovo.com", queryServer);
	}

	public static interface OnCallback {
		/**
		 * 更新数据
		 */
		public void onGetData(Object data);
	}
}
