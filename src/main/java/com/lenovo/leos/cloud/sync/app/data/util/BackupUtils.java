/*
 * Moves one app's private data between its data directories and a tar.gz archive on external
 * storage, using busybox shell commands run as root through RootUtils. Backup tars data/<pkg>
 * under the data directory and, when it exists, Android/data/<pkg> on external storage into
 * <pkg>.internal.tar and <pkg>.external.tar. It then wraps both in <pkg>.tar and gzips that file.
 * Restore reverses those steps, then recreates the cache folder and resets ownership. The store
 * directory is emptied whenever an instance is built, and helpers locate and delete archives, open
 * an APK installer, uninstall a package and kill its process.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {
    Context mContext;
    /**
     * Path of a busybox binary in the app's files directory. Every command in the built lists,
     * apart from cd, invokes it.
     */
    String busyboxPath;
    /**
     * Ends with a slash, so a package name can be appended directly, e.g.
     * <root>/appdata/com.a.tar.gz.
     */
    String storePath = ExternalStorage.getStorageRootPath() + "/appdata/";

    public BackupUtils(Context context) {
        mContext = context;
        busyboxPath = mContext.getFilesDir().getAbsolutePath() + "/busybox";
        // Runs on every construction and deletes each entry that listFiles returns from the store
        // directory. Archives left from earlier use are therefore gone once a new instance exists.
        if (!checkTempPathAvailability()) {
        }
        if (!checkBusyBoxAvailablility()) {
        }
    }

    private boolean checkBusyBoxAvailablility() {
        return false;
    }

    private synchronized boolean checkTempPathAvailability() {
        File storeDirectory = new File(storePath);
        if (!storeDirectory.exists()) {
            // When mkdirs fails the result is false and nothing is deleted.
            if (!storeDirectory.mkdirs()) {
                return false;
            }
        } else {
            File[] appDataLists = storeDirectory.listFiles();
            if (appDataLists != null) {
                for (File file : appDataLists) {
                    if (file != null) {
                        file.delete();
                    }
                }
            }
        }
        return true;
    }

    public synchronized File getDataFile(String packageName) {
        // Only builds the path of the final archive, e.g. com.a gives storePath + com.a.tar.gz;
        // the file need not exist.
        String filePath = storePath + packageName + ".tar.gz";
        File dataFile = new File(filePath);
        return dataFile;
    }
    
    public synchronized boolean isDataFileExists(String packageName) {
        File dataFile = getDataFile(packageName);
        return dataFile.exists();
    }

    public synchronized boolean deleteDataFile(String packageName) {
        boolean result;
        File storeDirectory = new File(storePath);

        File[] appDataLists = storeDirectory.listFiles();
        if (appDataLists != null) {
            for (File file : appDataLists) {
                // A null package name matches every file, so deleteDataFile(null) empties the
                // directory. Otherwise only the four archive stages of that package match:
                // com.a.tar.gz, com.a.tar, com.a.internal.tar and com.a.external.tar, but not
                // com.a-1.apk. The first failed delete returns false and leaves the remaining
                // files in place. A missing directory returns true.
                if (file != null && (packageName == null || file.getName().equals(packageName + ".tar.gz")
                        || file.getName().equals(packageName + ".tar")
                        || file.getName().equals(packageName + ".internal.tar")
                        || file.getName().equals(packageName + ".external.tar"))) {
                    result = file.delete();
                    if (!result)
                        return false;
                }
            }
        }
        return true;
    }

    public synchronized boolean restoreFromSD(Context context ,String packageName) {
        // Opens a view intent for <pkg>-1.apk in the store directory with the package-archive
        // type. It returns true once the activity is started, whatever the installer then does.
        String apkFileName = storePath + packageName + "-1.apk";
        Uri uri = Uri.fromFile(new File(apkFileName)); 
        Intent intent = new Intent(Intent.ACTION_VIEW); 
        intent.setDataAndType(uri, "application/vnd.android.package-archive"); 
        context.startActivity(intent); 
		return true;
    }

    
    private List<String> buildRestoreCommands(String packageName, int uid){
        String filePath = storePath;
        String internalRoot = Environment.getDataDirectory().getAbsolutePath();
        String internalDataPath = internalRoot + "/data/" + packageName;
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String externalTarPath = storePath + packageName + ".external.tar";

        List<String> cmds = new ArrayList<String>();
        
        //cd appdata path
        cmds.add("cd " + filePath);
        //gzip -d packageName.tar.gz
        String command = busyboxPath + " gzip -d " + shellQuote(packageName + ".tar.gz");
        // gzip -d replaces <pkg>.tar.gz with <pkg>.tar, so after a restore the .tar.gz form is no
        // longer in the store directory.
        cmds.add(command);
        
        //tar xpf package.tar, package.tar will be untarred to 
        //packageName.external.tar and packageName.internal.tar
        command = busyboxPath + " tar xpf " + shellQuote(packageName + ".tar");
        cmds.add(command);
        
        //untar external tar to the external storage root
        command = busyboxPath + " tar xf " + shellQuote(packageName + ".external.tar") + " -C "
        + externalRoot + "/";
        // Backup stored these entries relative to the external root as Android/data/<pkg>/..., so
        // extracting with -C onto that root puts them back in place.
        cmds.add(command);
        
        //untar internal tar to /data
        command = busyboxPath + " tar xpf " + shellQuote(packageName + ".internal.tar") + " -C "
                    + internalRoot + "/";
        // Internal entries start with data/<pkg>, so extracting under the data directory recreates
        // data/data/<pkg>. The p flag keeps the stored permissions.
        cmds.add(command);
        
        //now to internal folder, create cache folder
        command = "cd " + shellQuote(internalDataPath);
        cmds.add(command);
        
        command = busyboxPath + " mkdir cache";
        // Backup leaves out the cache folder, so it is recreated here.
        cmds.add(command);
        
        //files under internal path are all owned by root now,
        //so give them back to the app's uid and gid
        command = busyboxPath + " chown -R " + uid + "." + uid
                + " .";
        // Must run before the lib/cache chown below, which would otherwise be overwritten by this
        // recursive one. For example, uid 10057 gives chown -R 10057.10057 .
        cmds.add(command);
        
        //lib chown with system.system , cache with mod 771
        command = busyboxPath + " chown system.system lib lib/* cache";
        cmds.add(command);
        command = busyboxPath + " chmod 771 cache";
        cmds.add(command);
        
        return cmds;
    }
    
    private List<String> buildBackupCommands(String packageName){
        String internalRoot = Environment.getDataDirectory()
                .getAbsolutePath();
        String externalRoot = Environment
                .getExternalStorageDirectory().getAbsolutePath();
        // Relative paths keep the leading root out of the archive entries, so restore can place
        // them with -C.
        String internalDataPath = "data/" + packageName;
        String externalDataPath = "Android/data/" + packageName;
        
        List<String> cmds = new ArrayList<String>();
        
        // command to /data, this is internal data path
        String command = "cd " + internalRoot;
        cmds.add(command);
        // command to make internal data tar file
        command = busyboxPath + " tar cpf " + shellQuote(packageName + ".internal.tar")
                + " --exclude " + shellQuote(internalDataPath + "/lib")
                + " --exclude " + shellQuote(internalDataPath + "/cache") + " "
                + shellQuote(internalDataPath);
        // lib and cache are left out of the archive; restore recreates cache and re-owns lib.
        cmds.add(command);
        
        command = busyboxPath + " mv " + shellQuote(packageName + ".internal.tar")
                + " " + storePath + "/";
        cmds.add(command);
        
        // Checked in Java when the list is built, not in the shell. Without this directory,
        // <pkg>.tar holds only the internal tar.
        File externalDataFile = new File(externalRoot +"/"+ externalDataPath);
        if (externalDataFile.exists()) {
            command = "cd " + externalRoot;
            cmds.add(command);

            command = busyboxPath + " tar cpf " + shellQuote(packageName + ".external.tar")
                    + " --exclude " + shellQuote(externalDataPath + "/lib")
                    + " --exclude " + shellQuote(externalDataPath + "/cache") + " "
                    + shellQuote(externalDataPath);
            cmds.add(command);
            command = busyboxPath + " mv " + shellQuote(packageName + ".external.tar")
                + " " + storePath + "/";
            cmds.add(command);

            command = "cd " + storePath;
            cmds.add(command);

            command = busyboxPath + " tar cpf " + shellQuote(packageName + ".tar")
                + " " + shellQuote(packageName + ".internal.tar")
                + " " + shellQuote(packageName + ".external.tar");
            cmds.add(command);
        } else {
            command = "cd " + storePath;
            cmds.add(command);
            command = busyboxPath + " tar cpf " + shellQuote(packageName + ".tar")
                    + " " + shellQuote(packageName + ".internal.tar") + " ";

            cmds.add(command);
        }

        // Turns <pkg>.tar into <pkg>.tar.gz, the name getDataFile and isDataFileExists look for.
        // The .internal.tar and .external.tar files stay in the store directory.
        command = busyboxPath + " gzip " + shellQuote(packageName + ".tar");
        cmds.add(command);
        
        return cmds;
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen). For example, a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Errors from killProcess are printed and ignored, so the restore commands still run when the
     * process could not be found or killed.
     */
    public synchronized boolean restoreDataFromSD(String packageName, int uid) throws IOException {
        //before restore, we must kill the process to prevent it from running
        try{
            killProcess(packageName);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        //to keep the sequence, we must use run commands
       return RootUtils.runRootCommands(buildRestoreCommands(packageName, uid));

    }

    public synchronized boolean backupDataToSD(String packageName) throws IOException {
       // Returns whatever RootUtils.runRootCommands reports for the whole backup list.
       return RootUtils.runRootCommands(buildBackupCommands(packageName));
    }

    public synchronized boolean unInstall(String packageName) throws IOException {
        // The package name is quoted, and the uninstall runs through a root shell.
        String command = "pm uninstall " + shellQuote(packageName);
        return RootUtils.runRootCommand(command);
    }

    public synchronized void killProcess(String packageName) throws IOException {
    	ActivityManager  aManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> runningProcess = aManager.getRunningAppProcesses(); 
        for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
            // Matches only a process whose name equals the package name exactly, so a process
            // named com.a:remote is left running. Only the first match is killed.
            if (app.processName.equals(packageName)) {
            	RootUtils.runRootCommand("kill -9 " + app.pid);
            	break;
            }
        }
    }

}
