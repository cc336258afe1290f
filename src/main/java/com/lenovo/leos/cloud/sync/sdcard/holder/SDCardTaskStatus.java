/*
 * Task status that also keeps the latest progress bundle for each module key.
 */
package com.lenovo.leos.cloud.sync.sdcard.holder;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;

import java.util.Map;

public class SDCardTaskStatus extends TaskStatusManager.TaskStatus {
	
	public Map<Integer ,Bundle> taskIdentifiersProgress;
	
}
