/*
 * Reacts to app install, removal and replacement broadcasts. It refreshes the local app count,
 * marks the app-related preload caches stale and forwards the action and package name to
 * registered observers. Observers live in one static Observable, so all receiver instances share
 * them, and they are called on the thread running onReceive. Each broadcast ends by killing the
 * background process, whether processing succeeded, failed or was skipped because background data
 * is off.
 */
package com.lenovo.leos.cloud.sync.appv2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeReceiver";

    public static final String APP_ADD = "android.intent.action.PACKAGE_ADDED";
    public static final String APP_REMOVE = "android.intent.action.PACKAGE_REMOVED";
    public static final String APP_REPLACED = "android.intent.action.PACKAGE_REPLACED";

    /**
     * PackageObservable exposes the protected setChanged; without that call, notifyObservers would
     * notify no one.
     */
    private static PackageObservable observable = new PackageObservable();

    @Override
    public void onReceive(Context context, Intent intent) {
    	// When background data is disabled, nothing is refreshed or notified.
    	if (!BackgroundDataTools.canConnectInternet()) {
			LogUtil.d("butnet", "PackageChangeReceiver BackgroundDataTools.isEnable false");
			ApplicationUtil.killBackgroudProcess(context);
			return;
		}

        try {
            process(context, intent);
        } catch (SQLiteException e) {
            LogUtil.e(e);
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        } finally {
            ApplicationUtil.killBackgroudProcess(context);
        }
    }

    public static void addObserver(Observer o) {
        observable.addObserver(o);
    }

    public static void deleteObserver(Observer o) {
        observable.deleteObserver(o);
    }

    private void process(final Context context, Intent intent)
            throws PackageManager.NameNotFoundException, IOException {
        final String action = intent.getAction();
        StatisticsInfoDataSource statInfo = StatisticsInfoDataSource.getInstance(context);
        statInfo.loadLocalAppNumber();
        // These caches are marked stale before the null data check, so they are invalidated even
        // when the broadcast names no package.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP_DATA");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_DATA");

        final String data = intent.getDataString();
        if (data == null) {
            return;
        }
        // Strips the scheme from a package URI, e.g. "package:com.example.app" gives
        // "com.example.app". Without a colon, indexOf returns -1 and the whole string is kept.
        String packages = data.substring(data.indexOf(':') + 1);
        LogUtil.d(TAG, "action = " + action + ", package = " + packages);

        try {
            observable.setPackageChanged();
            // Observers receive a two-element String array: the action, then the package name.
            observable.notifyObservers(new String[] { action, packages });
        } catch (Exception e) {
            LogUtil.e("Change", "notify change error!", e);
        }
    }

    static class PackageObservable extends Observable {
        void setPackageChanged() {
            setChanged();
        }
    }
}
