/*
 * Backs up installed apps to the cloud over the network. start first checks that the server is
 * reachable, then asks the server for the status of each package. It keeps local apps whose status
 * is NOT_EXISTS or EXISTS and processes them one at a time, waiting for each upload or link to
 * finish. Progress reaches 5 after the check and climbs to 100 across the loop. Each failure type
 * maps to a result code, and cancellation always overrides the code to 1.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class AppNetBackupTask extends AppTaskAdapter {

    /**
     * Number of apps chosen by checkAppState; count is how many of them have finished so far.
     */
    private int total;
    private int count;
    /**
     * The executer for the app currently in flight, kept so cancel can interrupt it.
     */
    private AsyncTaskExecuter task;
    private long startTime;

    public AppNetBackupTask(Context context) {
        super(context, new ArrayList<AppInfo>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(1);
        try {
            if (!Utility.isServerReachable(context, netCancelLister)) {
                // An unreachable server takes the IOException branch and yields 3.
                throw new IOException();
            }
            setProgressStatus(1005);
            checkAppState();
            notifyProgress(5);
            startAppBackup();
            setProgressStatus(10000);
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            result = 6;
        } catch (IOException e) {
            result = 3;
        } catch (UserCancelException e) {
            result = 1;
        } catch (Exception e) {
            result = 2;
        } finally {
            // notifyFinish runs on every path, before the cancel check below can still change the
            // result.
            notifyFinish();
        }
        result = isCancelled() ? 1 : result;
        return result;
    }

    private void checkAppState() throws Exception {
        AppBackupService service = AppBackupService.getInstance(context);
        BackupCheckResult result = service.backupCheck();
        List<BackupStatus> list = result.getAppstatus();
        if (list != null) {
            for (BackupStatus status : list) {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                Status s = status.getStatus();
                LocalAppInfo app = Devices.getAppInfoFromCache(context, status.getPackageName());
                if (app != null) {
                    app.setStatus(s);
                    // Apps missing from the device cache, and any other status, are skipped.
                    if (s == Status.NOT_EXISTS || s == Status.EXISTS) {
                        appInfos.add(app);
                    }
                }
            }
        }
        total = appInfos.size();
    }

    private void startAppBackup() throws Exception {
        // If this thread already has a Looper, prepare throws a RuntimeException and start reports
        // 2.
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            if (isCancelled()) {
                throw new UserCancelException();
            }
            LocalAppInfo temp = (LocalAppInfo) appInfo;
            task = AsyncTaskExecuter.execute(context, factoryCreate(temp));
            // Connectivity is checked after the executer is launched but before the blocking get,
            // so a lost connection ends the whole run with 6.
            if (!Networks.isConnected(context)) {
                throw new SocketException();
            }
            HttpResult httpResult = (HttpResult) task.get();
            if (!HttpResult.isSuccessful(httpResult)) {
                throw new IOException();
            }
            count++;
            // Maps 0..total onto 5..100. With total 4 and count 1, 1/4*95 = 23.75 truncates to 23,
            // giving 28; with count 4 it gives 100. With nothing selected the loop never runs.
            notifyProgress((int) ((double) count / total * 95) + 5);
        }
    }

    // Apps already on the server are linked, the others are uploaded
    private AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(LocalAppInfo appInfo) {
        AsyncTaskExecuter.AppUploadExecute execute;
        // EXISTS means the server already has the app, so only a link is made; NOT_EXISTS triggers
        // a full upload.
        if (appInfo.getStatus() == Status.EXISTS) {
            execute = new AsyncTaskExecuter.AppLinkExecute(appInfo);
        } else {
            execute = new AsyncTaskExecuter.AppUploadExecute(appInfo);
        }
        return execute;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only a running executer is interrupted; the flag set by super.cancel stops the loop
        // before the next app.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        // countOfAdd is the number of apps selected, not how many succeeded.
        params.putInt("countOfAdd", appInfos.size());
        params.putLong("costTime", System.currentTimeMillis() - startTime);
    }

}
