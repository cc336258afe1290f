/*
 * Task description for app tasks: a TaskInfo built from the same constructor arguments, plus a
 * public mutable list of local apps that callers fill in.
 */
package com.lenovo.leos.cloud.sync.common.activity.taskrel;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;

import java.util.List;

public class AppTaskInfo extends TaskInfo {
	public List<LocalAppInfo> appList;

	public AppTaskInfo(int taskType) {
		super(taskType);
	}

	public AppTaskInfo(int taskType, int intType) {
		super(taskType, intType);
	}
}
