package com.lenovo.leos.cloud.sync.common.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs work on the main thread or on a new background thread.
 */
public class ThreadUtil {
    private static final String TAG = "ThreadUtil";
    private static volatile Handler uiHandler;

    private static Handler uiHandler() {
        if (uiHandler == null) {
            synchronized (ThreadUtil.class) {
                if (uiHandler == null) {
                    uiHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return uiHandler;
    }

    public static boolean isUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs at once when called on the main thread, else posts it there.
     */
    public static void runOnUiThread(Runnable r) {
        if (isUiThread()) {
            r.run();
        } else {
            uiHandler().post(r);
        }
    }

    public static void runOnUiThread(long delayMillis, Runnable r) {
        uiHandler().postDelayed(r, delayMillis);
    }

    public static Thread runOnNewThread(Runnable r) {
        Thread t = new Thread(r, "ThreadUtil-" + System.nanoTime());
        t.start();
        return t;
    }

    public static void logThreadSignature() {
        Thread t = Thread.currentThread();
        Log.d(TAG, "thread name=" + t.getName() + ", id=" + t.getId() + ", ui=" + isUiThread());
    }
}
