package com.lenovo.base.lib.ex;

import android.os.AsyncTask;

/**
 * AsyncTask with a static helper that runs a plain Runnable on the shared thread pool.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
