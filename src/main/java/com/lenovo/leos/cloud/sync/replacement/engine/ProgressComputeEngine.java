/*
 * Folds progress from several sequential tasks into one 0–100 overall value and passes both it and
 * the raw per-task progress to the master listener. totalProgress accumulates each finished task's
 * share across calls, so events must arrive one task after another.
 */
package com.lenovo.leos.cloud.sync.replacement.engine;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class ProgressComputeEngine {

    private int totalProgress = 0;
    private int taskNum;
    private ProgressListener masterListener;
    public static final String TAG = "ProgressComputeEngine";

    public ProgressComputeEngine(ProgressListener listener, int[] taskStack) {
        this.masterListener = listener;
        this.taskNum = taskStack.length;
    }

    public synchronized void computeProgress(long progress, long subTotalProgress, Bundle bundle) {

        // Integer division: with 3 tasks, progress 50 gives 16 and progress 100 gives 33, so three
        // finished tasks add up to 99.
        long averPro = progress / taskNum;

        long currentProgress = 0;
        if (progress == 100) {
            totalProgress += averPro;
            currentProgress = totalProgress;
        } else {
            currentProgress = totalProgress + averPro;
        }

        if (currentProgress > 100) {
            currentProgress = 100;
            totalProgress = 100;
        }

        LogUtil.d(TAG, "currentProgress:"+currentProgress+"---->totalProgress:"+totalProgress+"---->progress:"+progress);

        masterListener.onProgress(currentProgress, 100, bundle);
        masterListener.onSubProgress(progress, subTotalProgress, bundle);
    }

}
