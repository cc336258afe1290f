package com.lenovo.leos.cloud.lcp.sync.modules.autosync.util;

/**
 * Lowest network a job may run on: 2G or better, 3G or better, or Wi-Fi only. The codes are the
 * ones the server's auto-sync configuration sends.
 */
public enum NetworkStrategyEnum {
	NW2G(1), NW3G(2), WIFI(3);

	private final int networkStrategy;

	NetworkStrategyEnum(int networkStrategy) {
		this.networkStrategy = networkStrategy;
	}

	/**
	 * Maps a stored code to its constant. Null or 0 (not configured) means Wi-Fi only; an unknown
	 * code gives null.
	 */
	public static NetworkStrategyEnum getEnum(Integer networkStrategy) {
		int code = (networkStrategy == null || networkStrategy == 0) ? WIFI.networkStrategy : networkStrategy;
		for (NetworkStrategyEnum nse : values()) {
			if (nse.networkStrategy == code) {
				return nse;
			}
		}
		return null;
	}
}
