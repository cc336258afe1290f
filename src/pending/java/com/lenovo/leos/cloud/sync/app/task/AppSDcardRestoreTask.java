/*
 * Reinstalls apps from SD-card package files. For each app it finds the stored package by name and
 * version, compares its signing key with the installed copy, and installs it only when the two
 * match. start always sends the finish event and an analytics record and returns 1 if cancelled.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.common.sdcard.io.AppPackageFileReader;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;

import java.io.File;
import java.util.List;

public class AppSDcardRestoreTask extends AppTaskAdapter {

    private AppInstallerProxy installer = new AppInstallerProxy();

    public AppSDcardRestoreTask(Context context, String tag, List<AppInfo> addInfos) {
        super(context, addInfos);
    }

    @Override
    public int start() {
        try {
            startTime = System.currentTimeMillis();
            setProgressStatus(1);
            startAppSDCardRestore();

        } finally {
            notifyFinish();
            reaperRecord("SAPR");
        }
        if (isCancelled())
            result = 1;
        return result;

    }

    private void startAppSDCardRestore() {
        setProgressStatus(STATUS_ONGOING_BACKUP_DOING);
        List<AppInfo> localApps = Devices.localAppList(context, false);
        // With no installed apps found on the device, the task ends with result 110 and nothing is
        // installed.
        if (localApps.size() < 1) {
            result = 110;
            return;
        }
        try {
            for (AppInfo appInfo : appInfos) {
                // Cancelling stops before the next app; an install already started is not
                // interrupted.
                if (isCancelled()) {
                    break;
                }
                // The file name joins package name and version code, e.g. package com.example.app
                // with version 12 gives com.example.app12.apk.
                File apkFile = new File(AppPackageFileReader.getAppDir(), getPackageKey(appInfo) + ".apk");
                if (apkFile.exists())
                {
                    //判断签名，签名一致则直接覆盖安装
                    String localKey = SignatureUtil.getAPKPublicKey(context, appInfo.getPackageName());
                    String APKKey = SignatureUtil.getAPKPublicKey(context, apkFile);
                    // Missing files and key mismatches are skipped without changing result.
                    if (SignatureUtil.checkSignature(localKey, APKKey)) {
                        installer.normalInstallApk(context, apkFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        }
    }

    private String getPackageKey(AppInfo appInfo) {
        return appInfo.getPackageName() + appInfo.getVersionCode();
    }

}
