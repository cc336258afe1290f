/*
 * Restores apps from an SD-card backup folder. It runs detectTmpFile on the resolved path, opens a
 * reader on that folder, and takes the app list from the resolver or else from the reader. It then
 * walks the list, installing each backed-up APK and afterwards its data. For each app, the APK is
 * looked up under software, and its public key is compared with the one looked up for the package
 * name. An install is tried only when checkAndUninstallOldestApp allows it. Failures are passed to
 * SDCardFailedAppListUtil, while successes raise countOfAdd and the data counters. Progress is
 * reported per app on a 0–100 scale, and any exception during the walk sets result to 2.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.restore;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.io.AppPackageFileReaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.AppSDCardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppSDcardRestoreTask extends AppSDCardTask{
    
    private AppInstallerProxy installer = new AppInstallerProxy();
    private String filePath;
	private AppPackageFileReaderV2 reader;
	
	public static final String RESOLVER_UNINSTALL_LOCAL_APP_INFO = "RESOLVER_UNINSTALL_LOCAL_APP_INFO";
	public static final String RESOLVER_UNINSTALL_CLOUD_APP_INFO = "RESOLVER_UNINSTALL_CLOUD_APP_INFO";
	public static final String RESOLVER_UNINSTALL_VERSION_CODE = "RESOLVER_UNINSTALL_VERSION_CODE";

	public static final String PROBLEM_KEY_PATH = "path";
	public static final String PROBLEM_FIND_FILE_PATH = "findFilePath";
	public static final String APP_PACKAGE_NAME_NEED_FILTER = "appNeedFilter";
	public static final String PROBLEM_SILENT_INSTALL_FAILED = "silentInstallFailed";

	private static final int PROGRESS_COUNT = 100;
	/**
	 * Package to skip during restore, filled lazily from the resolver.
	 */
	private String neddFilterPacakgeName;
    
    public AppSDcardRestoreTask() {
        super(TaskID.RestoreTaskID.APP);
    }

	@Override
	protected void startSubTask() throws IOException, BusinessException{
		start = System.currentTimeMillis();
		setProgressStep(1);
		// detectTmpFile runs on the backup path before the reader is opened.
		beforeTask();
		startAppSDCardRestore();
	}

    private void startAppSDCardRestore() throws IOException, UserCancelException {
        setProgressStep(STATUS_PROGRESS);
        notifyProgress(0.0F);
        initReader();
        
        // initReader leaves the reader null when no path can be resolved, which ends the task with
        // result 110.
        if(reader == null) {
            result = 110;
            return;
        }
        
        if(appInfos == null || appInfos.size() == 0) {
            // A list from the resolver takes precedence; the backup's own list is read only when
            // none was supplied or it was empty.
            appInfos = reader.readAppList();
        }
        
        try {
            for (int i = 0; i < appInfos.size(); i++) {
                final AppInfo info = appInfos.get(i);
                // Cancelling returns quietly and leaves result unchanged.
                if (isCancelled()) {
                	return;
                } else if(info.getPackageName().equals(getNeddFilterPakageName())){
                	// Skipped apps still advance progress. With integer math over 3 apps, the
                	// steps are 33, 66 and 100.
                	notifyProgress((i + 1) * PROGRESS_COUNT / appInfos.size());
                	continue;
                }
                
                // The APK name is the package name plus the version code, so package
                // com.example.app at version 12 maps to software/com.example.app12.apk.
                File apkFile = new File(getAppDir("software"), getPackageKey(info) + ".apk");
                if (!apkFile.exists()) {
                    notifyProgress((i + 1) * PROGRESS_COUNT / appInfos.size());
                    continue;
                }
                // No install needed counts as success
                int ret = 1;
                //根据签名判断
                if(SignatureUtil.checkSignature(SignatureUtil.getAPKPublicKey(mContext,info.getPackageName()),
                        SignatureUtil.getAPKPublicKey(mContext,apkFile))){
                    //先卸载旧版本，如果卸载成功则
                    //再安装新版本
                    if(checkAndUninstallOldestApp(info)) {
                        // The uninstall check cleared the way, so the APK is installed silently
                        // and its return code replaces the default of 1.
                        ret = installer.slientInstallApk(mContext, apkFile);
                    } else {
                        LocalAppInfo localInfo = LocalAppUtils.tryToLoad(mContext, info.getPackageName());
                        // No install was tried. Only a higher local version marks a failure; an
                        // equal version keeps ret at 1.
                        if(localInfo != null && localInfo.getVersionCode() > info.getVersionCode()) {
                            ret = 0;
                        }
                    }

                    if(ret != 1) {
                        // The app is recorded with its APK path so it can be handled later.
                        SDCardFailedAppListUtil.setFailedAppInfo(info, apkFile.getAbsolutePath());
                    } else {
                    	// Data is restored only for apps that have backed-up data, and its outcome
                    	// feeds the data counters. countOfAdd counts the app either way.
                    	if (info.getAppDataSize() > 0) {
                    		if (restoreDataFromSD(info, getAppDir("data"), getNeddFilterPakageName())) {
                    			countOfDataAdd++;
                    		} else {
                    			countOfDataFailed++;
                    		}
                    	}
                    	countOfAdd++;
                    }
                }
                notifyProgress((i + 1) * PROGRESS_COUNT / appInfos.size());
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e);
            result = 2;
        } 
    }

    /**
     * Returns true when an install should proceed. That happens when the package isn't installed,
     * when the local version is lower, or when a higher local version was uninstalled. It returns
     * false for an equal version or a failed uninstall. For example, with a backup at version 10:
     * local 8 gives true, local 10 gives false, and local 12 triggers an uninstall attempt.
     */
    private boolean checkAndUninstallOldestApp(AppInfo info) throws IOException {
        LocalAppInfo lastestInfo = LocalAppUtils.tryToLoad(mContext, info.getPackageName());
        if(lastestInfo == null) {
            return true;
        }
        if(lastestInfo.getVersionCode() > info.getVersionCode()) {
            if(installer.tryUnInstall(mContext, info.getPackageName())){
                // Both infos are passed to the resolver in a param map so it can handle the
                // version mismatch.
                uninstallDifferentVersionCode(info, lastestInfo);
                return true;
            }
        } else if(info.getVersionCode() != lastestInfo.getVersionCode()) {
        	return true;
        }
        return false;
    }
    
    private void uninstallDifferentVersionCode(AppInfo cloudInfo, LocalAppInfo localInfo) {
    	if(problemResolver == null) {
    		return ;
    	}
    	Map<String, Object> param = new HashMap<String, Object>();
    	param.put(RESOLVER_UNINSTALL_CLOUD_APP_INFO, cloudInfo);
    	param.put(RESOLVER_UNINSTALL_LOCAL_APP_INFO, localInfo);
    	problemResolver.resolve(RESOLVER_UNINSTALL_VERSION_CODE, param);
	}
    
    private String getNeddFilterPakageName() {
        // Re-queried while still empty; once a non-empty name is cached, it is reused.
        if(TextUtils.isEmpty(neddFilterPacakgeName) && problemResolver != null) {
            neddFilterPacakgeName = (String) problemResolver.resolve(APP_PACKAGE_NAME_NEED_FILTER, null);
        }
        return neddFilterPacakgeName;
    }
    
    public void initReader() {
        try {
			reader = new AppPackageFileReaderV2(getFilePath());
		} catch (FileNotFoundException e) {
			LogUtil.w(TAG, e);
		}
    }
    
    private String getFilePath() throws FileNotFoundException {
    	// The first String path that resolves is cached. A non-String result leaves it unset, and
    	// the method throws.
    	if(filePath == null && problemResolver != null) {
    		Object path = problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
    		if(path instanceof String) {
    			this.filePath = (String) path;
    		}
    	}
    	if(filePath == null) {
    		throw new FileNotFoundException();
    	}
		return filePath;
	}

	private boolean restoreDataFromSD(final AppInfo info, File appdatadir, String filterPackageName) throws IOException {
        // A missing or empty data folder counts as a failed data restore.
        if (appdatadir == null || !appdatadir.exists() || getDirSize(appdatadir) == 0) {
            return false;
        }
        try {
            // The uid of the installed package is handed to the data restore; if the package isn't
            // found, the method returns false.
            ApplicationInfo applicationinfo = mContext.getPackageManager().getApplicationInfo(info.getPackageName(), 0);
            if(SDCardBackupUtil.restoreDataFromSD(mContext, info.getPackageName(), appdatadir.getPath(), applicationinfo.uid, isGz(info.getPackageName(), appdatadir))){
            	return true;
            }else{
            	return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.w(TAG, e);
            return false;
        }
    }
    
    private boolean isGz(String packageName, File appdatadir) {
        // True when <package>.tar.gz exists in the data folder; this selects the compressed
        // restore path.
        return new File(appdatadir, packageName + ".tar.gz").exists();
    }
    
    public static long getDirSize(File path) {
        if (path == null) return 0L;
        // A non-directory reports its own length. For a directory, only the direct child files are
        // summed, and subfolders are not entered.
        if (!path.isDirectory()) return path.length();
        long size = 0L;
        File[] files = path.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files)
                if (file.isFile()) size += file.length();
        }
        return size;
    }

    public File getAppDir(String sub) throws FileNotFoundException {
        File file =  new File(getFilePath());
        file = new File(file, sub);
        return file;
    }

    private String getPackageKey(AppInfo info) {
        return info.getPackageName() + info.getVersionCode();
    }
    
    protected void notifyFinish(){
        super.notifyFinish();
    }
    
    protected void beforeTask() throws IOException{
    	if(problemResolver != null) {
    		Object path = problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
    		// The path is resolved directly rather than through getFilePath, and null is passed
    		// when there is no resolver.
    		SDCardBackupUtil.detectTmpFile((String) path);
    	}else {
    		SDCardBackupUtil.detectTmpFile(null);
    	}
    }
    
    @Override
    protected String getDefaultTrackType() {
        // Chooses the data label when any data restore was attempted.
        if(countOfDataAdd + countOfDataFailed > 0) {
            return "V1_APP_DATA_SDCARD_RESTORE_DEFAULT_FINISH";
        } else {
            return "V1_APP_SDCARD_RESTORE_DEFAULT_FINISH";
        }
    }
}
