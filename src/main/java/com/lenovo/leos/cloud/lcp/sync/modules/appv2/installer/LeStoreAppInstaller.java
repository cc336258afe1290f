/*
 * Installs a package by asking the app store over a broadcast and waiting for the answer.
 * installApp registers a receiver, sends the file path, package name and version code to the store
 * package, then polls on the calling thread. The poll ends when the receiver reports a matching
 * result, when the package shows up as installed with that version, or at a timeout. The receiver
 * and the wait loop share the volatile flags, so callbacks that set them while installApp sleeps
 * end or extend the loop. Uninstall is not supported.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.IOException;

public class LeStoreAppInstaller implements AppInstaller {
    public static final String ACTION_SYNC_APP_INSTALL = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";
    private static final String ACTION_PACKAGE_INSTALL_PERMISSION = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION";
    private static final String ACTION_SYNC_APP_INSTALL_SUCCESS = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";
    private static final String ACTION_SYNC_APP_INSTALL_FAIL = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL";

    private static final String INSTALL_PARAMS_FILEPATH = "filepath";
    private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
    private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
    public static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
    public static final String INSTALL_PARAMS_PERMISSION = "permission";

    /**
     * Counted in wait steps: if no permission-granted broadcast has arrived by the 60th step, the
     * wait stops early instead of running to INSTALL_WAIT_COUNT.
     */
    private static final int LESTORE_RESP_TIMEOUT = 60; // value*INSTALL_WAIT_STEP_TIME
    private static final String LESTORE_PACKAGE_NAME = "com.lenovo.leos.appstore";
    private static final String LESTORE_PAD_PACKAGE_NAME = "com.lenovo.leos.appstore.pad";

    /**
     * Caches the receiver lookup. It starts as SURPPORT_SLIENT_NONE and is set once to TRUE or
     * FALSE on the first installApp call, so this instance does not see a store installed later.
     */
    private int leStoreSurpportFlag = SURPPORT_SLIENT_NONE;
    private String currentPackageName = null;
    private String currentVersionCode = null;
    private Context context;
    private BroadcastReceiver callbackReceiver;
    /**
     * These flags are written by the receiver and read by waitInstallEnd; they are volatile so the
     * loop sees updates between sleeps.
     */
    volatile boolean bContinueWait = true;
    volatile boolean bLeStorePermissionGranted = false;
    volatile int installResult = INSTALL_RESULT_NONE;

    public LeStoreAppInstaller(Context ctx) {
        this.context = ctx;
        this.callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();
    }

    /**
     * Prefers the pad store package when PackageManager finds it. Any exception, such as
     * NameNotFoundException, falls back to the phone store package.
     */
    public static String getLestorePackageName(Context context) {
        String packageName;
        try {
            context.getPackageManager().getPackageInfo(LESTORE_PAD_PACKAGE_NAME,0);
            packageName = LESTORE_PAD_PACKAGE_NAME;
        } catch(Exception e) {
            packageName = LESTORE_PACKAGE_NAME;
        }
        return packageName;
    }


    /**
     * An empty path, package name or version throws IllegalArgumentException instead of returning
     * a code. When no receiver handles the install action, it returns INSTALL_RESULT_NONE without
     * broadcasting. The receiver is registered before the broadcast so an early reply is not
     * missed, and it is unregistered after the wait returns.
     */
    @Override
    public int installApp(String filePath, String packageName, String versionCode) {
        if(TextUtils.isEmpty(filePath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
            throw new IllegalArgumentException();
        }
        if(!isLeStoreSurpportSilentInstall()) {
            return AppInstaller.INSTALL_RESULT_NONE;
        }

        registerInstallCallbackReceiver();
        sendInstallBrodcast(filePath,packageName,versionCode);

        int result = waitInstallEnd();
        unRegisterInstallCallbackReceiver();

        return result;

    }
    private boolean isLeStoreSurpportSilentInstall() {
        if(leStoreSurpportFlag == SURPPORT_SLIENT_NONE) {
            leStoreSurpportFlag = LocalAppUtils.isReceiverAvailable(context,ACTION_SYNC_APP_INSTALL)?SURPPORT_SLIENT_TRUE:SURPPORT_SLIENT_FALSE;
            return leStoreSurpportFlag == SURPPORT_SLIENT_TRUE;
        }
        return leStoreSurpportFlag == SURPPORT_SLIENT_TRUE;
    }


    private void sendInstallBrodcast( String filePath,String packageName,String versionCode) {
        // Stored so the receiver and the installed-check can match results to this request;
        // replies for other packages or versions are ignored.
        currentPackageName = packageName;
        currentVersionCode = versionCode;

        Intent intent = new Intent(ACTION_SYNC_APP_INSTALL);
        // Targets the store package explicitly so only that app receives the file path.
        intent.setPackage(getLestorePackageName(context));
        intent.putExtra(INSTALL_PARAMS_FILEPATH, filePath);
        intent.putExtra(INSTALL_PARAMS_PACKAGENAME, packageName);
        intent.putExtra(INSTALL_PARAMS_VERSIONCODE, versionCode);
        context.sendBroadcast(intent);
    }


    private void registerInstallCallbackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
        intentFilter.addAction(ACTION_PACKAGE_INSTALL_PERMISSION);
        // Only a sender holding the install permission (as the store that installs does) is heard.
        context.registerReceiver(callbackReceiver, intentFilter, android.Manifest.permission.INSTALL_PACKAGES, null);
    }

    /**
     * An IllegalArgumentException from unregistering a receiver that is not registered is caught
     * and printed, not thrown.
     */
    private void unRegisterInstallCallbackReceiver(){
        try {
            context.unregisterReceiver(callbackReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the shared flags, then each step sleeps INSTALL_WAIT_STEP_TIME and checks whether the
     * package is installed at the expected version. The loop stops on a matching callback, on
     * detecting the install, on an interrupt, after INSTALL_WAIT_COUNT steps, or at step 60 with
     * no permission grant. Example: if the store never sends the permission broadcast and never
     * installs, and INSTALL_WAIT_COUNT exceeds 60, the result is INSTALL_RESULT_NONE after 59
     * sleeps.
     */
    private int waitInstallEnd(){
        bContinueWait = true;
        installResult = INSTALL_RESULT_NONE;
        int waitCount = 0;
        bLeStorePermissionGranted = false;
        boolean bInstalled = false;
        while(bContinueWait && waitCount++ < INSTALL_WAIT_COUNT) {
            if(!bInstalled) {
                // A permission grant lets the wait run past step 60 up to INSTALL_WAIT_COUNT; a
                // later broadcast with a non-zero value clears the grant again.
                if (waitCount >= LESTORE_RESP_TIMEOUT && !bLeStorePermissionGranted) {
                    break;
                }
                try {
                    Thread.sleep(INSTALL_WAIT_STEP_TIME);
                    bInstalled = LocalAppUtils.isAppInstalled(context, currentPackageName, currentVersionCode);
                    // A success found by polling ends the loop on the next pass through the else
                    // branch, even if no result broadcast came.
                    if(bInstalled) {
                        installResult = INSTALL_RESULT_SUCCESS;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                break;
            }
        }
        LogUtil.i("DEBUG_TAG", "LeStore status bLeStorePermissionGranted:"+bLeStorePermissionGranted);
        return installResult;
    }

    /**
     * A result for another package or version is dropped and the wait keeps running. A match stops
     * the loop and takes the store's code as the result.
     */
    private void installCallback(int result,String packageName,String versionCode){
        if(packageName.equals(currentPackageName) && versionCode.equals(currentVersionCode)) {
            bContinueWait = false;
            installResult = result;
        }
    }

    private void setLeStorePermissionGrantedFlag(boolean isGranted) {
        bLeStorePermissionGranted = isGranted;
    }

    private class LeStoreAppInstallerBrodcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            String packageName = intent.getStringExtra(INSTALL_PARAMS_PACKAGENAME);
            String versionCode = intent.getStringExtra(INSTALL_PARAMS_VERSIONCODE);
            LogUtil.d("AppInstaller", " ########LeStoreAppInstallerBrodcastReceiver, action:"+action+",packageName:"+packageName+",versionCode:"+versionCode);

            // A permission value of 0 means granted; a missing extra defaults to -1 and counts as
            // not granted.
            if(ACTION_PACKAGE_INSTALL_PERMISSION.equals(action)) {
                int result = intent.getIntExtra(INSTALL_PARAMS_PERMISSION,-1);
                setLeStorePermissionGrantedFlag(result == 0);
            } else {
                // A result broadcast without the code yields INSTALL_RESULT_NONE. One missing the
                // package or version is ignored, because matching needs both.
                int result = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE,INSTALL_RESULT_NONE);
                if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
                    return;
                }
                installCallback(result,packageName,versionCode);
            }
        }
    }

    /**
     * Always false, so removal through this class never succeeds.
     */
    @Override
    public boolean unInstallApp(String packageName) throws IOException {
        return false;
    }

}
