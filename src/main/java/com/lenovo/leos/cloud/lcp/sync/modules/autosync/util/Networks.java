package com.lenovo.leos.cloud.lcp.sync.modules.autosync.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;

/**
 * Answers what the phone is connected to, and whether that meets a job's network strategy.
 */
public final class Networks {

	private Networks() {
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isWIFI(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Connected over a mobile network slower than 3G. */
	public static boolean is2GNetWork(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected()
				&& isConnectionFastByNetworkStrategy(info.getType(), info.getSubtype()) == NetworkStrategyEnum.NW2G;
	}

	/** Connected, but only over a mobile network. */
	public static boolean justMobileConnection() {
		return UploadRuleUtil.justMobileConnection();
	}

	/**
	 * The tier of the current connection. With no connection (or no connectivity service) this is
	 * WIFI, so a job waiting for a connection is not turned away as being on a slow network.
	 */
	public static NetworkStrategyEnum getNetworkStrategy(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
			return isConnectionFastByNetworkStrategy(info.getType(), info.getSubtype());
		}
		return NetworkStrategyEnum.WIFI;
	}

	/**
	 * Whether the current connection is at least what the strategy asks: NW2G accepts any tier,
	 * NW3G accepts 3G and Wi-Fi, anything else (WIFI or null) Wi-Fi only.
	 */
	public static boolean isConnectionByNetworkStrategy(Context context, NetworkStrategyEnum networkStrategy) {
		NetworkStrategyEnum current = getNetworkStrategy(context);
		if (networkStrategy == NetworkStrategyEnum.NW2G) {
			return current != null;
		} else if (networkStrategy == NetworkStrategyEnum.NW3G) {
			return current == NetworkStrategyEnum.NW3G || current == NetworkStrategyEnum.WIFI;
		}
		return current == NetworkStrategyEnum.WIFI;
	}

	/** Tier of a connection of the given type and mobile subtype. */
	public static NetworkStrategyEnum isConnectionFastByNetworkStrategy(int type, int subType) {
		if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
			return NetworkStrategyEnum.WIFI;
		}
		if (type != ConnectivityManager.TYPE_MOBILE) {
			return NetworkStrategyEnum.NW2G;
		}
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return NetworkStrategyEnum.NW2G;
			default:
				return NetworkStrategyEnum.NW3G;
		}
	}
}
