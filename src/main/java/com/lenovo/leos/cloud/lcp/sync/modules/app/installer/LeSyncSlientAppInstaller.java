/*
 * Installs an APK silently through PackageInstaller when this app holds INSTALL_PACKAGES.
 * installApp starts the install, then polls every 100 ms for up to 60 seconds, while an Observer
 * registered on the installer delivers a Bundle whose resultCode ends the wait. The installer
 * object is created lazily and reused. Before each install the shared volatile fields are reset
 * and a fresh observer replaces the old ones.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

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

    private PackageInstaller pi;

    volatile boolean bContinueWait = true;
    volatile int bInstallResult = INSTALL_RESULT_NONE;
    /**
     * Private copies equal to the interface values, 100 ms times 600 steps = 60 s; they hide the
     * inherited constants.
     */
    private static final int INSTALL_WAIT_STEP_TIME = 100;
    private static final int INSTALL_WAIT_COUNT = 600;

    public LeSyncSlientAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String filePath, String packageName, String versionCode) {
        int returnResult = -999;
        try {
            // Because this check sits inside the try, empty arguments are caught below and come
            // back as 6 instead of an exception.
            if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
                throw new IllegalArgumentException();
            }
            // 检查是否支持静默安装
            if (!isLeSyncSurpportSilentInstall()) {
                // Without the permission it returns INSTALL_RESULT_NONE (-999) and nothing is
                // started.
                return returnResult;
            }
            slientInstall(filePath, packageName);
            // 等待安装结果回调
            returnResult = waitInstallEnd();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, reflective ones from PackageInstaller included, maps to
            // INSTALL_RESULT_FAILED_SECURITY.
            returnResult = AppInstaller.INSTALL_RESULT_FAILED_SECURITY;
        }
        return returnResult;
    }

    /**
     * 安装
     * @param packPath
     * @param pkgName
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws SecurityException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    private void slientInstall(String packPath, String pkgName) throws SecurityException, IllegalArgumentException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        // Old observers are removed so a result from an earlier install cannot reach this wait.
        // The fields are reset before instatll so an early callback is not overwritten.
        pi.deleteObservers();
        bContinueWait = true;
        bInstallResult = INSTALL_RESULT_NONE;
        pi.addObserver(new LeSyncSlientInstallObserver());
        pi.instatll(packPath, pkgName);
    }

    public boolean unInstatll(String pkgName) {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        // Uses the same lazily created PackageInstaller as installs and returns whatever its
        // uninstall reports.
        return pi.uninstall(pkgName);
    }

    /**
     * sync是否支持静默安装
     * @return
     */
    private boolean isLeSyncSurpportSilentInstall() {
        String permission = "android.permission.INSTALL_PACKAGES";
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // 支持静默安装
            return true;
        }
        return false;
    }

    private int waitInstallEnd() {
        int i = 0;
        // 最多等待60秒
        while (bContinueWait && i++ < INSTALL_WAIT_COUNT) {
            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                // An interrupt is logged and the wait goes on; it does not end the loop.
                e.printStackTrace();
            }
        }
        // Returns INSTALL_RESULT_NONE if no callback came within 60 s.
        return bInstallResult;
    }

    private void installCallback(final int resultCode) {
        // Any code is taken as it is, without checking which package it concerns.
        bInstallResult = resultCode;
        bContinueWait = false;
    }

    /**
     * 定义一个内部类，实现回调接口
     */
    private class LeSyncSlientInstallObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
            // Non-Bundle notifications are ignored; a Bundle without resultCode yields
            // INSTALL_RESULT_NONE and still ends the wait.
            if (data instanceof Bundle) {
                int resultCode = ((Bundle) data).getInt("resultCode", INSTALL_RESULT_NONE);
                installCallback(resultCode);
            }
        }
    }
}
