/*
 * Keeps process-wide static state: the application context, the screen size and density captured
 * by initScreenParams, a password-passed flag, and a lazily cached SDK level. It also wraps the
 * shared BackgroundTaskUtil counter, decrementing it under that object's lock and calling
 * killBackgroudProcess when it reaches zero. It converts between dip and pixels with the stored
 * density, and compares floats with a fixed tolerance.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lenovo.leos.cloud.lcp.common.util.BackgroundTaskUtil;

import java.util.concurrent.atomic.AtomicInteger;

public final class ApplicationUtil {

	private static Context appContext;
	/**
	 * These defaults stand until initScreenParams runs; dip2px and px2dip read density directly.
	 */
	public static int screenWidth = 480;
	public static int screenHight = 800;
	public static float density = 1.5f;

	public static final int OS_1_5 = 3;
	public static final int OS_1_6 = 4;
	public static final int OS_2 = 5;
	public static final int OS_2_0_1 = 6;
	public static final int OS_2_1 = 7;
	public static final int OS_2_2 = 8;
	public static final int OS_2_3 = 9;
	public static final int OS_3 = 11;
	public static final int OS_4_0 = 14;
	public static final int OS_4_0_3 = 15;
	public static final int OS_4_1 = 16;
	public static final int OS_4_2 = 17;
	public static final String LENOVO_CHANNEL = "lenovo:channel";

	/**
	 * -1 means not read yet; getSDKVersion fills it on the first call.
	 */
	private static int sdkVersion = -1;

	private static boolean isPasswordPassed;
	private static BackgroundTaskUtil backgroundUtil = BackgroundTaskUtil.getInstance();

	public static boolean isPasswordPassed() {
		return isPasswordPassed;
	}

	public static void setPasswordPassed(boolean isPasswordPassed) {
		ApplicationUtil.isPasswordPassed = isPasswordPassed;
	}

	private ApplicationUtil() {
	}

	public static void initScreenParams(Context context) {
		// The context is stored first because the window manager is then looked up through
		// getAppContext.
		ApplicationUtil.setAppContext(context);
		WindowManager wm = (WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE);
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHight = wm.getDefaultDisplay().getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}

	public static int getSDKVersion() {
		if (sdkVersion < 0) {
			// Parses the string Build.VERSION.SDK once and caches the result for later calls.
			sdkVersion = new Integer(Build.VERSION.SDK);
		}
		return sdkVersion;
	}

	public static PackageInfo getCurPackageInfo(Context context) throws PackageManager.NameNotFoundException {
		PackageManager manager = context.getPackageManager();
		return manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	}

	/**
	 * Returns "" when the package info or its meta-data bundle can't be read, for example when the
	 * manifest declares no meta-data. A key missing from an existing bundle yields null from
	 * getString instead.
	 */
	public static String getMetaData(Context context, String name) {
		try {
			PackageInfo info = getCurPackageInfo(context);
			return info.applicationInfo.metaData.getString(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public static void increaseBackgroundTask() {
		backgroundUtil.increaseBackgroundTask();
	}

	public static void decreaseBackgroundTask(Context context) {
		try {
			// Holding the lock makes the check, the decrement and the zero test one step, so two
			// callers can't both act on the same count. The counter is never taken below zero.
			// count stays -1 when it was already 0, so killBackgroudProcess runs only when the
			// count moves from 1 to 0.
			backgroundUtil.getReentrantLock().lock();
			int count = -1;
			AtomicInteger atomicInteger = backgroundUtil.getAtomicInteger();
			if (atomicInteger.get() > 0) {
				count = atomicInteger.decrementAndGet();
			}
			if (count == 0) {
				killBackgroudProcess(context);
			}
		} finally {
			backgroundUtil.getReentrantLock().unlock();
		}

	}

	public static int getBackgroundTaskCount() {
		return backgroundUtil.getBackgroundTaskCount();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setAppContext(Context appContext) {
		ApplicationUtil.appContext = appContext;
	}

	public static void killBackgroudProcess(Context context) {
	}

	public static int dip2px(Context context, float dipValue) {
		// A zero density is refilled from the context's display metrics before it is used.
		if (density == 0) {
			final float scale = context.getResources().getDisplayMetrics().density;
			density = scale;
		}
		// Adding 0.5 before the int cast rounds to the nearest pixel: 7 dip at density 1.5 is
		// 10.5, plus 0.5 gives 11.
		return (int) (dipValue * density + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		if (density == 0) {
			final float scale = context.getResources().getDisplayMetrics().density;
			density = scale;
		}
		// Same rounding the other way: 11 px at density 1.5 is 7.33, plus 0.5 is 7.83, which gives
		// 7.
		return (int) (pxValue / density + 0.5f);
	}

	/**
	 * 判断两个浮点数是否相等
	 */
	public static boolean equals(float a, float b) {
		float precision = 0.000001f;
		// True only when a lies strictly inside the band b ± 0.000001; values exactly at the edge
		// compare unequal.
		return a < b + precision && a > b - precision;
	}
}
