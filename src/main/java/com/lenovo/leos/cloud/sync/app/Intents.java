/*
 * Starts the backup and restore screens for a result, passing the items to process in one Intent.
 * Each screen gets the same extras: the item array under KEY_DATA, an auto-start flag set to true,
 * and the component that launched the current activity under "before". Backup and restore use
 * separate request codes, so the caller's onActivityResult can tell which one returned. A failure
 * to launch is only logged, so callers get no error back.
 */
package com.lenovo.leos.cloud.sync.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.common.activity.BackupOperateActivity;
import com.lenovo.leos.cloud.sync.common.activity.RegainOperateActivity;

import java.util.List;

/**
 * 通过各种方式启动网盘， 并与之通信的 Intent 的相关属性。
 *  
 */
public class Intents {

	/**
	 * Log tag shared by both launch failures.
	 */
	private static final String TAG = "ActivityStart";

	/**
	 * These strings are placed in the Intent's type field, not its action, so the target activity
	 * reads them with getType().
	 */
	public static final String ACTION_BACKUP = "backup";
	public static final String ACTION_REGAIN = "regain";

	public static final String KEY_AUTO_START = "auto";
	public static final String KEY_DATA = "data";
	/**
	 * Request codes passed to startActivityForResult and returned to the caller in
	 * onActivityResult.
	 */
	public static final int RESULT_BACKUP = 0x100;
	public static final int RESULT_REGAIN = 0x101;
	

	public static void showBackupActivity(Activity activity, BackupStatus[] data) {
		// Null unless this activity was itself started for a result, so the "before" extra may
		// carry null.
		ComponentName beforeCallling = activity.getCallingActivity();
		Intent intent = new Intent(activity, BackupOperateActivity.class);
		intent.setType(ACTION_BACKUP);
		intent.putExtra("before", beforeCallling);
		intent.putExtra(KEY_DATA, data);
		intent.putExtra(KEY_AUTO_START, true);

		try {
			// Any exception, such as no matching activity, is caught and logged, and nothing is
			// returned to the caller.
			activity.startActivityForResult(intent, RESULT_BACKUP);
		} catch (Exception e) {
			Log.w(TAG, "Start backup activity fail", e);
		}
	}
	
	public static void showBackupActivity(Activity activity, List<BackupStatus> data) {
		// Copies the list into a typed array so it can go into the Intent as a Parcelable array
		// extra; an empty list gives an empty array.
		BackupStatus[] array = data.toArray(new BackupStatus[data.size()]);
		showBackupActivity(activity, array);
	}

	
	
	// 恢复。
	
	public static void showRegainActivity(Activity activity,
			Parcelable[] data) {
		Intent intent = buildRegainIntent(activity, data);

		try {
			activity.startActivityForResult(intent, RESULT_REGAIN);
		} catch (Exception e) {
			Log.w(TAG, "Start regain activity fail", e);
		}
	}
	
	/**
	 * Builds the restore Intent; it also accepts a non-Activity Context, which has no caller to
	 * record.
	 */
	private static Intent buildRegainIntent(Context context, Parcelable[] data) {
		Intent intent = new Intent(context, RegainOperateActivity.class); 

		if (context instanceof Activity) {
			ComponentName beforeCallling = ((Activity) context)
					.getCallingActivity();
			intent.putExtra("before", beforeCallling);
		}
		else {
			// 没有 Activity 堆栈
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		
		intent.setType(ACTION_REGAIN);
		intent.putExtra(KEY_DATA, data);
		intent.putExtra(KEY_AUTO_START, true);
		
		return intent;
	}
	
	public static void showRegainActivity(Activity activity, List<? extends Parcelable> data) {
		// The wildcard list is copied into a plain Parcelable[] so the array overload and
		// buildRegainIntent can put it in the Intent.
		Parcelable[] array = data.toArray(new Parcelable[data.size()]);
		showRegainActivity(activity, array);
	}
	
	
}
