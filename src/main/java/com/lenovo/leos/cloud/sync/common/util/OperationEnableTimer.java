package com.lenovo.leos.cloud.sync.common.util;

import android.os.SystemClock;

/**
 * One gate for the whole app against double taps: an operation checks isEnable() and then
 * disables further operations for a while.
 */
public class OperationEnableTimer {
    private static final long DEFAULT_DISABLE_MILLIS = 1000L;
    private static final long MULTI_CLICK_MILLIS = 500L;
    private static final long CLICK_BACK_MILLIS = 800L;

    private static long enableAt = 0L;

    public static synchronized boolean isEnable() {
        return SystemClock.elapsedRealtime() >= enableAt;
    }

    public static void disableOperation() {
        disableOperation(DEFAULT_DISABLE_MILLIS);
    }

    /**
     * Disables operations for the given time from now. Zero or less enables them at once.
     */
    public static synchronized void disableOperation(long millis) {
        enableAt = SystemClock.elapsedRealtime() + Math.max(0L, millis);
    }

    /**
     * Keeps operations disabled at least for the multi-click interval; a longer disable already set
     * stays.
     */
    public static synchronized void disableMuiltyClick() {
        extend(MULTI_CLICK_MILLIS);
    }

    /**
     * Guards a click whose work ends by going back, so the back press is not taken twice.
     */
    public static synchronized void disableClickBackOperation() {
        extend(CLICK_BACK_MILLIS);
    }

    public static synchronized void clearEnable() {
        enableAt = 0L;
    }

    private static void extend(long millis) {
        enableAt = Math.max(enableAt, SystemClock.elapsedRealtime() + millis);
    }
}
