package com.lenovo.leos.cloud.sync.common.task;

import android.os.Bundle;

/**
 * Listener for tasks that report progress per step, not overall.
 */
public interface StepProgressListener {

	/**
	 * 通知多步骤的任务进度更新
	 * @param step: 步骤id
	 * @param progress: 进度百分比
	 * @param params: 扩展参数
	 */
	void onStepProgress(int step, int progress, Bundle params);
}
