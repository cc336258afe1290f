package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while a backup or restore runs. One lock for the process; acquiring again
 * while held does nothing.
 */
public class WakeLockUtil {
    private static final String TAG = "LeSync:WakeLockUtil";
    private static PowerManager.WakeLock wakeLock;

    public static synchronized void acquireWakeLock(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }
}
