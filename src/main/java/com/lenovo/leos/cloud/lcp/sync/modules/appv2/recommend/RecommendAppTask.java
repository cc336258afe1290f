/*
 * Single shared task that fetches recommendation JSON for one package from a caller-given URL,
 * then either downloads and installs the APK or opens its download URL in a viewing activity. A
 * status field shared by both paths is 1 while a run is in progress, and each public entry returns
 * RESULT_IS_RUNNING while it is. The install path parses the response, downloads through the pilot
 * API into a file under the shell output storage with a breakpoint file keyed by date, package and
 * size, then tries a silent install and falls back to the system installer.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppDownloadFileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecommendAppTask {
    private static final String TAG = "RecommendAppUtil";
    
    private static RecommendAppTask single;
    
    /**
     * Return codes of the public entry points; the install results come only from
     * startDownAndInstallByUrl, RESULT_SENT_SUCCESS only from startDownForIntent.
     */
    public static final int RESULT_INSTALL_FAIL           = 1;
    public static final int RESULT_INSTALL_SUCCESS        = 0;
    public static final int RESULT_DOWN_FAIL              = 2;
    public static final int RESULT_IS_RUNNING             = 3;
    public static final int RESULT_SENT_SUCCESS           = 4;
    
    /**
     * 0 before any run, 1 while one runs, 2 after one ends; only the value 1 blocks a new run.
     */
    private int status = 0;
    private Context context;
    private HttpRequestMachine httpMachine;
    private ProgressListener listener;
    private PilotAPI pilot;
    /**
     * After init this ends with "restore" and a separator, so breakpoint file names are appended
     * straight to it.
     */
    private String breakFilePath = "";
    private AppInstallerProxy installer;
    private List<PilotFuture> pilotFutureList = new ArrayList<PilotFuture>();
    
    private String operationStorage;
    /**
     * Resolved under operationStorage, not under the filesystem root.
     */
    private String path = File.separator+"LeCloudDownload";
    
    private RecommendAppTask(){
        init();
    }
    
    public void setProgressListener(ProgressListener listener){
        this.listener = listener;
    }
    
    /**
     * Run once from the private constructor; creates the breakpoint directory up front so later
     * breakpoint files land in an existing folder.
     */
    private void init(){
        status = 0;
        httpMachine = new HttpRequestMachine();
        context      = ContextUtil.getContext();
        pilot         = PilotAPI.getInstance(null);
        breakFilePath = BreakpointFileUtil.getBreakFilePath("app");
        breakFilePath += "restore" + File.separator;
       
        File breakFile = new File(breakFilePath);
        if(!breakFile.exists()) breakFile.mkdirs();
        installer = new AppInstallerProxy();
        operationStorage = ShellUtils.getShellOutputPath();
    }
    
    /**
     * Creates the instance lazily, taking the class lock only while none exists yet.
     */
    public static RecommendAppTask getInstance(){
        if(single == null){
            synchronized (RecommendAppTask.class) {
                if(single == null){
                    single = new RecommendAppTask();
                }
            }
        }
        return single;
    }
    
    public boolean isRunning(){
        return status == 1;
    }
    
    public int startDownAndInstallByUrl(String pkgName,String baseUri){
        // The check and set of status share the class lock so two callers cannot both start, while
        // the blocking download and install then run outside the lock on the caller's thread.
        synchronized (RecommendAppTask.class) {
            if(status == 1){
                return RESULT_IS_RUNNING;
            }
            status = 1;
        }
        return doStartDownAndInstallByUrl(pkgName, baseUri);
    }

    private int doStartDownAndInstallByUrl(String pkgName,String baseUri) {
        status = 1;
        try{
            RecommendResultJson json = getRecommendAppResp(pkgName, baseUri);
            // json is null when the package has no parser or the body was not JSON.
            if(json == null || !json.isResultSuccess()){
                return RESULT_DOWN_FAIL;
            }

            CloudAppInfo app = json.getRecommendApp(pkgName);
            if(app == null){
                return RESULT_DOWN_FAIL;
            }

            // e.g. package "a.b" is saved as "a.b.apk.beiju".
            String fileName = pkgName + ".apk.beiju";
            File downlApk = downlRecommendApp(app,fileName);
            // An unfinished download and an empty file both count as download failure.
            if(downlApk == null || downlApk.length() == 0){
                return  RESULT_DOWN_FAIL;
            }
            
            boolean install = installRecommendApp(app,downlApk);
            // On silent-install failure the kept file is handed to the system installer, yet the
            // call still reports RESULT_INSTALL_FAIL; the file is deleted only after success.
            if(!install){
                installer.systemInstallApk(context, downlApk);
                return RESULT_INSTALL_FAIL;
            }else{
                if(downlApk.exists()){
                    downlApk.delete();
                }
                return RESULT_INSTALL_SUCCESS;
            }
        } catch (IOException e) {
            LogUtil.devDebug(TAG, e.getMessage());
            return RESULT_DOWN_FAIL;
        } finally{
            // Runs on every return and exception, so status never stays at 1 after a run.
            status = 2;
        }
    }

    private RecommendResultJson getRecommendAppResp(String pkgName, String baseUri)
            throws IOException {
        URIRoller roller = new  URIRoller.DefaultURIRoller(baseUri);
        // Blocking GET of the whole body as text; an I/O failure propagates and becomes
        // RESULT_DOWN_FAIL.
        String resultString = httpMachine.getForText(roller);
        if(LeNoteResultJson.PKG_NAME.equals(pkgName)){
            try {
                return new LeNoteResultJson(resultString);
            } catch (IllegalStateException e) {
                LogUtil.devDebug(TAG, e.getMessage());
                return null;
            }
        }
        return null;
    }
    
    private File downlRecommendApp(CloudAppInfo app,String fileName) {
        String downUrl = app.getVersion().getUrl();
        File savePath = buildDownAppFile(fileName);
        String breakPointFile = getAppBreakpointFile(app, false);
        FileBaseBreakpointSupport breakpoint = new FileBaseBreakpointSupport(breakPointFile);

        // The app size is passed as the expected length, and the shared progress listener receives
        // download progress.
        AppDownloadFileOutputPipe outputPipe = new AppDownloadFileOutputPipe(downUrl,app.getSize(),savePath.getAbsolutePath(),breakpoint,listener);
        PilotFuture future = pilot.download(outputPipe);
        addPilotFuture(future);
        // Blocks until the download ends; the future stays in pilotFutureList for that time.
        PilotFuture.PilotResult result = future.get();
        removePilotFuture(future);

        if(result.isOK()){
            return savePath;
        }
        return null;
    }
    
    private boolean installRecommendApp(CloudAppInfo appInfo,File file) {
        // An app already installed at this version code counts as installed without running the
        // installer; the code is turned into a string by appending it to an empty one.
        if(LocalAppUtils.isAppInstalled(context, appInfo.getPackageName(), appInfo.getVersionCode()+"")){
            return true;
        }
        int result = installer.slientInstallApk(context, file);
        // The installer reports success with 1; any other value is failure.
        if(1 == result){
            return true;
        }
        return false;
    }
    
    private File buildDownAppFile(String fileName){
        File appFileDir = new File(operationStorage, path);
        if (!appFileDir.exists()) {
            appFileDir.mkdirs();
        }
        File downPath = new File(operationStorage, path);
        if (!downPath.exists()) {
            downPath.mkdirs();
        }
        
        // A stale file with the same name is removed so the download starts from no existing
        // target.
        File file = new File(downPath, fileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }
    
    protected String getAppBreakpointFile(AppInfo appInfo,boolean backup){
        String currentDate = new SimpleDateFormat("yyyyMMdd",Locale.getDefault()).format(new Date());
        // Built as breakFilePath, "true" or "false", the yyyyMMdd date, "-", package and size,
        // then ".break", so the name changes with each day.
        return breakFilePath + backup + currentDate +"-" + appInfo.getPackageName() + appInfo.getSize() + ".break";
    }
    
    /**
     * Instance-locked so adds and removes from different threads do not corrupt the list.
     */
    protected synchronized void addPilotFuture(PilotFuture future){
        pilotFutureList.add(future);
    }
    
    protected synchronized void removePilotFuture(PilotFuture future){
        pilotFutureList.remove(future);
    }
    
    public int startDownForIntent(Activity activity,String pkgName,String baseUri){
       // Unlike the install path, the whole request runs while holding the class lock, so other
       // callers wait until the response is fetched and the intent sent.
       synchronized (RecommendAppTask.class) {
            if(status == 1){
                return RESULT_IS_RUNNING;
            }else{
                return doSendDownIntent(activity, pkgName, baseUri);
            }
        }
    }
    
    private int doSendDownIntent(Activity activity,String pkgName,String baseUri) {
        status = 1;
        try{
            RecommendResultJson json = getRecommendAppResp(pkgName, baseUri);
            if(json == null || !json.isResultSuccess()){
                return RESULT_DOWN_FAIL;
            }

            CloudAppInfo app = json.getRecommendApp(pkgName);
            if(app == null){
                return RESULT_DOWN_FAIL;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Hands the version's download URL to whatever activity handles ACTION_VIEW for it; no
            // download happens in this class.
            Uri content_url = Uri.parse(app.getVersion().getUrl());
            intent.setData(content_url);
            activity.startActivity(intent);
        } catch (IOException e) {
            LogUtil.devDebug(TAG, e.getMessage());
            return RESULT_DOWN_FAIL;
        } finally{
            status = 2;
        }
        
        // Reached only after startActivity returned without throwing.
        return RESULT_SENT_SUCCESS;
    }

}
