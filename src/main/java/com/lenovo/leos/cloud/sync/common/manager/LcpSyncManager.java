/*
 * Contract for starting backup, restore and sync tasks. Each method takes an Android Context, a
 * ProgressListener for progress reports and untyped varargs, returns an LCPSyncAPI handle, and
 * declares that it may reject an unsupported task type or a duplicate task.
 */
package com.lenovo.leos.cloud.sync.common.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;

/**
 * The varargs carry no compile-time type, so callers and implementations must agree on which
 * objects each task expects and in what order.
 */
public interface LcpSyncManager {
    
    /**
     *开始备份
     * @return 同步APi
     * @throws UnSupportedTaskTypeException
     * @throws DuplicateTaskException
     */
    LCPSyncAPI startBackup(Context context, ProgressListener listener,
            Object... objs)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

    /**
     *开始恢复
     * @return 同步Api
     * @throws UnSupportedTaskTypeException
     * @throws DuplicateTaskException
     */
    LCPSyncAPI startRestore(Context context, ProgressListener listener,
            Object... objs)
            throws UnSupportedTaskTypeException, DuplicateTaskException;
    
    /**
     *开始同步
     * @return 同步Api
     * @throws UnSupportedTaskTypeException
     * @throws DuplicateTaskException
     */
    LCPSyncAPI startSync(Context context, ProgressListener listener,
            Object... objs)
            throws UnSupportedTaskTypeException, DuplicateTaskException;

}
