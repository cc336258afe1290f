/*
 * Returns a server URL for a service name, from the push package's PsServerInfo when the framework
 * package is installed, otherwise from the uss.push one. The result is "" whenever the lookup
 * throws.
 */
package com.lenovo.leos.uss;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PsServerInfo {
	private static final String TAG = "RK_PUSHSDK";

	public static String queryServerUrl(Context ctx, String serviceName) {
		String strServerUrl = "";
		try {
			if(isInstallLenovoFrameICS(ctx)){
				strServerUrl =  com.lenovo.leos.push.PsServerInfo.queryServerUrl(ctx, serviceName);
	        }else{
	        	strServerUrl = com.lenovo.leos.uss.push.PsServerInfo.queryServerUrl(ctx, serviceName);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			strServerUrl = "";
		}

		return strServerUrl;
	}
	
	/**
	 * Only NameNotFoundException is caught here; any other exception reaches queryServerUrl's
	 * catch, which returns "".
	 */
	private static boolean isInstallLenovoFrameICS(Context ctx){
		try {
			String ICSPkgName = "com.lenovo.lsf";
			PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(
					ICSPkgName, PackageManager.GET_ACTIVITIES);

			if (pkginfo != null && pkginfo.packageName != null) {
				Log.i(TAG, "Use LenovoFrameworkICS");
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return false;
	}
}
