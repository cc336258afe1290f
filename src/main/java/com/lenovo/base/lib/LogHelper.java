/*
 * Wraps android.util.Log with a level gate: each public method asks showLog, which needs the isLog
 * switch on and a level at or above filter, then prefixes the message with the process id.
 * Overloads without a tag use LibConfig.DEF_TAG. TheApp.init sets filter from the app's debuggable
 * flag, and dLstr splits long text into chunks.
 */
package com.lenovo.base.lib;

import android.util.Log;

/**
 * 日志工具
 */

public class LogHelper {
	/**
	 * Levels rise in severity; a message passes when its level is at least filter.
	 */
	public final static int ALL = 1;
	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	public final static int INFO = 4;
	public final static int WARN = 5;
	public final static int ERROR = 6;
	public final static int ASSERT = 7;
	private static final boolean isLog = false;
	/**
	 * Minimum level that passes; VERBOSE until setFilter is called.
	 */
	private static int filter = VERBOSE;

	public static void setFilter(int level) {
		filter = level;
	}

	@SuppressWarnings("deprecation")
	private static String formatMsg(String msg) {
		return "[" + android.os.Process.myPid() + "]" + msg;
	}

	public static int e(String tag, String msg) {
		// Returns the value Log gives back, or 0 when the level is filtered out; the other level
		// methods follow the same rule.
		return showLog(ERROR) ? Log.e(tag, formatMsg(msg)) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return showLog(ERROR) ? Log.e(tag, formatMsg(msg), tr) : 0;
	}

	public static int w(String tag, String msg) {
		return showLog(WARN) ? Log.w(tag, formatMsg(msg)) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return showLog(WARN) ? Log.w(tag, formatMsg(msg), tr) : 0;
	}

	public static int i(String tag, String msg) {
		return showLog(INFO) ? Log.i(tag, formatMsg(msg)) : 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return showLog(INFO) ? Log.i(tag, formatMsg(msg), tr) : 0;
	}

	public static int d(String tag, String msg) {
		return showLog(DEBUG) ? Log.d(tag, formatMsg(msg)) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return showLog(DEBUG) ? Log.d(tag, formatMsg(msg), tr) : 0;
	}

	public static int v(String tag, String msg) {
		return showLog(VERBOSE) ? Log.v(tag, formatMsg(msg)) : 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return showLog(VERBOSE) ? Log.v(tag, formatMsg(msg), tr) : 0;
	}

	public static int dLstr(String tag, String msg) {
		// Long messages go through logLd so Logcat does not cut them; no pid prefix is added on
		// this path.
		return showLog(DEBUG) ? logLd(tag, msg) : 0;
	}

	// 长消息按3000字符分段输出
	private static int logLd(String tag, String message) {
		// Example: a 7000-character message prints as 0 to 3000, 3000 to 6000 and 6000 to 7000;
		// each step advances endIndex by the remaining length capped at 3000, and the loop stops
		// once i reaches len. An empty message prints nothing and returns 0.
		final int MAX_LOG_LENGTH = 3000;
		int result = 0;
		int i = 0;
		int len = message.length();
		int max = len > MAX_LOG_LENGTH ? MAX_LOG_LENGTH : len;
		int endIndex = max;
		int newEnd;
		while (i < endIndex) {
			result = Log.d(tag, message.substring(i, endIndex));
			newEnd = len - endIndex;
			if (newEnd > MAX_LOG_LENGTH) {
				newEnd = MAX_LOG_LENGTH;
			}
			i = endIndex;
			endIndex = endIndex + newEnd;
		}
		// Only the last chunk's result is returned.
		return result;
	}

	private static boolean showLog(int level) {
		return isLog && level >= filter;
	}

	public static boolean isLoggable(String tag, int level) {
		// Same test as showLog; the tag is not consulted.
		return isLog && level >= filter;
	}

	public static int e(String msg) {
		return e(LibConfig.DEF_TAG, msg);
	}

	public static int e(String msg, Throwable tr) {
		return e(LibConfig.DEF_TAG, msg, tr);
	}

	public static int w(String msg) {
		return w(LibConfig.DEF_TAG, msg);
	}

	public static int w(String msg, Throwable tr) {
		return w(LibConfig.DEF_TAG, msg, tr);
	}
	
	public static int i(String msg) {
		return i(LibConfig.DEF_TAG, msg);
	}

	public static int i(String msg, Throwable tr) {
		return i(LibConfig.DEF_TAG, msg, tr);
	}

	public static int d(String msg) {
		return d(LibConfig.DEF_TAG, msg);
	}

	public static int d(String msg, Throwable tr) {
		return d(LibConfig.DEF_TAG, msg, tr);
	}

	public static int v(String msg) {
		return v(LibConfig.DEF_TAG, msg);
	}

	public static int v(String msg, Throwable tr) {
		return v(LibConfig.DEF_TAG, msg, tr);
	}

	public static int dLstr(String message) {
		return dLstr(LibConfig.DEF_TAG, message);
	}

	public static boolean isDebug() {
		return false;
	}
}
