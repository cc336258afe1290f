package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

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
}
