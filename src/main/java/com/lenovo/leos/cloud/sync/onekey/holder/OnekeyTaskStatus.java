/*
 * Extends the library's task status with a map from a string key to a progress Bundle, so each
 * indicator can carry its own progress.
 */
package com.lenovo.leos.cloud.sync.onekey.holder;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;

import java.util.Map;

public class OnekeyTaskStatus extends TaskStatusManager.TaskStatus{
	
	//one key 有多个指标，所以进度需要单独设置
	public Map<String, Bundle> taskIdentifiersProgress;

}
