/*
 * Installs an APK file by choosing among several installers. Each public entry point first reads
 * the package name and version code from the archive through PackageManager, giving 4 when it
 * cannot be parsed. Before a silent install it loosens file permissions for files under the data
 * directory. Silent installs try the app store installer when that app and its install receiver
 * exist, then fall back to an installer using the INSTALL_PACKAGES permission or one using a su
 * shell. The chosen installer is cached in a field and reused by later calls.
 */
package com.lenovo.leos.cloud.sync.app.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppInstallerProxy {
    
    /**
     * Installer picked by the first silent install and reused by every later one; it is only read
     * and written inside the synchronized trySlientInstall and is never reset here.
     */
    AppInstaller appInstaller = null;

    public int normalInstallApk(Context context, File file) {
        // The normal, user-facing installer runs only when the silent path returns anything but 1;
        // the value returned stays the silent-path result whatever the normal installer does.
        int result = slientInstallApk(context, file);
        if(result != 1) {
            String packageFilePath = file.getPath();
            String packageName = null;
            String versionCode = null;
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(packageFilePath, PackageManager.GET_ACTIVITIES);
            if (info == null) {
                result = 4;
            } else {
                packageName = info.packageName;
                versionCode = String.valueOf(info.versionCode);
                
                AppInstaller appInstaller = new LeSyncNormalAppInstaller(context);
                appInstaller.installApp(packageFilePath, packageName, versionCode);              
            }
        }
        return result;
    }
    
    public int slientInstallApk(Context context, File file) {
        int result = -999;
        String packageFilePath = file.getPath();
        String packageName = null;
        String versionCode = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(packageFilePath, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            result = 4;
        } else {
            packageName = info.packageName;
            versionCode = String.valueOf(info.versionCode);
            
            // Permissions are relaxed before installing so the file can be read outside this app;
            // see requestAuth.
            requestAuth(file);
            result = trySlientInstall(context, packageFilePath, packageName, versionCode);  
        }
        
        return result;
    }

    private synchronized int trySlientInstall(Context context, String packageFilePath, String packageName, String versionCode) {
        int result;
        // The choice is made once per proxy: if the app store installer returns 1 the method
        // returns at once and keeps it cached; otherwise the field is replaced by a LeSync
        // installer and the same package is installed again by the call below.
        if (appInstaller == null) {
            if(leStoreExistAndSupportSilentInstall(context)){
                //first try use LEStore
                appInstaller = new LeStoreAppInstaller(context);
                result = appInstaller.installApp(packageFilePath, packageName, versionCode);
                if(result == 1) {
                    return result;
                } else {
                    appInstaller = getLeSyncSlientAppInstaller(context);
                }
            } else {
                //otherwise fall back to LeSync's own installer
                appInstaller = getLeSyncSlientAppInstaller(context);
            }
        }       
        
        result = appInstaller.installApp(packageFilePath, packageName, versionCode);
        return result;

    }
    
    /**
     * Uses only the app store installer, never the cached field or a fallback; gives 3 when the
     * store app or its receiver is missing and 4 when the archive cannot be parsed.
     */
    public synchronized int tryLeStoreSlientInstall(Context context, File file){
        int state = -999;
        String path = file.getPath();
        String packageName = null;
        String versionCode = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info == null) {
            state = 4;
        } else {
            packageName = info.packageName;
            versionCode = String.valueOf(info.versionCode);
            
            requestAuth(file);
            if(leStoreExistAndSupportSilentInstall(context)){
                //first try use LEStore
                state = new LeStoreAppInstaller(context).installApp(path, packageName, versionCode);
            } else {
                state = 3;
                
            }
        }
        return state;
    }
    
    /**
     * Prefers the permission-based installer when INSTALL_PACKAGES is granted, otherwise the
     * su-shell installer.
     */
    private AppInstaller getLeSyncSlientAppInstaller(Context context) {
        if(leSyncSupportSilentInstall(context)){
            //first try apk  with "INSTALL_PACKAGES" permission
            return new LeSyncSlientAppInstaller(context);
        } else{
            //otherwise install through a root shell
            return new LeSyncRootAppInstaller(context);                
        }  
    }

    /**
     * True only when the store package is installed and a receiver answers the install action; a
     * missing package is logged and gives false.
     */
    private boolean leStoreExistAndSupportSilentInstall(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.lenovo.leos.appstore", PackageManager.GET_SHARED_LIBRARY_FILES);
            if(Devices.isReceiverAvailable(context, "com.lenovo.leos.cloud.sync.intent.ACTION_APP_INSTALL")){
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
    private boolean leSyncSupportSilentInstall(Context context){
        return context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED;
    }
    
    private void requestAuth(File file){
        // Only files under the data directory are changed: mode 705 on the parent lets other users
        // enter it, and 604 on the file lets them read it.
        if(file.getPath().startsWith(Environment.getDataDirectory().toString())){
            run("chmod", "705", file.getParent());
            run("chmod", "604", file.toString());
        }
    }
    
    /**
     * Executes the command without a shell, joins its standard output lines with no separator and
     * trims the result; an IOException is logged and whatever was read so far is returned, and the
     * process is destroyed in the finally block.
     */
    private static String run(String... command) {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        Process process = null;
        try {
            process = runtime.exec(command);

            InputStream in = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String outputLine;
            while ((outputLine = br.readLine()) != null) {
                sb.append(outputLine);
            }
            br.close();

        } catch (IOException e) {
            Log.w("SerialUtil", "IOException", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return sb.toString().trim();
    }
}
