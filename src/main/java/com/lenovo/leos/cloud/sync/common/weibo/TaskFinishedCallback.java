/*
 * Callback handed the parsed reply of the task-completion request.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public interface TaskFinishedCallback {
	
	void onFinished(HttpRequest.TaskResult result);
	
}
