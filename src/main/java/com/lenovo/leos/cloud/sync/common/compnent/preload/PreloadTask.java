/*
 * Runs each load at most once at a time per type key and shares the result. The first startLoad
 * for a key marks it loading and runs the loader on a background LeRunnable. Later calls made
 * while it runs only queue their callbacks, and calls made after it finishes get a copy of the
 * cached entry at once. One reentrant lock guards the map and its entries, and the worker takes it
 * again to store the result and notify queued callbacks. setDirty and clearCachedData wipe loaded
 * entries so that the next startLoad reloads them.
 */
package com.lenovo.leos.cloud.sync.common.compnent.preload;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class PreloadTask {
    private static final String TAG = "PreloadTask";
    /**
     * Stored as the result when the loader throws: the first for the authorization exception
     * matched by class name, the second for anything that is neither that nor a BusinessException.
     */
    private static final int ErrorCode_Token_InCorret = 4;
    private static final int ErrorCode_Pre_UNKOWN = 699;
    /**
     * 同一个加载只可加载一次
     */
    private Map<String, PreloadData> loadedData = new HashMap<String, PreloadData>();
    /**
     * Reentrant, so clearCachedData can call setDirty while already holding it.
     */
    private ReentrantLock lock = new ReentrantLock();

    public static class PreloadData {
        boolean isLoading = false;
        /**
         * Pending callbacks are also held strongly until they are notified or the entry is reset,
         * so a callback with no other reference still fires.
         */
        List<WeakReference<PreloadCallback>> callbackRefs = new ArrayList<WeakReference<PreloadCallback>>();
        private final List<PreloadCallback> heldCallbacks = new ArrayList<PreloadCallback>();
        public Object data;
        public int result;
        /**
         * Cleared by reset and setData; no code here sets it true, so setDirty works by wiping the
         * entry instead.
         */
        boolean isDirty;

        public PreloadData() {
            reset();
        }

        /**
         * Shares the data object reference, takes the result and dirty flag, and starts with no
         * callbacks and not loading.
         */
        public PreloadData copy() {
            PreloadData copy = new PreloadData();
            copy.isLoading = false;
            copy.data = data;
            copy.result = result;
            copy.isDirty = isDirty;
            return copy;
        }

        /**
         * Null callbacks are dropped.
         */
        void addCallback(PreloadCallback callback) {
            if (callback != null) {
                callbackRefs.add(new WeakReference<PreloadCallback>(callback));
                heldCallbacks.add(callback);
            }
        }

        public void setDirty() {
            reset();
        }

        void reset() {
            this.isLoading = false;
            this.data = null;
            this.callbackRefs.clear();
            this.heldCallbacks.clear();
            result = 0;
            isDirty = false;
        }

        /**
         * In startLoad this runs on the worker thread while the lock is held; callbacks receive
         * this live entry, not a copy.
         */
        public void setData(Object data) {
            this.data = data;
            this.isDirty = false;
            notifyCallbacks();
        }

        void notifyCallbacks() {
            for (int i = 0; i < callbackRefs.size(); i++) {
                PreloadCallback callback = callbackRefs.get(i).get();
                if (callback != null)
                    callback.onFinish(this);
            }
            // Clearing after the loop means each queued callback fires exactly once.
            callbackRefs.clear();
            heldCallbacks.clear();
        }

        public Object getData() {
            return data;
        }
    }

    public interface Preloader {
        Object onPreload() throws IOException, JSONException, BusinessException;
    }

    public interface PreloadCallback {
        void onFinish(PreloadData data);
    }

    private static volatile PreloadTask mTask;

    private PreloadTask() {

    }

    public static PreloadTask getInstance() {
        if (mTask == null)
            synchronized (PreloadTask.class) {
                if (mTask == null)
                    mTask = new PreloadTask();
            }
        return mTask;
    }

    private boolean isLoading(String preloadType) {
        PreloadData data = loadedData.get(preloadType);
        if (data == null)
            return false;
        return data.isLoading;
    }

    /**
     * Failed loads, and loaders that return null, leave the data null, so such entries never count
     * as loaded and the next startLoad runs the loader again.
     */
    private boolean isLoaded(String preloadType) {
        PreloadData data = loadedData.get(preloadType);
        return data != null && !data.isLoading && !data.isDirty && data.data != null;
    }

    /**
     * Reuses an existing entry but resets it, which drops its old data and any queued callbacks.
     */
    private PreloadData init(String preloadType) {
        PreloadData data = loadedData.get(preloadType);
        if (data == null) {
            data = new PreloadData();
            loadedData.put(preloadType, data);
        } else {
            data.reset();
        }
        return data;
    }


    /**
     * For example, if A and then B call for one key during a load, A starts the worker, B is
     * queued, and both receive the same entry when the load ends; a later call C gets a copy at
     * once on its own thread. A null loader returns without calling the callback.
     */
    public void startLoad(final String preloadType, final Preloader loader, final PreloadCallback callback) {
        if (loader == null)
            return;
        lock.lock();
        try {
            if (isLoading(preloadType)) {
                PreloadData data = loadedData.get(preloadType);
                data.addCallback(callback);
                LogUtil.d(TAG, "is loading:" + preloadType);
            } else if (isLoaded(preloadType)) {
                if (callback != null)
                    callback.onFinish(loadedData.get(preloadType).copy());
                LogUtil.d(TAG, "load from cached:" + preloadType);
            } else {
                final PreloadData preloadData = init(preloadType);
                preloadData.addCallback(callback);
                // Set before the worker starts, so a concurrent call for the same key queues its
                // callback instead of starting a second load.
                preloadData.isLoading = true;

                LogUtil.d(TAG, "load start:" + preloadType);
                Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        Object result = null;
                        int code = 0;
                        try {
                            result = loader.onPreload();
                        } catch (Exception e) {
                            if (e.getClass().getName().equals("com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException")){
                                code= ErrorCode_Token_InCorret;
                            }else if (e instanceof BusinessException) {
                                code = ResultCodeUtil.parseResultCode(e);
                            } else
                                code = ErrorCode_Pre_UNKOWN;
                        }
                        LogUtil.d(TAG, "load end:" + preloadType);
                        // No reset can happen while the load runs, because setDirty and init both
                        // skip an entry that is loading.
                        lock.lock();
                        try {
                            preloadData.isLoading = false;
                            preloadData.result = code;
                            preloadData.setData(result);
                        } finally {
                            lock.unlock();
                        }
                    }
                };
                new LeRunnable(runnable, "PreloadTask").start(2);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only a fully loaded entry is reset, so a load in progress is not cancelled and a failed
     * entry is left as it is.
     */
    public void setDirty(final String preloadType) {
        lock.lock();
        try {
            if (!isLoaded(preloadType)) {
                return;
            }
            final PreloadData preloadData = loadedData.get(preloadType);
            if (preloadData == null)
                return;
            LogUtil.d(TAG, "setDirty");
            preloadData.setDirty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 清除掉所有的缓存的数据
     */
    public void clearCachedData() {
        // Holds the lock across all the resets so that no startLoad runs between them; keys not
        // listed, such as call log and recycle photo, keep their data.
        lock.lock();
        try {
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_APP);
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_APP_DATA);
            setDirty(PreloadConstant.PRELOAD_TYPE_LOCAL_APP);
            setDirty(PreloadConstant.PRELOAD_TYPE_LOCAL_APP_DATA);
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_PHOTO);
            setDirty(PreloadConstant.PRELOAD_TYPE_LOCAL_PHOTO);
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_SMS);
            setDirty(PreloadConstant.PRELOAD_TYPE_LOCAL_SMS);
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_SMS_CONTENT);
            setDirty(PreloadConstant.PRELOAD_TYPE_LOCAL_SMS_CONTENT);
            setDirty(PreloadConstant.PRELOAD_TYPE_BACKUP_TIP);
            setDirty(PreloadConstant.PRELOAD_TYPE_RECOMMEND_APP);
            setDirty(PreloadConstant.PRELOAD_TYPE_CLOUD_APP_V5);
        } finally {
            lock.unlock();
        }
    }

}
