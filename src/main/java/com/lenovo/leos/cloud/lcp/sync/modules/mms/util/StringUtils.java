package com.lenovo.leos.cloud.lcp.sync.modules.mms.util;

/**
 * Blank checks for the message fields read from the phone and the server.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** Null or of length 0. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Holds at least one character that is not white space. */
	public static boolean isNotBlank(String s) {
		return s != null && s.trim().length() > 0;
	}
}
