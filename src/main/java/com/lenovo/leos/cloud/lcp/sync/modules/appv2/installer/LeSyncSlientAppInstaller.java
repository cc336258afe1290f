/*
 * Installs an APK through the in-process PackageInstaller when this app itself holds
 * INSTALL_PACKAGES, then blocks until an observer reports the result or about 60 seconds pass.
 * installApp resets the shared flags, starts the install and polls. The observer's installCallback
 * stores the code and stops the polling. The PackageInstaller is created lazily and reused for
 * uninstall.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.android.PackageInstaller;

import java.lang.reflect.InvocationTargetException;
import java.util.Observable;
import java.util.Observer;

public class LeSyncSlientAppInstaller implements AppInstaller {
    private Context context;

    private static final int INSTALL_WAIT_STEP_TIME = 100;
    /**
     * 600 polls of 100 ms give the 60-second limit.
     */
    private static final int INSTALL_WAIT_COUNT = 600;

    volatile boolean bContinueWait = true;
    volatile int bInstallResult = -999;

    public LeSyncSlientAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String apkPath, String packageName, String versioncode) {
        // Every exception, including the one thrown below for empty arguments, ends up as the
        // return code 6.
        try {
            if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versioncode)) {
                throw new IllegalArgumentException();
            }
            if (!isLeSyncSurpportSilentInstall()) {
                // Without the permission, -999 tells the caller that nothing was attempted.
                return -999;
            }
            // Reset before starting so that a result left from an earlier call is not returned.
            bContinueWait = true;
            bInstallResult = -999;
            slientInstall(apkPath, packageName);
            int result = waitInstallEnd();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 6;
        }
    }

    private PackageInstaller pi;

    private void slientInstall(String apkPath, String packageName) throws SecurityException,
            IllegalArgumentException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        // Observers from earlier installs are removed so that only this call's callback fires.
        pi.deleteObservers();
        pi.addObserver(new LeSyncSlientInstallObserver());
        pi.instatll(apkPath, packageName);
    }

    private boolean isLeSyncSurpportSilentInstall() {
        return context.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED;
    }

    private int waitInstallEnd() {
        int i = 0;
        while (bContinueWait && i++ < INSTALL_WAIT_COUNT) {
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On timeout no callback came, so the value is still -999; an interrupt only cuts one
        // sleep short, and polling continues.
        return bInstallResult;
    }

    private class LeSyncSlientInstallObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof Bundle) {
                final Bundle receivedData = (Bundle)data;
                // A Bundle without "resultCode" reports -999.
                final int statusCode = receivedData.getInt(
                        "resultCode",
                        -999);
                installCallback(statusCode);
            }
        }

    }

    private void installCallback(int result) {
        // The result is stored before the flag is cleared, so the waiter leaving the loop reads
        // the new value.
        bInstallResult = result;
        bContinueWait = false;
    }

    @Override
    public boolean unInstallApp(String packageName) {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        boolean result = pi.uninstall(packageName);
        return result;
    }
}
