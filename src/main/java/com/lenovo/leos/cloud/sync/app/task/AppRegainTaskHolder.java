/*
 * Restore-side holder that supplies the shared regain context, builds the restore task, and loads
 * the server's recovery lists. The context is created lazily by getAppContext and is then used
 * both when starting a restore and when storing the loaded lists. loadData runs a remote recovery
 * check on a background executor and reports the outcome to the caller's Handler as message 0
 * (success), 1 (failure) or 401 (unauthorized). Restore tasks are wired to a shared ProgressProxy
 * so progress and finish events also reach the regain context.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainTask;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.data.task.biz.AppdataRegainTask;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppRegainTaskHolder extends AppTaskHolder{

    private AppRegainContext regainContext;
    private AppTaskHolder.ProgressProxy proxy = new ProgressProxy();
    
    @Override
    public AppContext getAppContext() {
        // The singleton is fetched on first use only; later calls return the cached reference.
        if (regainContext == null) {
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        List<ListItem> restoreList = getParams(params);
        // regainContext is assigned only in getAppContext, so that method must have run before a
        // restore starts.
        regainContext.intoRegaining(restoreList);
        String taskMod = getTaskModle(params);
        ProgressableTask task;
        // The mode comes from params[2] only when exactly three params are passed. For example,
        // {list, listener} gives null and an app restore, while {list, listener,
        // "APP_DATA_BACKUP_MOD"} gives a data restore.
        if(null == taskMod || "".equals(taskMod)  || "APP_BACKUP_MOD".equals(taskMod)){
            task = new AppRegainTask(context, restoreList);
        }else{
            task = new AppdataRegainTask(context, restoreList);
        }
        // Routing through the proxy makes the regain context see every progress step and run the
        // finish handling, not just the caller's listener.
        task.setProgressListener(proxy);
        return task;
    }
    
    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>(){

            @Override
            protected RecoveryCheckResult newResult() {
                return new RecoveryCheckResult();
            }

            @Override
            protected RecoveryCheckResult exetuce(AppBackupService service) throws IOException, STAuthorizationException {
                //获取服务器备份列表
                BackupUtils backupUtils = new BackupUtils(context);
                backupUtils.deleteDataFile(null);
                // Busybox is put in place before the check, so it is ready whatever the server
                // returns.
                checkIfBusyboxExists(context);
                boolean isRooted = RootUtils.isRooted();
                // The device's root state is sent with the check.
                return service.recoveryCheck(isRooted);
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                // 401 tells the handler that the session must be re-authorized.
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(final Context context, RecoveryCheckResult result) {
                super.onUpdateUI(context, result);
                // On success both the app list and the app-data list are stored before message 0
                // is sent, so the handler can read them right away.
                if(HttpResult.isSuccessful(result)){
                    //获取应用备份列表
                    List<AppInfo> baklist = result.getBaklist();
                    getRegainContext().updateRecoveryCheck(context, baklist);
                    
                    //获取应用数据备份列表
                    List<AppInfo> dataBaklist = result.getDataBaklist();
                    getRegainContext().updateDataRecoveryCheck(context, dataBaklist);
                    
                    handler.sendEmptyMessage(0);
                }else{
                    handler.sendEmptyMessage(1);
                }
            }

            @Override
            public void cancel() {
                // Cancelling is a no-op, so a running check always completes.
                return;
            }
            
        };
        
        return AsyncTaskExecuter.execute(context, invoke);
    }

}
