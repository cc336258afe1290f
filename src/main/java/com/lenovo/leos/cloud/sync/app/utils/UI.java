package com.lenovo.leos.cloud.sync.app.utils;

import android.os.Looper;

/** Main-thread checks of the app list views. */
public final class UI {
    private UI() {
    }

    public static boolean inMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Throws when called off the main thread, where views must not be touched. */
    public static void forceMainThread() {
        if (!inMainThread()) {
            throw new IllegalStateException("Must be called on the main thread, not in "
                    + Thread.currentThread().getName());
        }
    }
}
