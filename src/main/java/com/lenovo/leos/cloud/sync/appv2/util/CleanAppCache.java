/*
 * Frees storage by deleting app files whose last change is older than 48 hours. The work runs on a
 * ThreadSimEx worker, which is counted through ApplicationUtil's background-task counter. Two
 * overloads share the job: one walks given directories and passes their children on, the other
 * deletes files past the cutoff and adds up the bytes freed. The total is logged in large units.
 */
package com.lenovo.leos.cloud.sync.appv2.util;

import android.content.Context;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;

public class CleanAppCache {

    public static final String ACTION = "com.lenovo.leos.cloud.sync.CLEAN_APP_CACHE_DATA";

    public static final int REQUEST_CODE = 0x10;

    public static final String KEY_LIMIT_TIME = "limit_time";

    private static final String TAG = "CleanCache";

    /**
     * Age limit in hours, turned into milliseconds inside clean.
     */
    private static final int APP_CLEAN_LIMIT_TIME = 48;

    public static final String SET_ALARM_ACTION = "com.lenovo.leos.cloud.sync.SET_ALARM_CLEAN_APP_CACHE";

    /**
     * Returns before touching the task counter when resources are null.
     */
    public static void cleanAppCache(final Context context) {
        if (context.getResources() == null) {
            return;
        }
        // Matched by decreaseBackgroundTask at the end of the worker's run.
        ApplicationUtil.increaseBackgroundTask();
        new ThreadSimEx() {
            @Override
            public void run() {
                // These two lists are deleted entry by entry; the call below cleans the children
                // of the two directories instead.
                clean(LocalAppUtils.getAllAppDataDirList().toArray(new File[0]), APP_CLEAN_LIMIT_TIME);
                clean(LocalAppUtils.getAllAppDirList().toArray(new File[0]), APP_CLEAN_LIMIT_TIME);
                long cleanSize = clean(APP_CLEAN_LIMIT_TIME, LocalAppUtils.getPhoneAppDataDirectory(),
                        LocalAppUtils.getExternalAppDataDirectory());
                LogUtil.d(TAG, "Recycled size: " + Devices.toLargeUnit(cleanSize));
                ApplicationUtil.decreaseBackgroundTask(context);
            }
        }.start();
    }

    /**
     * Skips null or missing directories. listFiles may return null, which the other overload
     * treats as empty.
     */
    private static long clean(int limit, File... cleanPaths) {
        long clean = 0;
        for (File path : cleanPaths) {
            if (path != null && path.exists()) {
                File[] list = path.listFiles();
                clean += clean(list, limit);
            }
        }
        return clean;
    }

    // Deletes the given files not modified within the last `limit` hours and returns the freed bytes.
    private static long clean(File[] paths, int limit) {
        long now = System.currentTimeMillis();
        // 48 * 60 * 60 * 1000 = 172,800,000 ms; the long literal makes the last multiply long.
        long delete = limit * 60 * 60 * 1000l;
        long deleteSize = 0;
        if (paths != null && paths.length > 0) {
            for (File l : paths) {
                // True only for entries last modified before now minus the limit.
                if (l.lastModified() + delete < now) {
                    // The size is read before deleting, and is added only when delete succeeds; a
                    // non-empty directory fails delete and adds nothing.
                    long length = l.length();
                    if (l.delete()) {
                        deleteSize += length;
                    }
                }
            }
        }
        return deleteSize;
    }
}
