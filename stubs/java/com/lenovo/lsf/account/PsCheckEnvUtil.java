/* Stand-in for the account SDK's sign-in service (not served by any registry): tells whether the system account app ("com.lenovo.lsf") is there to sign in through. */
package com.lenovo.lsf.account;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lenovo.lsf.lenovoid.utility.AccountUtils;

public class PsCheckEnvUtil {
    /** -1 not checked yet, 0 not installed, 1 installed. */
    public static int bInstallICS = -1;

    public static boolean isICSApkInstalled(Context context) {
        if (bInstallICS < 0) {
            try {
                context.getPackageManager().getPackageInfo("com.lenovo.lsf", 0);
                bInstallICS = 1;
            } catch (PackageManager.NameNotFoundException e) {
                bInstallICS = 0;
            }
        }
        return bInstallICS == 1;
    }

    /** Single sign-on works when the account app holds a device account. */
    public static boolean canSsoLogin(Context context) {
        return isICSApkInstalled(context) && AccountUtils.hasAccountOnDevice(context);
    }
}
