/*
 * Listens for sync broadcasts, logs each action and handles only the all-tasks-finished action.
 * For that action it reads the "operateKeys" string array from the extras, looks up the TaskInfo
 * stored under each key, and builds a map from key to task message.
 */
package com.lenovo.leos.cloud.sync.onekey.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.HashMap;
import java.util.Map;

public class SyncTaskBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "SyncTaskBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		LogUtil.d(TAG, "action:" + action);

		if ("com.lenovo.leos.cloud.sync.broadcast.TASK_ALL_FINISH".equals(action)) {
			onFinishAllTask(intent);
		}

	}

	private void onFinishAllTask(Intent intent) {

		// 所有类型任务完成
		Bundle extras = intent.getExtras();
		// An intent without extras, or extras without "operateKeys", ends the handling with
		// nothing done.
		if (extras != null) {

			String[] operateKeys = extras.getStringArray("operateKeys");
			if (operateKeys == null) {
				return;
			}

			Map<String, String> messageMap = new HashMap<String, String>();
			for (String oKey : operateKeys) {
				// Each listed key must hold a TaskInfo extra; a value of another type makes this
				// cast throw, and absent keys are skipped.
				TaskInfo task = (TaskInfo) extras.get(oKey);
				if (task != null) {
					// A null message is stored as an empty string, so every entry in the map has a
					// non-null value.
					messageMap.put(oKey, task.message == null ? "" : task.message);
				}
			}

		}
	}

}
