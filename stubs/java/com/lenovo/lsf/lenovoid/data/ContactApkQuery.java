/* Stand-in for the account SDK's sign-in service (not served by any registry): other installed apps that take the account status broadcast. */
package com.lenovo.lsf.lenovoid.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ContactApkQuery {
    public static String[] getContactApkPackages(Context context) {
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(new Intent("com.lenovo.lsf.sdk.LENOVOUSER_STATUS"), 0);
        Set<String> packages = new LinkedHashSet<>();
        for (ResolveInfo info : receivers) {
            String pkg = info.activityInfo.packageName;
            if (!context.getPackageName().equals(pkg)) {
                packages.add(pkg);
            }
        }
        return packages.toArray(new String[0]);
    }
}
