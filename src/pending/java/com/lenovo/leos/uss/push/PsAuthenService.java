package com.lenovo.leos.uss.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PsAuthenService {

	private static String mErrorCode = null;

	/**
	 * Lenovo用户登录状态：未登录
	 */
	public static final int PUSHUSER_OFFLINE = 1;

	/**
	 * Lenovo用户登录状态：已登录
	 */
	public static final int PUSHUSER_ONLINE = 2;

	/**
	 * 根据当前网络连接状态获取用户状态。
	 * 
	 * @param context
	 * 
	 * @return 网络已连接时返回 PUSHUSER_ONLINE，否则返回 PUSHUSER_OFFLINE。
	 * 
	 * @see 关于返回值请参照本类里定义的常量。
	 */
	public static int getStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED)
			return PUSHUSER_ONLINE;
		else
			return PUSHUSER_OFFLINE;
	}

	/**
	 * 申请指定 rid 的 ST 授权鉴证。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * 
	 * @return IDESP 返回的 ST 授权鉴证，如果失败则返回 null 值。
	 */
	public static String getStData(Context context, String rid) {
		String st = PsUserServerToolkit.getStData(context, rid);
		if (st.substring(0, 3).equalsIgnoreCase("USS")) {
			mErrorCode = st.substring(5);
			st = null;
		} else {
			mErrorCode = "";
		}
		return st;
	}

	/**
	 * 申请指定 rid 的 ST 授权鉴证，但不会使用缓存。
	 * 
	 * @param context
	 * @param rid 指定要申请授权的 rid。
	 * @param force 是否不使用缓存。
	 * 
	 * @return IDESP 返回的 ST 授权鉴证，如果失败则返回 null 值。
	 */
	public static String getStData(Context context, String rid, boolean force) {
		String st;
		if (!force)
			st = PsUserServerToolkit.getStData(context, rid);
		else
			st = PsUserServerToolkit.newStData(context, rid);
		if (st.substring(0, 3).equalsIgnoreCase("USS")) {
			mErrorCode = st.substring(5);
			st = null;
		} else {
			mErrorCode = "";
		}
		return st;
	}

	/**
	 * 获取上次操作的错误码。
	 * 
	 * @return 错误码，返回值为 string，请参照 Lenovo Passport 文档。
	 */
	public static String getLastError() {
		return mErrorCode;
	}

}
