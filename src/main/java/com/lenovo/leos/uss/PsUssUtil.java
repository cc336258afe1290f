/*
 * Detects whether the framework package named in ICSPkgName is installed; the facade classes call
 * this on every request to pick their backend.
 */
package com.lenovo.leos.uss;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PsUssUtil {

    //uss rsp error msg handle action none
    public static final String USS_MSG_NONE="none";
    
    private static final String TAG = "PsUssUtil";
    
    public static boolean isInstallLenovoFrameICS(Context ctx){
            try {
                String ICSPkgName = "com.lenovo.lsf";
                PackageInfo pkginfo = ctx.getPackageManager().getPackageInfo(
                        ICSPkgName, PackageManager.GET_ACTIVITIES);

                if (pkginfo != null && pkginfo.packageName != null) {
                    Log.i(TAG, "Use LenovoFrameworkICS");
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            
        return false;
    }

}
