/*
 * Starts replacement backup and restore on the shared LCPSyncAPICloudImpl under the REPLACEMENT
 * task ids. Before a task starts, the progress listener and a problem resolver are registered for
 * that id. The resolver is built from the caller's loose params and answers the "isAutoTask"
 * question itself; it passes every other question to the ProblemResolver found in those params.
 * The auto-task flag is kept on the single shared instance, and each start call resets it.
 */
package com.lenovo.leos.cloud.sync.replacement.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.Map;

/**
 * 云同步管理器
 * 
 */
public class NetReplacementManager implements LcpSyncManager {

    private static NetReplacementManager instance;

    private NetReplacementManager() {
    }

    public static NetReplacementManager getInstance() {
        // The null check and construction run inside the class lock, so concurrent first calls
        // create only one instance.
        synchronized (NetReplacementManager.class) {
            if (instance == null) {
                instance = new NetReplacementManager();
            }
        }
        return instance;
    }

    /**
     * Written on every getProblemResolver call. Resolvers read it when resolve runs, not when they
     * are built.
     */
    private boolean isAutoTask;

    private ProblemResolver getProblemResolver(TaskID taskID, Object... params) {
        final ProblemResolver tempSolver = buildResolver(params);
        isAutoTask = getIsAutoTask(params);
        ProblemResolver solver = new ProblemResolver() {

            @Override
            public Object resolve(String what, Map<String, Object> data) {
                // This question is answered from the instance field, so it returns the value set
                // by the most recent start call.
                if ("isAutoTask".equals(what)) {
                    return isAutoTask;
                }
                // If params held no ProblemResolver, every other question resolves to null.
                return tempSolver != null ? tempSolver.resolve(what, data) : null;
            }
        };
        return solver;
    }

    /**
     * Scans every param without stopping early, so the last ProblemResolver wins. For example,
     * (resolverA, true, resolverB) yields resolverB.
     */
    private ProblemResolver buildResolver(Object... params) {
        ProblemResolver solver = null;
        if (params != null) {
            for (Object obj : params) {
                if (obj instanceof ProblemResolver) {
                    solver = (ProblemResolver)obj;
                }
            }
        }
        return solver;
    }
 
    /**
     * Returns the first Boolean in params and ignores any later ones. With no Boolean, or with
     * null params, the result is false.
     */
    private Boolean getIsAutoTask(Object[] params) {
        if (params != null) {
            for (Object obj : params) {
                if (obj instanceof Boolean) {
                    return (Boolean)obj;
                }
            }
        }
        return false;
    }
    
    @Override
    public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI sync = LCPSyncAPICloudImpl.getInstance();
        ProgressListener pl = progressListener;
        // The listener and resolver are registered before backup starts, so the task can use them
        // from its first callback.
        sync.setProgressListenter(TaskID.BackupTaskID.REPLACEMENT, pl);
        sync.setProblemResolver(TaskID.BackupTaskID.REPLACEMENT, this.getProblemResolver(TaskID.BackupTaskID.REPLACEMENT, params));
        // The two exception types from starting the task go to the caller.
        sync.backup(TaskID.BackupTaskID.REPLACEMENT);
        return sync;
    }

    @Override
    public LCPSyncAPI startRestore(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI sync = LCPSyncAPICloudImpl.getInstance();
        ProgressListener pl = progressListener;
        sync.setProgressListenter(TaskID.RestoreTaskID.REPLACEMENT, pl);
        sync.setProblemResolver(TaskID.RestoreTaskID.REPLACEMENT, this.getProblemResolver(TaskID.BackupTaskID.REPLACEMENT, params));
        sync.restore(TaskID.RestoreTaskID.REPLACEMENT);
        return sync;
    }

    @Override
    public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        // Sync is not offered for replacement, so null is returned.
        return null;
    }

}
