package com.lenovo.base.lib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A utility wrapper class to deal with the handler
 */
public final class LeHandler extends Handler {
    /**
     * Bound to the main looper when the class loads.
     */
    private static LeHandler mInstance = new LeHandler(Looper.getMainLooper());

    private LeHandler(Looper looper) {
        super(looper);
    }

    public static LeHandler getInstance() {
        return mInstance;
    }

    /**
     * After this, getInstance returns null, and nothing here creates a new instance.
     */
    public static void onDestroy() {
        mInstance = null;
    }
}
