/*
 * Silently installs an APK by binding to the app store's remote install service and then waiting
 * for the outcome. installApp checks the arguments and the file, applies a two-hour back-off after
 * an earlier timeout, and registers a broadcast receiver. It then calls sendSilentInstall, which
 * binds, submits the request and unbinds. waitInstallEnd polls every 500 ms until the receiver's
 * installCallback clears bContinueWait, the package is found installed, or the count runs out.
 * currentPackageName and currentVersionCode are set before the submit and are how callbacks are
 * matched to the request, so one instance serves one install at a time.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lenovo.leos.appstore.download.IRemoteSilentInstallService;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.IOException;

/**
 * 5.3版本以上的LeStore静默安装
 */
public class LeStoreAppInstallerV53 implements AppInstaller {
    
    /**
     * Package and version of the request in flight; installCallback drops any broadcast that
     * doesn't match both, and the polling in waitInstallEnd looks for this same pair.
     */
    private String currentPackageName = null;
    private String currentVersionCode = null;
    private Context context;
    private BroadcastReceiver callbackReceiver;
    // 最少等待次数
    private static final int WAIT_INSTALL_COUNT = 120;
    // 等待一次的时间，单位毫秒
    private static final int WAIT_INSTALL_STEP_TIME = 500;
    // 是否继续等待的标志
    private volatile boolean bContinueWait = true;
    // 安装结果
    private volatile int installResult = -999;
    /**
     * Guards installResult between the receiver's thread writing the callback code and the waiting
     * thread turning an untouched -999 into the timeout code.
     */
    private Object installResultLock = new Object();
    
    /**
     * Shared by all instances: the wall-clock time of the last wait that ended in 10107, or 0;
     * while less than two hours have passed since then, installApp returns 10107 at once.
     */
    private static volatile long lastWaitTimeout = 0;
    private static final String TAG = "LeStoreAppInstallerV53";
    
    /**
     * 安装成功的广播Action
     */
    private static final String ACTION_SYNC_APP_INSTALL_SUCCESS = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_ADDED";
    /**
     * 安装失败的广播Action
     */
    private static final String ACTION_SYNC_APP_INSTALL_FAIL = "com.lenovo.leos.cloud.sync.intent.ACTION_PACKAGE_INSTALL_FAIL";
    
    // 安装结果的参数
    private static final String INSTALL_PARAMS_PACKAGENAME = "packagename";
    private static final String INSTALL_PARAMS_VERSIONCODE = "versioncode";
    private static final String INSTALL_PARAMS_RESULT_CODE = "resultcode";
    // 静默安装的Action
    private static final String SERVICE_ACTION_APP_INSTALL = "com.lenovo.leos.appstore.download.RemoteSilentInstallService";
    /**
     * Turns the asynchronous bind into something a caller can block on: the callbacks set or clear
     * the service under the connection's own monitor and wake any thread waiting on it.
     */
    private static class InstallServiceConnection implements ServiceConnection {
        
        private IRemoteSilentInstallService mInstallService = null;
        
        /**
         * Binds with an explicit package so the intent resolves to the store's service; the
         * connection is returned at once, before the service is attached.
         */
        private static InstallServiceConnection connectService(Context context) {
            InstallServiceConnection conn = new InstallServiceConnection();
            Intent i = new Intent(SERVICE_ACTION_APP_INSTALL);
            i.setPackage(LeStoreAppInstaller.getLestorePackageName(context));
            context.bindService(i, conn, Context.BIND_AUTO_CREATE);
            return conn;
        }
        
        @Override
        public synchronized void onServiceConnected(ComponentName name, IBinder service) {
            mInstallService = IRemoteSilentInstallService.Stub.asInterface(service);
            notifyAll();
        }
        
        @Override
        public synchronized void onServiceDisconnected(ComponentName name) {
            mInstallService = null;
            notifyAll();
        }
        
        private synchronized IRemoteSilentInstallService getInstallService() {
            return mInstallService;
        }
        
        private synchronized boolean isServiceConnected() {
            return mInstallService != null;
        }
    }
    
