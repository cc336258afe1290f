/*
 * Recognizes standard local backup folders, each holding per-category subfolders, and counts the
 * records in each category. getAllBackupDirs collects candidate folders from the caller's paths,
 * or from backup/Data under every storage root that FstabReader reports. doWork inspects a single
 * folder. Counting reads the category file line by line for vCard, vCalendar and vMessage text, or
 * uses an XML pull parser for MMS and call-log records, checking the inherited cancel flag as it
 * goes.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.StdFileBackupInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 扫描标准本地化备份
 */
public class StdFileSdCardScanWork extends AbsSdCardScanWork{
	private static final String TAG = "StdFileSdCardScanWork";
	
	private List<String> scanPathList;
	
	public StdFileSdCardScanWork(List<String> scanPathList) {
		this.scanPathList = scanPathList;
	}
	
	@Override
	protected BackupInfo doWork(File file)  throws IOException{
		StdFileBackupInfo stdFileBackupInfo = new  StdFileBackupInfo();
		stdFileBackupInfo.setFile(file);
		stdFileBackupInfo.setName(getTitleName(file));
		File[] children = file.listFiles();
		// A folder with no entries, or one that cannot be listed, is deleted and produces no
		// BackupInfo. File.delete removes a directory only when it is empty.
		if (children == null || children.length<=0) {
			file.delete();
			return null;
		}
		for (File child : children) {
			File tmpFile = null;
			// Plain files are skipped, and so are subfolders that FileUtils.isEmptyFolder reports
			// as empty.
			if (!child.isDirectory() || FileUtils.isEmptyFolder(child))
				continue;
			String dirName = child.getName();
			// Subfolder names are matched ignoring case. Each supported category expects one fixed
			// file name inside it, and records both the file and its count only when that file
			// exists.
			if(dirName.equalsIgnoreCase("Contact")) {
				tmpFile = new File(child, "contact.vcf");
				if (tmpFile.isFile() && tmpFile.exists()) {
					stdFileBackupInfo.setContactFile(tmpFile);
					stdFileBackupInfo.setContact(readContactCount(tmpFile));
					continue;
				}
			} else if(dirName.equalsIgnoreCase("Picture")) {
				LogUtil.d(TAG, "Picture暂不支持备份/恢复");
				continue;
			}  else if(AppFeatrue.initSupportCalendar(getContext()) && dirName.equalsIgnoreCase("Calendar")) {
				tmpFile = new File(child, "calendar.vcs");
				if (tmpFile.isFile() && tmpFile.exists()) {
					stdFileBackupInfo.setCalendarFile(tmpFile);
					stdFileBackupInfo.setCalendar(readCalendarCount(tmpFile));
					continue;
				}
			} else if(dirName.equalsIgnoreCase("Music")) {
				LogUtil.d(TAG, "Music暂不支持备份/恢复");
				continue;
			} else if(dirName.equalsIgnoreCase("Notebook")) {
				LogUtil.d(TAG, "Notebook暂不支持备份/恢复");
				continue;
			} else if(dirName.equalsIgnoreCase("Mms")) {
				tmpFile = new File(child, "mms_backup.xml");
				if (tmpFile.isFile() && tmpFile.exists()) {
					stdFileBackupInfo.setMmsFile(tmpFile);
					stdFileBackupInfo.setMms(readMmsCount(tmpFile));
					continue;
				}
			} else if(dirName.equalsIgnoreCase("Sms")) {
				tmpFile = new File(child, "sms.vmsg");
				if (tmpFile.isFile() && tmpFile.exists()) {
					stdFileBackupInfo.setSmsFile(tmpFile);
					stdFileBackupInfo.setSms(readSmsCount(tmpFile));
					continue;
				}
			} else if(dirName.equalsIgnoreCase("Calllog")) {
				tmpFile = new File(child, "calllog.xml");
				if (tmpFile.isFile() && tmpFile.exists()) {
					stdFileBackupInfo.setCallFile(tmpFile);
					stdFileBackupInfo.setCall(readCallCount(tmpFile));
					continue;
				}
			} else if(dirName.equalsIgnoreCase("App")) {
				// The App count is the size of the APK list; a null list leaves the app fields
				// unset.
				List<File> tmpFileList = FileUtils.getAllApkFileInFolder(child);
				if (tmpFileList!= null) {					
					stdFileBackupInfo.setApp(tmpFileList.size());
					stdFileBackupInfo.setAppFiles(tmpFileList);
				}
			}
			}
		return stdFileBackupInfo;
	}
	
	/**
	 * Paths supplied by the caller, when present, replace the default storage search entirely.
	 */
	@Override
	public File[] getAllBackupDirs() {
		List<File> retList = new ArrayList<File>();
		if (scanPathList != null && scanPathList.size() != 0){
			scanPathFile(retList);
		} else {
			scanDefFile(retList);
		}
		return retList.toArray(new File[retList.size()]);
	}
	
