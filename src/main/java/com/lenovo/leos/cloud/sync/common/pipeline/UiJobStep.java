package com.lenovo.leos.cloud.sync.common.pipeline;

import android.os.Handler;
import android.os.Looper;

/**
 * A step that runs on the main thread, after the steps queued there before it.
 */
public abstract class UiJobStep<P, R> extends JobStep<P, R> {
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    @Override
    public void execRunnable(PriorityRunnable runnable) {
        UI_HANDLER.post(runnable);
    }
}
