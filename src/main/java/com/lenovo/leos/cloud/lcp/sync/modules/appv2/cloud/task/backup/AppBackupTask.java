/*
 * Backs up a list of local apps to the cloud by saving the list in the task database, posting an
 * app-link request, then uploading each APK and, for apps with data, a zip of that data. startTask
 * sets the order: prepare the network executor, create the data-upload pilot, run a checksum pass
 * for new apps, then startActionTask, which stops as soon as the shared result field is nonzero.
 * Each network step runs inside networkExecutor and throws IOException on network-error codes;
 * other failures become result codes. Per-item progress comes from notifyFileUploadProgress, and a
 * stalled upload is cancelled through the futures each upload registers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.CompressException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutGuard;
import com.lenovo.leos.cloud.lcp.common.util.TimeoutSupportListener;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AbsAppTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.LeSyncPilotApi;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup app or app data
 */
public class AppBackupTask extends AbsAppTask {

    private static final String TAG = "AppBackupTask";

    /**
     * Bucket name passed to createPilotApi in initPilot; that pilot carries only the app data
     * zips, while APKs go through AppUploadAPI.
     */
    private static final String APPDATA_BUCKET_NAME = "appdata";
    public static final String PROBLEM_GET_APP_DATA_BACKUP_LIST = "PROBLEM_GET_APP_DATA_BACKUP_LIST";

    private List<LocalAppInfo> backupAppList;
    /**
     * Apps whose APK step failed; only persisted back to the task database when the run held a
     * single app.
     */
    private List<LocalAppInfo> failAppList;
    /**
     * Byte offset added to the upload position in notifyFileUploadProgress: 0 while the APK
     * uploads, calcAppSize while the data zip uploads.
     */
    private long appSize = 0;
    private PilotAPI pilot;
    /**
     * lastAppInfo and previousUploadedSize turn cumulative upload positions into per-callback
     * deltas and are reset whenever a different app reports progress.
     */
    private AppInfo lastAppInfo;
    private long previousUploadedSize;

    /**
     * Pause in milliseconds between the two faked progress steps in doAmendAppLinkProgress.
     */
    private static final long LINK_TIME = 100;
    /**
     * Timeout handed to TimeoutSupportListener; when it fires, every registered pilot future is
     * cancelled.
     */
    private static final int UPLOAD_PROGRESS_TIMEOUT = 60 * 1000;