	private void scanPathFile(List<File> retList){
		for (String path : scanPathList){
			// A cancel between paths stops the search but keeps the folders already collected.
			if (isCancel())
				return;
			List<File> backupArchiveFolders = filterPersonalFileWithPath(path);
			if (backupArchiveFolders!= null) {
				retList.addAll(backupArchiveFolders);
			}
		}
	}
	
	private void scanDefFile(List<File> retList){
		// Each storage root that FstabReader reports is searched at root/backup/Data.
		ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
		Iterator sotages = fstabReader.getStorages().iterator();
		while (sotages.hasNext()) {
			ExternalStorage.StorageInfo info = (ExternalStorage.StorageInfo) sotages.next();
			List<File> backupArchiveFolders = filterPersonalFileWithPath(
					info.rootPath + File.separator + "backup" + File.separator + "Data");
			if (backupArchiveFolders!= null) {
				retList.addAll(backupArchiveFolders);
			}
		}
	}
	
	protected int readMmsCount(File file) {
		XmlPullParserFactory xmlFactory = null;
		FileReader reader = null;
		int count = 0;
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactory.newPullParser();
			reader = new FileReader(file);
			parser.setInput(reader);
			int eventType = parser.getEventType();
			String tagNmae = null;
			// Counts each start tag named record. A cancel ends the loop early and returns the
			// count reached so far; a parse or read error is logged and also returns the partial
			// count.
			while (eventType != XmlPullParser.END_DOCUMENT && !isCancel()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if(!isCancel()) {
						tagNmae = parser.getName();
						if ("record".equals(tagNmae)) {
							count++;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "readMmsCount:" +file, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.d(TAG, "readMmsCount:" + file, e);
				}
			}
		} 
		return count;
	}

	
	/**
	 * Uses the same record-tag counting as readMmsCount, applied to the call-log XML.
	 */
	protected int readCallCount(File file) {
		XmlPullParserFactory xmlFactory = null;
		FileReader reader = null;
		int count = 0;
		try {
			xmlFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = xmlFactory.newPullParser();
			reader = new FileReader(file);
			parser.setInput(reader);
			int eventType = parser.getEventType();
			String tagNmae = null;
			while (eventType != XmlPullParser.END_DOCUMENT
					&& !isCancel()) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if(!isCancel()) {
						tagNmae = parser.getName();
						if ("record".equals(tagNmae)) {
							count++;
						}
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			LogUtil.d(TAG, "readCallCount:" + file, e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.d(TAG, "readCallCount:" + file, e);
				}
			}
		} 
		return count;
	}
	
	/**
	 * 
	 * 读取联系人个数
	 * 
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	protected int readContactCount(File file)
			throws IOException {
		// Each contact ends with a line beginning END:VCARD, so the count equals the number of
		// such lines.
		return findAndCount(file, "END:VCARD", "readContactCount");
	}

	/**
	 * 
	 * 读取日历的个数
	 * 
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	protected int readCalendarCount(File file) throws IOException {
		// Counts lines beginning END:VEVENT, one per calendar event.
		return findAndCount(file, "END:VEVENT", "readCalendarCount");
	}
	
	
	/**
	 * 读取短信的个数
	 * 
	 * @param file
	 * @return
	 * @throws IOException
	 */
	protected int readSmsCount(File file) throws IOException {
		// Counts lines beginning BEGIN:VMSG, one per message; a file with three such lines yields
		// 3.
		return findAndCount(file, "BEGIN:VMSG", "readSmsCount");
	}
	
	
	/**
	 * 查找某一类标志， 出现一个即加1
	 * 
	 * 
	 * @param file
	 * @param strTag
	 * @param tag
	 * @return
	 * @throws IOException
	 */
	protected int findAndCount(File file, String strTag, String tag)
			throws IOException {
		FileReader r = null;
		BufferedReader br = null;
		int count = 0;
		try {
			r = new FileReader(file);
			br = new BufferedReader(r);

			String line = null;
			// Only a line that starts with the marker is counted, so an indented marker or one in
			// mid-line is missed. Read errors propagate to the caller.
			while ((line = br.readLine()) != null) {
				if (isCancel()) {
					// a cancelled scan reports no records
					count = 0;
					break;
				}
				if (line.startsWith(strTag)) {
					count++;
				}
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					LogUtil.d(TAG, tag + ":" + file, e);
				}
			}
			if (r != null) {
				try {
					r.close();
				} catch (IOException e) {
					LogUtil.d(TAG, tag + ":" + file, e);
				}
			}
		}
		return count;
	}
}
