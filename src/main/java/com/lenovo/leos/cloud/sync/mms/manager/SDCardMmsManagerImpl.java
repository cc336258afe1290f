/*
 * Runs local message backup and restore jobs on the shared LCPSyncAPILocalImpl instance, and
 * answers the engine's problem callbacks with a backup time or a file name given to getInstance.
 * getInstance writes both values into static fields before it returns the single shared manager,
 * so they must be set before startBackup or startRestore is called. The resolvers read the fields
 * only when they are asked, so a later getInstance call changes the answers of any resolver still
 * registered. Each start method registers the progress listener, then a resolver, then launches
 * the task; startSync does nothing.
 */
package com.lenovo.leos.cloud.sync.mms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPILocalImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.manager.LcpSyncManager;

import java.util.Map;

/**
 * SD卡 短信 Manager
 */
public final class SDCardMmsManagerImpl implements LcpSyncManager {

    /**
     * Single shared instance; the private constructor keeps callers from making another.
     */
    private static final LcpSyncManager mmsManager = new SDCardMmsManagerImpl();
    private static long curTime; // 短信备份的时间
    private static String fileName = null;//短信恢复使用的文件名
    private SDCardMmsManagerImpl(){}

    /**
     * Overwrites both static values on every call, including with 0 or null, and returns the same
     * object each time.
     */
    public static LcpSyncManager getInstance(long curTime, String fileName){
        SDCardMmsManagerImpl.curTime = curTime;
        SDCardMmsManagerImpl.fileName = fileName;
        return mmsManager;     
    }
    
    @Override
    public LCPSyncAPI startBackup(Context context, ProgressListener progressListener, Object... args)
            throws UnSupportedTaskTypeException, DuplicateTaskException {

        /*
         * 0. 实例化对象
         */
        LCPSyncAPI lcpSyncAPI = LCPSyncAPILocalImpl.getInstance();

        /*
         * 1. 设置Notification相关的进度数据
         */
        lcpSyncAPI.setProgressListenter(TaskID.BackupTaskID.MMS, progressListener);

        /*
         * 2. 设置各种ProblemResolver，如Database冲突问题
         */
        final ProblemResolver tempSolver = getUIProblemResolver(args);
        // Codes this resolver does not handle go to the first ProblemResolver found in args, and
        // the result is null when there is none.
        lcpSyncAPI.setProblemResolver(TaskID.BackupTaskID.MMS, new ProblemResolver() {

            @Override
            public Object resolve(String problemCode, Map<String, Object> params) {
                // The backup time is read from the static field at the moment the engine asks, and
                // is returned boxed as a Long.
                if("CONTACT_BACKUP_FILE_TIME".equals(problemCode)){
                    return curTime;             
                }else if(tempSolver != null){
                    return tempSolver.resolve(problemCode, params);
                }
                return null;
            }
        });
        
        /*
         * 3.设置备份类型：SDCARD（连接sugarSync）或者 LeSync
         */
        LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);

        /**
         * 4.调用业务备处理类
         */
        lcpSyncAPI.backup(TaskID.BackupTaskID.MMS);

        return lcpSyncAPI;
    }

    @Override
    public LCPSyncAPI startRestore(Context context, ProgressListener progressListener,
            Object... args) throws UnSupportedTaskTypeException, DuplicateTaskException {

        /*
         * 0. 实例化对象
         */
        LCPSyncAPI lcpSyncAPI = LCPSyncAPILocalImpl.getInstance();

        /*
         * 1. 设置Notification相关的进度数据
         */
        lcpSyncAPI.setProgressListenter(TaskID.RestoreTaskID.MMS, progressListener);

        /**
         * 2.设置本地路径
         */
        final ProblemResolver tempSolver = getUIProblemResolver(args);
        lcpSyncAPI.setProblemResolver(TaskID.RestoreTaskID.MMS, new ProblemResolver() {

            @Override
            public Object resolve(String problemCode, Map<String, Object> params) {
                // Both path codes get the same fileName, so restore reads whatever name the last
                // getInstance call set.
                if("GET_PACKAGE_PATH".equals(problemCode)){
                    return fileName;
                }
                else if("SDCARD_RESOLVE_FILE_NAME".equals(problemCode)){
                    return fileName;
                }else if(tempSolver != null){
                    return tempSolver.resolve(problemCode, params);
                }
                return null;
            }
        });
        
        /**
         * 4.调用业务恢复处理类
         */
        lcpSyncAPI.restore(TaskID.RestoreTaskID.MMS);

        return lcpSyncAPI;
    }

    @Override
    public LCPSyncAPI startSync(Context context, ProgressListener progressListener, Object... args)
            throws UnSupportedTaskTypeException, DuplicateTaskException {
        // Sync is not handled here, so callers get null instead of an API handle.
        return null;
    }

    /**
     * 查寻出传递的 problemResovler
     */
    private ProblemResolver getUIProblemResolver(Object[] args) {
        // 传递进来的 problemResolver 表示：UI中传递可解决相关问题的回调方法
        for (Object obj : args) {
            // The first ProblemResolver in args wins and any later ones are ignored; an empty args
            // array gives null.
            if (obj instanceof ProblemResolver) {
                return (ProblemResolver) obj;
            }
        }

        return null;
    }
}
