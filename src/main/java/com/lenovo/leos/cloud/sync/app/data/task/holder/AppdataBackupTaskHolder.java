/*
 * Supplies the app-data backup flow with its context, its backup task and an asynchronous
 * pre-backup check. loadData sends a server backup check that includes whether the device is
 * rooted, stores the returned per-app statuses in the backup context and reports the outcome to
 * the caller's Handler as a message code. onStartBackupTask records the chosen items in that
 * context and hands them to a new AppdataBackupTask, which reports progress to the holder's
 * ProgressProxy. The backupContext field is filled only by getAppContext, so getAppContext must
 * run before onStartBackupTask uses the field.
 */
package com.lenovo.leos.cloud.sync.app.data.task.holder;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.data.task.biz.AppdataBackupTask;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppdataBackupTaskHolder extends AppTaskHolder {

    /**
     * One proxy per holder; every task started by onStartBackupTask reports its progress through
     * it.
     */
    private ProgressProxy proxy = new ProgressProxy();

    private AppBackupContext backupContext;

    @Override
    public AppContext getAppContext() {
        // Fetched through AppBackupContext.getInstance on the first call and reused on later
        // calls.
        if (backupContext == null) {
            backupContext = AppBackupContext.getInstance();
        }
        return backupContext;
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {

        List<ListItem> backupList = getParams(params);

        // The items go into the context before the task is built. backupContext is null until
        // getAppContext has run, so that call has to come first.
        backupContext.setSpecialState(backupList);

        AppdataBackupTask task = new AppdataBackupTask(context, backupList);

        task.setProgressListener(proxy);

        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {

        AsyncTaskExecuter.AppExecute<BackupCheckResult> invoke = new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {

            @Override
            public void cancel() {

            }

            @Override
            protected BackupCheckResult newResult() {
                return new BackupCheckResult();
            }

            @Override
            protected BackupCheckResult exetuce(AppBackupService backupService) throws IOException, STAuthorizationException {
                // The rooted flag is sent with the check request.
                return backupService.backupCheck(RootUtils.isRooted());
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, BackupCheckResult result) {
                // A null result sends no message at all. Result code 0 stores the returned
                // statuses and sends 0, and 500 is passed through as message 500. Any other code,
                // for example 403, becomes message 1. An unauthorized reply is reported separately
                // by onUnauthorized as 401.
                if (result != null) {
                    int code = result.getResult();
                    switch (code) {
                        case 0:
                            List<BackupStatus> backupStatusList = result.getAppstatus();

                            getBackupContext().updateBackupCheckup(context, backupStatusList);
                            handler.sendEmptyMessage(0);
                            break;
                        case 500:
                            handler.sendEmptyMessage(code);
                            break;
                        default:
                            handler.sendEmptyMessage(1);
                            break;
                    }
                }
            }
        };

        return AsyncTaskExecuter.execute(context, invoke);
    }

}
