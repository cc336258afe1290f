/*
 * Returns the user name from the push package's PsAuthenService when PsUssUtil finds the framework
 * installed, otherwise from PsPushUserData's stored "PushUser" value.
 */
package com.lenovo.leos.uss;

import android.content.Context;

import com.lenovo.leos.uss.push.PsPushUserData;

public class PsAuthenService {
    private static final String TAG = "RK_PUSHSDK";
	public static String getPid(Context context) {
		String userName  = null;
		if(PsUssUtil.isInstallLenovoFrameICS(context)){
		    userName = com.lenovo.leos.push.PsAuthenService.getPid(context);
		}else{
		    userName = PsPushUserData.getValue(context, "PushUser", "UserName");
		}
		return userName;
	}
}
