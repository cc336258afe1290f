/*
 * Singleton that starts local app backup and restore through LCPSyncAPILocalImpl. getInstance
 * stores a time, a file name and an app list in static fields that the resolvers read only when
 * the engine asks. getInstance with the right values must therefore come before startBackup or
 * startRestore, and a later getInstance call changes what a running task's resolver returns. Each
 * resolver answers its own ids and passes every other id to the first ProblemResolver found in
 * params.
 */
package com.lenovo.leos.cloud.sync.appv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SDCardAppManagerImpl implements LcpSyncManager {
    private static final SDCardAppManagerImpl appManager = new SDCardAppManagerImpl();
    /**
     * Static fields shared by every caller of getInstance.
     */
    private static long curTime;
    private static List<AppInfo> appInfos;
    private static String fileName = null;

    /**
     * Overwrites all three static fields on each call and returns the same single instance.
     */
    public static SDCardAppManagerImpl getInstance(long curTime, String fName, List<AppInfo> appList) {
        SDCardAppManagerImpl.curTime = curTime;
        SDCardAppManagerImpl.fileName = fName;
        appInfos = appList;
        return appManager;
    }

    private SDCardAppManagerImpl() {
    }

    @Override
    public LCPSyncAPI startBackup(Context context, final ProgressListener listener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        final LCPSyncAPI lcpSyncServiceAPI = LCPSyncAPILocalImpl.getInstance();
        lcpSyncServiceAPI.setProgressListenter(TaskID.BackupTaskID.APP, listener);
        final ProblemResolver tempSolver = getUIProblemResolver(params);

        lcpSyncServiceAPI.setProblemResolver(TaskID.BackupTaskID.APP, new ProblemResolver() {
            @Override
            public Object resolve(String pid, Map<String, Object> context) {
                // During backup, the engine gets the stored time and app list.
                if ("CONTACT_BACKUP_FILE_TIME".equals(pid)) {
                    return curTime;
                } else if ("PROBLEM_GET_APP_DATA_LIST".equals(pid)) {
                    return appInfos;
                } else if (tempSolver != null) {
                    // Other ids go to the caller's resolver, or return null when there is none.
                    return tempSolver.resolve(pid, context);
                }
                return null;
            }
        });

        lcpSyncServiceAPI.backup(TaskID.BackupTaskID.APP);
        return lcpSyncServiceAPI;
    }

    @Override
    public LCPSyncAPI startRestore(Context context, ProgressListener listener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        final LCPSyncAPI lcpSyncServiceAPI = LCPSyncAPILocalImpl.getInstance();
        lcpSyncServiceAPI.setProgressListenter(TaskID.RestoreTaskID.APP, listener);
        final ProblemResolver tempSolver = getUIProblemResolver(params);
        lcpSyncServiceAPI.setProblemResolver(TaskID.RestoreTaskID.APP, new ProblemResolver() {
            @Override
            public Object resolve(String pid, Map<String, Object> context) {
                // Both ids return the same stored file name.
                if ("findFilePath".equals(pid) || "SDCARD_RESOLVE_FILE_NAME".equals(pid)) {
                    return fileName;
                } else if ("PROBLEM_GET_APP_DATA_LIST".equals(pid)) {
                    return appInfos;
                } else if ("SDCARD_RESOLVE_APP_LIST".equals(pid)) {
                    // Returns the APK paths of the stored apps rather than the AppInfo objects.
                    return getAppNameList(appInfos);
                } else if (tempSolver != null) {
                    return tempSolver.resolve(pid, context);
                }
                return null;
            }

            // Collects each AppInfo's publicSourceDir, keeping list order.
            private List<String> getAppNameList(List<AppInfo> installSuccessApp) {
                List<String> nameList = new ArrayList<String>();
                for (AppInfo appInfo : installSuccessApp) {
                    String apkName = appInfo.getAppInfo().publicSourceDir;
                    nameList.add(apkName);
                }
                return nameList;
            }
        });

        lcpSyncServiceAPI.restore(TaskID.RestoreTaskID.APP);
        return lcpSyncServiceAPI;
    }

    /**
     * Returns the first ProblemResolver in params, or null when there is none.
     */
    private ProblemResolver getUIProblemResolver(Object[] params) {
        for (Object object : params) {
            if (object instanceof ProblemResolver) {
                return (ProblemResolver) object;
            }
        }
        return null;
    }

    @Override
    public LCPSyncAPI startSync(Context context, ProgressListener listener, Object... params)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        return null;
    }
}
