/*
 * Installs an APK by asking the store package to do it. installApp broadcasts the file path,
 * package name and versionCode, then blocks, polling every 100 ms, until the store reports back or
 * the package shows up as installed. A receiver registered only for the length of each call feeds
 * results into volatile fields that the waiting thread reads: bLeStorePermissionGranted from the
 * permission broadcast, and installResult with bContinueWait from the success or failure
 * broadcast. Calls on one instance must not overlap, because they share these fields and the
 * current package name and versionCode.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.app.util.Devices;

public class LeStoreAppInstaller implements AppInstaller {
    /**
     * leStore对外安装接口 <br>
     * 启动安装的intent action <br>
     */
    public static final String ACTION_SYNC_APP_INSTALL = "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL";
    private static final String ACTION_SYNC_APP_INSTALL_SUCCESS = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";
    private static final String ACTION_SYNC_APP_INSTALL_FAIL = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL";
    private static final String ACTION_PACKAGE_INSTALL_PERMISSION = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_PERMISSION";
    private static final String INSTALL_PARAMS_FILEPATH = "filepath";
    private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
    private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
    public static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
    public static final String INSTALL_PARAMS_PERMISSION = "permission";
    /**
     * This grace period of 60 steps of 100 ms, about 6 seconds, is how long installApp waits for
     * the store's permission grant.
     */
    private static final int LESTORE_RESP_TIMEOUT = 60; // 单位为INSTALL_WAIT_STEP_TIME毫秒的等待步数
    private Context context;
    private BroadcastReceiver callbackReceiver;

    /**
     * -1 means not yet checked, 1 supported and 0 not supported, so the receiver lookup runs once
     * per instance.
     */
    private int leStoreSurpportFlag = -1;
    private String currentPackageName = null;
    private String currentVersionCode = null;

    volatile boolean bContinueWait = true;
    volatile boolean bLeStorePermissionGranted = false;
    volatile int installResult = -999;
    public static final String LESTORE_PACKAGE_NAME = "com.lenovo.leos.appstore";

    public LeStoreAppInstaller(Context context) {
        this.context = context;
        callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();
    }

    @Override
    public int installApp(String filePath, String packageName, String versionCode) {
        // Empty arguments throw an exception instead of returning a code.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
            throw new IllegalArgumentException();
        }
        int returnResult = -999;
        // Without a store receiver it returns INSTALL_RESULT_NONE (-999) and sends nothing.
        if (!isLeStoreSurpportSilentInstall()) {
            // lestore不支持静默安装
            return returnResult;
        } else {
            // State from the previous call is reset before registering, so a stale result or grant
            // cannot end this wait.
            bContinueWait = true;
            installResult = INSTALL_RESULT_NONE;
            bLeStorePermissionGranted = false;
            // 注册安装结果回调
            registerInstallCallbackReceiver();
            // 发送安装广播给lestore
            sendInstallBrodcast(filePath, packageName, versionCode);
            // 等待安装结束
            returnResult = waitInstallEnd();
            // Unregistered after every wait, whatever ended it, so the receiver lives for one call
            // only.
            unRegisterInstallCallbackReceiver();
        }
        return returnResult;
    }

    /**
     * lestore客户端是否支持静默安装
     * @return
     */
    private boolean isLeStoreSurpportSilentInstall() {
        boolean state = false;
        if (leStoreSurpportFlag == -1) {
            state = Devices.isReceiverAvailable(context, ACTION_SYNC_APP_INSTALL);
            leStoreSurpportFlag = state ? 1 : 0;
        } else {
            state = leStoreSurpportFlag == 1 ? true : false;
        }
        return state;
    }

    /**
     * 发送安装广播
     * @param filePath
     * @param packageName
     * @param versionCode
     */
    private void sendInstallBrodcast(String filePath, String packageName, String versionCode) {
        this.currentPackageName = packageName;
        this.currentVersionCode = versionCode;
        Intent intent = new Intent(ACTION_SYNC_APP_INSTALL);
        // setPackage limits delivery of the request to the store package.
        intent.setPackage(LESTORE_PACKAGE_NAME);
        intent.putExtra(INSTALL_PARAMS_FILEPATH, filePath);
        intent.putExtra(INSTALL_PARAMS_PACKAGENAME, packageName);
        intent.putExtra(INSTALL_PARAMS_VERSIONCODE, versionCode);
        context.sendBroadcast(intent);
    }

    /**
     * 注册接收回调
     */
    private void registerInstallCallbackReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
        intentFilter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
        intentFilter.addAction(ACTION_PACKAGE_INSTALL_PERMISSION);
        // Only a sender holding the install permission (as the store that installs does) is heard.
        context.registerReceiver(callbackReceiver, intentFilter, android.Manifest.permission.INSTALL_PACKAGES, null);
    }

    private void unRegisterInstallCallbackReceiver() {
        try {
            context.unregisterReceiver(callbackReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 等待安装过程结束
     * @return
     */
    private int waitInstallEnd() {
        // The loop ends on the first of these: a callback clearing bContinueWait, the package
        // appearing at the requested versionCode, 600 steps (60 s), step 60 without a permission
        // grant, or an interrupt. For example, with no permission broadcast, i reaches 60 after 59
        // sleeps, about 5.9 s, and INSTALL_RESULT_NONE is returned.
        boolean bInstallResult = false;
        int i = 0;
        while (bContinueWait && i++ < AppInstaller.INSTALL_WAIT_COUNT && !bInstallResult) {
            // 超过LESTORE_RESP_TIMEOUT步仍未获得lestore授权，认为lestore接口不可用
            if (i >= LESTORE_RESP_TIMEOUT && !bLeStorePermissionGranted) {
                break;
            }
            try {
                // 等待一个步长
                Thread.sleep(INSTALL_WAIT_STEP_TIME);
                // 通过包管理器判断安装是否结束
                bInstallResult = Devices.isAppInstalled(context, currentPackageName, currentVersionCode);
                if (bInstallResult) {
                    installResult = INSTALL_RESULT_SUCCESS;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        Log.i("######", "LeStore status bLeStorePermissionGranted:" + bLeStorePermissionGranted);
        // Returns INSTALL_RESULT_NONE when nothing was heard; otherwise it returns the store's
        // code, or 1 set by polling.
        return installResult;
    }

    /**
     * Only a result for the package and versionCode being installed counts; results for other
     * installs are ignored and cannot end this wait.
     */
    private void installCallback(final int resultcode, String packageName, String versionCode) {
        // 记录lestore安装的结果
        if (packageName.equals(currentPackageName) && versionCode.equals(currentVersionCode)) {
            installResult = resultcode;
            bContinueWait = false;
        }
    }

    private void setLeStorePermissionGrantedFlag(boolean granted) {
        bLeStorePermissionGranted = granted;
    }

    // 接收lestore安装结果及授权状态的广播
    private class LeStoreAppInstallerBrodcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, because the receiver is registered without a Handler, so
            // results arrive only while installApp blocks some other thread.
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            String packageName = intent.getStringExtra(INSTALL_PARAMS_PACKAGENAME);
            String versionCode = intent.getStringExtra(INSTALL_PARAMS_VERSIONCODE);
            Log.d("AppInstaller", " ########LeStoreAppInstallerBrodcastReceiver,"
                    + " action:" + action + ",packageName:" + packageName + ",versionCode:" + versionCode);
            if (ACTION_PACKAGE_INSTALL_PERMISSION.equals(action)) {
                // A permission value of 0 means granted; any other value, or a missing extra read
                // as -1, clears the flag.
                int intResultCode = intent.getIntExtra(INSTALL_PARAMS_PERMISSION, -1);
                setLeStorePermissionGrantedFlag((intResultCode == 0) ? true : false);
            } else {
                int resultCode = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE, INSTALL_RESULT_NONE);
                // Result broadcasts that lack a package name or versionCode are dropped; a missing
                // result code reads as INSTALL_RESULT_NONE.
                if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(versionCode)) {
                    installCallback(resultCode, packageName, versionCode);
                }
            }
        }
    }
}
