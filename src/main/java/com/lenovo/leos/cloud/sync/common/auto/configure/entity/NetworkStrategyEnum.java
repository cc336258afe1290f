/*
 * Maps numeric network strategy codes (1, 2, 3) to constants. getEnum treats null or 0 as 3, so
 * getEnum(0) gives WIFI, while an unmatched code such as 5 gives null.
 */
package com.lenovo.leos.cloud.sync.common.auto.configure.entity;

/**
 * 
 * 网络策略枚举类
 *
 */
public enum NetworkStrategyEnum {
	NW2G(1), NW3G(2), WIFI(3);

	private NetworkStrategyEnum(Integer networkStrategy) {
		this.networkStrategy = networkStrategy;
	}

	private Integer networkStrategy;

	public static NetworkStrategyEnum getEnum(Integer networkStrategy) {
		// 未指定时默认使用 WIFI 策略
		if (networkStrategy == null||networkStrategy==0) {
			networkStrategy = 3;
		}
		for (NetworkStrategyEnum nse : values()) {
			if (nse.getNetworkStrategy() != null && (nse.getNetworkStrategy().equals(networkStrategy))) {
				return nse;
			}
		}
		return null;
	}

	public Integer getNetworkStrategy() {
		return networkStrategy;
	}

	/**
	 * Changes the code on the shared constant, so later getEnum lookups match the new value.
	 */
	public void setNetworkStrategy(Integer networkStrategy) {
		this.networkStrategy = networkStrategy;
	}
}
