/*
 * Caches the results of slow loads, keyed by the PRELOAD_TYPE_ constants, so a page can show data
 * fetched before it opened. startLoad either reuses a clean entry or resets it and runs the
 * Preloader on a new thread. The PreloadData entry then hands the result to whichever
 * PreloadCallback is attached, whether it was attached before or after the load ended. setDirty
 * and clearCachedData mark entries stale, so the next startLoad for that type loads again. One
 * instance is shared through getInstance.
 */
package com.lenovo.leos.cloud.sync.common.compnent;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 可以将某些耗时的操作预先执行，用来接收预加载的结果，从而加快页面的显示。否则需用户等待。
 * 预加载后的数据，若未引起数据变化，则再次进入同一页面时，可不必再次获取
 */
public class PreloadTask {
    private static final String TAG = "PreloadTask";

    public static final int PRELOAD_TYPE_LOCAL_PHOTO = 0;

    public static final int PRELOAD_TYPE_CLOUD_PHOTO = 1;

    public static final int PRELOAD_TYPE_LOCAL_SMS = 2;

    public static final int PRELOAD_TYPE_CLOUD_SMS = 3;

    public static final int PRELOAD_TYPE_LOCAL_APP = 4;

    public static final int PRELOAD_TYPE_CLOUD_APP = 5;

    public static final int PRELOAD_TYPE_LOCAL_APP_DATA = 6;

    public static final int PRELOAD_TYPE_CLOUD_APP_DATA = 7;

    public static final int PRELOAD_TYPE_APP_INSTALL = 8;

    public static final int PRELOAD_TYPE_APP_DATA_INSTALL = 9;

    public static final int PRELOAD_TYPE_BACKUP_TIP = 10;
    
    public static final int PRELOAD_TYPE_CLOUD_CALLLOG = 11;

    public static final int PRELOAD_TYPE_LOCAL_SMS_CONTENT = 21;
    
    public static final int PRELOAD_TYPE_CLOUD_SMS_CONTENT = 31;
    
    private static PreloadTask mTask;

    /**
     * One entry per preload type. init resets entries in place and nothing here removes them, so a
     * running load and the map keep pointing at the same PreloadData.
     */
    private Map<Integer, PreloadData> loadedData = new ConcurrentHashMap<Integer, PreloadData>();

    public static PreloadTask getInstance() {
        if (mTask == null) {
            mTask = new PreloadTask();
        }
        return mTask;
    }

    private PreloadTask() {

    }

    /**
     * True while an entry exists and is not dirty. This includes a load still in progress, so
     * startLoad does not start a second thread for that type.
     */
    private boolean isLoaded(int preloadType) {
        PreloadData data = loadedData.get(preloadType);
        if (data != null && !data.isDirty) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the entry on first use, otherwise sets it back to loading with no callback, data or
     * error result. Synchronized so two threads starting the same type cannot both put a fresh
     * entry.
     */
    private synchronized void init(int preloadType) {
        PreloadData data = loadedData.get(preloadType);
        if (data == null) {
            loadedData.put(preloadType, new PreloadData());
        } else {
            data.init();
        }
    }

    public void startLoad(final int preloadType, final Preloader loader, final PreloadCallback callback) {
        if (loader != null) {
            // A clean entry only gets the new callback, replacing any earlier one. setCallback
            // calls onFinish at once if loading has ended; otherwise setData calls it later.
            if (isLoaded(preloadType)) {
                PreloadData data = loadedData.get(preloadType);
                data.setCallback(callback);
                Log.d(TAG, "load cached data");
            } else {
                ThreadUtil.runOnNewThread(new Runnable() {
                    @Override
                    public void run() {
                        init(preloadType);
                        PreloadData data = loadedData.get(preloadType);
                        if (data != null) {
                            Object result = null;
                            data.loader = loader;
                            data.setCallback(callback);
                            try {
                                // A failing load still reaches setData below with a null result.
                                // result is 4 for STAuthorizationException and 699 for any other
                                // exception, and the entry is left dirty so the next startLoad
                                // loads again.
                                result = loader.onPreload();
                            } catch (STAuthorizationException e) {
                                // 未授权
                                data.result = 4;
                                data.setDirty();
                            } catch (Exception e) {
                                // 内部错误
                                data.result = 699;
                                data.setDirty();
                            }
                            if (loadedData.get(preloadType) != null) {
                                // setData and clearing isLoading both happen under the entry's
                                // lock, which setCallback also takes. A callback attached during
                                // the load is therefore told either here through setData or by
                                // setCallback afterwards, and is not missed between the two.
                                synchronized (data) {
                                    data.setData(result);
                                    data.isLoading = false;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    public void setDirty(int preloadType) {
        PreloadData data = loadedData.get(preloadType);
        if(data != null){
            Log.d(TAG, "setDirty");
            data.setDirty();
        }
    }
    
    /**
     * Marks the app, app data, photo, SMS, SMS content and backup tip types dirty. The two install
     * types and the cloud call log keep their cached data.
     */
    public void clearCachedData(){
        setDirty(PRELOAD_TYPE_CLOUD_APP);
        setDirty(PRELOAD_TYPE_CLOUD_APP_DATA);
        setDirty(PRELOAD_TYPE_LOCAL_APP);
        setDirty(PRELOAD_TYPE_LOCAL_APP_DATA);
        setDirty(PRELOAD_TYPE_CLOUD_PHOTO);
        setDirty(PRELOAD_TYPE_LOCAL_PHOTO);
        setDirty(PRELOAD_TYPE_CLOUD_SMS);
        setDirty(PRELOAD_TYPE_LOCAL_SMS);
        setDirty(PRELOAD_TYPE_CLOUD_SMS_CONTENT);
        setDirty(PRELOAD_TYPE_LOCAL_SMS_CONTENT);
        setDirty(PRELOAD_TYPE_BACKUP_TIP);
    }

    public static interface Preloader {
        Object onPreload() throws IOException, UserCancelException;
    }

    public static interface PreloadCallback {
        void onFinish(PreloadData data);
    }

    /**
     * Per-type slot holding the loaded object, an error code in result (0 after init), and the
     * loading and dirty flags that decide when the callback fires and when startLoad reloads.
     */
    public static class PreloadData {
        public Object data;

        public Preloader loader;

        public PreloadCallback callback;

        public int result;

        public boolean isLoading = true;

        public synchronized void setCallback(PreloadCallback callback) {
            this.callback = callback;
            if (callback != null && !isLoading) {
                callback.onFinish(this);
            }
        }

        public boolean isDirty;

        /**
         * Drops the data. isLoaded then reports false, so the next startLoad resets this entry
         * through init and loads again.
         */
        public void setDirty() {
            isDirty = true;
            data = null;
        }

        public void init() {
            callback = null;
            data = null;
            isDirty = false;
            isLoading = true;
            result = 0;
        }

        /**
         * Calls onFinish before startLoad clears isLoading, so inside that callback isLoading is
         * still true.
         */
        public void setData(Object data) {
            this.data = data;
            if (callback != null) {
                callback.onFinish(this);
            }
        }

        public Object getData() {
            return data;
        }
    }
}
