/*
 * Finds zip-format backups and reads the backup descriptor stored inside each one to report
 * per-category counts. getAllBackupDirs builds a list of storage roots, then gathers .zip files
 * from .backup, backup, backup/Data and backup/App beneath each root. doWork reads the entry named
 * BackupXml.BACKXMLNAME, parses it into a BackupXmlInfo and copies its counts into a
 * ZipBackupInfo. The inherited cancel flag is checked between steps and between folders.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.SDCardUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXml;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlParser;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.ZipBackupInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 扫描zip格式备份文件
 */
public class ZipSdCardScanWork extends AbsSdCardScanWork{
	
	private List<String> scanPathList;
	
	public ZipSdCardScanWork(List<String> scanPathList){
		this.scanPathList = scanPathList;
	}
	
	@Override
	protected BackupInfo doWork(File file) {
		String str = BackupZip.readFile(file.getAbsolutePath(), BackupXml.BACKXMLNAME);
		// A zip without the descriptor entry, or a cancel after reading it, yields no BackupInfo.
		if (str == null || isCancel())
			return null;
		BackupXmlInfo bxInfo = BackupXmlParser.parse(str);
		if (bxInfo == null || isCancel()){
			return null;
		}
		ZipBackupInfo backupInfo = new ZipBackupInfo();
		backupInfo.setFile(file);
		backupInfo.setName(getTitleName(file));
		backupInfo.setApp(bxInfo.getAppNum());
		// The calendar count is copied only when the device supports calendars.
		if(AppFeatrue.initSupportCalendar(getContext())) {
			backupInfo.setCalendar(bxInfo.getCalendarNum());
		}
		backupInfo.setContact(bxInfo.getContactNum());
		backupInfo.setMms(bxInfo.getMmsNum());
		backupInfo.setSms(bxInfo.getSmsNum());
		backupInfo.setPicture(bxInfo.getPictureNum());
		return backupInfo;
	}

	@Override
	public File[] getAllBackupDirs() {
		// An initial capacity of 2 suits the default case of at most two roots; addAll grows the
		// list for longer caller lists.
		List<String> pathList = new ArrayList<String>(2);
		
		// Caller paths replace the defaults. Otherwise external storage comes first, and internal
		// storage is added only when its path differs, so when both resolve to the same path it is
		// scanned once.
		if (scanPathList != null && !scanPathList.isEmpty()){
			pathList.addAll(scanPathList);
		} else {
			String externalStorage = SDCardUtils.getExternelCardPath(getContext());
			String internalStorage = SDCardUtils.getInternelCardPath(getContext());
			if (externalStorage != null) {
				pathList.add(externalStorage);
			}
			// 内外置一样则忽略内置配置
			if (internalStorage != null && !internalStorage.equals(externalStorage)) {
				pathList.add(internalStorage);
			}
		}
		
		List<File> filterFiles = new ArrayList<File>();
		
		for (String path : pathList) {
			// Caller lists may hold null entries, which are skipped.
			if (path == null) 
				continue;
			
			File hideBackupFolder = new File(path, ".backup");
			// scan hide directory
			if (!isCancel() && hideBackupFolder.isDirectory() && hideBackupFolder.exists()) {
				List<File> list = filterZipFileWithPath(hideBackupFolder);
				if (null != list){
					filterFiles.addAll(list);
				}
			}
			
			File backupFolder = new File(path, "backup");
			// scan backup directory
			if (!isCancel() && backupFolder.isDirectory() && backupFolder.exists()) {
				List<File> list = filterZipFileWithPath(backupFolder);
				if (null != list){
					filterFiles.addAll(list);
				}
				
				// Data and App are checked only when backup itself exists.
				File dataFolder = new File(backupFolder, "Data");
				// scan data directory
				if (!isCancel() && dataFolder.isDirectory() && dataFolder.exists()) {
					List<File> subList = filterZipFileWithPath(dataFolder);
					if (null != subList){
						filterFiles.addAll(subList);
					}
				}
				
				File appFolder = new File(backupFolder, "App");
				// scan app directory
				if (!isCancel() && appFolder.isDirectory() && appFolder.exists()) {
					List<File> subList = filterZipFileWithPath(appFolder);
					if (null != subList){
						filterFiles.addAll(subList);
					}
				}
			}
		}
		return filterFiles.toArray(new File[filterFiles.size()]);
	}
	
	/**
	 * Only direct children are examined, with no recursion. Returns null for a folder that cannot
	 * be listed, an empty folder, or a cancel; otherwise returns a list that may be empty.
	 */
	private List<File> filterZipFileWithPath(File path) {
		File[] files = path.listFiles();
		if (files == null || files.length == 0) {
			return null;
		}
		List<File> retFileList = new ArrayList<File>();
		for (File zipFile : files) {
			if (isCancel())
				break;
			// Entries under 16 bytes, and those that FileUtils.isEmptyFolder flags, are skipped.
			// The zip extension match ignores case.
			if (zipFile.length()<16 || FileUtils.isEmptyFolder(zipFile))
				continue;
			String ext = FileUtils.getExt(zipFile);
			if (ext!= null && ext.equalsIgnoreCase("zip")) {
				retFileList.add(zipFile);
			}
		}
		if (isCancel())
			return null;
		return retFileList;
	}
	
}
