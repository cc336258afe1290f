/*
 * Mirrors the backup holder for restoring app data. loadData runs a server recovery check that
 * includes the rooted flag. On success it stores the returned app backup list and, when present,
 * the data backup list in the regain context, then sends message 0 to the caller's Handler; an
 * unsuccessful result sends 1. onStartRestoreTask puts the selected items into the regaining state
 * and returns an AppdataRegainTask that reports through the holder's ProgressProxy. regainContext
 * is set only by getAppContext, so getAppContext has to run before a restore starts.
 */
package com.lenovo.leos.cloud.sync.app.data.task.holder;

import android.content.Context;
import android.os.Handler;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.biz.AppRegainContext;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.data.task.biz.AppdataRegainTask;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

import java.io.IOException;
import java.util.List;

public class AppdataRegainTaskHolder extends AppTaskHolder {

    private ProgressProxy proxy = new ProgressProxy();

    private AppRegainContext regainContext;

    @Override
    public AppContext getAppContext() {
        if (regainContext == null) {
            regainContext = AppRegainContext.getInstance();
        }
        return regainContext;
    }

    @Override
    protected ProgressableTask onStartRestoreTask(Context context, Object... params) {
        List<ListItem> restoreList = getParams(params);
        // Must follow getAppContext, since regainContext is null until then. The items enter the
        // regaining state before the task is built.
        regainContext.intoRegaining(restoreList);

        AppdataRegainTask task = new AppdataRegainTask(context, restoreList);

        task.setProgressListener(proxy);
        return task;
    }

    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {

        AsyncTaskExecuter.AppExecute<RecoveryCheckResult> invoke = new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {

            @Override
            public void cancel() {

            }

            @Override
            protected RecoveryCheckResult newResult() {
                return new RecoveryCheckResult();
            }

            @Override
            protected RecoveryCheckResult exetuce(AppBackupService backupService) throws IOException, STAuthorizationException {
                return backupService.recoveryCheck(RootUtils.isRooted());
            }

            @Override
            protected void onUnauthorized(HttpResult result) {
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, RecoveryCheckResult result) {

                // The superclass handling runs first, before this result is inspected.
                super.onUpdateUI(context, result);

                // There are only two outcomes here: success sends 0 and anything else sends 1.
                // Unlike the backup check, there is no separate 500 code.
                if (HttpResult.isSuccessful(result)) {
                    List<AppInfo> baklist = result.getBaklist();
                    getRegainContext().updateRecoveryCheck(context, baklist);

                    // The data backup list is optional, and null skips its update. The app list
                    // above is passed on even when it is null.
                    baklist = result.getDataBaklist();
                    if (baklist != null) getRegainContext().updateDataRecoveryCheck(context, baklist);

                    handler.sendEmptyMessage(0);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        };

        return AsyncTaskExecuter.execute(context, invoke);
    }

}
