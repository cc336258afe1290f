/*
 * Base for sub-task listeners. It keeps the current status and turns each status change into an
 * onStepProgress call on the subclass. Percentage progress goes to an optional parent listener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

public abstract class BaseSubTaskListener implements SubTaskStepListener {
	
	protected StepProgressListener parentStepProgressListener;
	protected int currentStep;

	public BaseSubTaskListener(StepProgressListener parentStepProgressListener) {
		this.parentStepProgressListener = parentStepProgressListener;
	}
	
	public int getCurrentStep(){
		return this.currentStep;
	}

	public void setCurrentStauts(int currentStep) {
		this.currentStep = currentStep;
		// Each status change triggers onStepProgress(0, 1, null); the new status itself is read
		// through getCurrentStep.
		this.onStepProgress(0, 1, null);
	}

	@Override
	public abstract boolean onStepProgress(int stepId, int action,
			Bundle progBundle);

	@Override
	public void notifyProgress(int currentProgress) {
		// The parent is optional; when set, progress 40 becomes parent onStepProgress(40, 100,
		// null).
		if(parentStepProgressListener!=null)
			this.parentStepProgressListener.onStepProgress(currentProgress,DEFAULT_PROGRESS_TOTAL,null);
	}

}