    // 连接服务的尝试次数
    private static InstallServiceConnection connectInstallService(Context context) {
        // Waits at most 50 rounds of 100 ms, about five seconds, for the bind. On timeout or
        // interrupt the connection comes back unattached, so getInstallService yields null, which
        // sendSilentInstall maps to 10103.
        InstallServiceConnection conn = InstallServiceConnection.connectService(context);
        int tryCount = 0;
        while (tryCount < 50) {
            if (conn.isServiceConnected()) {
                break;
            }
            synchronized (conn) {
                try {
                    conn.wait(100);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            ++tryCount;
        }
        return conn;
    }
    
    LeStoreAppInstallerV53(Context context) {
        this.context = context;
        callbackReceiver = new LeStoreAppInstallerBrodcastReceiver();
    }
    
    /**
     * True when the store package exposes the silent-install service action; installApp returns
     * -999 when it does not, leaving the caller to install some other way.
     */
    static boolean isLeStoreSurpportSilentInstall(Context context) {
        return LocalAppUtils.isServiceAvailable(context, LeStoreAppInstaller.getLestorePackageName(context),
                SERVICE_ACTION_APP_INSTALL);
    }
    
    /**
     * Submits one install and returns a status code instead of throwing; 10101 means only that the
     * request was accepted, not that installation finished. The finally block unbinds on every
     * path, so the service is held only for the submit call.
     */
    private int sendSilentInstall(String apkPath, String packageName, String versionCode) {
        int ret = 0;
        // Recorded before submitting so that a broadcast arriving quickly can already be matched.
        currentPackageName = packageName;
        currentVersionCode = versionCode;
        InstallServiceConnection conn = null;
        try {
            conn = connectInstallService(context);
            IRemoteSilentInstallService ris = conn.getInstallService();
            if (ris != null) {
                ris.silentInstall(packageName, versionCode, apkPath);
                ret = 10101;
            } else {
                ret = 10103;
            }
            return ret;
        } catch (DeadObjectException e) {
            // lestore服务未开启
            LogUtil.w(TAG, e);
            // DeadObjectException is a subtype of RemoteException, so it has to be caught first to
            // get its own code.
            ret = 10104;
            return ret;
        } catch (RemoteException re) {
            LogUtil.w(TAG, re);
            ret = 10105;
            return ret;
        }
        
        catch (Exception e) {
            LogUtil.w(TAG, e);
            ret = 10106;
            return ret;
        } finally {
            if (conn != null) {
                try {
                    context.unbindService(conn);
                } catch (Exception e) {
                    LogUtil.w(TAG, e);
                }
            }
        }
    }
    
    /**
     * Listens for both the success and the failure action; their extras carry the package, the
     * version and the result code that becomes installApp's return value.
     */
    private void registerInstallCallbackReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SYNC_APP_INSTALL_SUCCESS);
        filter.addAction(ACTION_SYNC_APP_INSTALL_FAIL);
        
        // Only a sender holding the install permission (as the store that installs does) is heard.
        context.registerReceiver(callbackReceiver, filter, android.Manifest.permission.INSTALL_PACKAGES, null);
    }
    
    private void unRegisterInstallCallbackReceiver() {
        try {
            context.unregisterReceiver(callbackReceiver);
        } catch (Exception e) {
            LogUtil.w(TAG, e);
        }
    }
    
    private class LeStoreAppInstallerBrodcastReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            String packageName = intent.getStringExtra(INSTALL_PARAMS_PACKAGENAME);
            String versionCode = intent.getStringExtra(INSTALL_PARAMS_VERSIONCODE);
            LogUtil.w(TAG, " ########LeStoreAppInstallerBrodcastReceiver, action:" 
                    + action + ",packageName:" + packageName + ",versionCode:" + versionCode);
            
