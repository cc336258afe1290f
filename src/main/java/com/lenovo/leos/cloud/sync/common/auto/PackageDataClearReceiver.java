/*
 * When a package's data is cleared and that package is a contacts package, wipes this app's
 * private contact data and kills its background process on a LeRunnable. If BackgroundDataTools
 * reports that internet access is not allowed, it kills the background process at once and ignores
 * the broadcast.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;

public class PackageDataClearReceiver extends BroadcastReceiver implements Runnable {
	
	private static final String COMMON_TARGET = "contacts";
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    
	    if(!BackgroundDataTools.canConnectInternet()){
		        LogUtil.d("butnet","PackageDataClearReceiver BackgroundDataTools.isEnable false");
			ApplicationUtil.killBackgroudProcess(context);
			return ;
		}
	
		// Stored for run, which executes on the LeRunnable and takes no arguments. A later
		// broadcast overwrites it.
		this.context =context;
		String path = intent.getDataString();
		if(Intent.ACTION_PACKAGE_DATA_CLEARED.equalsIgnoreCase(intent.getAction())) {
			// Only a package whose name is, or whose last segment is, "contacts"
			// triggers the clear.
			if(path.endsWith(":" + COMMON_TARGET) || path.endsWith("." + COMMON_TARGET)) {
				LogUtil.d("Lenovo", "package:contacts' data cleared , PrivateContactData should be cleared");
				new LeRunnable(PackageDataClearReceiver.this,"PackageDataClearReceiver").start(1);
			} 
		} 
	}

    
    @Override
    public void run() { 
        // The data is cleared before the process is killed, so the wipe finishes first.
        PrivateContactData.clearData(context);
        ApplicationUtil.killBackgroudProcess(context); 
    }

}
