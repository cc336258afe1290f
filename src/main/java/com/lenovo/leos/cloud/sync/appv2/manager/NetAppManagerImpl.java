/*
 * Singleton that starts cloud app backup and restore through LCPSyncAPICloudImpl. Each start call
 * binds the caller's progress listener to the APP task id, builds a ProblemResolver for that task,
 * and then launches it. The resolver answers the sync engine's named questions from the varargs
 * params and the saved task record. params is scanned by type: the first List is the app list, the
 * first String is the storage value, the first ProblemResolver handles ids not answered here, and
 * the first EventProperty supplies sessionId and source. Install results reported during restore
 * are saved as notification records.
 */
package com.lenovo.leos.cloud.sync.appv2.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.LastTaskCount;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppDBUtil;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class NetAppManagerImpl implements LcpSyncManager {
    private static final NetAppManagerImpl appManager = new NetAppManagerImpl();
    /**
     * Built once in the constructor with the application context. The resolver uses it to read the
     * last saved task record.
     */
    private TaskInfoDao taskDao = null;

    public static NetAppManagerImpl getInstance() {
        return appManager;
    }

    private NetAppManagerImpl() {
        taskDao = new TaskInfoDao(ApplicationUtil.getAppContext());
    }

    @Override
    public LCPSyncAPI startSync(Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
        return null;
    }

    @Override
    public LCPSyncAPI startBackup(Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
        // Listener and resolver are set before backup() so the engine finds them when it starts
        // querying.
        final LCPSyncAPI lcpSyncServiceAPI = LCPSyncAPICloudImpl.getInstance();
        lcpSyncServiceAPI.setProgressListenter(TaskID.BackupTaskID.APP, listener);
        List list = getAppList(params);
        // Task type 1 marks backup when it is compared with the saved task record.
        ProblemResolver problemResolver = getAppDataResolver(context, 1, list, params);
        lcpSyncServiceAPI.setProblemResolver(TaskID.BackupTaskID.APP, problemResolver);
        // This option is set only on the backup path; restore does not set it.
        LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
        lcpSyncServiceAPI.backup(TaskID.BackupTaskID.APP);
        return lcpSyncServiceAPI;
    }

    @Override
    public LCPSyncAPI startRestore(final Context context, ProgressListener listener, Object... params) throws UnSupportedTaskTypeException, DuplicateTaskException {
        final LCPSyncAPI lcpSyncServiceAPI = LCPSyncAPICloudImpl.getInstance();
        lcpSyncServiceAPI.setProgressListenter(TaskID.RestoreTaskID.APP, listener);
        List list = getAppList(params);
        // Task type 2 marks restore for the same comparison.
        ProblemResolver problemResolver = getAppDataResolver(context, 2, list, params);
        lcpSyncServiceAPI.setProblemResolver(TaskID.RestoreTaskID.APP, problemResolver);
        lcpSyncServiceAPI.restore(TaskID.RestoreTaskID.APP);
        return lcpSyncServiceAPI;
    }

    /**
     * resolve dispatches on the pid string. Ids not handled fall through to the caller's resolver,
     * or to null when there is none. The install-state and uninstall branches act only by side
     * effect and return null.
     */
    private ProblemResolver getAppDataResolver(final Context context, final int taskType, final List list, final Object[] params) {
        final ProblemResolver tempSolver = getUIProblemResolver(params);
        ProblemResolver problemResolver = new ProblemResolver() {
            @Override
            public Object resolve(String pid, Map<String, Object> map) {
                if ("PROBLEM_RESOVLER_LAST_COUNT".equals(pid)) {
                    //查询上次任务数
                    TaskInfo taskInfo = taskDao.queryByModule(3);
                    // Example: for a backup (type 1) with a saved type 1 record whose resultCode
                    // is non-zero, the record's total, success and flow counts are returned. In
                    // every other case the total is AppChooserUtils.getAppCount(), with 0 done and
                    // 0 flow.
                    if (taskInfo != null && taskInfo.taskType == taskType && taskInfo.resultCode != 0) {
                        return new LastTaskCount(taskInfo.totalCount, taskInfo.successCount, taskInfo.flow);
                    }
                    return new LastTaskCount(AppChooserUtils.getAppCount(), 0, 0);
                } else if (pid.equals("PROBLEM_GET_APP_DATA_BACKUP_LIST") || pid.equals("PROBLEM_GET_APP_DATA_RESTORE_LIST")) {
                    // Backup and restore both receive the same List taken from params.
                    return list;
                } else if (pid.equals("PROBLEM_RETURN_INSTALL_STATE")) {
                    installState(map);
                } else if (pid.equals("RESOLVER_UNINSTALL_VERSION_CODE")) {
                    uninstallVersionCode(map);
                } else if (pid.equals("PROBLEM_RETURN_STORAGE")) {
                    // Returns the first String in params, or null when there is none.
                    return getAppOperationStorage(params);
                } else if ("sessionId".equals(pid)) {
                    // Returns the sessionId of the first EventProperty in params, or null when
                    // params is empty or holds none.
                    if (params != null && params.length > 0) {
                        for (Object param : params) {
                            if (param instanceof EventProperty) {
                                return ((EventProperty) param).sessionId;
                            }
                        }
                        return null;
                    } else {
                        return null;
                    }
                } else if ("source".equals(pid)) {
                    // Same scan as sessionId, but returns the source field.
                    if (params != null && params.length > 0) {
                        for (Object param : params) {
                            if (param instanceof EventProperty) {
                                return ((EventProperty) param).source;
                            }
                        }
                        return null;
                    } else {
                        return null;
                    }
                } else if (tempSolver != null) {
                    return tempSolver.resolve(pid, map);
                }
                return null;
            }

            // Shows a toast whenever map is non-null; its entries are not read.
            private void uninstallVersionCode(Map<String, Object> map) {
                if (map == null) {
                    return;
                }
                ToastUtil.showMessage(context, R.string.app_restore_original_version);
            }

            // A record is saved only when APP_INSTALLER_RESULT_CODE is an Integer. It starts as
            // failed and becomes a success only when the code is 0 and LocalAppUtils finds the
            // package installed at that version code. Without a CloudAppInfo, the record is still
            // saved, marked failed and without name or version.
            private void installState(Map<String, Object> map) {
                if (map == null) {
                    return;
                }
                Object resultCodeObj = map.get("APP_INSTALLER_RESULT_CODE");
                if (resultCodeObj instanceof Integer) {
                    NotificationAppInfo info = new NotificationAppInfo();
                    info.setInstallSuccess(false);
                    int resultCode = ((Integer) resultCodeObj).intValue();
                    Object cloudAppInfoObj = map.get("APP_INSTALLER_CLOUD_INFO");

                    if (cloudAppInfoObj instanceof CloudAppInfo) {
                        CloudAppInfo cloudAppInfo = (CloudAppInfo) cloudAppInfoObj;
                        info.setPackageName(cloudAppInfo.getPackageName());

                        info.setAppName(cloudAppInfo.getName());
                        info.setVersionName(cloudAppInfo.getVersionName());
                        info.setVersionCode(cloudAppInfo.getVersionCode());
                        if (resultCode == 0 && LocalAppUtils.isAppInstalled(context, cloudAppInfo.getPackageName(), "" + cloudAppInfo.getVersionCode())) {
                            info.setInstallSuccess(true);
                        }
                    }
                    // Stamped with the current time in milliseconds.
                    info.setRestoredTime(new Date().getTime());
                    NotificationAppDBUtil.getInstance(context).addNotificationAppInfo(info);
                }
            }
        };
        return problemResolver;
    }

    /**
     * Scans params in order and returns the first List it finds, or null when there is none.
     */
    private List getAppList(Object[] params) {
        for (Object object : params) {
            if (object instanceof List) {
                return (List) object;
            }
        }
        return null;
    }

    private String getAppOperationStorage(Object[] params) {
        for (Object object : params) {
            if (object instanceof String) {
                return (String) object;
            }
        }
        return null;
    }

    /**
     * The first ProblemResolver in params becomes the fallback for ids this class does not answer.
     */
    private ProblemResolver getUIProblemResolver(Object[] params) {
        for (Object object : params) {
            if (object instanceof ProblemResolver) {
                return (ProblemResolver) object;
            }
        }
        return null;
    }
}
