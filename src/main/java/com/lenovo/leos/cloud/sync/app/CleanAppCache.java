/*
 * Deletes stale files from the phone and external app data directories on a background thread.
 * cleanAppCache reads the age limit in hours from resources, then the thread clears the icon
 * cache, removes old files, logs how many bytes were freed and lowers the background task count
 * that was raised before the thread started. Nothing runs if the context has no resources.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;

public class CleanAppCache {
	
	public static final String SET_ALARM_ACTION = "com.lenovo.leos.cloud.sync.SET_ALARM_CLEAN_APP_CACHE";
	public static final String ACTION = "com.lenovo.leos.cloud.sync.CLEAN_APP_CACHE_DATA";
	public static final String KEY_LIMIT_TIME = "limit_time";
	public static final int REQUEST_CODE = 16;
	private static final String TAG = "CleanCache";

	public static void cleanAppCache(final Context context) {
		Resources resources = context.getResources();
		if(resources != null){
			final int hours = resources.getInteger(R.integer.limit_time);
			ApplicationUtil.increaseBackgroundTask();
			new Thread(){
				public void run() {
					NewIconCache.cleanAppIcon(context);
					long out = clean(hours, Devices.getPhoneAppDataDirectory(), Devices.getExternalAppDataDirectory());
					Log.d(TAG, "Recycled size: " + Devices.toLargeUnit(out));
					ApplicationUtil.decreaseBackgroundTask(context);
				}
			}.start();
		}
	}

	/**
	 * Adds up the bytes freed in each directory; null or missing directories are skipped.
	 */
	private static long clean(int duration, File... files) {
		long out = 0;
		for(File file:files){
			if(file != null && file.exists()){
				out += clean(file.listFiles(), duration);
			}
		}
		return out;
	}
	
	private static long clean(File[] files, int hours){
		long out = 0;
		long now = System.currentTimeMillis();
		// With a limit of 24 hours the timeout is 1000*60*60*24 = 86,400,000 ms. Only direct
		// children are checked, and a child qualifies only if its last-modified time plus the
		// timeout is before now.
		long timeout = 1000L * 60 * 60 * hours;
		if(files != null && files.length > 0){
			for(File file:files){
				long last = file.lastModified();
				if(last + timeout < now){
					// The size is read before deleting and counted only if the delete succeeds.
					long size = file.length();
					boolean deleted = file.delete();
					if(deleted){
						out += size;
					}
				}
			}
		}
		return out;
	}
}
