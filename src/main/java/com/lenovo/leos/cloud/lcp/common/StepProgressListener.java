package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * Listener of a task that runs in steps.
 */
public interface StepProgressListener {
    /**
     * @return false to stop the step (the task was cancelled)
     */
    boolean onStepProgress(int current, int total, Bundle params);
}
