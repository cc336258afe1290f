/*
 * Backs up and restores an app's private and external data as one gzip-compressed tar archive per
 * package. Each operation is built as a list of shell commands that call a busybox binary in the
 * app's files directory. The list is handed to RootUtils to run with root rights, so one step's cd
 * sets the folder for the next. Archives are named <package>.tar.gz under an appdata folder of the
 * storage root, the name getDataFile returns. Public methods are synchronized, so one instance
 * runs one operation at a time.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.ExternalStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackupUtils {

	private static final String TAG = "BackupUtils";
	
	Context mContext;
	String storePath; 
	String busyboxPath;
	
	public BackupUtils(Context context){
		mContext = context;
		storePath = ExternalStorage.getStorageRootPath(context) + "/appdata/";
		busyboxPath = mContext.getFilesDir().getAbsolutePath()+"/busybox";
	}
	
	public synchronized File getDataFile(String packageName){
		String filePath = storePath + packageName + ".tar.gz";
		return new File(filePath);
	}

	public synchronized boolean isDataFileExists(String packageName){
		return  getDataFile(packageName).exists();
	}

	/**
	 * Returns false only when a file with the archive's name exists in storePath and cannot be
	 * deleted; a missing folder or no match gives true.
	 */
	public synchronized boolean deleteDataFile(String packageName){
		File storeDirectory = new File(storePath);
		File[] appDataLists = storeDirectory.listFiles();
		if(appDataLists != null){
			for(File file : appDataLists){
				if(file != null && file.getName().equals(getDataFile(packageName).getName()) && !file.delete()){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 采用安装方式恢复应用
	 * 
	 * @param context Context必须是Activity类型。
	 * @param packageName
	 * @return
	 */
	public synchronized boolean restoreFromSD(Context context, String packageName) {
		// The APK is expected beside the archives as <package>-1.apk; true means only that the
		// installer was opened, not that it installed anything.
		String apkFileName = storePath + packageName+"-1.apk";
		Uri uri = Uri.fromFile(new File(apkFileName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		context.startActivity(intent);
		return true;
	}
	
	/**
	 * Build command list for restore action
	 * 
	 * @param packageName
	 * @param path
	 * @param uid
	 * @param keepFile
	 * @return
	 */
	private List<String> buildRestoreCommands(String packageName, String path, int uid, boolean keepFile) {
		// Restore mirrors backup: the outer tar yields <package>.internal.tar and
		// <package>.external.tar, whose paths are relative to the data and external storage roots,
		// so each is unpacked with -C into its own root.
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String internalDataPath = internalRoot + "/data/" + packageName;
		String externalRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		// Build commands
		List<String> cmds = new ArrayList<String>();

		cmds.add("cd " + quote(path));
		// a. uncompress
		if (keepFile) {
			// With keepFile the .tar.gz is decompressed into a separate .tar and kept; otherwise
			// gzip -d replaces it with the .tar.
			cmds.add(busyboxPath + " gzip -dc " + quote(packageName + ".tar.gz") + " > " + quote(packageName + ".tar"));
		} else {
			cmds.add(busyboxPath + " gzip -d " + quote(packageName + ".tar.gz"));
		}
        cmds.add(busyboxPath + " tar xpf " + quote(packageName + ".tar"));

        // b.1. restore external and internal data
        cmds.add(busyboxPath + " tar xf " + quote(packageName + ".external.tar") + " -C "
                + quote(externalRoot + "/"));
        cmds.add(busyboxPath + " tar xpf " + quote(packageName + ".internal.tar") + " -C "
                + quote(internalRoot + "/"));

		// b.2. recovery owner permission and create cache
		cmds.add("cd " + quote(internalDataPath));
        // Backup left out cache and lib, so cache is made again; the tree is then given to the
        // app's uid, e.g. uid 10057 gives chown -R 10057.10057, before lib and cache go to system.
        cmds.add(busyboxPath + " mkdir cache");
        cmds.add(busyboxPath + " chown -R " + uid + "." + uid + " .");
        cmds.add(busyboxPath + " chown system.system lib lib/* cache");
        cmds.add(busyboxPath + " chmod 771 cache");
		
		// c. clean
		if (keepFile) {
			// Cleanup removes every .tar in path, not only this package's files.
			cmds.add("cd " + quote(path));
	        cmds.add(busyboxPath + " rm *.tar");
        }
		return cmds;
	}

	/**
	 * Each embedded single quote becomes '\'' (close, escaped quote, reopen), so a'b becomes
	 * 'a'\''b' and reaches the shell as one literal word.
	 */
	private static String quote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * Build command list for backup action
	 * @param packageName
	 * @param path
	 * @param keepFile
	 * @return
	 */
	private List<String> buildBackupCommands(String packageName, String path, boolean keepFile) {
		String internalRoot = Environment.getDataDirectory().getAbsolutePath();
		String externalRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		String internalDataPath = "data/" + packageName;
		String externalDataPath = "Android/data/" + packageName;
		
		// Build commands
		List<String> cmds = new ArrayList<String>();
		// a. Create internal pacakge
		cmds.add("cd " + quote(internalRoot));
		cmds.add(busyboxPath + " tar cpf " + quote(packageName + ".internal.tar") + " --exclude "
				+ quote(internalDataPath + "/lib") + " --exclude " + quote(internalDataPath
				+ "/cache") + " " + quote(internalDataPath));
		cmds.add(busyboxPath + " mv " + quote(packageName + ".internal.tar") + " " + quote(path + "/"));
		// b. Create external package if exists
		File externalDataFile = new File(externalRoot + "/" + externalDataPath);
		// The external tree is archived only if Android/data/<package> exists; otherwise the outer
		// tar holds just the internal archive.
		if (externalDataFile.exists()) {
			cmds.add("cd " + quote(externalRoot));
			cmds.add(busyboxPath + " tar cpf " + quote(packageName + ".external.tar") + " --exclude "
					+ quote(externalDataPath + "/lib") + " --exclude " + quote(externalDataPath
					+ "/cache") + " " + quote(externalDataPath));
			cmds.add(busyboxPath + " mv " + quote(packageName + ".external.tar") + " " + quote(path + "/"));

			// c. Compress into one package
			cmds.add("cd " + quote(path));
			cmds.add(busyboxPath + " tar cpf " + quote(packageName + ".tar") + " "
					+ quote(packageName + ".internal.tar") + " " + quote(packageName
					+ ".external.tar"));
		} else {
			// Only internal data
			cmds.add("cd " + quote(path));
			cmds.add(busyboxPath + " tar cpf " + quote(packageName + ".tar") + " "
					+ quote(packageName + ".internal.tar") + " ");
		}

		// d. Compress the package
		cmds.add(busyboxPath + " gzip " + quote(packageName + ".tar"));
	
		// e. Clean un-necessary file
		if (keepFile) {
			cmds.add(busyboxPath + " rm " + quote(packageName
					+ ".internal.tar"));
		}
		
		if (keepFile) {
			cmds.add(busyboxPath + " rm " + quote(packageName
					+ ".external.tar"));
		}
		return cmds;
	}
	
	public synchronized boolean restoreDataFromSD(String packageName, int uid) throws IOException {
		return restoreDataFromSD(packageName, storePath, uid, false);
	}
	
	/**
	 * 恢复外部和内部数据
	 * 
	 * @param packageName
	 * @param path the directory for saving intermediate files(need write permission)
	 * @param keepFile whether keep the compressed archive
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean restoreDataFromSD(String packageName, String path, int uid, boolean keepFile) throws IOException {
		
		// Kill process
		try {
			// The app is stopped before its files are overwritten; a failed kill is only logged
			// and the restore goes on.
			killProcess(packageName);
		} catch (Exception e) {
			Log.w(TAG, e);
		}
		List<String> cmds = buildRestoreCommands(packageName, path, uid, keepFile);				
		return RootUtils.runRootCommands(mContext, cmds);
	}

	public synchronized boolean backupDataToSD(String packageName) throws IOException {
		return backupDataToSD(packageName, storePath, false);
	}
	
	/**
	 * 备份外部和内部数据
	 * 
	 * @param packageName
	 * @param path the directory for saving intermediate files(need write permission)
	 * @param keepFile whether remove the intermediate internal and external tar files
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean backupDataToSD(String packageName, String path, boolean keepFile) throws IOException {
		List<String> cmds = buildBackupCommands(packageName, path, keepFile);				
		return RootUtils.runRootCommands(mContext, cmds);
	}
	
	/**
	 * @param packageName
	 * @return
	 * @throws IOException
	 */
	public synchronized boolean unInstall(String packageName) throws IOException {
		String command = "pm uninstall " + quote(packageName);
		return RootUtils.runRootCommand(mContext, command);
	}

	/**
	 *  杀死进程
	 * @param packageName
	 * @throws IOException
	 */
	public synchronized void killProcess(String packageName) throws IOException   
	{   
		ActivityManager  aManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);      
		List<ActivityManager.RunningAppProcessInfo> runningProcess =  aManager.getRunningAppProcesses();  
		// Only the first process whose name equals the package exactly is killed; a process named
		// like <package>:remote does not match.
		for (ActivityManager.RunningAppProcessInfo app : runningProcess) {
			if(app.processName.equals(packageName)){
				RootUtils.runRootCommand(mContext, "kill -9 " + app.pid);	
				break;
			}
		}
	}

}
