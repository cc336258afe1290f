package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

/**
 * 静默安装/卸载（需要 INSTALL_PACKAGES 权限）：通过系统的安装会话写入 apk 并提交，
 * 结束时把结果码放在 Bundle 的 "resultCode" 中通知观察者（1 为成功，与 AppInstaller 的结果码一致）。
 */
public class PackageInstaller extends Observable {
    static final String ACTION_INSTALL_RESULT = "com.lenovo.leos.cloud.sync.action.SILENT_INSTALL_RESULT";
    static final String KEY_RESULT_CODE = "resultCode";

    private final Context context;

    public PackageInstaller(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void instatll(String apkPath, String packageName) {
        File apk = new File(apkPath);
        if (!apk.exists()) {
            notifyResult(3);
            return;
        }
        android.content.pm.PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        android.content.pm.PackageInstaller.SessionParams params = new android.content.pm.PackageInstaller.SessionParams(
                android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        android.content.pm.PackageInstaller.Session session = null;
        BroadcastReceiver receiver = null;
        try {
            int sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            InputStream in = new FileInputStream(apk);
            try {
                OutputStream out = session.openWrite(packageName + ".apk", 0, apk.length());
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    session.fsync(out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            String action = ACTION_INSTALL_RESULT + "." + sessionId;
            receiver = registerResultReceiver(action);
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, flags);
            session.commit(pending.getIntentSender());
            receiver = null;
        } catch (IOException e) {
            if (session != null) {
                session.abandon();
            }
            notifyResult(4);
        } catch (SecurityException e) {
            if (session != null) {
                session.abandon();
            }
            notifyResult(6);
        } finally {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
            }
            if (session != null) {
                session.close();
            }
        }
    }

    private BroadcastReceiver registerResultReceiver(String action) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                ctx.unregisterReceiver(this);
                int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
                        android.content.pm.PackageInstaller.STATUS_FAILURE);
                notifyResult(toResultCode(status));
            }
        };
        IntentFilter filter = new IntentFilter(action);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        return receiver;
    }

    /**
     * 把安装会话的状态换成 AppInstaller 的结果码。
     */
    static int toResultCode(int status) {
        switch (status) {
            case android.content.pm.PackageInstaller.STATUS_SUCCESS:
                return 1;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_STORAGE:
                return -4;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_INVALID:
                return -2;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_CONFLICT:
                return -13;
            case android.content.pm.PackageInstaller.STATUS_FAILURE_BLOCKED:
                return 6;
            default:
                return 4;
        }
    }

    private void notifyResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_RESULT_CODE, resultCode);
        setChanged();
        notifyObservers(bundle);
    }

    /**
     * 请求卸载；请求已交给系统时返回 true。
     */
    public boolean uninstall(String packageName) {
        try {
            Intent intent = new Intent(ACTION_INSTALL_RESULT + ".uninstall").setPackage(context.getPackageName());
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent pending = PendingIntent.getBroadcast(context, packageName.hashCode(), intent, flags);
            context.getPackageManager().getPackageInstaller().uninstall(packageName, pending.getIntentSender());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
