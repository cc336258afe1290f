/*
 * Hands the APK to the system installer by starting a view activity for it, then returns -999 at
 * once without observing any result. The first launch omits the new-task flag; if starting the
 * activity throws, the launch is retried with that flag.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class LeSyncNormalAppInstaller implements AppInstaller {
    /**
     * Request code passed to startActivityForResult when the context is an Activity.
     */
    public static final int APP_INSTALL_RESULT = 10;
    private Context context;

    public LeSyncNormalAppInstaller(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String apkPath, String packageName, String versioncode) {
        doInstallByNormal(apkPath);
        // Always -999, since the outcome of the user-facing installer is never observed.
        return -999;
    }

    private Intent getInstallIntent(String path, boolean isAddNewTask) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("apk_from", "com.lenovo.appstore");

        if (isAddNewTask) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // From Android N, a file URI cannot be handed to another app. The file is therefore
        // exposed through a FileProvider with the authority "<own package>.fileprovider", together
        // with a read grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri uriForFile = Uri.fromFile(new File(path));
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
        }
        return intent;
    }

    private void startActivityByInstall(Intent intent) {
        if (this.context instanceof Activity) {
            ((Activity)this.context).startActivityForResult(intent, APP_INSTALL_RESULT);
        } else {
            this.context.startActivity(intent);
        }
    }

    private void doInstallByNormal(String apkPath) {
        try {
            Intent intent = getInstallIntent(apkPath, false);
            startActivityByInstall(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = getInstallIntent(apkPath, true);
            startActivityByInstall(intent);
        }
    }

    @Override
    public boolean unInstallApp(String packageName) throws IOException {
        return false;
    }

}
