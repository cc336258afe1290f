/*
 * Installs an APK through a PackageInstaller when this app holds INSTALL_PACKAGES, then blocks the
 * calling thread until an observer reports the result or about a minute passes. The observer hands
 * the result back through two volatile fields that the waiting thread polls, and installApp resets
 * both before each install.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Observable;
import java.util.Observer;

public class LeSyncSlientAppInstaller implements AppInstaller {

    private PackageInstaller pi;
    private Context context;

    /**
     * Cleared by installCallback to stop the polling loop; bInstallResult keeps -999 until a
     * callback arrives.
     */
    volatile boolean bContinueWait = true;
    volatile int bInstallResult = -999;

    private static final int INSTALL_WAIT_STEP_TIME = 100; //millis seconds
    /**
     * 600 steps of 100 ms give a wait of about 60 seconds.
     */
    private static final int INSTALL_WAIT_COUNT = 600;//if at least 1 minutes, continue next.
    
    public LeSyncSlientAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String packageFilePath, String packageName,
            String versionCode) {
        int result;
        try {
            if (TextUtils.isEmpty(packageFilePath)
                    || TextUtils.isEmpty(packageName)
                    || TextUtils.isEmpty(versionCode)) {
                throw new IllegalArgumentException();
            }
            
            if (!isLeSyncSurpportSilentInstall()) {
                result = -999;
            } else {
                bContinueWait = true;
                bInstallResult = -999;
                slientInstall(packageFilePath, packageName, versionCode);
                result = waitInstallEnd();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 6;
        }
        return result;
    }

    private void slientInstall(String packageFilePath, String packageName,
            String versionCode) throws Exception {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        // Observers from earlier installs are removed so that only this install's observer reports
        // a result.
        pi.deleteObservers();

        LeSyncSlientInstallObserver obs = new LeSyncSlientInstallObserver();
        pi.addObserver(obs);
        pi.instatll(packageFilePath, packageName);
    }

    public boolean unInstatll(String packageName) {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }

        return pi.uninstall(packageName);
    }

    private boolean isLeSyncSurpportSilentInstall() {
        return context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Returns -999 if no callback arrived within the wait; an interrupt is logged and polling goes
     * on.
     */
    private int waitInstallEnd() {
        int waitCount = 0;
        while (bContinueWait) {
            if (waitCount++ >= INSTALL_WAIT_COUNT) {
                break;
            }

            try {
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return bInstallResult;
    }
    
    private void installCallback(int result, String packageName, String versionCode){
        bInstallResult = result;
        bContinueWait = false;
    }
    
    private class LeSyncSlientInstallObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            // Only a Bundle argument counts; its "resultCode" defaults to -999 when absent, and
            // only that code is stored, not the package name.
            if (arg != null && (arg instanceof Bundle)) {
                Bundle b = (Bundle) arg;
                String packageName = b.getString("packageName");
                int result = b.getInt("resultCode", -999);
               
                // slient install end
                installCallback(result, packageName, null);
            }
        }

    }
}
