/*
 * Restores app data from the cloud. start checks reachability and asks the backup service for the
 * backup list. It keeps apps not yet downloaded that are either installed at an older version with
 * the same package MD5, or not installed with an accepted version match, and sums their sizes.
 * Each kept app is then downloaded in turn through a blocking AsyncTaskExecuter call, with
 * progress spread over 5..100 by bytes across all apps. Errors become result codes, and no-space
 * I/O errors are split by external storage mount state.
 */
package com.lenovo.leos.cloud.sync.app.data.task;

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

public class AppdataNetRestoreTask extends AppdataTaskAdapter {

    private AsyncTaskExecuter task;
    private int count;
    private long totalSize;
    private long doneSize;
    private long startTime;

    public AppdataNetRestoreTask(Context context) {
        super(context, new ArrayList<AppInfo>());
    }

    @Override
    public int start() {
        startTime = System.currentTimeMillis();
        setProgressStatus(1); // init

        try {
            if (Utility.isServerReachable(this.context, netCancelLister)) {
                setProgressStatus(1005);
                checkAppState();
                notifyProgress(5);
                startAppRestore();
            } else
                throw new IOException();
        } catch (STAuthorizationException e) {
            result = 4;
        } catch (SocketException e) {
            result = 6;
        } catch (IOException e) {
            // For a no-space I/O error, an unmounted external storage gives 503 and a mounted one
            // 501; other I/O errors give 3.
            if(ExceptionUtils.onNoneSpaceIOException(context, e)){
                if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    result = 503;
                } else {
                    result = 501;
                }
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

        result = isCancelled() ? 1 : result;
        return result;
    }

    private void checkAppState() throws Exception {
        AppBackupService serv = AppBackupService.getInstance(context);
        RecoveryCheckResult ret = serv.recoveryCheck();
        List<AppInfo> apps = ret.getBaklist();
        if (apps != null) {
            for (AppInfo a : apps) {
                if (isCancelled())
                    throw new UserCancelException();
                // Assumes every list entry is a CloudAppInfo; a ClassCastException ends in the
                // generic code.
                CloudAppInfo app = (CloudAppInfo) a;
                LocalAppInfo temp = Devices.tryToLoad(context, app.getPackageName());
                boolean exists = temp != null;
                Version version = app.getVersion();
                if (!Devices.isDownload(app, version)) {
                    // An installed app qualifies only if its version code is strictly lower than
                    // the cloud one and both package MD5s are equal.
                    if (exists && isNewerThanLastVersion(temp, version)
                            && temp.getPKMD5().equals(
                            app.getPKMD5(this.context))) {
                        app.setVersion(version);
                        app.setStatus(Status.NEW_VERSION);
                        appInfos.add(app);
                        // totalSize is the progress divisor in startAppRestore.
                        totalSize += app.getSize();
                    } else if (!exists && validateVersionMatch(version)) {
                        app.setVersion(version);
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
        for (AppInfo a : appInfos) {
            final CloudAppInfo app = (CloudAppInfo) a;
            // Free space is checked per app before its download starts, and a shortfall aborts the
            // remaining apps.
            if (!Devices.hasEnoughSpace(app.getSize()))
                throw new IOException("enough space");
            AsyncTaskExecuter.AppDownloadExecute runnable = new AsyncTaskExecuter.AppDownloadExecute(app) {

                @Override
                public void onProgressUpdate(Integer... values) {
                    // Example: totalSize 200, doneSize 100 and values[0] 50 give
                    // (int)(150/200*95)+5 = 76. doneSize grows only on the update that equals the
                    // app's full size, so later apps start from it.
                    notifyProgress((int) (((double) (doneSize + values[0])) / totalSize * 95) + 5);
                    if (values[0] == app.getSize()) {
                        doneSize = doneSize + app.getSize();
                    }
                }

            };
            task = AsyncTaskExecuter.execute(this.context, runnable);
            if (!Networks.isConnected(context))
                throw new SocketException();
            HttpResult ret = (HttpResult) task.get();
            // Success counts the app, and result code 2 is raised as a space error; any other
            // failure is passed over and the next app is tried.
            if (HttpResult.isSuccessful(ret))
                count++;
            else if (ret.getResult() == 2)
                throw new IOException("enough space");
        }

    }

    @Override
    public void cancel() {
        super.cancel();
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }
    }

    private boolean validateVersionMatch(Version version) {
        // Only match values 0 and 2 allow restoring an app that is not installed.
        return version.getMatch() == 0 || version.getMatch() == 2;
    }

    boolean isNewerThanLastVersion(LocalAppInfo temp, Version version) {
        Integer verCode = temp.getVersionCode();
        Integer lastVersionCode = version.getVersionCode();
        // Strict comparison: an installed copy at the same version code is not restored.
        return verCode.compareTo(lastVersionCode) < 0;
    }

    @Override
    protected void addOtherFinishParam(Bundle track) {
        track.putInt("countOfTotal", appInfos.size());
        track.putInt("countOfAdd", count);
        // flow and realFlow both report doneSize, which counts only downloads whose final progress
        // reached the full size.
        track.putLong("realFlow", doneSize);
        track.putLong("flow", doneSize);
        track.putLong("timeCost", System.currentTimeMillis() - startTime);
    }

}
