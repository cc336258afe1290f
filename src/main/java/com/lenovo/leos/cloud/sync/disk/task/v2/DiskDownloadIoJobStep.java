/*
 * Runs disk download job steps on their own single-thread, priority-ordered executor that every
 * download step shares. From API 9 that thread exits after 60 idle seconds. The pool is separate
 * from the backup one, so a download step and a backup step can run at the same time.
 */
package com.lenovo.leos.cloud.sync.disk.task.v2;

import android.os.Build;

import com.lenovo.leos.cloud.sync.common.pipeline.JobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.PriorityRunnable;
import com.lenovo.leos.cloud.sync.common.pipeline.PriorityThreadPoolExecutor;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class DiskDownloadIoJobStep<P, R> extends JobStep<P, R> {
    private static PriorityThreadPoolExecutor mExecutorService = new PriorityThreadPoolExecutor(1,1,60L,
            TimeUnit.SECONDS,new PriorityBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardOldestPolicy());
    static {
        if (Build.VERSION.SDK_INT >= 9) {
            mExecutorService.allowCoreThreadTimeOut(true);
        }
    }

    @Override
    public void execRunnable(PriorityRunnable runnable){
        // The Future is kept on the job as its handle to the queued work.
        job.future = mExecutorService.submit(runnable);
    }
}
