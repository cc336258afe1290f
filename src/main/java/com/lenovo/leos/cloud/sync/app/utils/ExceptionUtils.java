/*
 * Classifies exceptions by their type or message text to find disk-full errors and the failure
 * types that the silent install path falls back on.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

import java.lang.reflect.InvocationTargetException;

public class ExceptionUtils {
	/**
	 * 从文件读写IO异常中分析，是不是磁盘空间不足异常。
	 */
	public static boolean onNoneSpaceIOException(Context context, Exception ioe) {
		// Matches the exception's toString text against two fixed English phrases and one
		// localized string.
		String noSpace = ioe.toString();
		return noSpace.contains("enough space") || noSpace.contains(context.getString(R.string.disc_full)) || noSpace.contains("No space left on device");
	}

	/**
	 * 从文件安装异常中分析，是不是因为无权限引起的silent安装异常
	 */
	public static boolean onSilentInstallException(Exception ex) {
		// Exactly these five exception types count as silent-install failures; Installer then
		// falls back to the root install.
		return (ex instanceof SecurityException || ex instanceof NoSuchMethodException 
				|| ex instanceof IllegalArgumentException || ex instanceof IllegalAccessException 
				|| ex instanceof InvocationTargetException);
	}
}
