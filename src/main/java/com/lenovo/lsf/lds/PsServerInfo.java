package com.lenovo.lsf.lds;

import android.content.Context;

/**
 * Server address of a service id, from the LDS lookup (ServerAddressManager): the first address,
 * or null when the lookup and the built-in defaults have none.
 */
public class PsServerInfo {

	public static String queryServerUrl(Context context, String sid) {
		return ServerAddressManager.getServerAddress(context, sid);
	}
}
