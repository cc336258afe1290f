/*
 * Receives package added, removed and replaced broadcasts and passes them on to in-process
 * observers. For each intent it refreshes the local app count in StatisticsInfoDataSource, strips
 * the data URI scheme to get the package name, and notifies observers with a two-element array
 * {action, packageName}. The observable is static, so observers registered through addObserver
 * stay registered across receiver instances until deleteObserver removes them.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class PackageChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "PackageChangeReceiver";

    public static final String APP_ADD = "android.intent.action.PACKAGE_ADDED";

    public static final String APP_REMOVE = "android.intent.action.PACKAGE_REMOVED";

    public static final String APP_REPLACED = "android.intent.action.PACKAGE_REPLACED";

    /**
     * A subclass is needed because Observable.setChanged is protected.
     */
    private static PackageObservable observable = new PackageObservable();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Exceptions and Errors are all caught and logged, so a failed update cannot crash the
        // process from the broadcast.
        try {
            process(context, intent);
        } catch (SQLiteException e) {
            e.fillInStackTrace();
        } catch (Exception e) {
             ReaperUtil.traceThrowableLog(e);
        } catch ( Error e ) {
            ReaperUtil.traceThrowableLog(e);
        }
    }
    
    public static void addObserver(Observer obs){
        observable.addObserver(obs);
    }
    
    public static void deleteObserver(Observer obs){
        observable.deleteObserver(obs);
    }

    private void process(Context context, Intent intent) throws PackageManager.NameNotFoundException, IOException {
        String action = intent.getAction();
        StatisticsInfoDataSource sdc = StatisticsInfoDataSource.getInstance(context);
        sdc.loadLocalAppNumber();
        String temppackage = intent.getDataString();
        // 去掉 "package:" 前缀
        String packageName = temppackage.substring(temppackage.indexOf(':') + 1);
        Log.d(TAG, "action = " + action + ", package = " + packageName);
        try {
            // notifyObservers does nothing unless the changed flag is set, and it clears the flag
            // afterwards, so this must run before every notification.
            observable.setPackageChanged();
            observable.notifyObservers(new String[]{action,packageName});
        }catch (Exception e){
            Log.d("Change","notify change error!",e);
        }
    }
    
    static class PackageObservable extends Observable {
        void setPackageChanged(){
            setChanged();
        }
    }

}
