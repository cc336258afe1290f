/*
 * Runs file-listing tasks in two phases: doInBackground on a pool thread, then onPostExecute
 * posted through a shared static Handler to the thread whose looper that Handler uses. getInstance
 * lazily builds one shared pool. addRunnable rebuilds the pool or Handler if a shutdown cleared
 * them. allCancelled and recycle shut the pool down and drop the Handler; a task still in its
 * background phase sees the changed Handler and never posts its result.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GetFilesThreadPool {
    private static String TAG = "GetFilesThreadPool";

    /**
     * Created when the class loads, so it binds to the looper of whichever thread first touches
     * this class. That thread must have a looper.
     */
    private static Handler mHandler = new Handler();
    private static GetFilesThreadPool mInstance;

    private ExecutorService mCachedThreadPool = null;

    private GetFilesThreadPool() {
        // With a SynchronousQueue nothing is queued: up to 20 tasks run at once, and a further
        // execute while all 20 are busy throws RejectedExecutionException. Threads beyond the
        // first 5 exit after 60 idle seconds.
        mCachedThreadPool = new PoolExecutor(5, 20, 60, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    }

    public static GetFilesThreadPool getInstance() {
        if (mInstance == null) {
            mInstance = new GetFilesThreadPool();
        }
        return mInstance;
    }

    public static void recycle() {
        if (mInstance != null) {
            mInstance.allCancelled();
            mInstance = null;
        }
    }

    public void addRunnable(Runnable runnable) {
        if (runnable == null) {
            return;
        }

        // allCancelled nulls the Handler, so a new one is made on the caller's thread, which must
        // have a looper.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // A rebuilt pool is a plain ThreadPoolExecutor, so the PoolExecutor logging hooks no
        // longer run.
        if (mCachedThreadPool == null || mCachedThreadPool.isShutdown()) {
            mCachedThreadPool = new ThreadPoolExecutor(5, 20, 60, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        }
        LogUtil.e(TAG,"addRunnable");
        mCachedThreadPool.execute(runnable);
    }

    public void allCancelled() {
        if (mCachedThreadPool == null) {
            return ;
        }
        try {
            // No task ever waits in a SynchronousQueue, so the returned list is normally empty.
            // Running tasks only get an interrupt; cancel() is not called on them here.
            List<Runnable> list = mCachedThreadPool.shutdownNow();
            if (list != null && !list.isEmpty()) {
                for (Runnable r : list) {
                    if (r instanceof GetFileRunnable) {
                        GetFileRunnable gfr = (GetFileRunnable) r;
                        gfr.cancel();
                    }
                }
            }
        } catch(Exception e) {
        }
        // Nulling the Handler is what stops in-flight tasks from posting: each compares the
        // Handler it captured with the current one.
        mHandler = null;
        mCachedThreadPool = null;
    }

    /**
     * The same object runs twice: first on a pool thread, computing mResult, and then, posted to
     * the Handler, it runs onPostExecute with that result.
     */
    public static abstract class GetFileRunnable implements Runnable {
        protected String mPath;
        protected IStorage.GetItemListCallback mCallback;
        private boolean mIsCancelled = false;
        private String mId = "";
        private Object mResult = null;
        private boolean mIsDoInBackground = true;
        /**
         * Holding this lock for each phase keeps the posted foreground run from starting
         * onPostExecute until the background run has fully left the block.
         */
        private final Object mSyncObj = new Object();

        public GetFileRunnable(String id) {
            mId = id;
        }

        public GetFileRunnable setPath(String path) {
            mPath = path;
            return this;
        }

        public GetFileRunnable setCallback(IStorage.GetItemListCallback callback) {
            mCallback = callback;
            return this;
        }

        public String getId() {
            return mId;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        /**
         * Passing false before submitting makes the pool thread call onPostExecute directly, with
         * a null result and without the background phase.
         */
        public void setIsDoInBackground(boolean isDoInBackground) {
            mIsDoInBackground = isDoInBackground;
        }

        public abstract Object doInBackground();
        public abstract void onPostExecute(Object result);

        @Override
        public void run() {
            // Cancellation is checked before starting and after doInBackground. A cancel that
            // comes after the post does not stop onPostExecute.
            if (mIsCancelled) {
                LogUtil.d(TAG, "just start running ::: cancelled, mIsDoInBackground = " + mIsDoInBackground);
                return;
            }
            synchronized (mSyncObj) {
                if (mIsDoInBackground) {
                    LogUtil.d(TAG, "run in background");
                    // The Handler is captured before the possibly long doInBackground. If recycle
                    // or allCancelled runs meanwhile, the comparison below fails and the result is
                    // dropped.
                    Handler handler = mHandler;
                    mResult = doInBackground();
                    if (mIsCancelled) {
                        LogUtil.d(TAG, "run in background ::: cancelled");
                        return;
                    }
                    if (handler != null && handler == mHandler) {
                        // The flag is flipped before posting, so the second run takes the
                        // foreground branch.
                        mIsDoInBackground = false;
                        handler.post(this);
                    }
                } else {
                    LogUtil.w(TAG, "run in foreground");
                    onPostExecute(mResult);
                }
            }
        }
    }

    /**
     * Adds per-task id logging around execution for GetFileRunnable tasks. It is used only for the
     * pool built in the constructor.
     */
    private class PoolExecutor extends ThreadPoolExecutor {
        public PoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            if (r instanceof GetFileRunnable) {
                GetFileRunnable gfr = (GetFileRunnable) r;
                LogUtil.d(TAG, "beforeExecute ::: runnable id = " + gfr.getId());
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (r instanceof GetFileRunnable) {
                GetFileRunnable gfr = (GetFileRunnable) r;
                LogUtil.d(TAG, "beforeExecute ::: runnable id = " + gfr.getId());
            }
        }

        @Override
        public List<Runnable> shutdownNow() {
            return super.shutdownNow();
        }
    }
}
