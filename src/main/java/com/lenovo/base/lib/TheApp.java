/*
 * Keeps the Application passed to init in a static field and exposes app-wide helpers around it:
 * resources, system services, content resolver and manifest meta-data. init must run first, since
 * those helpers dereference the stored Application without a null check. It also tracks foreground
 * state, a running-activity count and the current activity, sets LogHelper's filter from the
 * debuggable flag, and offers main-thread dispatch and a restarting uncaught-exception handler.
 */
package com.lenovo.base.lib;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class TheApp {

	private static Application theApp;
	public static boolean isFromSetting = false;

	/**
	 * Bound to the main looper when the class loads, so posted work runs on the UI thread.
	 */
	private final static Handler mainHandler = new Handler(Looper.getMainLooper());
	public static final String TAG = "TheApp";

	public static final String GLOBAL_PREFERENCE_NAME = "com.lenovo.base.lib.global_setting";

	private static boolean runningForeground = false;

	private static int runningActivityCount = 0;

	private static boolean isDebug = false;

	public static void init(Application app) {
		theApp = app;
		initDebug();
	}

	public static Application getApp() {
		return theApp;
	}

	public static Resources getResources() {
		return theApp.getResources();
	}

	public static Object getSystemService(String name) {
		return theApp.getSystemService(name);
	}

	public static boolean isRunningForeground() {
		return runningForeground;
	}

	public static void setRunningForeground(boolean runningForeground) {
		TheApp.runningForeground = runningForeground;
	}

	public static void incrementRunningActivityCount() {
		runningActivityCount++;
	}

	public static int runningActivityCount() {
		return runningActivityCount;
	}

	/**
	 * Once the count falls to zero or below, the isFromSetting flag is cleared.
	 */
	public static void decrementRunningActivityCount() {
		runningActivityCount--;
		if(runningActivityCount<=0){
			isFromSetting = false;
		}
	}

	private static WeakReference<Activity> curActivityRef;

	public static void setCurActivity(Activity activity) {
		// An activity embedded in a parent is stored as its parent. The weak reference lets the
		// activity be collected, so getCurActivity may return null even after a set.
		Activity realActivity = activity.getParent() == null ? activity : activity.getParent();
		curActivityRef = new WeakReference<Activity>(realActivity);
	}

	public static Activity getCurActivity() {
		WeakReference<Activity> ref = curActivityRef;
		if (ref == null) {
			return null;
		}
		return ref.get();
	}

	public static boolean isDebug() {
		return isDebug;
	}

	private static void initDebug() {
		// Debuggable builds let LogHelper pass DEBUG and above; other builds pass only WARN and
		// above.
		isDebug = (theApp.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (isDebug) {
			LogHelper.setFilter(LogHelper.DEBUG);
		} else {
			LogHelper.setFilter(LogHelper.WARN);
		}
	}

	public static void bindUncaughtExceptionHandler(Thread thread) {
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable ex) {
				LogHelper.e(TAG, "uncaughtException:" + t.toString(), ex);
				// In debuggable builds the crash is only logged and the thread ends.
				if (!isDebug()) {
					if (t instanceof HandlerThread) {
						((HandlerThread) t).quit();
					}
					// A thread runs only once, so its run() starts again on a fresh thread with this handler.
					Thread fresh = new Thread(t, t.getName());
					fresh.setUncaughtExceptionHandler(this);
					fresh.start();
				}
			}
		});
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	public synchronized static void runOnMainThread(Runnable r) {
		if (r != null) {
			// Runs inline when already on the main thread, otherwise queues it on the main
			// handler; a null runnable is ignored.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				r.run();
			} else {
				getMainHandler().post(r);
			}
		}
	}

	/**
	 * 从清单的meta-data中获取配置信息
	 */
	public static String getMetaString(String key) {
		try {
			ApplicationInfo appInfo = theApp.getPackageManager().getApplicationInfo(theApp.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// Returns null when the manifest has no meta-data, the key is absent, or the package
			// lookup fails.
			return bundle == null ? null : bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.w(TAG, "get meta-data exception:", e);
		}
		return null;
	}
	
	public static ContentResolver getContentResolver() {
		return theApp.getContentResolver();
	}

}
