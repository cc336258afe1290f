/*
 * Builds an intent telling one package it is time for its automatic backup, then sends it as a
 * separate explicit broadcast to each receiver that handles it. notifyAppTimeToAutoBackup sets the
 * action and the "pkgname" extra, and sendIndividualBroadcast resolves the receivers through the
 * package manager.
 */
package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;

import java.util.List;

public class AppAutoBackupBroadcastHelper {

	 public static final String TAG = AppAutoBackupBroadcastHelper.class.getSimpleName();
	
	    public static void notifyAppTimeToAutoBackup(Context context,String pkgName) {
	        LogHelper.d(TAG," notifyAppTimeToAutoBackup");
	        Intent intent = new Intent();
	        intent.setAction("com.syteza.cloudservice.TIMETO_AUTO_BACKUP");
	        intent.putExtra("pkgname", pkgName);
	        LogHelper.d(TAG," notifyAppTimeToAutoBackup pkgName == " + pkgName);
	        sendIndividualBroadcast(context, intent, "com.syteza.cloudservice.AUTO_BACKUP_REQUEST");
	    }
	    
	    // Sends the broadcast explicitly to each matching receiver
	    private static void sendIndividualBroadcast(Context context, Intent intent, String permission) {
	        PackageManager pm = context.getPackageManager();
	        // Flags of 0 apply no extra filtering; when no receiver matches, the list is empty and
	        // nothing is sent.
	        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
	        for (ResolveInfo info : receivers) {
	            // Each receiver gets its own copy, so setting one component does not change the
	            // template intent used for the next receiver.
	            Intent newIntent = new Intent(intent);
	            ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
	            LogHelper.d(TAG, "startDesktopRestore-permission=" + permission + ",cn=" + cn);
	            newIntent.setComponent(cn);
	            // A blank permission sends without a permission requirement; otherwise only
	            // receivers that hold the permission get the broadcast.
	            if (TextUtil.isNullOrEmptyWithTrim(permission)) {
	                context.sendBroadcast(newIntent);
	            } else {
	                context.sendBroadcast(newIntent, permission);
	            }
	        }
	    }
}
