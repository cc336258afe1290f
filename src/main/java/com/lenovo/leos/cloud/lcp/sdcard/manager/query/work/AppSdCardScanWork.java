/*
 * Finds app backups. getAllBackupDirs collects every storage's backup/App directory from the mount
 * table. The base class start() then passes each directory to doWork, which turns a folder of APK
 * files into a StdFileBackupInfo.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.StdFileBackupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppSdCardScanWork extends AbsSdCardScanWork{
    private List<String> scanPathList;
	public AppSdCardScanWork(List<String> scanPathList){
        super();
        this.scanPathList = scanPathList;
    }
	@Override
	protected BackupInfo doWork(File backup) {
        StdFileBackupInfo backupInfo = new StdFileBackupInfo();
		backupInfo.setFile(backup);
		backupInfo.setName(getTitleName(backup));
		//load apks.
		List<File> apks = FileUtils.getAllApkFileInFolder(backup);
		if(apks != null && apks.size() > 0){
			backupInfo.setApp(apks.size());
			backupInfo.setAppFiles(apks);
			return backupInfo;
		}else{
			return null;
		}
	}

	@Override
	public File[] getAllBackupDirs() {
        List<File> backups = new ArrayList<File>();

        ExternalStorage.FstabReader fstab = new ExternalStorage.FstabReader();// scan all storages
        List<ExternalStorage.StorageInfo> storages = fstab.getStorages();
        for(ExternalStorage.StorageInfo storage : storages){
            // The path is built as rootPath/backup/App, and only paths that exist as directories
            // are kept.
            File backup = new File(storage.rootPath + File.separator + "backup" + File.separator + "App");
            if(backup.isDirectory()){
                backups.add(backup);
            }
        }
		return backups.toArray(new File[backups.size()]);
	}


}