            // A missing result code stays -999, which waitInstallEnd later reports as the timeout
            // code 10107.
            int result = intent.getIntExtra(INSTALL_PARAMS_RESULT_CODE, -999);
            // A broadcast without both identifiers cannot be matched to a request, so it is
            // ignored.
            if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(versionCode)) {
                return;
            }
            installCallback(result, packageName, versionCode);
        }
    }
    
    /**
     * Blocks the caller for a budget of nCount seconds, at least 60, polling every half second. It
     * returns the callback's code, 1 if the installed app is seen first, or 10107 if nothing
     * arrived.
     */
    private int waitInstallEnd(int nCount) {
        bContinueWait = true;
        // For example, nCount 45 gives 45*1000/500 = 90 polls, which is raised to 120, about 60
        // seconds; nCount 605 gives 1210 polls.
        int waitCount = nCount * 1000 / WAIT_INSTALL_STEP_TIME;
        if (waitCount < WAIT_INSTALL_COUNT) {
            waitCount = WAIT_INSTALL_COUNT;
        }
        int i = 0;
        long startTime = SystemClock.elapsedRealtime();
        int showLogCount = 20000;
        boolean checkByFile = false;
        
        while (bContinueWait && i++ < waitCount) {
            if (checkByFile) {
                break;
            }
            long checkTime = SystemClock.elapsedRealtime();
            try {
                if (checkTime - startTime > showLogCount) {
                    startTime = SystemClock.elapsedRealtime();
                    LogUtil.w(TAG, "in wait...");
                }
                
                Thread.sleep(WAIT_INSTALL_STEP_TIME);
                // Polling for the installed package covers a store that installs without sending
                // the broadcast; on a hit the loop exits on its next pass.
                checkByFile = LocalAppUtils
                        .isAppInstalled(context, currentPackageName, currentVersionCode);
                if (checkByFile) {
                    installResult = 1;
                }
            } catch (InterruptedException e) {
                LogUtil.w(TAG, e);
                // Restores the interrupt flag so the caller can still see it, and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        // Taken under the lock so that a callback result already stored is not replaced by the
        // timeout code.
        synchronized (installResultLock) {
            if (installResult == -999) {
                installResult = 10107;
            }
        }
        return installResult;
    }
    
    private void installCallback(int result, String packageName, String versionCode) {
        // Broadcasts for other packages or versions, including those from earlier timed-out
        // requests, are ignored.
        if (!packageName.equals(currentPackageName) || !versionCode.equals(currentVersionCode)) {
            return;
        }
        // Stops the polling loop in waitInstallEnd; the code itself is written under
        // installResultLock.
        bContinueWait = false;

        synchronized (installResultLock) {
            installResult = result;
        }
    }
    
    /**
     * 
     * 返回安装的结果
     * 
     * 1：安装成功
     * 
     * 4：参数相关的错误
     * 
     * 10101：提交安装成功
     * 
     * 10103：安装服务为空
     * 
     * 10104：Lestore已下线程
     * 
     * 10105：异常
     * 
     * 10106：未知异常
     * 
     * 10107：等待安装结果超时
     * 
     * -999：未启动安装，本地使用系统安装
     * 
     */
    @Override
    public int installApp(String apkPath, String packageName, String versionCode) {
        // Empty arguments, or a path that is not an existing regular file, return 4 before
        // anything is bound or registered.
        if (TextUtils.isEmpty(apkPath) || TextUtils.isEmpty(packageName)
                || TextUtils.isEmpty(versionCode)) {
            LogUtil.w(TAG, "invalid arg:" + packageName + "#" + versionCode + "-" + apkPath);
            return 4;
        }
        File file = new File(apkPath);
        if (!file.exists() || !file.isFile()) {
            LogUtil.w(TAG, "invalid file:" + packageName + "#" + versionCode + "-" + apkPath);
            return 4;
        }

        long curTime = System.currentTimeMillis();
        // 7200000 ms is two hours; a timeout within that window short-circuits every later call,
        // across instances, to 10107 without contacting the store.
        if (curTime < (lastWaitTimeout + 7200000)) {
            LogUtil.w(TAG, "return on last wait timeout:" + lastWaitTimeout);
            return 10107;
        }
        lastWaitTimeout = 0L;

        // The wait budget is 20 seconds per whole megabyte plus 5. A 30 MB file gives 30*20+5 =
        // 605 seconds; a file under 1 MB gives 5, which waitInstallEnd raises to 60.
        long length = file.length();
        // 1M /20s +5s
        int wait = (int) (length / 1024 / 1024) * 20 + 5;
        int result = -999;
        if (!isLeStoreSurpportSilentInstall(context)) {
            LogUtil.w(TAG, "no support found");
            return result;
        }
        
        // Reset before the receiver is registered so that a stale result from an earlier call
        // cannot be returned.
        synchronized (installResultLock) {
            installResult = -999;
        }
        // Registered before the submit so that the outcome broadcast cannot arrive unheard.
        registerInstallCallbackReceiver();
        LogUtil.w(TAG, "send install");
        int nRet = sendSilentInstall(apkPath, packageName, versionCode);
        LogUtil.w(TAG, "send install ret:" + nRet);
        // Only an accepted submit is waited on; any other code is returned as is.
        if (nRet == 10101) {
            LogUtil.w(TAG, "length:" + length + ",wait:" + wait);
            result = waitInstallEnd(wait);
            if (result == 10107) {
                lastWaitTimeout = System.currentTimeMillis();
            }
            LogUtil.w(TAG, "wait install ret:" + result);
        } else {
            result = nRet;
        }
        unRegisterInstallCallbackReceiver();
        
        return result;
    }
    
    @Override
    public boolean unInstallApp(String packageName) throws IOException {
        // Uninstall is not offered here; this always returns false.
        return false;
    }
    
}
