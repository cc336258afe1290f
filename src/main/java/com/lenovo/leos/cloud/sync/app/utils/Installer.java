/*
 * Installs, uninstalls and launches apps. install(Context, Observer, File) first tries a silent
 * install through a shared PackageInstaller, which is allowed only when this app is a system app.
 * A SecurityException or a reflection failure falls back to running "pm install -r" through su on
 * a background thread. Outcomes reach observers as a Bundle whose "resultDescription" holds the
 * result. When the context is itself an Observer, InstallObserver forwards results and opens the
 * system installer screen after the first failure. A separate byUser path opens that screen
 * directly, and prepare(Activity) asks for the unknown-sources permission.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.installer.PackageInstaller;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Observer;

public class Installer {
    public static final String TAG = "Installer";
    /**
     * Request code used when doInstallByNormal starts the installer from an Activity.
     */
    public static final int APP_INSTALL_RESULT = 10;
    
    /**
     * Created once with the first context. Its observers are cleared on each prepare call, so only
     * the latest install's observers receive results.
     */
    private static PackageInstaller pi;
    /**
     * Cached from the first context passed in and reused afterwards.
     */
    private static PackageManager pm;
    
    /**
     * The InstallObserver is registered before the system-app check, so results from the root
     * install still reach it after that check throws. The SecurityException thrown here is caught
     * in install and sends the install down the root path.
     */
    private static void prepare(Context context, String packageName, String filePath) throws Exception {
        if (pi == null) {
            pi = new PackageInstaller(context);
        }
        pi.deleteObservers();
        
        if (context instanceof Observer) {
            pi.addObserver(new InstallObserver(context, packageName, filePath, true));
        }
        ApplicationInfo appInfo = getPackageManager(context).getApplicationInfo(context.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES);
        if (!Devices.isSystemApp(appInfo)) {
            throw new SecurityException("LeSync is not preInstalled");
        }
    }
    
    private static PackageManager getPackageManager(Context context) {
        if (pm == null) {
            pm = context.getPackageManager();
        }
        return pm;
    }
   
    /**
     * Older form: the request code under which the system installer (or the install permission
     * screen) reports back to an activity.
     */
    public static final int INSTALL_REQUEST = 267;

    /**
     * Older form: a screen that passes the result of INSTALL_REQUEST to the listener set on it.
     */
    public interface InstallChangable {
        void setInstallListenner(InstallListenner listenner);
    }

    public interface InstallListenner {
        void onInstalled(int resultCode, Intent data);
    }

    /**
     * Older form: true when this app may install packages. Otherwise the user is sent to allow it
     * (result under INSTALL_REQUEST) and false is returned.
     */
    public static boolean prepare(Activity activity) {
        // Before Android O there is no per-app install permission, so it returns true. It also
        // returns true when no settings screen can handle the intent, so the caller can go ahead
        // anyway.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls()) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, INSTALL_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No install permission screen", e);
            return true;
        }
        return false;
    }

    /**
     * Older form. With byUser the system installer screen opens at once; an InstallChangable
     * activity gets its result, and the downloaded apk is deleted once its package is installed.
     * Without, the silent and root ways are tried first, as install(Context, File).
     */
    public static void install(final Context context, final File apk, boolean byUser) {
        if (!byUser) {
            install(context, apk);
            return;
        }
        // packageName is null when the archive cannot be parsed, and the listener then never
        // deletes the apk.
        PackageInfo archive = getPackageManager(context).getPackageArchiveInfo(apk.getPath(), 0);
        final String packageName = archive == null ? null : archive.packageName;
        if (context instanceof InstallChangable) {
            ((InstallChangable) context).setInstallListenner(new InstallListenner() {
                @Override
                public void onInstalled(int resultCode, Intent data) {
                    // Deletes the apk only when the package is found installed, whatever the
                    // resultCode.
                    if (packageName != null && isAppInstalled(context, packageName) && apk.delete()) {
                        Log.d(TAG, "Installed, apk deleted: " + packageName);
                    }
                }
            });
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // Asks the system installer to return its result to the caller.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK and receives no result.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, INSTALL_REQUEST);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        try {
            getPackageManager(context).getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void install(Context sContext, File apk) {
        install(sContext, null, apk);
    }
    
    /**
     * An archive that cannot be parsed causes a NullPointerException. That type is not a
     * silent-install failure, so it is only logged and observers are notified with no data.
     */
    public static void install(Context sContext, Observer observer, File apk) {
        try {
            String filePath = apk.getPath();
            String packageName = getPackageManager(sContext).getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES).packageName;
            prepare(sContext, packageName, filePath);     
            requestAuth(apk);
           
            // The extra observer is added after prepare, because prepare removes every observer.
            if (observer != null) {
                pi.addObserver(observer);
            }
            pi.instatll(filePath, packageName);
        } catch (Exception e) {
            if (ExceptionUtils.onSilentInstallException(e)) {
                installByRoot(apk.getPath());
            } else {
                Log.w(TAG, "install failed,app:" + apk.getPath());
                if (pi != null) {
                    pi.notifyObservers();
                }
            }
        }
    }
    
    /**
     * Runs on a new thread because reading su's output blocks until the shell exits or prints its
     * result.
     */
    private static void installByRoot(final String apkPath){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInstallByRoot(apkPath);
                } catch (Exception ioe) {
                    Log.w(TAG, "install failed,app:" + apkPath);
                    pi.notifyObservers();
                }
            }
        }).start();
    }
    
    /**
     * Single quotes inside the path are closed, escaped and reopened. For example, /data/a'b.apk
     * becomes pm install -r '/data/a'\''b.apk' followed by a newline.
     */
    private static String getInstallScript(String apkPath){
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append("pm");
        strBuffer.append(" ");
        strBuffer.append("install");
        strBuffer.append(" -r");
        // quote the path so the shell treats it as a single argument
        strBuffer.append(" '" + apkPath.replace("'", "'\\''") + "'");
        strBuffer.append("\n");
        return strBuffer.toString();
    }
    
    private static void installOther(final Context sContext, final File apk) {
        // When this check passes, the installer starts right here. Otherwise the start is posted
        // to a Handler on the main looper.
        if (UI.inMainThread()) {
            doInstallByNormal(sContext, apk);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    doInstallByNormal(sContext, apk);
                }
            });
        }
    }
    
    /**
     * Runs the command directly, with no shell, and reads only stdout. Lines are joined without
     * separators and the result is trimmed. An IOException is logged and whatever was read so far
     * is returned, which may be empty.
     */
    public static String run(String... cmd) {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        // 运行命令
        Process process = null;
        BufferedReader br = null;
        try {
            process = runtime.exec(cmd);
            InputStream input = process.getInputStream();
            InputStreamReader isr = new InputStreamReader(input);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (IOException e) {
            Log.w("SerialUtil", "IOException", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Log.w("SerialUtil", "IOException", e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return sb.toString().trim();
    }
    
    /**
     * The result comes back under APP_INSTALL_RESULT only when the context is an Activity.
     */
    private static void doInstallByNormal(Context sContext, File apk) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("apk_from", "com.lenovo.appstore");
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        if(sContext instanceof Activity) {
            ((Activity)sContext).startActivityForResult(intent,APP_INSTALL_RESULT);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sContext.startActivity(intent);
        }
    }
    
    /**
     * Succeeds once the output read so far contains "Success". End of stream without it throws
     * SecurityException, which installByRoot turns into a null-data notification.
     */
    private static void doInstallByRoot(String filePath) throws IOException {
        DataOutputStream osShell = null;
        InputStream in = null;
        boolean isSuccess = false;
        try {
            String str = getInstallScript(filePath);
            // The script is followed by "exit" so the su shell ends and the read loop reaches end
            // of stream if "Success" never appears.
            Process process = Runtime.getRuntime().exec("su");
            osShell = new DataOutputStream(process.getOutputStream());
            osShell.writeBytes(str);
            osShell.writeBytes("exit\n");
            osShell.flush();
            in = process.getInputStream();
            byte[] bs = new byte[256];
            int len;
            String ret = "";
            while (true) {
                len = in.read(bs);
                if (-1 == len) {
                    break;
                }
                // Output is collected 256 bytes at a time, and the text accumulates so that a
                // "Success" split across two reads still matches.
                ret += new String(bs, 0, len);
                if (ret.contains("Success")) {
                    isSuccess = true;
                    break;
                }
            }
            osShell.flush();
            if (isSuccess) {
                Bundle data = new Bundle();
                data.putString("resultDescription", "INSTALL_SUCCEEDED");
                pi.notifyObservers(data);
            } else {
                throw new SecurityException("su is denied");
            }
        } finally {
            IOUtils.cleanup(osShell, in);
        }
    }
    
    /**
     * Applies only to files under the data directory. Mode 705 lets other users enter the folder,
     * and mode 604 lets them read the apk.
     */
    private static void requestAuth(File apk) {
        if (apk.getPath().startsWith(Environment.getDataDirectory().toString())) {
            run("chmod", "705", apk.getParent());
            run("chmod", "604", apk.toString());
        }
    }
    
    public static void uninstall(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent intent = new Intent("android.intent.action.DELETE", packageURI);
        if (intent != null) {
            context.startActivity(intent);
        }
    }
    
    /**
     * Does nothing when the package has no launch intent.
     */
    public static void runApp(Context context, String packageName) {
        PackageManager pm = getPackageManager(context);
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if(intent != null) {
            context.startActivity(intent);
        }
    }
    
    public static boolean isAppCanRun(Context context, String packageName) {
        PackageManager pm = getPackageManager(context);
        Intent intent = pm.getLaunchIntentForPackage(packageName);
       return intent!=null;
    }
    
    /**
     * Wraps a context that is also an Observer, filling in the package name and retrying a failed
     * install once through the system installer screen.
     */
    public static class InstallObserver implements Observer {
       private Context mContext;
       private String packageName;
       private String filePath;
       /**
        * Cleared after the first retry, so later failures are forwarded instead.
        */
       private boolean isRetryNormal = false;
         
        public InstallObserver(Context context, String packageName, String filePath, boolean isRetryNormal) {
            this.mContext = context;
            this.packageName = packageName;
            this.filePath = filePath;
            this.isRetryNormal = isRetryNormal;
        }
        
        @Override
        public void update(Observable observable, Object data) {
            // Does nothing unless the context is an Observer.
            if (mContext instanceof Observer) {
                Bundle b = null;
                if (data != null && data instanceof Bundle) {
                    b = (Bundle) data;
                }
                updatePackageName(b);
                // The first failure opens the installer screen and is not forwarded. After that,
                // every result is passed to the context unchanged apart from the filled package
                // name.
                if (isRetryNormal == true && installFailed(b)) {
                    installOther(mContext, new File(filePath));
                    isRetryNormal = false; //only try once by another method
                } else {
                    ((Observer) mContext).update(observable, data);
                }
            }
        }
    
        private boolean installFailed(Bundle b) {
            // A missing bundle counts as a failure.
            return b == null || !b.getString("resultDescription").equals("INSTALL_SUCCEEDED");
        }
        
        private void updatePackageName(Bundle b) {
            if (b != null) {
                String returnedPackageName = b.getString("packageName");
                if (TextUtils.isEmpty(returnedPackageName)) {
                    // Supplies the package name known at install time when the result bundle lacks
                    // one.
                    b.putString("packageName", packageName);
                }
            }
        }
    }
}
