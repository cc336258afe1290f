/*
 * Restores apps from the cloud by downloading them. start checks that the server is reachable,
 * then fetches the backup list and keeps only the apps that qualify. An app qualifies if it is
 * installed with an older version code and a matching package MD5, or if it is not installed and
 * its version match value is 0 or 2. Downloads run one at a time. Progress is weighted by byte
 * size, and out-of-space failures get their own result codes. The finish bundle reports counts,
 * downloaded bytes and elapsed time.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.utils.ExceptionUtils;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class AppNetRestoreTask extends AppTaskAdapter {

    private int count;
    private AsyncTaskExecuter task;
    private long startTime;
    /**
     * Sum of the sizes of all selected apps, used as the denominator for progress.
     */
    private long totalSize;
    /**
     * Bytes of fully downloaded apps; it grows only when a download's progress value equals that
     * app's size.
     */
    private long doneSize;

    public AppNetRestoreTask(Context context) {
        super(context, new ArrayList<AppInfo>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(1);
        try {
            if (!Utility.isServerReachable(context, netCancelLister)) {
                throw new IOException();
            }
            setProgressStatus(1005);
            checkAppState();
            notifyProgress(5);
            startAppRestore();
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            result = 6;
        } catch (IOException e) {
            // An IOException classed as out-of-space yields 503 when external storage is not
            // mounted and 501 when it is; any other IOException yields 3.
            if(ExceptionUtils.onNoneSpaceIOException(context, e)){
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    result = 503;
                else
                    result = 501;
            }else{
                result = 3;
            }
        } catch (UserCancelException e) {
            result = 1;
        } catch (Exception e) {
            result = 2;
        } finally {
            notifyFinish();
        }
        // notifyFinish has already run, so a late cancel changes only the returned code, not what
        // listeners were told.
        result = isCancelled() ? 1 : result;
        return result;
    }

    private void checkAppState() throws Exception {
        AppBackupService service = AppBackupService.getInstance(context);
        RecoveryCheckResult result = service.recoveryCheck();
        List<AppInfo> list = result.getBaklist();
        if (list != null) {
            for (AppInfo appInfo : list) {
                if (isCancelled()) {
                    throw new UserCancelException();
                }
                boolean isInstall = false;
                CloudAppInfo app = (CloudAppInfo) appInfo;
                LocalAppInfo localApp = Devices.tryToLoad(context, app.getPackageName());
                if (localApp != null) {
                    isInstall = true;
                }
                Version lastVersion = app.getVersion();
                // Apps for which Devices.isDownload returns true are not considered at all.
                if (!Devices.isDownload(app, lastVersion)) {
                    // An installed app is re-downloaded only if its local version code is lower
                    // than the cloud one and its package MD5 equals the cloud copy's.
                    if (isInstall && isNewerThanLastVersion(localApp, lastVersion)
                            && localApp.getPKMD5().equals(app.getPKMD5(context))) {
                        app.setVersion(lastVersion);
                        app.setStatus(Status.NEW_VERSION);
                        appInfos.add(app);
                        totalSize += app.getSize();
                    } else if (!isInstall && validateVersionMatch(lastVersion)) {
                        app.setVersion(lastVersion);
                        app.setStatus(Status.NEW_VERSION);
                        totalSize += app.getSize();
                        appInfos.add(app);
                    }
                }
            }
        }
    }

    private void startAppRestore() throws Exception {
        Looper.prepare();
        for (AppInfo appInfo : appInfos) {
            if (isCancelled()) {
                throw new UserCancelException();
            }
            final CloudAppInfo app = (CloudAppInfo) appInfo;
            // Free space is checked before each download, so a shortage stops the whole run
            // through the out-of-space branch in start.
            if (!Devices.hasEnoughSpace(app.getSize())) {
                throw new IOException("enough space");
            }
            AsyncTaskExecuter.AppDownloadExecute execute = new AsyncTaskExecuter.AppDownloadExecute(app) {
                @Override
                public void onProgressUpdate(Integer... values) {
                    // Progress counts finished bytes plus the current app's bytes. With totalSize
                    // 200, doneSize 50 and values[0] 30, 80/200*95 = 38, plus 5 gives 43.
                    notifyProgress((int) ((double) (doneSize + values[0]) / totalSize * 95) + 5);
                    if (values[0] == app.getSize()) {
                        doneSize += app.getSize();
                    }
                }

            };
            task = AsyncTaskExecuter.execute(context, execute);
            if (!Networks.isConnected(context)) {
                throw new SocketException();
            }
            HttpResult httpResult = (HttpResult) task.get();
            if (HttpResult.isSuccessful(httpResult)) {
                count++;
            } else if (httpResult.getResult() == 2) {
                throw new IOException("enough space");
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    private boolean validateVersionMatch(Version lastVersion) {
        // Only match values 0 and 2 allow restoring an app that is not installed.
        return lastVersion.getMatch() == 0 || lastVersion.getMatch() == 2;
    }

    boolean isNewerThanLastVersion(LocalAppInfo temp, Version v) {
        Integer appVersionCode = temp.getVersionCode();
        Integer targetVerionCode = v.getVersionCode();
        // Both codes are unboxed by compareTo, so a null version code throws and start reports 2.
        return appVersionCode.compareTo(targetVerionCode) < 0;
    }

    @Override
    protected void addOtherFinishParam(Bundle params) {
        // countOfTotal is the number selected and countOfAdd the number downloaded successfully;
        // both flow values report doneSize.
        params.putInt("countOfTotal", appInfos.size());
        params.putInt("countOfAdd", count);
        params.putLong("realFlow", doneSize);
        params.putLong("flow", doneSize);
        params.putLong("timeCost", System.currentTimeMillis() - startTime);
    }

}
