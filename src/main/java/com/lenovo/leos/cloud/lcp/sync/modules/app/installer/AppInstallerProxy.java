/*
 * Installs an APK file on the device, first silently and, in normalInstallApk, then through a
 * normal installer when the silent attempt fails. Each entry point parses the archive with
 * PackageManager to get its package name and versionCode, loosens file permissions when the APK
 * path lies under the data directory, and hands the path to an AppInstaller. The silent path picks
 * its installer once per proxy, under the instance lock. It uses the store's broadcast installer
 * when that receiver exists, else LeSyncSlientAppInstaller when INSTALL_PACKAGES is granted, else
 * the root installer. That choice is kept in appInstaller and reused by later calls.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.app.util.Devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AppInstallerProxy {
    // 首次静默安装时选定的安装器，之后复用
    AppInstaller appInstaller = null;

    /**
     * 静默安装应用，如果静默安装不成功会再走普通安装
     * @param context
     * @param apkFile
     * @return 静默安装的结果，取值见{@link AppInstaller}中的INSTALL_RESULT_*
     */
    public int normalInstallApk(final Context context, final File apkFile) {
        // 直接调用静默安装
        int installResult = slientInstallApk(context, apkFile);
        // 静默安装不成功时走普通安装
        if (installResult != AppInstaller.INSTALL_RESULT_SUCCESS) {
            // Reached for any silent result other than success; the archive is parsed again here
            // because slientInstallApk does not hand its PackageInfo back.
            String filePath = apkFile.getPath();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (pkgInfo == null) {
                // An unparsable archive returns INSTALL_RESULT_FAILED_FILE_INVALIDE (4) at once,
                // and the normal installer is not started.
                installResult = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
                return installResult;
            }
            String packageName = pkgInfo.packageName;
            String versionCode = String.valueOf(pkgInfo.versionCode);
            AppInstaller installerTemp = new LeSyncNormalAppInstaller(context);
            // The normal installer's return value is not used: the method returns the silent
            // attempt's code, so a caller sees, say, 2 (timeout) even after this step runs.
            installerTemp.installApp(filePath, packageName, versionCode);
        }
        return installResult;
    }

    /**
     * 静默安装应用
     * @param context
     * @param apkFile 待安装文件
     * @return 安装结果，取值见{@link AppInstaller}中的INSTALL_RESULT_*
     */
    public int slientInstallApk(final Context context, final File apkFile) {
        int installResult;
        String filePath = apkFile.getPath();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo == null) {
            installResult = AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
            return installResult;
        }
        String packageName = pkgInfo.packageName;
        String versionCode = String.valueOf(pkgInfo.versionCode);
        // Permissions are loosened before any installer runs, so the process doing the install can
        // reach an APK kept under the data directory.
        requestAuth(apkFile);
        installResult = trySlientInstall(context, filePath, packageName, versionCode);
        return installResult;
    }

    /**
     * Synchronized so that only the first caller picks and stores appInstaller; concurrent
     * installs on one proxy run one after another.
     */
    private synchronized int trySlientInstall(Context context, String filePath, String packageName, String versionCode) {
        int installResult = -999;
        // Selection happens only on the first call. If the store installer succeeds, it stays
        // cached and later calls go to it. If it returns anything else, e.g. 2 after a timeout, it
        // is replaced by a LeSync installer, which installs the same file again, and later calls
        // skip the store.
        if (appInstaller == null) {
            if (leStoreExistAndSupportSilentInstall(context)) {
                appInstaller = new LeStoreAppInstaller(context);
                installResult = appInstaller.installApp(filePath, packageName, versionCode);
                if (installResult == AppInstaller.INSTALL_RESULT_SUCCESS) {
                    return installResult;
                }
                appInstaller = getLeSyncSlientAppInstaller(context);
            } else {
                appInstaller = getLeSyncSlientAppInstaller(context);
            }
        }
        // Reuses the cached installer; a cached LeSyncRootAppInstaller that once failed keeps
        // returning -999 for this proxy, because it remembers the failure.
        installResult = appInstaller.installApp(filePath, packageName, versionCode);
        return installResult;
    }

    /**
     * 仅仅使用lestore的静默安装机制进行安装
     * @param context
     * @param apkFile 待安装文件
     * @return 安装结果，取值见{@link AppInstaller}中的INSTALL_RESULT_*；
     * lestore不可用时返回{@link AppInstaller#INSTALL_RESULT_FAILED_FILE_NOT_EXIT}
     */
    public synchronized int tryLeStoreSlientInstall(Context context, File apkFile) {
        // Works apart from the cached appInstaller: each call builds a fresh LeStoreAppInstaller
        // in a local variable that hides the field.
        int installResult = -999;
        String filePath = apkFile.getPath();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo pkgInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String packageName = pkgInfo.packageName;
        String versionCode = String.valueOf(pkgInfo.versionCode);
        requestAuth(apkFile);
        if (leStoreExistAndSupportSilentInstall(context)) {
            AppInstaller appInstaller = new LeStoreAppInstaller(context);
            installResult = appInstaller.installApp(filePath, packageName, versionCode);
        } else {
            // A missing store receiver is reported with the file-not-found code 3, which callers
            // of this method must read as store unavailable.
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
        }
        return installResult;
    }

    /**
     * 获得一个静默安装的安装实例
     * @param context
     * @return
     */
    private AppInstaller getLeSyncSlientAppInstaller(Context context) {
        AppInstaller appInstaller = null;
        // This is the same INSTALL_PACKAGES check that LeSyncSlientAppInstaller makes; when it
        // fails, the root installer is the fallback.
        if (leSyncSupportSilentInstall(context)) {
            appInstaller = new LeSyncSlientAppInstaller(context);
        } else {
            appInstaller = new LeSyncRootAppInstaller();
        }
        return appInstaller;
    }

    /**
     * lestore客户端是否支持静默安装
     * @param context
     * @return
     */
    private boolean leStoreExistAndSupportSilentInstall(Context context) {
        String action = LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL;
        // Devices.isReceiverAvailable decides whether any receiver answers the store's install
        // action.
        if (Devices.isReceiverAvailable(context, action)) {
            return true;
        }
        return false;
    }

    /**
     * sync是否支持静默安装
     * @param context
     * @return
     */
    private boolean leSyncSupportSilentInstall(Context context) {
        String permission = "android.permission.INSTALL_PACKAGES";
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * 安装包位于data目录时，放宽其所在目录及文件的访问权限
     * @param apkFile
     */
    private void requestAuth(File apkFile) {
        // data目录授权
        File f = Environment.getDataDirectory();
        String dataPath = f.toString();
        String filePath = apkFile.getPath();
        // The test is a plain string prefix on the path; files whose path does not start with the
        // data directory are left as they are.
        if (filePath.startsWith(dataPath)) {
            String dirPath = apkFile.getParent();
            // The directory is changed before the file, and the output of both commands is
            // ignored.
            run("chmod", "705", dirPath);
            run("chmod", "604", apkFile.toString());
        }
    }

    /**
     * Runs the command as an argument array with no shell, so arguments reach chmod as given.
     * Standard output lines are joined with no separator and trimmed; on IOException it logs and
     * returns whatever was read so far.
     */
    private static String run(String... command) {
        StringBuilder builder = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        BufferedReader br = null;
        try {
            process = runtime.exec(command);
            InputStream ins = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(ins, Charset.defaultCharset());
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            // Waits for exit only after stdout reaches end of stream; the exit status is not
            // checked.
            process.waitFor();
        } catch (IOException ioe) {
            Log.w("SerialUtil", "IOException", ioe);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so the caller still sees it, and the partial output is
            // returned.
            Thread.currentThread().interrupt();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
            // The error stream is closed and the process destroyed in every case, normal exit
            // included.
            if (process != null) {
                try {
                    process.getErrorStream().close();
                } catch (IOException ignored) {
                }
                process.destroy();
            }
        }
        return builder.toString().trim();
    }
}