    public AppBackupTask() {
        super(TaskID.BackupTaskID.APP);
        // Breakpoint files for resumable APK uploads live in this directory, one file per app as
        // named by getAppBreakpointFile.
        this.breakFilePath = BreakpointFileUtil.getBreakFilePath("app") + "backup" + File.separator;
        File dir = new File(breakFilePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        failAppList = new ArrayList<>();
    }

    @Override
    protected void startTask() throws BusinessException, ClientDbException,
            IOException, JSONException {
        this.start = System.currentTimeMillis();
        // Reads index 0, so the list must be non-empty by now; initAppList runs checkListIsNull on
        // it.
        notifySubProgress(backupAppList.get(0), 0);
        // Stores the list before any upload so removeApp can delete each finished entry and the
        // remaining rows show what was not backed up.
        appTaskDBUtil.addLocalListAndDeleteOld(backupAppList);
        boolean canUseWritePhone = UploadRuleUtil.justWifi(UploadRuleUtil.APP);
        networkExecutor.init(canUseWritePhone);
        initPilot();
        checkCancelOperation();
        checkSumByLocalNewApp();
        checkCancelOperation();
        try {
            startActionTask();
        } finally {
            backupUtil.recycleThreadDir();
        }
    }

    private void initPilot() throws IOException, BusinessException, JSONException {
        networkExecutor.execute(new NetworkTaskExecutor.Executer() {
            @Override
            public Object execute() throws IOException, UserCancelException, AuthenticationException {
                int result = 0;
                try {
                    // Only network-error codes are rethrown; any other failure is logged and the
                    // pilot stays unassigned.
                    pilot = LeSyncPilotApi.getIntance().createPilotApi(APPDATA_BUCKET_NAME);
                } catch (Exception e) {
                    LogUtil.w(e);
                    result = ResultCodeUtil.parseResultCode(e);
                }
                if (ResultCodeUtil.isResultNetErr(result)) {
                    throw new IOException("Network error,result=" + result);
                }
                return null;
            }
        });

    }

    private void checkSumByLocalNewApp() throws IOException, BusinessException, JSONException {
        notifyProgress(countOfTotal, countOfAdd, 0);

        // The checksum pass runs only when the first app has LOCAL_NEW_APP status, which
        // initAppList assigns to apps that arrive without one.
        if (backupAppList.get(0).getAppStatus() == AppStatus.LOCAL_NEW_APP) {
            long l1 = System.currentTimeMillis();
            LogUtil.i("app_backup_task:checkSum start");

            // The list is replaced by whatever the checksum call returns; on a non-network failure
            // that is null, but the task result is set too, so startActionTask returns before
            // using it.
            backupAppList = (List<LocalAppInfo>) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                @Override
                public Object execute() throws IOException, UserCancelException,
                        AuthenticationException {
                    int result = 0;
                    List<LocalAppInfo> list = null;
                    try {
                        list = AppBackupTaskUtil.doCheckSumByLocalNewApp(backupAppList);
                    } catch (Exception e) {
                        LogUtil.w(e);
                        result = ResultCodeUtil.parseResultCode(e);
                    }
                    if (result != 0) {
                        if (ResultCodeUtil.isResultNetErr(result)) {
                            throw new IOException("Network error,result=" + result);
                        } else {
                            AppBackupTask.this.result = result;
                        }
                    }
                    return list;
                }

            });

            LogUtil.i("app_backup_task:checkSum end=" + (System.currentTimeMillis() - l1) + ", result=" + result);
        }
    }

    private void startActionTask() throws IOException, BusinessException, JSONException {
        // A failure recorded by the checksum pass ends the run here, and a failed link request
        // ends it after uploadAppLinks.
        if (result != 0) {
            return;
        }

        uploadAppLinks();

        if (result != 0) {
            return;
        }

        checkCancelOperation();
        uploadAppAndData();
        notifyProgress(countOfTotal, countOfAdd, 0);

    }

    private void uploadAppLinks() throws IOException, BusinessException, JSONException {
        long l1 = System.currentTimeMillis();
        LogUtil.i("app_backup_task:link start");

        result = ((Integer) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
            @Override
            public Object execute() throws IOException, UserCancelException,
                    AuthenticationException {
                // The local name shadows the task field; the outer assignment stores the returned
                // code, 0 or -2, once the executor finishes.
                int result = appLinksExecute(backupAppList);
                if (ResultCodeUtil.isResultNetErr(result)) {
                    throw new IOException("Network error,result=" + result);
                }
                return result;
            }
        })).intValue();
        LogUtil.i("app_backup_task:link end=" + (System.currentTimeMillis() - l1) + ",result=" + result);
    }


    private int appLinksExecute(List<LocalAppInfo> appInfos) throws IOException, UserCancelException {
        try {

            int result = 0;
            long time = System.currentTimeMillis();
            JSONObject jsonObject = AppBackupTaskUtil.buildAppLinkBody(appInfos);
            // linkNum is a static field read after buildAppLinkBody, so it holds the count from
            // that call; the start and end events for opt "1" are sent only when it is positive.
            int linkNum = AppBackupTaskUtil.linkNum;
            if (linkNum > 0) {
                startBackupEvent("", linkNum, "1");
            }
            // A null body means there is nothing to link, and the step counts as success.
            if (jsonObject == null) {
                return result;
            }
            checkCancelOperation();
            String res = postForText(AppUtil.getAppURIRoller("v3/applink"), jsonObject.toString().getBytes(), false);
            JSONObject resObject = new JSONObject(res);

            if (linkNum > 0) {
                // Any nonzero server "result" collapses to -2, both for the event and for the
                // return value.
                int resultCode = resObject.optInt("result") == 0 ? 0 : -2;
                endBackupEvent("", "1", time, linkNum, resultCode);
            }
            if (resObject.optInt("result") == 0) {
                result = 0;
            } else {
                result = -2;
            }
            return result;
        } catch (JSONException e) {
            LogUtil.w(e);
            // A response that is not valid JSON is also reported as -2.
            return -2;
        }
    }

    private void uploadAppAndData() throws IOException, BusinessException, JSONException {
        // The result field is shared across items. Each failure path clears it before the next
        // item.
        for (final LocalAppInfo appInfo : backupAppList) {
            long startTime = System.currentTimeMillis();
            startBackupEvent(appInfo.getPackageName(), appInfo.getSize(), "2");
            LogUtil.i("app_backup_task:"
                    + appInfo.getPackageName() + "," + appInfo.getName()
                    + "," + appInfo.getVersionCode() + "," + appInfo.getAppStatus().value()
                    + "," + appInfo.getSize() + "," + appInfo.getAppDataSize());
            initItemBackupParams();
            checkCancelOperation();
            notifySubProgress(appInfo, 2);
            try {
                // Exceptions are turned into a code only when result is still 0, so a code already
                // set inside the step is not overwritten.
                singleUploadApp(appInfo);
            } catch (Exception e) {
                if (result == 0) {
                    result = ResultCodeUtil.parseResultCode(e);
                }
            }
            checkCancelOperation();
            if (result != 0) {
                endBackupEvent(appInfo.getPackageName(), "2", startTime, appInfo.getSize(), result);
                // An APK failure skips the data step, adds the app to failAppList and removes it
                // from the database and chooser.
                doAddFailedNum(appInfo);
                continue;
            }

            try {
                singleUploadData(appInfo);
            } catch (Exception e) {
                if (result == 0) {
                    result = ResultCodeUtil.parseResultCode(e);
                }
            }
            checkCancelOperation();
            // The end event always covers the APK and data steps together, with one duration and
            // one code.
            endBackupEvent(appInfo.getPackageName(), "2", startTime, appInfo.getSize(), result);
            // A data failure records the error code but, unlike an APK failure, leaves the app in
            // the database and out of failAppList.
            if (result != 0) {
                addErrorCode(result);
                result = 0;
                notifySubProgress(appInfo, 100);
                continue;
            }

            removeApp(appInfo);
            notifySubProgress(appInfo, 100);
            // countOfAdd counts only apps whose APK and data steps both returned 0.
            countOfAdd++;
        }
        notifyProgress(countOfTotal, countOfAdd, 0);
        // For a single-app run, result is replaced by checkErrorResult, and any failed app is
        // written back to the database.
        if (backupAppList.size() == 1) {
            result = checkErrorResult();
            appTaskDBUtil.addLocalListAndDeleteOld(failAppList);
        }
    }

    private void initItemBackupParams() {
        // Resets the inherited download counter and the upload offset so the next app's progress
        // starts from zero.
        previousDownloadedSize = 0;
        appSize = 0;
        this.updateProgressBundle(false, false);
    }

    private boolean isContinueByError() {
        // 8 is the code appUploadExecute returns when the APK file is missing.
        return result == 8;
    }

    private void doAddFailedNum(LocalAppInfo appInfo) {
        addErrorCode(result);
        failAppList.add(appInfo);
        removeApp(appInfo);
        notifySubProgress(appInfo, 100);
        // Clearing result lets the next app in the loop start clean.
        result = 0;
    }

    private void removeApp(AppInfo appInfo) {
        appTaskDBUtil.remove(appInfo.getPackageName());
        AppChooserUtils.removeApp(appInfo);
    }

    private void singleUploadApp(LocalAppInfo appItem) throws IOException, BusinessException, JSONException {
        // Apps with EXISTS or BACKUPED status need no APK upload; only their progress bar is
        // advanced.
        if (appItem.getAppStatus() != AppStatus.EXISTS
                && appItem.getAppStatus() != AppStatus.BACKUPED) {
            appUpload(appItem);
        } else {
            doAmendAppLinkProgress(appItem);
        }
    }

    private void doAmendAppLinkProgress(LocalAppInfo appInfo) throws UserCancelException {
        checkCancelOperation();
        updateProgressBundle(false, true);
        // Two progress steps are shown: 50% and then 98% of the APK's share; for example
        // calcAppSize 40 and total 100 gives 20 and then 39.
        long boolTemSize = AppBackupTaskUtil.calcAppSize(appInfo);
        long appTotalSize = AppBackupTaskUtil.getAppTotalSize(appInfo);
        // fakeTotalFlow still grows by the APK size even though nothing is sent.
        fakeTotalFlow += appInfo.getSize();
        int progress = (int) (boolTemSize * 50 / appTotalSize);
        this.notifySubProgress(appInfo, progress);
        try {
            Thread.sleep(LINK_TIME);
        } catch (InterruptedException e) {
        }
        progress = (int) (boolTemSize * 98 / appTotalSize);
        this.notifySubProgress(appInfo, progress);
    }

    private void appUpload(final LocalAppInfo appItem) throws IOException, BusinessException, JSONException {
        long l1 = System.currentTimeMillis();
        LogUtil.i("app_backup_task:up app start");
        result = ((Integer) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
            @Override
            public Object execute() throws IOException, UserCancelException,
                    AuthenticationException {
                int result = appUploadExecute(appItem);
                if (ResultCodeUtil.isResultNetErr(result)) {
                    throw new IOException("Network error,result=" + result);
                }
                return result;
            }
        })).intValue();
        LogUtil.i("app_backup_task:up end=" + (System.currentTimeMillis() - l1) + ",result=" + result);
    }

    private int appUploadExecute(LocalAppInfo appInfo) throws UserCancelException {

        // Called with position 0 to reset delta tracking for this app before any listener callback
        // arrives.
        this.notifyFileUploadProgress(appInfo, 0L, false);
        File file = appInfo.asFile();
        if (file == null || !file.exists()) {
            LogUtil.e("app_backup_task: apk is null or not exists !");
            // A missing APK is not a network error, so it is returned as 8 instead of being
            // thrown.
            return 8;
        }
        checkCancelOperation();
        String appBreakFilePath = AppBackupTaskUtil.getAppBreakpointFile(this.breakFilePath, appInfo);
        // The breakpoint file lets an interrupted APK upload resume from its saved state.
        FileInputPipe in = new FileInputPipe(file, null, new FileBaseBreakpointSupport(appBreakFilePath));
        in.setProgressListener(getUploadProgressListener(appInfo));
        PilotFuture pilotFuture = AppUploadAPI.getInstance().upload(in, AppBackupTaskUtil.buildUploadHeaders(appInfo));
        // The future is registered so the timeout callback can cancel it and unblock the get call
        // below.
        this.addPilotFuture(pilotFuture);
        PilotFuture.PilotResult pilotResult = pilotFuture.get();
        this.removePilotFuture(pilotFuture);
        if (pilotResult.isOK()) {
            return 0;
        }

        return resolveFailedResult(pilotResult);

    }

    private void singleUploadData(LocalAppInfo appItem) throws IOException, BusinessException, JSONException {
        long zipItemSize = appItem.getAppDataSize();
        // Apps without data skip zipping and uploading, and result stays as the APK step left it.
        if (zipItemSize > 0) {
            // Offsets data-upload progress by the APK's share so the bar continues from where the
            // APK ended.
            appSize = AppBackupTaskUtil.calcAppSize(appItem);
            checkCancelOperation();
            File file = doZipData(appItem);
            if (result == 0) {
                doUploadData(appItem, file);
            } else if (file != null) {
                // A zip that was made but not uploaded is deleted here; doUploadData deletes the
                // uploaded one.
                FileUtil.deleteFile(file.getAbsolutePath());
            }
            checkCancelOperation();
        }
    }

    private File doZipData(LocalAppInfo appItem) {
        File file = null;
        if (!AppBackupTaskUtil.checkZipSpace(operationStorage, appItem)) {
            // 7 is the code set when checkZipSpace reports too little storage; no zip is
            // attempted.
            result = 7;
            return null;
        }
        long l2 = System.currentTimeMillis();
        LogUtil.i("app_backup_task:zip start");

        try {
            file = AppBackupTaskUtil.zipAppdata(backupUtil, appItem, start);
        } catch (IOException | CompressException e) {
            // A failure during cancellation is reported as 1 instead of the code parsed from the
            // exception.
            result = isCancelled() ? 1 : ResultCodeUtil.parseResultCode(e);
            LogUtil.w(e);
        }

        LogUtil.i("app_backup_task:zip end=" + (System.currentTimeMillis() - l2) + ",result=" + result);
        return file;
    }

    private void doUploadData(final LocalAppInfo appItem, final File zipFile) throws IOException, BusinessException, JSONException {
        if (result != 0) {
            return;
        }

        long l1 = System.currentTimeMillis();
        LogUtil.i("app_backup_task:up zip start");
        try {
            checkCancelOperation();
            result = ((Integer) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                @Override
                public Object execute() throws IOException,
                        UserCancelException, AuthenticationException {
                    int resultCode = uploadData2PilotExecutor(zipFile, appItem);
                    if (ResultCodeUtil.isResultNetErr(resultCode)) {
                        throw new IOException("Network error,result=" + resultCode);
                    } else {
                        return resultCode;
                    }
                }
            })).intValue();
        } finally {
            // The zip is deleted in finally so it is removed even when the upload throws.
            FileUtil.deleteFile(zipFile);
        }
        LogUtil.i("app_backup_task:up zip=" + (System.currentTimeMillis() - l1) + ",result=" + result);
    }

    private int uploadData2PilotExecutor(File zipFile, LocalAppInfo appInfo)
            throws UserCancelException {

        long beforePrepare = System.currentTimeMillis();
        checkCancelOperation();
        // Unlike the APK pipe, this one has no breakpoint file, so a data upload that stops starts
        // over next time.
        FileInputPipe in = new FileInputPipe(zipFile);
        in.setProgressListener(getUploadProgressListener(appInfo));
        long afterPrepare = System.currentTimeMillis();
        LogUtil.devDebug(TAG, "prepare pilot time :" + (afterPrepare - beforePrepare));

        // Uses the appdata pilot from initPilot, with callback arguments built for this app.
        PilotFuture future = pilot.upload(in, AppBackupTaskUtil.buildCallbackArgs(appInfo));

        this.addPilotFuture(future);
        PilotFuture.PilotResult pilotResult = future.get();
        this.removePilotFuture(future);

        LogUtil.devDebug(TAG,"finish upload pilot time :" + (System.currentTimeMillis() - afterPrepare)
                + ", " + appInfo.getPackageName());

        if (pilotResult.isOK()) {
            return 0;
        } else {
            return resolveFailedResult(pilotResult);
        }

    }

    private void notifyFileUploadProgress(AppInfo appInfo, long uploadedSize, boolean isApk) {
        // Progress callbacks also act as a cancellation point during a running upload.
        checkThrowCancelException();
        if (!appInfo.equals(lastAppInfo)) {
            previousUploadedSize = 0;
            this.lastAppInfo = appInfo;
        }
        // Delta since the last callback, for example appSize 50, position 10, previous 55 adds 5
        // bytes to each flow counter.
        long increaseSize = appSize + uploadedSize - previousUploadedSize;
        currentSize = currentSize + increaseSize;
        realFlow = realFlow + increaseSize;
        fakeTotalFlow = fakeTotalFlow + increaseSize;
        previousUploadedSize = appSize + uploadedSize;
        // Percent of the app's total size; for appSize 50, position 10 and total 100 this is 60.
        int progress = (int) ((appSize + uploadedSize) * 100 / (AppBackupTaskUtil.getAppTotalSize(appInfo)));
        this.updateProgressBundle(false, isApk);
        this.notifySubProgress(appInfo, progress);
    }

    @Override
    protected void notifyFinish() {
        // cost is measured from the start time set in startTask.
        cost = System.currentTimeMillis() - start;
        UploadRuleUtil.restore(UploadRuleUtil.APP);
        networkExecutor.release();
        super.notifyFinish();
        // User space is refreshed only when at least one app was fully backed up.
        if (countOfAdd > 0) {
            UserSpaceUtil.refreshUserSpace();
        }
    }

    private class UploadProgressListener implements ProgressListener {
        private AppInfo appInfo;
        public UploadProgressListener(AppInfo appInfo) {
            this.appInfo = appInfo;
        }
        @Override
        public void onStart(Bundle bundle) {
        }
        @Override
        public void onProgress(long position, long total, Bundle bundle) {
            // Only the position is used; the total is ignored and isApk is always false, even
            // during APK uploads.
            notifyFileUploadProgress(appInfo, position, false);
        }
        @Override
        public void onSubProgress(long position, long total, Bundle bundle) {
        }
        @Override
        public void onFinish(Bundle bundle) {
        }
    }

    private ProgressListener getUploadProgressListener(LocalAppInfo appInfo) {
        ProgressListener superListener = new UploadProgressListener(appInfo);
        // A wrapped listener that reports no progress within the timeout triggers the warning
        // below.
        return new TimeoutSupportListener(superListener, UPLOAD_PROGRESS_TIMEOUT,
                new TimeoutGuard.TimeoutCallBackListener() {
                    @Override
                    public void warning(TimeoutGuard timeoutGuard) {
                        LogUtil.e("app data upload timeout, cancel !!!");
                        // Cancelling every registered future makes the blocking get in the upload
                        // methods return so the item fails instead of hanging.
                        AppBackupTask.this.cancelAllPilotFuture();
                    }
                });
    }

    @Override
    protected void initAppList(List<AppInfo> appList) {
        // Casts each entry to LocalAppInfo, so callers must pass only that subtype.
        backupAppList = new ArrayList<LocalAppInfo>(countOfTotal);
        for (AppInfo appInfo : appList) {
            LocalAppInfo localAppInfo = (LocalAppInfo) appInfo;
            if (appInfo.getAppStatus() == null) {
                appInfo.setAppStatus(AppStatus.LOCAL_NEW_APP);
            }
            // totalSize sums each app's full size, APK plus data as getAppTotalSize gives it, for
            // overall progress.
            totalSize = totalSize + AppBackupTaskUtil.getAppTotalSize(appInfo);
            backupAppList.add(localAppInfo);
        }
        checkListIsNull(backupAppList);
    }

    @Override
    protected void setTrackFinishEventByData(AppInfo appInfo) {
        if (!TextUtils.isEmpty(trackType)) {
            if (appInfo.getAppDataSize() > 0) {
                try {
                    // Turns a type such as "V1_APP_BACKUP_DEFAULT_FINISH" into
                    // "V1_APP_DATA_BACKUP_DEFAULT_FINISH"; the result no longer contains
                    // "APP_BACKUP", so a repeat call changes nothing.
                    trackType = trackType.replaceFirst("APP_BACKUP", "APP_DATA_BACKUP");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private String resolveSessionId() {
        String sessionId = null;
        ProblemResolver resolver = this.problemResolver;
        Object o = (resolver != null) ?
                resolver.resolve("sessionId", null) : null;
        // Returns null when there is no resolver or it has no answer, otherwise the value's
        // toString.
        sessionId = (o != null) ? o.toString() : null;
        return sessionId;
    }

    private String resolveSource() {
        String source = null;
        ProblemResolver resolver = this.problemResolver;
        Object o = (resolver != null) ?
                resolver.resolve("source", null) : null;
        source = (o != null) ? o.toString() : null;
        return source;
    }

    private long startBackupEvent(String packageName, long packageSize, String opt) {
        V5TraceEx.INSTANCE.performanceEventC("__APPPRO__", resolveSource(),
                "Start_Back", null, "App", "1",
                null, packageName, null, null, String.valueOf(packageSize),
                resolveSessionId(), null, opt);
        // Returns the task start time from startTask, not the event time; callers here ignore it
        // and pass their own timestamps to endBackupEvent.
        return start;
    }

    private void endBackupEvent(String packageName, String opt, long startTime, long packageSize, int resultCode) {
        // The success flag is "1" only for code 0; network errors get a "Network error:result="
        // prefix, and other codes are sent as plain numbers.
        V5TraceEx.INSTANCE.performanceEventC("__APPPRO__", resolveSource(),
                "End_Back", null, "App",
                null, resultCode == 0 ? "1" : "0",
                packageName, (ResultCodeUtil.isResultNetErr(resultCode) ? "Network error:result=" + resultCode : resultCode + ""),
                System.currentTimeMillis() - startTime + "", String.valueOf(packageSize), resolveSessionId(), null, opt);
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_APP_BACKUP_DEFAULT_FINISH";
    }

}
