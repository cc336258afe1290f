/*
 * Backs up app data to the cloud. start checks that the server is reachable and runs the inherited
 * prepareUpload. It then asks the backup service for each app's status and keeps the cached local
 * apps whose status is NOT_EXISTS or EXISTS in the shared appInfos list. For each kept app it
 * sends the app info through an AsyncTaskExecuter, copies the app's data to SD, and drives a
 * transfer-progress loop. Overall progress goes to 5 after the check and then rises linearly to
 * 100 as apps finish. start turns each exception type into a result code, and cancel also stops
 * the running network task.
 */
package com.lenovo.leos.cloud.sync.app.data.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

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
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.pilot.CallbackData;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOssListener;
import com.lenovo.pilot.PilotOssObjectBase;
import com.lenovo.pilot.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AppdataNetBackupTask extends AppdataTaskAdapter {
    /**
     * Bounds the attempts in uploadAppdata2Polit; with 2, the attempt with retry == 1 is the last
     * one.
     */
    public static final int RETRY_TIMES = 2;
    private AsyncTaskExecuter task;
    /**
     * Number of apps selected by checkAppState; it is the divisor in the per-app progress formula.
     */
    private int total;
    private int count;
    private long startTime;

    public AppdataNetBackupTask(Context c) {
        super(c, new ArrayList<AppInfo>());
    }

    @Override
    public int start() {
        // Read by addOtherFinishParam to compute costTime.
        startTime = System.currentTimeMillis();
        setProgressStatus(1); // init

        try {
            // An unreachable server is raised as an IOException, so it ends with the same code as
            // other I/O failures.
            if (Utility.isServerReachable(this.context, netCancelLister)) {
                // Sets up the HTTP client, server config and object-store login; a failure here
                // aborts before any app is checked.
                prepareUpload();
                setProgressStatus(1005);
                checkAppState();
                notifyProgress(5);
                startAppBackup();
                setProgressStatus(10000); // done & total
            } else
                throw new IOException();
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            // SocketException extends IOException, so this clause must stay above the IOException
            // one to keep its own code.
            result = 6;
        } catch (IOException e) {
            result = 3;
        } catch (UserCancelException e) {
            result = 1;
        } catch (Exception e) {
            // Catches the remaining failures, such as ServiceException, ExecutionException or the
            // RuntimeException from zipAppdata.
            result = 2;
        } finally {
            // Runs whether the try block completes or throws, so listeners always get a finish
            // notification.
            notifyFinish();
        }
        // A cancel seen at this point overrides whatever code the try block left, including
        // success.
        result = isCancelled() ? 1 : result;
        return result;
    }

    /**
     * Only packages found in the local app cache are considered. Backup time and status are
     * written to every cached app, but only NOT_EXISTS or EXISTS apps are queued. A null status
     * list leaves total at 0, so the backup loop does nothing.
     */
    private void checkAppState() throws Exception {
        AppBackupService serv = AppBackupService.getInstance(context);
        BackupCheckResult ret = serv.backupCheck();
        List<BackupStatus> appstats = ret.getAppstatus();
        if (appstats != null) {
            for (BackupStatus status : appstats) {
                if (isCancelled())
                    throw new UserCancelException();
                Status appStatus = status.getStatus();
                LocalAppInfo app = Devices.getAppInfoFromCache(context, status.getPackageName());
                if (app != null) {
                    app.setDataBackupTime(status.getDataTime());
                    app.setStatus(appStatus);
                    if (appStatus == Status.NOT_EXISTS || appStatus == Status.EXISTS)
                        appInfos.add(app);
                }
            }
        }
        total = appInfos.size();
    }


    /**
     * Converts the transfer position into a percent, for example prog 7 of all 20 gives 35. The
     * return value is false once the task is cancelled.
     */
    private PilotOssListener pilotOssListenr = new PilotOssListener() {
        @Override
        public boolean onProgress(TaskStatus state, long prog, long all, Object obj, int result) {
            notifyTransferProgress((int) ((prog * 100) / all));
            Log.d("tmp_prog",String.valueOf((int) ((prog * 100) / all)));
            return !cancelled;
        }

    };
    /**
     * Gives this worker thread a Looper; Looper.prepare throws if the thread already has one, so
     * start must not be rerun on the same thread.
     */
    private void startAppBackup() throws Exception {
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            if (isCancelled())
                throw new UserCancelException();
            // Runs before the data copy, so a failed info upload throws before anything is copied
            // for that app.
            uploadAppinfo(appInfo);

            File zip = zipAppdata(appInfo);
            mockUploadAppdata(zip, appInfo);

            count++;
            // Maps finished apps onto 5..100; with total 4, one done gives (int)(0.25*95)+5 = 28,
            // and all four give 100.
            notifyProgress(((int) (((double) count) / total * 95)) + 5);
        }


    }

    /**
     * Ignores zip and app and steps i from 0 to 19 against 20, reporting 0, 5, ... 95 percent. It
     * sleeps 500 ms per step, about 10 s per app, and swallows interrupts.
     */
    private void mockUploadAppdata(File zip, AppInfo app){
        long total = 20L;
        for(int i=0; i < total; i++){
            pilotOssListenr.onProgress(null, i, total, null, 0);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
        }
    }

    /**
     * Requires byPilot and a logged-in pilotOss, otherwise it throws ServiceException; a missing
     * existing-path source throws FileNotFoundException.
     */
    private void uploadAppData(File src, AppInfo app)
            throws Exception {
        if (isCancelled())
            throw new UserCancelException();
        if (byPilot && pilotOss != null) {
            if (src != null && !src.exists())
                throw new FileNotFoundException("file not found:" + src.getAbsolutePath());
            Log.d(TAG, "Upload :" + src.getAbsolutePath());
            uploadAppdata2Polit(src, app);
        } else
            throw new ServiceException();
    }

    /**
     * Tries at most RETRY_TIMES times while not cancelled. A successful put adds the file length
     * to flow and realFlow and returns; a PilotException either ends with a result code or falls
     * through to the next attempt.
     */
    private void uploadAppdata2Polit(File appDataToZip, AppInfo app)
            throws IOException, FileNotFoundException, InterruptedException {
        PilotOssObjectBase object = null;
        InputStream in = null;
        for (int retry = 0; retry < AppdataNetBackupTask.RETRY_TIMES && !isCancelled(); retry++) {
            try {
                // Reapplies the base URLs on every attempt, so addresses reset after a failed
                // attempt take effect.
                if (ossURIMaker1 != null && ossURIMaker2 != null)
                    OssManager.setBaseUrl(
                            ossURIMaker1.make().toString(),
                            ossURIMaker2.make().toString());
                object = pilotOss.createObject("appdata", null, null);
                object.registerListener(pilotOssListenr);
                in = new FileInputStream(appDataToZip);
                CallbackData cbdata = new CallbackData();
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("callback_name", app.getName());
                data.put("callback_size", app.getSize() + "");
                data.put("callback_folder", "/.system_lenovo_default/");
                data.put("callback_lastModify", app.getVersionCode() + "");
                data.put("callback_type", app.getVersionName());
                cbdata.setData(data);
                object.putObject(in, "zip", 0, appDataToZip.length(), cbdata, null);
                flow += appDataToZip.length();
                realFlow += appDataToZip.length();
                Thread.sleep(100);
                return;
            } catch (PilotException e) {
                ReaperUtil.traceThrowableLog(e);
                e.printStackTrace();
                // 403 sets 501 and any other code of 400 or more sets 500, both without retrying.
                // Lower codes are retried, and on the last attempt -1 gives 3 and anything else
                // 500.
                if (e.getErrCode() == 403) {
                    result = 501;
                    return;
                } else if (e.getErrCode() >= 400) {
                    result = 500;
                    return;
                } else if (retry == AppdataNetBackupTask.RETRY_TIMES - 1)// 最后一次
                    result = e.getErrCode() == -1 ? 3 : 500;
                // The address makers are reset so the next attempt rebuilds the base URLs from
                // them.
                if (ossURIMaker1 != null && ossURIMaker2 != null) {
                    ossURIMaker1.resetAddress();
                    ossURIMaker2.resetAddress();
                }
            } finally {
                // The listener is unregistered and the stream closed after every attempt,
                // including the successful return.
                if (object != null)
                    object.unregisterListener(pilotOssListenr);
                StreamUtil.close(in);
            }
        }
    }

    /**
     * Copies the package's data to the SD card through backupUtil and returns a File for its
     * /data/data directory. A failed copy throws a RuntimeException that start maps to the generic
     * code.
     */
    private File zipAppdata(AppInfo appInfo) throws IOException {
        String pkgname = appInfo.getPackageName();
        /** backup to sdcard*/
        if(!backupUtil.backupDataToSD(pkgname)){
            throw new RuntimeException("数据拷贝到SD错误！");
        }
        String dataPath = "/data/data/" + pkgname;
        return new File(dataPath);
    }

    /**
     * The task is kept in a field so cancel can stop it. Connectivity is checked after the task
     * starts, and get blocks until the HTTP result arrives; an unsuccessful result becomes an
     * IOException.
     */
    private void uploadAppinfo(AppInfo appInfo) throws SocketException, InterruptedException, ExecutionException, IOException {
        task = AsyncTaskExecuter.execute(this.context, factoryCreate((LocalAppInfo) appInfo));
        if (!Networks.isConnected(context))
            throw new SocketException();
        HttpResult ret = (HttpResult) task.get();
        if (!HttpResult.isSuccessful(ret))
            throw new IOException();

    }

    /**
     * EXISTS apps get a link request and all others an upload; since checkAppState queues only
     * NOT_EXISTS or EXISTS, NOT_EXISTS apps are uploaded.
     */
    private AsyncTaskExecuter.NetworkExecute<?, Integer> factoryCreate(LocalAppInfo appInfo) {
        return appInfo.getStatus() == Status.EXISTS ? new AsyncTaskExecuter.AppLinkExecute(
                appInfo) : new AsyncTaskExecuter.AppUploadExecute(appInfo);
    }

    @Override
    public void cancel() {
        super.cancel();
        // Only a RUNNING task is interrupted; pending or finished tasks are left as they are.
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    @Override
    protected void addOtherFinishParam(Bundle track) {
        // Reports how many apps were selected, not how many finished.
        track.putInt("countOfAdd", appInfos.size());
        track.putLong("costTime", System.currentTimeMillis() - startTime);
    }
}
