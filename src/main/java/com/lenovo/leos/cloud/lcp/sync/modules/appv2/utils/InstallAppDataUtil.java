/*
 * Restores an app's APK and backed-up data on the device and reports results as the int codes
 * declared here. Data is restored only when the app is installed at the same version code as the
 * backup. The data file then goes to BackupUtils, built on the base directory given at
 * construction, and is recycled after a successful restore. The install methods return success at
 * once if that package and version are present; otherwise they call AppInstallerProxy and reduce
 * its result to success or failure. checkSpaceByDataFile compares a needed size plus a 20 MiB
 * reserve with free space on default storage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class InstallAppDataUtil {


    /**
     * Results of the APK install methods.
     */
    public static final int APK_NOT_INSTALL = 0;
    public static final int APK_INSTALL_SUCCEED = 1;
    public static final int APK_INSTALL_FAIL = 2;

    /**
     * The app data has not been restored yet
     */
    public static final int APK_DATA_NOT_INSTALL = 3;
    /**
     * The app data was restored
     */
    public static final int APK_DATA_INSTALL_SUCCEED = 4;
    /**
     * Restoring the app data failed
     */
    public static final int APK_DATA_INSTALL_FAIL = 5;

    public static final int APK_INSTALLING = 6;

    //系统数据恢复时候检测操作
    public static final int APK_NOT_OPEN = 7;
    /**
     * Results of checkSpaceByDataFile.
     */
    public static final int NO_SDCARD = 8;
    public static final int DISKFULL_SDCARD = 9;
    public static final int CAN_USE_SDCARD = 10;
    public static final int FILE_ERROR = 11;


    /**
     * Taken once, when the instance is created.
     */
    private Context context = ContextUtil.getContext();

    private AppInstallerProxy installer = new AppInstallerProxy();

    private BackupUtils backupUtil;

    /**
     * baseDir goes to BackupUtils, which performs the data restore and recycling.
     */
    public InstallAppDataUtil(String baseDir) {
        backupUtil = new BackupUtils(baseDir);
    }

    /**
     * 将appItem对应的数据zip包从本地恢复到sdcard
     */
    public boolean restoreAppData2SDCard(LocalAppInfo appItem) throws IOException {
        // A null item returns false. IOException from BackupUtils reaches the caller.
        if (appItem == null) {
            return false;
        }
        File dataFile = appItem.getDataZipFile();
        if (dataFile.exists()) {
            LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(context, appItem.getPackageName());
            if(localAppInfo != null){
                // Versions must match exactly: a backup at version 12 is not restored over an
                // installed version 13.
                if (appItem.getVersionCode() == localAppInfo.getVersionCode()) {
                    // The installed app's uid is handed to BackupUtils along with the data file.
                    int uid = localAppInfo.getAppInfo().uid;
                    if (restoreDataFromSD(appItem, dataFile, uid)) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    /**
     * 数据恢复,并将相应的数据删除掉
     */
    private boolean restoreDataFromSD(LocalAppInfo appItem, File dataFile, int appUId) throws IOException {
        // A missing or zero-length file returns false without calling BackupUtils.
        if (dataFile == null || !dataFile.exists() || dataFile.length() == 0) {
            return false;
        }

        //恢复appData
        if (!backupUtil.restoreDataFromSD(appItem, dataFile, appUId)) {
            return false;
        }

        //回收 appData
        backupUtil.recycleDataFile(appItem, dataFile);
        return true;
    }

    /**
     * 单个应用数据恢复：<br>
     * <ul>如果应用已安装且数据未恢复：则将数据恢复到sdcard</ul><br>
     */
    public int installApkData(LocalAppInfo appItem, int dataInstallState) {
        //如果应用已安装
        if (LocalAppUtils.isAppInstalled(context, appItem.getPackageName(), appItem.getVersionCode() + "")) {
            if (APK_DATA_NOT_INSTALL == dataInstallState) {
                try {
                    if (restoreAppData2SDCard(appItem)) {
                        return APK_DATA_INSTALL_SUCCEED;
                    }
                } catch (IOException e) {
                    LogUtil.w(e);
                }
            }
        }
        return APK_DATA_INSTALL_FAIL;

    }

    /**
     * 检测本地空间(sdcard)是否足够恢复对应zip文件
     */
    public int checkSpaceByDataFile(long sizeBySD) {
        //TODO 此处还需要判断sdcard可写或者是否存在
        String defaultPath = ExternalStorage.getSystemDefaultStorage();
        // A missing storage path is checked first, so it wins over a zero size.
        if (defaultPath == null) {
            return NO_SDCARD;
        }
        if(sizeBySD == 0){
            return FILE_ERROR;
        }
        //SDCard的剩余空间
        long residual = ExternalStorage.getStorageSize(defaultPath);
        //预留空间
        long keepSize = 20*1024*1024;
        if (sizeBySD + keepSize >= residual) {
            return DISKFULL_SDCARD;
        }
        return CAN_USE_SDCARD;
    }

    /**
     * 静默安装apk，已安装则直接返回成功
     */
    public int slientInstallApk(LocalAppInfo appItem) {
        // Returns success if the package is already installed at this version. Otherwise a null
        // APK file fails, and any installer code other than APK_INSTALL_SUCCEED becomes
        // APK_INSTALL_FAIL.
        if (!LocalAppUtils.isAppInstalled(context, appItem.getPackageName(), appItem.getVersionCode() + "")) {
            File dataFile = appItem.asFile();
            int installFlag = 0;
            if(dataFile == null) {
                installFlag = APK_INSTALL_FAIL;
            } else {
                installFlag = installer.slientInstallApk(context, dataFile);
            }

            if (APK_INSTALL_SUCCEED == installFlag) {
                return APK_INSTALL_SUCCEED;
            }
        } else {
            return APK_INSTALL_SUCCEED;
        }
        return APK_INSTALL_FAIL;
    }

    /**
     * 静默安装apk，已安装则直接返回成功
     */
    public int slientInstallApk(File dataFile, String packName, String vcInt) {
        // Same flow as the overload above, but takes the APK file, package name and version code
        // string directly.
        if (!LocalAppUtils.isAppInstalled(context, packName, vcInt)) {
            int installFlag = 0;
            if(dataFile == null) {
                installFlag = APK_INSTALL_FAIL;
            } else {
                installFlag = installer.slientInstallApk(context, dataFile);
            }

            if (APK_INSTALL_SUCCEED == installFlag) {
                return APK_INSTALL_SUCCEED;
            }
        } else {
            return APK_INSTALL_SUCCEED;
        }
        return APK_INSTALL_FAIL;
    }

    /**
     * 使用系统安装APK
     */
    public int systemInstallApk(File file){
        // Returns the installer's code unchanged, without reducing it to success or failure.
        return installer.systemInstallApk(context, file);
    }
}
