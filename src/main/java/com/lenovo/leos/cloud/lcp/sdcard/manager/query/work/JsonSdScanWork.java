/*
 * Finds JSON-format backup files with the .bk extension and turns each into a summary of
 * per-category counts. getAllBackupDirs gathers candidate files, either from the caller's scan
 * paths or from four default locations on internal and external storage. doWork then reads each
 * file's leading header object to fill a JsonBackupInfo. The inherited isCancel check runs between
 * folders and between files, so a cancelled scan stops early and drops the current folder's
 * partial results.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.SDCardUtils;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.JsonBackupInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 扫描json格式备份文件
 */
public class JsonSdScanWork extends AbsSdCardScanWork{
	/**
	 * Header search limit: the loop needs count < 10, so at most nine lines are joined and tried
	 * before it gives up.
	 */
	private final static int TRY_READ_LINE_COUNT = 10;
	private final static String BACKUP_FILE_NAME = "backup";
	
	/**
	 * Directories supplied by the caller; when this is null or empty, the default storage
	 * locations are scanned instead.
	 */
	private List<String> scanPathList;
	
	public JsonSdScanWork(List<String> scanPathList){
		this.scanPathList = scanPathList;
	}

	@Override
	protected BackupInfo doWork(File file) {
		// Null here means no header object could be parsed from the first lines, so the file
		// yields no BackupInfo.
		JSONObject jsonobj = getHeaderInfoObj(file);
		if (jsonobj != null) {
			JsonBackupInfo jsonBackupInfo = new JsonBackupInfo();
			jsonBackupInfo.setFile(file);
			jsonBackupInfo.setName(getTitleName(file));
			// optInt yields 0 when a key is absent or not numeric, so a header that lacks a
			// category reports zero for it.
			jsonBackupInfo.setApp(jsonobj.optInt("app_size"));
			// The calendar count is copied only when the device supports calendars; otherwise it
			// is left unset.
			if (AppFeatrue.initSupportCalendar(getContext())) {
				jsonBackupInfo.setCalendar(jsonobj.optInt("calendar_size"));
			}
			jsonBackupInfo.setSms(jsonobj.optInt("sms_size"));
			jsonBackupInfo.setContact(jsonobj.optInt("contact_size"));
			jsonBackupInfo.setCall(jsonobj.optInt("calllog_size"));
			return jsonBackupInfo;
		}
		return null;
	}
	
private JSONObject getHeaderInfoObj(File file){
		
		JSONObject headerInfo = null;
		FileReader isReader = null;
		BufferedReader bReader = null;
		try {
			isReader = new FileReader(file);
			bReader = new BufferedReader(isReader);
			StringBuilder timeTemp = new StringBuilder();
			String line = null;
			int count = 0;
			while ((line = bReader.readLine())!= null) {
				count++;
				if (count<TRY_READ_LINE_COUNT) {
					timeTemp.append(line);
					String string = timeTemp.toString();
					try {
						// Parsing an incomplete object throws, and a value that is not an object
						// fails the cast. Both cases land in the inner catch, are logged, and the
						// next line is tried.
						Object peekValue = new JSONTokener(string).nextValue();
						if (peekValue!=null) {
							headerInfo = (JSONObject) peekValue;
							break;
						} else {
							LogUtil.e("AbsSdCardScanWork", "JsonSdScanWork->getHeaderInfoObj peek value is null !!!!");
						}
					} catch (Exception e) {
						MyLogger.logE("AbsSdCardScanWork",e.getMessage());
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			// A failure to open or read the file is logged, and null is returned.
			LogUtil.e("AbsSdCardScanWork", "JsonSdScanWork->getHeaderInfoObj peek value is null !!!!",e);
		} finally {
			if (bReader!= null) {
				try {
					bReader.close();
				} catch (IOException e) {
				}
			}
			
			if (isReader!= null) {
				try {
					isReader.close();
				} catch (IOException e) {
				}
			}
		}
		return headerInfo;
		
	}

	@Override
	public File[] getAllBackupDirs() {
		List<File> retList = new ArrayList<File>();
		if (scanPathList != null && !scanPathList.isEmpty()){
			scanPathFile(retList);
		} else {
			scanDefFile(retList);
		}
		return retList.toArray(new File[retList.size()]);
	}
	
	private void scanPathFile(List<File> retList){
		for (String path : scanPathList){
			if (isCancel())
				return;
			List<File> fileList = filterJsonFileWithPath(path);
			if (fileList!= null) {
				retList.addAll(fileList);
			}
		}
	}
	
	private void scanDefFile(List<File> retList){
		String internelPath = SDCardUtils.getInternelCardPath(getContext());
		String externelPath = SDCardUtils.getExternelCardPath(getContext());
		
		// Folders are tried in a fixed order: BackupAndRestore/backup on internal storage, then on
		// external storage, then backup directly under internal storage, then under external
		// storage. A missing storage root is skipped.
		if (internelPath!=null && !isCancel()) {
			List<File> fileList = filterJsonFileWithPath(internelPath+File.separator+"BackupAndRestore"+File.separator
					+BACKUP_FILE_NAME);
			if (fileList!= null) {
				retList.addAll(fileList);
			}
		}
		
		if (externelPath!=null && !isCancel()) {
			List<File> fileList = filterJsonFileWithPath(externelPath+File.separator+"BackupAndRestore"+File.separator
					+BACKUP_FILE_NAME);
			if (fileList!= null) {
				retList.addAll(fileList);
			}
		}
		if (internelPath!=null && !isCancel()) {
			List<File> fileList = filterJsonFileWithPath(internelPath+File.separator+BACKUP_FILE_NAME);
			if (fileList!= null) {
				retList.addAll(fileList);
			}
		}
		
		if (externelPath!=null && !isCancel()) {
			List<File> fileList = filterJsonFileWithPath(externelPath+File.separator+BACKUP_FILE_NAME);
			if (fileList!= null) {
				retList.addAll(fileList);
			}
		}
	}
	
	private List<File> filterJsonFileWithPath(String path){
		File file = new File(path);
		if (!file.exists())
			return null;
		File[] files = file.listFiles();
		if (files == null || files.length==0) {
			return null;
		}
		List<File> retFileList = new ArrayList<File>();
		for (File jsonFile : files) {
			if (isCancel())
				break;
			if (!FileUtils.isEmptyFolder(jsonFile)) {
				String ext = FileUtils.getExt(jsonFile);
				// Entries under 16 bytes are skipped before the extension test. The bk match
				// ignores case, so X.BK is kept.
				if (jsonFile.length()<16) {
					continue;
				}
				if(ext!= null && ext.equalsIgnoreCase("bk")) {
					retFileList.add(jsonFile);
				}
			}
		}
		// A cancel during the loop drops this folder's partial list by returning null.
		if (isCancel()) {
			return null;
		}
		return retFileList;
	}

}
