/*
 * Sends any received broadcast into the app's startup path. It passes the intent to
 * SystemBootReceiver.checkFrom under this receiver's tag, then gives SystemBootReceiver.doStartup
 * a fresh intent whose action is the package name plus ".ACTION_STARTUP".
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public class StartNotiReceiver extends BroadcastReceiver {
    private static final String TAG = "StartNotiReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
	    LogUtil.d(TAG, "StartNotiReceiver onCreate");
	    SystemBootReceiver.checkFrom(TAG,intent);
	    Intent intentAction = new Intent(context.getPackageName()+".ACTION_STARTUP");
        SystemBootReceiver.doStartup(context, intentAction);
    }
}
