/*
 * Restores apps from an SD card backup folder whose path comes from the problem resolver. Each
 * listed app's APK is looked up under software/ and installed silently only when
 * SignatureUtil.checkSignature accepts the installed package's key against the APK's key. After a
 * successful install, the app's data archive under data/ is restored with the package's uid.
 * Install failures go back through the resolver with the APK path, and countOfAdd counts the
 * successful installs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.task;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.sync.modules.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.SignatureUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.AppPackageFileReaderV2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AppSDcardRestoreTask extends AppSDCardTask {
    public static final String PROBLEM_FIND_FILE_PATH = "findFilePath";
    public static final String PROBLEM_SILENT_INSTALL_FAILED = "silentInstallFailed";
    public static final String PROBLEM_KEY_PATH = "path";
    private static final int PROGRESS_COUNT = 100;

    private AppPackageFileReaderV2 reader;
    private AppInstallerProxy installer = new AppInstallerProxy();
    private String filePath;

    public AppSDcardRestoreTask(Context ctx) {
        super(TaskID.RestoreTaskID.APP, ctx);
    }

    @Override
    protected void startTask() throws IOException, BusinessException {
        super.startTask();
        try {
            setProgressStep(1);
            startAppSDCardRestore();
        } finally {
            notifyFinish();
        }
    }

    private void startAppSDCardRestore() throws IOException, UserCancelException {
        setProgressStep(STATUS_PROGRESS);
        initReader();
        // No backup path was found, so result 110 is recorded and nothing is read.
        if (reader == null) {
            result = 110;
            return;
        }
        appInfos = reader.readAppList(mContext);
        try {
            for (int i = 0; i < appInfos.size(); i++) {
                AppInfo appInfo = appInfos.get(i);
                // Cancellation ends the loop quietly, leaving result unchanged and keeping the
                // apps already restored.
                if (isCancelled()) {
                    return;
                }
                File softwareDir = getAppDir("software");
                // The name joins package and version code, so package "com.example.app" at version
                // 12 gives "com.example.app12.apk".
                File apkfile = new File(softwareDir, getPackageKey(appInfo) + ".apk");
                // The canonical check skips any name that would resolve outside the software
                // folder itself, such as one containing ".." parts.
                if (isDirectChild(softwareDir, apkfile) && apkfile.exists()) {
                    String localPublicKey = SignatureUtil
                            .getAPKPublicKey(mContext, appInfo.getPackageName());
                    String publicKey = SignatureUtil.getAPKPublicKey(mContext,
                            apkfile);
                    if (SignatureUtil.checkSignature(localPublicKey, publicKey)) {

                        // 校验成功后进行安装，根据安装结果反馈
                        int installResult = installer.slientInstallApk(mContext, apkfile);
                        // 1 is the installer's success code. Any other value raises the
                        // silent-install-failed problem with the APK path.
                        if (installResult != 1) {
                            callProblemResovler(apkfile.getPath());
                        } else {
                            File dataDir = getAppDir("data");
                            File tar = new File(dataDir, appInfo.getPackageName() + ".tar.gz");
                            // 若data存在则恢复应用数据
                            if (isDirectChild(dataDir, tar)) {
                                restoreDataFromSD(appInfo, tar);
                            }
                            countOfAdd++;
                        }
                    }
                    // Progress is an integer out of 100, so the third of eight apps gives 3*100/8
                    // = 37. Apps whose APK is missing report no progress.
                    int progress = (i + 1) * PROGRESS_COUNT / appInfos.size();
                    notifyProgress(progress);
                }
            }
        } catch (Exception e) {
            // Any exception, including an I/O or signature failure, stops the whole restore and
            // sets result 2.
            Log.w(TAG, e);
            result = 2;
        }
    }

    public void initReader() {
        try {
            reader = new AppPackageFileReaderV2(getFilePath());
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    private String getFilePath() throws FileNotFoundException {
        // The path is requested once and then cached. A non-String answer counts as no path.
        if (filePath == null && problemResolver != null) {
            Object obj = problemResolver.resolve(PROBLEM_FIND_FILE_PATH, null);
            if (obj instanceof String) {
                filePath = (String) obj;
            }
        }

        if (filePath == null) {
            // getAppDir calls this too, so a missing path surfaces there as a
            // FileNotFoundException.
            throw new FileNotFoundException();
        }
        return filePath;
    }

    private void callProblemResovler(String path) {
        if (problemResolver != null) {
            Map<String, Object> problmenContext = new HashMap<String, Object>();
            problmenContext.put(PROBLEM_KEY_PATH, path);
            problemResolver.resolve(PROBLEM_SILENT_INSTALL_FAILED, problmenContext);
        }
    }

    private void restoreDataFromSD(AppInfo app, File temp) throws IOException {
        // Empty or missing archives are skipped. The archive's folder and the installed package's
        // uid are passed to BackupUtils.
        if (temp != null && temp.exists() && temp.length() != 0) {
            try {
                BackupUtils backupUtil = new BackupUtils(mContext);
                ApplicationInfo appInfo = mContext.getPackageManager()
                        .getApplicationInfo(app.getPackageName(), 0);
                backupUtil.restoreDataFromSD(app.getPackageName(),
                        temp.getParent(), appInfo.uid, true);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, e);
            }
        }
    }

    public File getAppDir(String dir) throws FileNotFoundException {
        return new File(new File(getFilePath()), dir);
    }

    private String getPackageKey(AppInfo info) {
        return info.getPackageName() + info.getVersionCode();
    }

    private static boolean isDirectChild(File dir, File file) throws IOException {
        // Compares canonical paths, so symbolic links and ".." segments cannot place the file
        // outside dir. A file with no parent fails the check.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }
}
