/*
 * Installs or uninstalls an APK by trying a chain of installer strategies and returning the first
 * success code. normalInstallApk tries the silent chain first and falls back to the system
 * installer. The silent path reads the package name and version code from the archive, relaxes
 * file modes when the file lives under the data directory, then tries each available installer in
 * a fixed order. The appInstaller field keeps whichever installer was last created, so the next
 * install or uninstall tries that one first before walking the chain again; the methods that touch
 * it are synchronized on this proxy.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AppInstallerProxy {
    private static final String TAG = "AppInstallerProxy";
    /**
     * Holds the last installer created by trySilentInstall or tryUnInstall and is null until the
     * first fallback runs. It is replaced even when the new installer fails, so it holds the last
     * one tried, not necessarily one that worked.
     */
    private AppInstaller appInstaller = null;


    /**
     * The silent result is returned only when it equals INSTALL_RESULT_SUCCESS. Any other code,
     * including the invalid-file code, leads to a second attempt through systemInstallApk, which
     * parses the archive again.
     */
    public int normalInstallApk(Context context, File distFile){
        int result = slientInstallApk(context, distFile);
        if(AppInstaller.INSTALL_RESULT_SUCCESS == result) {
            return result;
        }
        return systemInstallApk(context, distFile);
    }

    /**
     * Parses the archive only to get its package name and version code. A null PackageInfo, for a
     * file that cannot be parsed as a package, gives the invalid-file code before any installer is
     * built. A new LeSyncNormalAppInstaller is made on each call and is not stored in
     * appInstaller.
     */
    public int systemInstallApk(Context context,File distFile){
        String filePath = distFile.getPath();
        PackageInfo appInfoDest = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(appInfoDest == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String packageName = appInfoDest.packageName;
        // The version code is passed on as a decimal string, so 42 becomes "42".
        String versionCode = String.valueOf(appInfoDest.versionCode);

        AppInstaller normalAppInstaller = new LeSyncNormalAppInstaller(context);
        return normalAppInstaller.installApp(filePath,packageName,versionCode);
    }

    public int slientInstallApk(Context context,File distFile){
        String filePath = distFile.getPath();
        PackageInfo appInfoDest = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(appInfoDest == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String packageName = appInfoDest.packageName;
        String versionCode = String.valueOf(appInfoDest.versionCode);
        // Runs before installing so that a file under the data directory gets modes other
        // processes can read, because the store-based installers are handed only the path.
        requestAuth(distFile);
        return trySilentInstall(context,filePath,packageName,versionCode);

    }

    /**
     * Tries the cached installer first. While the result is not success, it then tries each of
     * four strategies whose precondition holds: this app's INSTALL_PACKAGES permission, a rooted
     * device, a registered receiver for the store install action, and the V53 store check. Each
     * attempt overwrites appInstaller, and the first success returns at once. Otherwise the last
     * attempted result is returned. Example: no cached installer, no permission, a rooted device
     * whose root install fails, no store receiver and V53 unsupported give the root installer's
     * code.
     */
    private synchronized int trySilentInstall(Context context,String filePath,String packageName,String versionCode) {
        LogUtil.i(TAG,"trySilentInstall-start, " + filePath + "," + packageName + "," + versionCode);
        // Stays NONE when there is no cached installer, which counts as a failure below and opens
        // the fallback chain.
        int result = AppInstaller.INSTALL_RESULT_NONE ;
        if(appInstaller != null) {
            result = appInstaller.installApp(filePath,packageName,versionCode);
        }
        LogUtil.i(TAG, "trySilentInstall-appInstaller install result:"+result);
        if(AppInstaller.INSTALL_RESULT_SUCCESS != result)
        {
            if(leSyncSupportSilentInstall(context)) {
                LogUtil.i(TAG, "trySilentInstall-LeSyncSlientAppInstaller create");
                appInstaller = new LeSyncSlientAppInstaller(context);
                result = appInstaller.installApp(filePath,packageName,versionCode);
                LogUtil.i(TAG, "trySilentInstall-LeSyncSlientAppInstaller install result:"+result);
                if(AppInstaller.INSTALL_RESULT_SUCCESS == result) {
                    return result;
                }
            }

            if(RootUtils.getInstance().isRooted()) {
                LogUtil.i(TAG, "trySilentInstall-LeSyncRootAppInstaller create");
                appInstaller = new LeSyncRootAppInstaller(context);
                result = appInstaller.installApp(filePath,packageName,versionCode);
                LogUtil.i(TAG, "trySilentInstall-LeSyncRootAppInstaller install result:"+result);
                if(AppInstaller.INSTALL_RESULT_SUCCESS == result) {
                    return result;
                }
            }

            if(leStoreExistAndSupportSilentInstall(context)) {
                LogUtil.i(TAG, "trySilentInstall-LeStoreAppInstaller create");
                appInstaller = new LeStoreAppInstaller(context);
                result = appInstaller.installApp(filePath, packageName, versionCode);
                LogUtil.i(TAG, "trySilentInstall-LeStoreAppInstaller install result:"+result);
                if (AppInstaller.INSTALL_RESULT_SUCCESS == result) {
                    return result;
                }
            }

            // This support check uses a static method on the V53 class, unlike the receiver lookup
            // used for the older store installer above.
            if(LeStoreAppInstallerV53.isLeStoreSurpportSilentInstall(context)) {
                LogUtil.w(TAG, "trySilentInstall-LeStoreAppInstallerV53 create " + packageName + "#" + versionCode);
                appInstaller = new LeStoreAppInstallerV53(context);
                result = appInstaller.installApp(filePath, packageName, versionCode);
                LogUtil.w(TAG, "trySilentInstall-LeStoreAppInstallerV53 install " + packageName + "#" + versionCode +  " result:"+result);
                if (AppInstaller.INSTALL_RESULT_SUCCESS == result) {
                    return result;
                }
            }
        }
        return result;
    }


    /**
     * Goes straight to the store installer, without trying the cached or other installers and
     * without touching appInstaller. When the store's install receiver is absent it returns
     * INSTALL_RESULT_FAILED_FILE_NOT_EXIT, even though the file itself parsed.
     */
    public synchronized int tryLeStoreSlientInstall(Context context,File distFile) {
        String filePath = distFile.getPath();
        PackageInfo appInfoDest = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
        if(appInfoDest == null) {
            return AppInstaller.INSTALL_RESULT_FAILED_FILE_INVALIDE;
        }
        String packageName = appInfoDest.packageName;
        String versionCode = String.valueOf(appInfoDest.versionCode);
        requestAuth(distFile);
        if(leStoreExistAndSupportSilentInstall(context)) {
            AppInstaller leStoreInstaller = new LeStoreAppInstaller(context);
            return leStoreInstaller.installApp(filePath, packageName, versionCode);
        }
        return AppInstaller.INSTALL_RESULT_FAILED_FILE_NOT_EXIT;
    }

    private boolean leStoreExistAndSupportSilentInstall(Context context) {
        boolean result = false;
        // True when some receiver answers the store install action; the rest of this class treats
        // that as the store being present and able to install silently.
        result = LocalAppUtils.isReceiverAvailable(context, LeStoreAppInstaller.ACTION_SYNC_APP_INSTALL);
        return result;
    }

    private boolean leSyncSupportSilentInstall(Context context) {
        // Checks INSTALL_PACKAGES for the calling process or this app. The in-app silent installer
        // is tried only when it is granted.
        int hasWriteExternalPermission = context.checkCallingOrSelfPermission(
                android.Manifest.permission.INSTALL_PACKAGES);
        return hasWriteExternalPermission == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Follows the same fallback shape as trySilentInstall but uses only the permission and root
     * strategies. A cached LeStoreAppInstaller always returns false here, so the chain then runs.
     * Returns false when nothing was cached and neither precondition holds.
     */
    public synchronized boolean tryUnInstall(Context context,String packageName) throws IOException {
        boolean result = false;
        if(appInstaller != null) {
            result = appInstaller.unInstallApp(packageName);
        }
        if(!result) {
            if(leSyncSupportSilentInstall(context)) {
                appInstaller = new LeSyncSlientAppInstaller(context);
                result = appInstaller.unInstallApp(packageName);
                LogUtil.i(TAG,"LeSyncSlientAppInstaller unInstall result:"+result);
                if(result) {
                    return result;
                }
            }
            if(RootUtils.getInstance().isRooted()) {
                LogUtil.i(TAG,"LeSyncRootAppInstaller create");
                appInstaller = new LeSyncRootAppInstaller(context);
                result = appInstaller.unInstallApp(packageName);
                LogUtil.i(TAG,"LeSyncRootAppInstaller Uninstall result:"+result);
                if(result) {
                    return result;
                }
            }
        }
        return result;
    }
    /**
     * Acts only on paths that start with the data directory string. Such a file's parent gets mode
     * 705 and the file gets 604, so others can traverse the directory and read the file while the
     * owner keeps full rights on the directory and read-write on the file. Paths elsewhere, such
     * as external storage, are left untouched, and the command output is ignored.
     */
    public static void requestAuth(File file) {
        String path = file.getPath();
        String dataPath = Environment.getDataDirectory().toString();
        if(path.startsWith(dataPath)) {
            run("chmod", "705", file.getParent());
            run("chmod", "604", file.toString());
        }
    }
    /**
     * Executes the argument array directly, without a shell, joins stdout lines without separators
     * and returns them trimmed. A failure to start or read is logged and returns whatever was read
     * so far. An interrupt restores the thread's interrupt flag and stops the wait.
     */
    private static String run(String...p){
        StringBuilder s = new StringBuilder();
        Runtime run = Runtime.getRuntime();
        Process process = null;
        BufferedReader br = null;
        try {
            process = run.exec(p);
            InputStream input = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(input, Charset.defaultCharset());
            br = new BufferedReader(isr);
            String tmp;
            while ((tmp = br.readLine()) != null) {
                s.append(tmp);
            }
            // Stdout is drained before waitFor so the child cannot block on a full pipe.
            br.close();
            process.waitFor();
        } catch (IOException e) {
            LogUtil.w("SerialUtil","IOException",e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeQuietly(br);
            if (process != null) {
                closeQuietly(process.getOutputStream());
                closeQuietly(process.getErrorStream());
                process.destroy();
            }
        }
        return s.toString().trim();
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
