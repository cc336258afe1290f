/*
 * Restores a list of cloud-backed apps one at a time. For each app it checks free space, downloads
 * the APK when the installed version differs or is absent, and downloads zipped app data when
 * there is any. It then installs the APK, silently or through the system installer, and restores
 * the data under the installed app's uid. The shared `result` field holds the current app's
 * outcome: `initItemRestoreParams` resets it, and the download, install and data steps write to
 * it. `downAppSize`, `previousDownloadedSize`, `isDownloadData` and `lastAppInfo` together turn
 * byte callbacks into per-app percentages. `initAppList` must fill `restoreAppList` before
 * `startTask` runs, and each outcome is sent to `problemResolver` under
 * `PROBLEM_RETURN_INSTALL_STATE`.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.AbsAppTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkTaskExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AppRestoreTask extends AbsAppTask {
    private PilotAPI pilot;
    private AppInstallerProxy installer;
    /**
     * Bytes expected for the current app (APK plus data, or data alone when no APK download is
     * needed); it is the divisor for per-app progress.
     */
    private long appAndDataSize;
    /**
     * Bytes the APK stage finished with, carried over so that data-stage progress continues from
     * where the APK left off.
     */
    private long downAppSize;
    public static final String RESOLVER_UNINSTALL_VERSION_CODE="RESOLVER_UNINSTALL_VERSION_CODE";
    public static final String RESOLVER_UNINSTALL_CLOUD_APP_INFO = "RESOLVER_UNINSTALL_CLOUD_APP_INFO";
    public static final String RESOLVER_UNINSTALL_LOCAL_APP_INFO = "RESOLVER_UNINSTALL_LOCAL_APP_INFO";
    public static final String PROBLEM_GET_APP_DATA_RESTORE_LIST="PROBLEM_GET_APP_DATA_RESTORE_LIST";
    private List<CloudAppInfo> restoreAppList;
    /**
     * Set when a data download begins; the next progress callback consumes it once to move the APK
     * bytes into `downAppSize`.
     */
    private boolean isDownloadData = false;
    /**
     * The app the progress counters belong to; a different app resets them.
     */
    private AppInfo lastAppInfo;
    public static final String PROBLEM_RETURN_INSTALL_STATE = "PROBLEM_RETURN_INSTALL_STATE";
    public static final String APP_INSTALLER_CLOUD_INFO = "APP_INSTALLER_CLOUD_INFO";
    public static final String APP_INSTALLER_RESULT_CODE = "APP_INSTALLER_RESULT_CODE";

    /**
     * Scales download progress to at most 98, so 99 (downloads done) and 100 (app finished) are
     * reported only by later steps.
     */
    private static long PROGRESS_AMEND = 98l;

    /**
     * Creates the restore breakpoint directory up front, because the breakpoint files built in
     * `getAppBreakpointFile` are placed directly inside it.
     */
    public AppRestoreTask(){
        super(TaskID.RestoreTaskID.APP);
        breakFilePath = BreakpointFileUtil.getBreakFilePath("app") + "restore"+File.separator;
        File directory = new File(breakFilePath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        installer = new AppInstallerProxy();
        pilot = PilotAPI.getInstance(null);
    }

    /**
     * Returns null when there is no resolver or it has no answer; the value is only used as a
     * trace field.
     */
    private String resolveSessionId() {
        Object sessionId = problemResolver != null?problemResolver.resolve("sessionId", null) : null;
        return sessionId != null? sessionId.toString() : null;
    }

    private String resolveSource() {
        Object source = problemResolver != null?problemResolver.resolve("source", null) : null;
        return source != null? source.toString() : null;
    }


    /**
     * Order matters: the first app is shown at 0%, the pending list replaces the old one in the
     * database, the network executor gets the Wi-Fi rule, and the total is computed before the
     * loop. `restoreAppList.get(0)` requires a non-empty list.
     */
    @Override
    protected void startTask() throws BusinessException, ClientDbException, IOException, JSONException {
        start = System.currentTimeMillis();
        notifySubProgress(restoreAppList.get(0),0);
        appTaskDBUtil.addCloudListAndDeleteOld(restoreAppList);
        networkExecutor.init(UploadRuleUtil.justWifi(UploadRuleUtil.APP));
        checkCancelOperation();
        initToTalSize();
        checkCancelOperation();
        startActionTask();
    }

    private void initToTalSize() {
        totalSize = AppRestoretaskUtil.calculateSize(mContext,restoreAppList);
    }

    /**
     * Handles each app in turn. A low-storage check sets result 7 and ends the whole loop, so the
     * remaining apps are not attempted. Any other failure skips to the next app without counting
     * it. Only successful apps are removed from the pending database and the chooser.
     */
    private void startActionTask() throws IOException, BusinessException, JSONException {
        notifyProgress(countOfTotal, countOfAdd,  0l);
        for (CloudAppInfo info : restoreAppList) {
            LogUtil.i("app_restore_task:info,"+info.getPackageName() + "," + info.getVersionCode()+","+info.getSize()+","+info.getZipedAppDataSize()+",isStoreapp="+info.isStoreapp());
            // Recomputed for each app because it depends on whether that app's APK must be
            // downloaded.
            appAndDataSize = AppRestoretaskUtil.getAppTotalSize(mContext,info);
            initItemRestoreParams(info);
            checkCancelOperation();
            notifySubProgress(info,1);
            if(!AppRestoretaskUtil.checkHasEnoughMemory(operationStorage, info)){
                result = 7;
                notifyProgress(countOfTotal, countOfAdd,  0L);
                return;
            }
            // "1" marks a store app and "2" any other app, in both trace events.
            long startTime = startDownLoadEvent(info.getPackageName(),info.getSize(),info.isStoreapp()?"1":"2");
            try {
                singleDownAndInstallAppData(info);
            } catch (Exception e) {
                // Keeps a code already set by a step that failed before throwing, and parses the
                // exception only when none was set.
                if(result == 0){
                    result = ResultCodeUtil.parseResultCode(e);
                }
            }
            endDownLoadEvent(info.getPackageName(),info.isStoreapp()?"1":"2",startTime,info.getSize(),result);
            if (result != 0) {
                notifyProgress(countOfTotal, countOfAdd,  0L);
                continue;
            }else {
                appTaskDBUtil.remove(info.getPackageName());
                AppChooserUtils.removeApp(info);
            }
            notifySubProgress(info,100);
            countOfAdd ++;
        }
    }
    /**
     * Returns the start time so `endDownLoadEvent` can report the elapsed milliseconds.
     */
    private long startDownLoadEvent(String pkname,long size,String storeApp){
        long startTime = System.currentTimeMillis();
        V5TraceEx.INSTANCE.performanceEventC("__APPPRO__",
                resolveSource(),
                "Start_recover",
                null,
                "App",
                null,
                null,
                pkname,
                null,
                null,
                String.valueOf(size),
                resolveSessionId(),
                null,
                storeApp);
        return startTime;

    }
    /**
     * Reports success as "1" only when result is 0, and prefixes network-error codes with a
     * readable message.
     */
    private void endDownLoadEvent(String pkname,String storeApp,long startTime,long size,int result){
        V5TraceEx.INSTANCE.performanceEventC("__APPPRO__",
                resolveSource(),
                "End_recover",
                null,
                "App",
                null,
                result == 0?"1":"0",
                pkname,
                ResultCodeUtil.isResultNetErr(result)?"Network error:result="+result:result+"",
                String.valueOf(System.currentTimeMillis()-startTime),
                String.valueOf(size),
                resolveSessionId(),
                null,
                storeApp);
    }

    /**
     * Clears the per-app counters and the result code, so a failure from the previous app cannot
     * leak into this one.
     */
    private void initItemRestoreParams(AppInfo info) {
        downAppSize = 0l;
        previousDownloadedSize = 0l;
        result = 0;
        updateProgressBundle(false,false);
    }
    /**
     * When an APK is needed, data is fetched only if the APK download produced a file. Otherwise
     * only the data is fetched. The outcome is reported to the resolver at the end.
     */
    protected void singleDownAndInstallAppData(final CloudAppInfo appItem) throws IOException, BusinessException, JSONException {
        isDownloadData = false;
        File appfile = null;
        File dataFile = null;
        if(AppRestoretaskUtil.needDownlaodApp(mContext,appItem)){
            checkCancelOperation();
            appfile = appDownload(appItem);
            checkCancelOperation();
            if (appfile != null) {
                dataFile = appDataDownload(appItem);
            }
        }else {
            checkCancelOperation();
            dataFile = appDataDownload(appItem);
        }

        // The installed version matches the cloud version and there is no data, so there is
        // nothing to do; this is reported as success at 99%.
        if(appfile ==null && dataFile ==null && !AppRestoretaskUtil.needDownlaodApp(mContext,appItem) && appItem.getZipedAppDataSize() ==0 ) {
            LogUtil.i("app_restore_task: not need restore");
            notifySubProgress(appItem, 99);
            notifyFileDownloadProgress(appItem, -1);
            result = 0;
            returnInstallState(result, appItem);
            return;
        }
        // Passing -1 ends download progress for this app at 99% before installing.
        notifyFileDownloadProgress(appItem,-1);
        installAppAndData(appItem, appfile, dataFile);
        returnInstallState(result, appItem);
    }

    /**
     * Reuses an APK already on disk when `tryLoadDownloadedApp` finds one. Otherwise it clears the
     * target path and downloads it, and it returns a file only when the download result is 0.
     */
    private File appDownload(final CloudAppInfo appItem) throws IOException, BusinessException, JSONException {
        File appfile = LocalAppUtils.tryLoadDownloadedApp(appItem);
        if(appfile !=null){
            return appfile;
        }
        long start = System.currentTimeMillis();
        LogUtil.i("app_restore_task:app down");
        final String downFileName = buildDownAppFile(appItem).getAbsolutePath();
        result = (Integer) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
            @Override
            public Object execute() throws IOException, UserCancelException, AuthenticationException {

                // Network-error codes are rethrown as IOException so they leave through the
                // executor as exceptions, not as plain return codes.
                int downloadResult = appDownloadExecutor(appItem, downFileName);
                if(ResultCodeUtil.isResultNetErr(downloadResult)){
                    throw new IOException("Network error:result="+downloadResult);
                }
                return downloadResult;

            }
        });
        appfile = result == 0?new File(downFileName):null;
        LogUtil.i("app_restore_task:app down, time="+(System.currentTimeMillis()-start)+",result="+result);
        return appfile;
    }
    /**
     * Downloads the APK with a per-app breakpoint file so the transfer can resume. The future is
     * registered with the task while `get()` blocks. On success the APK size is added to
     * `realFlow`; failures are mapped by `resolveFailedResult`.
     */
    public int appDownloadExecutor(CloudAppInfo appItem,String downFileName) throws UserCancelException {
        String url = appItem.getVersion().getUrl();
        LogUtil.i("app_restore_task:appDownloadExecutor-pk="+appItem.getPackageName()+",vs="+appItem.getVersionCode()+",downloadUrl="+url+",getSize="+appItem.getSize());
        checkCancelOperation();
        String breakpoint = AppRestoretaskUtil.getAppBreakpointFile(breakFilePath, appItem,false);
        URIRollerUtil.setCurrentRolledUri(url);
        FileBaseBreakpointSupport breakpointSupport = new FileBaseBreakpointSupport(breakpoint);
        AppDownloadFileOutputPipe outputPipe = new AppDownloadFileOutputPipe(
                url,
                appItem.getSize(),
                downFileName,
                breakpointSupport,
                new AppProgressListener(appItem));
        PilotFuture pilotFuture = pilot.download(outputPipe);
        addPilotFuture(pilotFuture);
        PilotFuture.PilotResult pilotResult = pilotFuture.get();
        removePilotFuture(pilotFuture);
        if (pilotResult.isOK()) {
            realFlow = realFlow + appItem.getSize();
            return 0;
        } else {
            return resolveFailedResult(pilotResult);
        }
    }


    /**
     * Only runs when the zipped data size is above 0. It returns null when there is no data or the
     * download failed, and `isDownloadData` is raised before any progress callback arrives.
     */
    private File appDataDownload(final CloudAppInfo appItem) throws IOException, BusinessException, JSONException {
        File appfile = null;
        if (appItem.getZipedAppDataSize() >0) {
            isDownloadData = true;
            long start = System.currentTimeMillis();
            LogUtil.i("app_restore_task:data down");
            final String dataDownFile = buildDownAppDataTempFile(appItem).getAbsolutePath();
            result = (Integer) networkExecutor.execute(new NetworkTaskExecutor.Executer() {
                @Override
                public Object execute() throws IOException, UserCancelException, AuthenticationException {
                    int downloadResult = appDataDownloadExecute(appItem,dataDownFile);
                    if(ResultCodeUtil.isResultNetErr(downloadResult)){
                        throw new IOException("Network error,result="+downloadResult);
                    }
                    return downloadResult;
                }
            });
            appfile = result == 0?new File(dataDownFile):null;
            LogUtil.i("app_restore_task:data down,time="+(System.currentTimeMillis()-start)+",result"+result);
        }
        return appfile;
    }

    /**
     * Same flow as `appDownloadExecutor`, but it uses the data URL, the data breakpoint name
     * (isData true), a plain `FileOutputPipe` and the zipped data size.
     */
    private int appDataDownloadExecute(CloudAppInfo appItem,String dataDownFile) throws UserCancelException {
        checkCancelOperation();
        String dataurl = appItem.getDataurl();
        checkCancelOperation();
        String breakpointData = AppRestoretaskUtil.getAppBreakpointFile(breakFilePath, appItem,true);
        URIRollerUtil.setCurrentRolledUri(dataurl);
        FileBaseBreakpointSupport breakpointSupport = new FileBaseBreakpointSupport(breakpointData);
        FileOutputPipe outputPipe = new FileOutputPipe(dataurl,
                appItem.getZipedAppDataSize(),
                dataDownFile,
                breakpointSupport,
                new AppProgressListener(appItem));
        PilotFuture pilotFuture = pilot.download(outputPipe);
        addPilotFuture(pilotFuture);
        PilotFuture.PilotResult pilotResult = pilotFuture.get();
        removePilotFuture(pilotFuture);
        if (pilotResult.isOK()) {
            realFlow = realFlow + appItem.getZipedAppDataSize();
            return 0;
        } else {
            return resolveFailedResult(pilotResult);
        }
    }

    /**
     * Deletes any earlier file at the data path before the download writes to it.
     */
    private File buildDownAppDataTempFile(CloudAppInfo app) {
        File f = backupUtil.getDataFile(app.getPackageName());
        FileUtil.deleteFile(f);
        return f;
    }

    private File buildDownAppFile(CloudAppInfo app) {
        File f = backupUtil.getApkFile(app.getPackageName());
        FileUtil.deleteFile(f);
        return f;
    }
    /**
     * Sends the result code and cloud app to the resolver. For one app this can run twice: once
     * after data restore and once at the end of `singleDownAndInstallAppData`.
     */
    private void returnInstallState(int result, CloudAppInfo appInfo) {
        if(problemResolver != null){
            Map<String, Object> resolverInfo = new HashMap<String, Object>();
            resolverInfo.put(APP_INSTALLER_RESULT_CODE,result);
            resolverInfo.put(APP_INSTALLER_CLOUD_INFO,appInfo);
            problemResolver.resolve(PROBLEM_RETURN_INSTALL_STATE, resolverInfo);
        }
    }
    /**
     * Re-checks storage first (7 on shortage). If the installed version is newer than the cloud
     * one, for example local 12 and cloud 10, it uninstalls before installing, and uninstall
     * failure gives 2. With only a data file, `installResult` stays 0, so the data is restored
     * onto the existing install. Data from a failed install is renamed to the failed-data file.
     */
    private void installAppAndData(CloudAppInfo appItem, File appfile, File datafile) throws UserCancelException {
        if(appfile == null && datafile == null){
            return;
        }
        int installResult = 0;
        if (!AppRestoretaskUtil.checkHasEnoughMemory(operationStorage, appItem)) {
            result = installResult = 7;
        }else if (appfile != null){
            LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(mContext, appItem.getPackageName());
            if (localAppInfo != null && localAppInfo.getVersionCode() > appItem.getVersionCode()) {
                if(!unInstallApp(appItem, appItem.getPackageName(), localAppInfo)){
                    result = installResult = 2;
                    LogUtil.i("app_restore_task:unInstallApp error");
                }else {
                    installResult = installAppApkFile(appItem, appfile);
                }
            } else {
                installResult = installAppApkFile(appItem, appfile);
            }
        }
        if (installResult == 0) {
            restoreAppData2SDCard(appItem, datafile);
        } else if (datafile != null && datafile.exists()) {
            datafile.renameTo(backupUtil.getFailedDataFile(appItem));
        }
    }

    /**
     * Needs the app installed so its uid can be read, and returns silently otherwise. A failed
     * restore sets result 16.
     */
    private void restoreAppData2SDCard(CloudAppInfo appItem, File dataFile) {
        if(dataFile == null || !dataFile.exists()){
            return;
        }
        if (appItem.getZipedAppDataSize() > 0) {
            LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(mContext, appItem.getPackageName());
            if (localAppInfo == null)
                return;
            long start = System.currentTimeMillis();
            LogUtil.i("app_restore_task:restore data");
            if (!restoreDataFromSD(appItem, localAppInfo.getAppInfo(), dataFile)) {
                result = 16;
            }
            LogUtil.i("app_restore_task::restore data,time=" + (System.currentTimeMillis() - start) + ",result=" + result);
        }
        returnInstallState(result,appItem);
    }

    /**
     * Returns false when the file is missing or empty, or when `backupUtil` fails; in the failure
     * case the file is kept as the failed-data file. On success the data file is recycled and any
     * old failed copy is deleted. An IOException sets result to 1 if cancelled or 699 otherwise,
     * but still returns true, so the caller does not replace that code with 16.
     */
    private boolean restoreDataFromSD(CloudAppInfo appItem, ApplicationInfo appInfo, File datafile) {
        if (datafile == null || !datafile.exists() || datafile.length() == 0) {
            return false;
        }
        try {
            if (!backupUtil.restoreDataFromSD(appItem.getPackageName(), appInfo.uid)) {
                if (datafile.exists()) {
                    datafile.renameTo(backupUtil.getFailedDataFile(appItem));
                }
                return false;
            }
            backupUtil.recycleDataFile(appItem, datafile);
            FileUtil.deleteFile(backupUtil.getFailedDataFile(appItem));
        } catch (IOException err) {
            LogUtil.w(err);
            result = isCancelled() ? 1 : 699;
        }
        return true;
    }

    /**
     * True only when `tryUnInstall` succeeds; the resolver is then told which cloud and local
     * versions were involved. An IOException is logged and gives false.
     */
    private boolean unInstallApp(AppInfo cloudApp, String packageName, LocalAppInfo localAppInfo) {
        try {
            if (installer.tryUnInstall(mContext, packageName)) {
                uninstallDifferentVersionCode(cloudApp,localAppInfo);
                return true;
            }
        } catch (IOException e) {
            LogUtil.w(e);
        }
        return false;
    }

    private void uninstallDifferentVersionCode(AppInfo appItem, LocalAppInfo localAppInfo) {
            if (problemResolver != null) {
                Map<String, Object> resolverInfo = new HashMap<String, Object>();
                resolverInfo.put(RESOLVER_UNINSTALL_CLOUD_APP_INFO, appItem);
                resolverInfo.put(RESOLVER_UNINSTALL_LOCAL_APP_INFO, localAppInfo);
                problemResolver.resolve(RESOLVER_UNINSTALL_VERSION_CODE, resolverInfo);
            }
    }

    /**
     * A missing file gives 8. A silent-install code of 1 means success: the APK space is recycled
     * and 0 is returned. Any other code counts the app as not installed, opens the system
     * installer and returns that silent code, which the caller treats as failure unless it is 0.
     */
    private int installAppApkFile(CloudAppInfo appItem, File apkfile) throws UserCancelException {
        if (apkfile != null && !apkfile.exists()) {
            return 8;
        }
        long start = System.currentTimeMillis();
        LogUtil.i("app_restore_task:apk install");
        checkCancelOperation();
        int installResult = 0;
        if (apkfile != null) {
            int silentResult = installer.slientInstallApk(mContext, apkfile);
            progressBundle.putInt(APP_INSTALLER_RESULT_CODE, silentResult);
            // silent install reports 1 on success; otherwise fall back to the system installer
            if (silentResult == 1) {
                LocalAppUtils.recycleAppFileSpace(apkfile);
            } else {
                notInstallCount++;
                if(appItem != null) {
                    startIntallEvent(appItem.getPackageName(),appItem.isStoreapp()?"1":"2");
                }
                installer.systemInstallApk(mContext, apkfile);
                installResult = silentResult;
            }
        }
        LogUtil.i("app_restore_task:apk install,time=" + (System.currentTimeMillis() - start) + ",result="+ installResult );
        return installResult;
    }

    /**
     * Records a Start_install trace with the current time as its timestamp field.
     */
    private long startIntallEvent(String pkname,String storeType){
        long start = System.currentTimeMillis();
        V5TraceEx.INSTANCE.performanceEventC("__APPPRO__",
                resolveSource(),
                "Start_install",
                null,
                null,
                null,
                null,
                pkname,
                null,
                null,
                null,
                String.valueOf(start),
                null,
                storeType);
        return start;

    }

    /**
     * Casts every entry to `CloudAppInfo`, so any other `AppInfo` type fails with
     * ClassCastException. The capacity comes from `countOfTotal`.
     */
    @Override
    protected void initAppList(List<AppInfo> appInfoList) {
        restoreAppList = new ArrayList<>(countOfTotal);
        for (AppInfo appItem : appInfoList) {
            CloudAppInfo cappItem = (CloudAppInfo) appItem;
            restoreAppList.add(cappItem);
        }
        checkListIsNull(restoreAppList);
    }

    /**
     * For an app with data, the first "APP_RESTORE" becomes "APP_DATA_RESTORE". For example,
     * "V1_APP_RESTORE_DEFAULT_FINISH" becomes "V1_APP_DATA_RESTORE_DEFAULT_FINISH", and later
     * calls leave it unchanged because the new text no longer contains "APP_RESTORE".
     */
    @Override
    protected void setTrackFinishEventByData(AppInfo appItem) {
        if(!TextUtils.isEmpty(trackType)) {
            if(appItem.getAppDataSize() > 0) {
                try {
                trackType = trackType.replaceFirst("APP_RESTORE", "APP_DATA_RESTORE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example with appAndDataSize 1000 (APK 600, data 400). APK at 300 bytes gives 300*98/1000 =
     * 29%, and at 600 it gives 58%. When data starts, `downAppSize` becomes 600, and data at 200
     * gives 800*98/1000 = 78%. `currentSize` grows by each byte delta across the whole task.
     */
    private void notifyFileDownloadProgress(AppInfo currentAppInfo,
                                              long successfulBytes) {
        checkThrowCancelException();
        // Depends on `AppInfo.equals` to detect that callbacks now belong to another app.
        if (!currentAppInfo.equals(lastAppInfo)) {
            previousDownloadedSize = 0L;
            downAppSize = 0l;
            lastAppInfo = currentAppInfo;
        }

        long pro;
        if(isDownloadData){
            isDownloadData = false;
            downAppSize  = previousDownloadedSize;
            previousDownloadedSize = 0l;
        }
        // -1 marks the end of the downloads for this app
        if (successfulBytes == -1) {
            updateProgressBundle(true, false);
            pro = 99;
        } else {
            updateProgressBundle(false, false);
            long progressIncreased = successfulBytes - previousDownloadedSize;
            currentSize = progressIncreased + currentSize;
            previousDownloadedSize = successfulBytes;
            pro =downAppSize+ previousDownloadedSize;
            pro = (pro*PROGRESS_AMEND)/appAndDataSize;
        }
        notifySubProgress(currentAppInfo,(int)pro);
    }

    /**
     * Forwards only byte progress, for one app; the start, finish and sub-progress callbacks do
     * nothing.
     */
    private class AppProgressListener implements ProgressListener {
        private AppInfo curApp;

        public AppProgressListener(AppInfo appInfo) {

            curApp = appInfo;
        }


        @Override
        public void onProgress(long curSize, long totalSize, Bundle bundle) {
            notifyFileDownloadProgress(curApp, curSize);
        }

        @Override
        public void onSubProgress(long curSize, long totalSize, Bundle bundle) {
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
        }
    }

    /**
     * Records the total cost, restores the upload rule and releases the network executor before
     * the base class finishes.
     */
    @Override
    protected void notifyFinish() {
        cost = System.currentTimeMillis() - start;
        UploadRuleUtil.restore(UploadRuleUtil.APP);
        networkExecutor.release();
        super.notifyFinish();
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_APP_RESTORE_DEFAULT_FINISH";
    }


}
