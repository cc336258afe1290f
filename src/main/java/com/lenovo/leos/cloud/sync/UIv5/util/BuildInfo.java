/*
 * Holds process-wide build flags: a preload type set through setPreloadType and compared with the
 * ZUI (10) and Moto (20) codes, a package-name check for the cloud service app, and a fixed false
 * for overseas.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public final class BuildInfo {
	
	public static final int PRELOAD_TYPE_DEFAULT = 0;
	private static final int PRELOAD_TYPE_ZUI = 10;
	private static final int PRELOAD_TYPE_MOTO = 20;
	
	/**
	 * Stays 0 until setPreloadType is called, so both preload checks return false by default.
	 */
	private static int preloadType = PRELOAD_TYPE_DEFAULT;
	
	private BuildInfo() {
	}

	public static void setPreloadType(int preloadType) {
		BuildInfo.preloadType = preloadType;
	}

	public static boolean isZuiPreload() {
		return preloadType == PRELOAD_TYPE_ZUI;
	}

	public static boolean isMotoPreload() {
		return preloadType == PRELOAD_TYPE_MOTO;
	}

	public static boolean isCloudService() {
		return "com.syteza.cloudservice".equals(ContextUtil.getContext().getPackageName());
	}

	public static boolean isOverSeas() {
		return false;
	}
}
