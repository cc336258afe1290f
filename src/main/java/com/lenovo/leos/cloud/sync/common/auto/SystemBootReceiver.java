package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeStoreAppInstaller;

public class SystemBootReceiver extends BroadcastReceiver {
	static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	public static final String BOOT_UNLOCK_NUM = "bootUnlockNum";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("SystemBootReceiver", "System reboot! start AutoSyncService...");
		// The unlock counter resets to 0 on every broadcast received here, since the action is
		// never checked.
		SettingTools.saveInt(BOOT_UNLOCK_NUM, 0);
		// AutoSyncService starts only when AUTO_PHOTO_UPLOAD is set. The activation check below
		// runs either way.
		if(SettingTools.readBoolean("AUTO_PHOTO_UPLOAD", false)){
			Intent in = new Intent(context, AutoSyncService.class);
			context.startService(in);
		}
		
	    //检测激活准备，并宣布激活。
		Activation.checkAndRun(context, true);
	}

	/**
	 * Logs who started the app in the background (the "from" extra of a wake-up intent). A start
	 * from the app store marks StartBghelper.startFromLestore, so the app does not wake the store
	 * back.
	 */
	public static void checkFrom(String tag, Intent intent) {
		String from = intent == null ? null : intent.getStringExtra("from");
		Log.d(tag, "started from: " + from);
		if (from != null && ("lestore".equalsIgnoreCase(from)
				|| from.equals(LeStoreAppInstaller.getLestorePackageName(com.lenovo.base.lib.TheApp.getApp())))) {
			StartBghelper.startFromLestore = true;
		}
	}

	/**
	 * Runs the background start that a wake-up (startIntent's action) asks for: the photo
	 * auto-upload service when it is on, and the activation check, as after a boot.
	 */
	public static void doStartup(Context context, Intent startIntent) {
		Log.d("SystemBootReceiver", "startup: " + startIntent.getAction());
		if(SettingTools.readBoolean("AUTO_PHOTO_UPLOAD", false)){
			context.startService(new Intent(context, AutoSyncService.class));
		}
		Activation.checkAndRun(context, true);
	}
}
