/*
 * Builds a read-only preview of one backup on storage, which may be a .bk file with a JSON header,
 * a .zip archive, or a folder with one subfolder per module, and reports its size, backup time,
 * module types and per-module counts. The constructor picks the format by extension and fills the
 * matching state: mJsonObj and mSize for .bk, or fileSize, mXmlInfo and possibly backupTime and
 * mBackDate for .zip. getBackupModules(Context) branches on the same flags and caches its list.
 * For a zip without XML, it probes for an inner application.zip, extracts it and counts its apk
 * entries, and getTypeCount later reads that count.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXml;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupXmlParser;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackupFilePreview {
	private static final String CLASS_TAG = "BackupRestore/BackupFilePreview";
	/**
	 * The check is ++lineCount < 10, so getHeaderInfoObj joins at most 9 lines before giving up on
	 * the header.
	 */
	private static final int TRY_READ_LINE_COUNT = 10;
	private File mFolderName = null;
	private long mSize = 0;

	/**
	 * Stays null until the first getBackupModules(Context) call, which then fills it once for this
	 * instance.
	 */
	private List<Integer> mModuleTypeList = null;
	/**
	 * Written only through setItemCount; a type never set reads back as 0 from getItemCount.
	 */
	private Map<Integer, Integer> mNumberMap = new HashMap<Integer, Integer>();
	private boolean mIsJson = false;

	/**
	 * Non-null only for a zip whose embedded XML entry was found and parsed; most zip-specific
	 * getters depend on it.
	 */
	private BackupXmlInfo mXmlInfo = null;
	private boolean mIsZip = false;

	/**
	 * Set during getBackupModules(Context) when a zip has no parsed XML but contains
	 * application.zip, so getTypeCount's apk count is only meaningful after that call.
	 */
	private boolean mIsPcSyncZip = false;
	private int mPcSyncZipAppCount = 0;

	private Context mContext = null;
	/**
	 * Filled by formatDisplayTime; while non-null, getBackupTime re-formats from it on every call
	 * instead of returning the cached string.
	 */
	private Date mBackDate = null;

	public BackupFilePreview(Context context, File file) {
		super();
		if (file != null) {
			mNumberMap.clear();
			mContext = context;
			mFolderName = file;
			MyLogger.logD(CLASS_TAG, "new BackupFilePreview: file is " + mFolderName.getAbsolutePath());

			String ext = FileUtils.getExt(file);
			// If no JSON header can be read, the constructor returns here and mSize stays 0, so a
			// broken .bk previews as empty.
			if (ext != null && ext.equalsIgnoreCase("bk")) {
				mIsJson = true;
				mJsonObj = getHeaderInfoObj(file);
				if (mJsonObj == null)
					return;
				mSize = FileUtils.computeAllFileSizeInFolder(mFolderName);

				// The companion folder is the sibling named after the file without its extension;
				// for /backup/abc.bk this is /backup/abc, and its size is added when it exists.
				String appFileNName = getAppFolderName(file);
				File appFile = new File(appFileNName);
				if (appFile.exists()) {
					mSize += FileUtils.computeAllFileSizeInFolder(appFile);
				}
			}

			// The extension is read again, but the bk and zip cases cannot both match, so at most
			// one branch runs.
			String zipExt = FileUtils.getExt(file);
			if (zipExt != null && zipExt.equalsIgnoreCase("zip")) {
				mIsZip = true;
				extractValues(file);
			}

		} else {
			MyLogger.logE(CLASS_TAG, "constractor error! file is null");
		}
	}

	private String getAppFolderName(File file) {
		String parentpath = file.getParent();
		return new StringBuilder(parentpath).append("/")
				.append(FileUtils.getNameWithoutExt(file.getName())).toString();
	}

	private String backupTime;
	private long fileSize;

	JSONObject mJsonObj;

	/**
	 * A missing key or a value that cannot be read as a string is logged and yields null, which
	 * callers treat the same as an empty value.
	 */
	private String jsonObjGetString(JSONObject jObj, String key) {
		String temp = null;
		try {
			temp = jObj.getString(key);
		} catch (JSONException e) {
			LogUtil.w(e);
		}
		return temp;
	}

	private JSONObject getHeaderInfoObj(File file) {
		JSONObject jObj = null;
		BufferedReader reader = null;
		try {
			FileInputStream in = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line = null;
			int lineCount = 0;
			while ((line = reader.readLine()) != null) {
				if (++lineCount < TRY_READ_LINE_COUNT) {
					sb.append(line);
					try {
						String jsonStr = sb.toString();
						// Lines are joined without newlines, and the parse is retried after each
						// one; an object that is still open throws JSONException, so the loop
						// reads on until the object closes. A non-object value fails the cast, is
						// logged, and the loop continues.
						Object obj = new JSONTokener(jsonStr).nextValue();
						if (obj != null) {
							jObj = (JSONObject) obj;
							break;
						} else {
							MyLogger.logW(CLASS_TAG, "BackupFilePreview->getHeaderInfoObj peek value is null !!!!");
						}
					} catch (JSONException e) {
						// Only when it is a part of the json file will exception throw
					} catch (Exception e) {
						MyLogger.logE(CLASS_TAG, e.getMessage());
					}
				} else {
					break;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogUtil.w(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LogUtil.w(e);
				}
			}
		}

		// Null when the file is missing, reading fails, or no complete object appears within the
		// allowed lines.
		return jObj;
	}

	private boolean isStringNullOrEmpty(String str) {
		return str == null || str.equalsIgnoreCase("");
	}

	public File getFile() {
		return mFolderName;
	}

	public String getFileName() {
		return mFolderName.getName();
	}

	/**
	 * The first call derives the time and caches it in backupTime. A 14-digit name parsed as
	 * yyyyMMddHHmmss wins, and otherwise the last-modified time is used. Later calls re-format
	 * from mBackDate when it is set, so isStandardFormat still applies; if not, they return the
	 * cached string unchanged, including one given to setBackupTime.
	 */
	public String getBackupTime(boolean isStandardFormat) {
		if (backupTime == null) {
			Long longTime = null;
			boolean isParsed = false;

			// file name should be like 20140101120000
			if (mFolderName != null) {
				String fName = mFolderName.getName();
				// A name such as 20140101120000 passes both the digits-only check and the
				// length-14 check; a name such as 2014 or backup_1 falls through to lastModified.
				if (!StringUtil.isEmpty(fName) && fName.matches("[0-9]+")
						&& fName.length() == 14) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					try {
						Date backDate = sdf.parse(fName);
						if (backDate != null) {
							longTime = backDate.getTime();
							isParsed = true;
						}

					} catch (ParseException e) {
					}
				}
			}

			if (!isParsed && mFolderName != null) {
				// File.lastModified returns 0 for a missing file, so such a backup shows the epoch
				// date rather than nothing.
				longTime = mFolderName.lastModified();
			}

			StringBuilder sb = new StringBuilder();
			Date date = longTime == null ? null : new Date(longTime);
			if (date != null) {
				sb.append(DateFormat.getDateFormat(mContext).format(date));
				sb.append(" ");
				// In standard format, the time is always 24-hour HH:mm; otherwise the device's own
				// time format is used.
				if (isStandardFormat) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					sb.append(sdf.format(date));
				} else {
					sb.append(DateFormat.getTimeFormat(mContext).format(date));
				}
				backupTime = sb.toString();
			}

		} else if (mBackDate != null) {
			java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext);
			StringBuilder sb = new StringBuilder();
			sb.append(dateFormat.format(mBackDate));
			sb.append(" ");
			if (isStandardFormat) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
				sb.append(sdf.format(mBackDate));
			} else {
				sb.append(DateFormat.getTimeFormat(mContext).format(mBackDate));
			}
			backupTime = sb.toString();
		}
		return backupTime;
	}

	/**
	 * Uses the same name-or-lastModified rule as getBackupTime but caches nothing. When backupTime
	 * is already set and mBackDate is null, as after a plain setBackupTime, the result is 0.
	 */
	public long getBackupTimeMS() {
		long result = 0;
		if (backupTime == null) {
			boolean isParsed = false;
			// file name should be like 20140101120000
			if (mFolderName != null) {
				String fName = mFolderName.getName();
				if (!StringUtil.isEmpty(fName) && fName.matches("[0-9]+")
						&& fName.length() == 14) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					try {
						Date backDate = sdf.parse(fName);
						if (backDate != null) {
							result = backDate.getTime();
							isParsed = true;
						}

					} catch (ParseException e) {
					}
				}
			}

			if (!isParsed && mFolderName != null) {
				Long longTime = mFolderName.lastModified();
				if (longTime != null) {
					result = longTime;
				}
			}
			
		} else if (mBackDate != null) {
			result = mBackDate.getTime();
		}
		return result;
	}
	
	/**
	 * Once a non-null string is set, getBackupTime stops deriving the time from the name or
	 * modification date.
	 */
	public void setBackupTime(String time) {
		backupTime = time;
	}
	
	public long getFileSize() {
		// A zip reports the archive's byte length; a .bk reports mSize; a plain folder was never
		// sized, so it reports 0.
		return mIsZip ? fileSize : mSize;
	}

	public List<Integer> getBackupModules(Context context) {
		if (mModuleTypeList == null) {
			mModuleTypeList = peekBackupModules(context);
		}
		return mModuleTypeList;
	}

	// module types: 1 contact, 8 calendar, 16 app, 32 picture, 64 message,
	// 128 music, 256 notebook, 512 call log
	private List<Integer> peekBackupModules(Context context) {
		File[] files = mFolderName.listFiles();
		List<Integer> l = new ArrayList<Integer>();
		Map<String, Boolean> m = new HashMap<String, Boolean>();

		// A key counts when its value is any non-empty string, so "0" still adds the module. The
		// order here is contact, call log, sms, app, calendar.
		if (mIsJson) {
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "contact_size"))) {
				l.add(1);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "calllog_size"))) {
				l.add(512);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "sms_size"))) {
				l.add(64);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "app_size"))) {
				l.add(16);
			}
			if (!isStringNullOrEmpty(jsonObjGetString(mJsonObj, "calendar_size"))) {
				l.add(8);
			}

			return l;
		}

		if (mIsZip) {
			if (mXmlInfo != null) {
				if (mXmlInfo.getContactNum() > 0)
					l.add(1);
				// Sms and mms share module 64, so either kind alone adds it once.
				if (mXmlInfo.getSmsNum() > 0 || mXmlInfo.getMmsNum() > 0)
					l.add(64);
				if (mXmlInfo.getAppNum() > 0)
					l.add(16);
				if (mXmlInfo.getCalendarNum() > 0)
					l.add(8);
				if (mXmlInfo.getPictureNum() > 0)
					l.add(32);
				if (mXmlInfo.getMusicNum() > 0)
					l.add(128);
				if (mXmlInfo.getNoteBookNum() > 0)
					l.add(256);
				
			} else {	
				// backup contains an application zip
				ArrayList<String> flist = new ArrayList<String>();
				try{
					// Lists entries named application.zip; an IOException leaves the empty list,
					// and the archive is then not treated as a pc-sync zip.
					flist = (ArrayList<String>) BackupZip.GetFileList(mFolderName.getAbsolutePath(), true, true, "application.zip");
					
				}catch(IOException e)
				{
				}
				if(flist!=null && flist.size()>0)
				{
					mIsPcSyncZip = true;
				}
				
				if(mIsPcSyncZip)
				{
					//remove old
					SDCardUtils.deletePcSyncZipFolder(mContext);
					unzipPcSyncFirstFolder();
					
					//get app.zip apk count
					ArrayList<String> flist1 = new ArrayList<String>();
					try{
						flist1 = (ArrayList<String>) BackupZip.GetFileList(SDCardUtils.getPcSyncApplicationZipPath(mContext), true, true, ".*\\.apk");	
					}catch(IOException e)
					{
					}
					mPcSyncZipAppCount = 0;
					// Only names ending in .apk, compared case-insensitively, are counted, and
					// module 16 is added only when that count is above zero.
					if(flist1!=null && flist1.size()>0)
					{
						for(String temStr:flist1)
						{
							String ext = FileUtils.getExt(temStr);
							if (ext != null && ext.equalsIgnoreCase("apk"))
							{
								mPcSyncZipAppCount++;
							}
						}
						LogUtil.d("back1", "count "+mPcSyncZipAppCount);
						if(mPcSyncZipAppCount!=0)
						{
							// if has app file then add a app item
							l.add(16);
							LogUtil.d("back1", "ModuleType.TYPE_APP ");
						}
					}
				}
			}
			return l;
		}

		// Only non-empty subdirectories count, and names are matched case-insensitively. The App
		// folder is ignored when AppFeatrue.isCmcc() is true. The map removes duplicates such as
		// Sms and sms.
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() && (!FileUtils.isEmptyFolder(file))) {
					String fName = file.getName();
					MyLogger.logD(CLASS_TAG, "parseItemTypes: file finded = "
							+ fName);
					if (fName.equalsIgnoreCase("Contact")) {
						m.put("Contact", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);
					} else if (fName.equalsIgnoreCase("Picture")) {
						m.put("Picture", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (fName.equalsIgnoreCase("Calendar")) {
						m.put("Calendar",
								true);
					} else if (fName.equalsIgnoreCase("Music")) {
						m.put("Music", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (fName.equalsIgnoreCase("Notebook")) {
						m.put("Notebook", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (fName.equalsIgnoreCase("Mms")) {
						m.put("Mms", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (fName.equalsIgnoreCase("Sms")) {
						m.put("Sms", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (fName.equalsIgnoreCase("Calllog")) {
						m.put("Calllog", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);

					} else if (!AppFeatrue.isCmcc()
							&& fName.equalsIgnoreCase("App")) {
						m.put("App", true);
						MyLogger.logD(CLASS_TAG, "list add:Module" + fName);
					}
				}
			}
		}

		// The result order is fixed (contact, sms/mms, picture, calendar, music, notebook, call
		// log, app), whatever order listFiles returned.
		if (m.containsKey("Contact")) {
			l.add(1);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleContact");
		}

		if (m.containsKey("Sms")
				&& !l.contains(64)) {
			l.add(64);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleSms");
		}

		// The contains check keeps 64 single: with both Sms and Mms folders present, the list gets
		// one 64, not two.
		if (m.containsKey("Mms")
				&& !l.contains(64)) {
			l.add(64);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleMms");
		}

		if (m.containsKey("Picture")) {
			l.add(32);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModulePicture");
		}

		if (m.containsKey("Calendar")) {
			l.add(8);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleCalendar");
		}

		if (m.containsKey("Music")) {
			l.add(128);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleMusic");
		}

		if (m.containsKey("Notebook")) {
			l.add(256);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleNotebook");
		}
		
		if (m.containsKey("Calllog")) {
			l.add(512);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleCalllog");
		}

		if (m.containsKey("App")) {
			l.add(16);
			MyLogger.logD(CLASS_TAG,
					"parseItemTypes:ModuleApp");
		}

		return l;
	}

	public int getItemCount(int type) {
		Integer count = mNumberMap.get(type);
		if (count == null) {
			count = 0;
		}
		LogUtil.v("BackupRestore/BackupFilePreview", "getItemCount: type = " + type + ",count = " + count);
		return count;
	}

	public void setItemCount(int type, int count) {
		LogUtil.v("BackupRestore/BackupFilePreview", "setItemCount: type = " + type + ",count = " + count);
		mNumberMap.put(type, count);
	}

	private void extractValues(File file) {
		// The zip's length goes to fileSize, which getFileSize returns for a zip.
		setFileSize(getSizeFromFile(file));
		// The display time comes from the XML only when the XML parsed and its date string parses;
		// otherwise getBackupTime later falls back to the file name or modification time.
		getXmlInfo(file);
		if (mXmlInfo != null) {
			Date fileBackupTime = getFileBackupTime(mXmlInfo);
			if (fileBackupTime != null) {
				setBackupTime(formatDisplayTime(fileBackupTime));
			}
		}
	}

	private void getXmlInfo(File file) {
		// A null string, meaning no XML entry was read, leaves mXmlInfo null.
		String xmlString = BackupZip.readFile(file.getAbsolutePath(),
				BackupXml.BACKXMLNAME);
		if (xmlString != null) {
			mXmlInfo = BackupXmlParser.parse(xmlString);
		}
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getSizeFromFile(File file) {
		if (file != null)
			return file.length();
		return 0;
	}

	/**
	 * Expects yyyyMMddHHmmss; a parse failure is logged and gives null, so no time is set from the
	 * XML.
	 */
	private Date getFileBackupTime(BackupXmlInfo xmlInfo) {
		Date date = null;
		String dateString = xmlInfo.getBackupDateString();
		if (dateString != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				date = sdf.parse(dateString);
			} catch (ParseException e) {
				LogUtil.w(e);
			}
		}
		return date;
	}

	private String formatDisplayTime(Date date) {
		StringBuilder sb = new StringBuilder();
		if (date != null) {
			sb.append(DateFormat.getDateFormat(mContext).format(date));
			sb.append(" ");
			sb.append(DateFormat.getTimeFormat(mContext).format(date));
			// A copy is stored so that getBackupTime and getBackupTimeMS can re-derive the time
			// from the Date itself.
			mBackDate = (Date) date.clone();
		}
		return sb.toString();
	}

	/**
	 * Returns the zip modules as a bitmask with the same values as the list, for example 3
	 * contacts and 2 mms give 0x1 | 0x40 = 65. mXmlInfo is read without a null check, so call this
	 * only for a zip whose XML parsed.
	 */
	public int getBackupModules() {
		return peekBackupModules();
	}

	private int peekBackupModules() {
		int mask = 0;
		if (mXmlInfo.getContactNum() > 0)
			mask |= 0x1;
		if (mXmlInfo.getSmsNum() > 0 || mXmlInfo.getMmsNum() > 0)
			mask |= 0x40;
		if (mXmlInfo.getAppNum() > 0)
			mask |= 0x10;
		if (mXmlInfo.getCalendarNum() > 0)
			mask |= 0x8;
		if (mXmlInfo.getPictureNum() > 0)
			mask |= 0x20;
		if (mXmlInfo.getMusicNum() > 0)
			mask |= 0x80;
		if (mXmlInfo.getNoteBookNum() > 0)
			mask |= 0x100;
		return mask;
	}

	/**
	 * With XML, each module value maps to its count, 64 is sms plus mms, and any other value gives
	 * 0. Without XML, a pc-sync zip returns its apk count whatever the type.
	 */
	public int getTypeCount(int type) {
		if(mXmlInfo!=null)
		{
			if (type == 1) {
				return mXmlInfo.getContactNum();
			} else if (type == 8) {
				return mXmlInfo.getCalendarNum();
			} else if (type == 16) {
				return mXmlInfo.getAppNum();
			} else if (type == 32) {
				return mXmlInfo.getPictureNum();
			} else if (type == 64) {
				return mXmlInfo.getSmsNum() + mXmlInfo.getMmsNum();
			} else if (type == 128) {
				return mXmlInfo.getMusicNum();
			} else if (type == 256) {
				return mXmlInfo.getNoteBookNum();
			}
		}
		else
		{
			LogUtil.d("back1", "getTypeCount ");
			if(mIsPcSyncZip)
			{
				int tempAppCount = mPcSyncZipAppCount;
				
				LogUtil.d("back1", "getTypeCount "+tempAppCount);
				return tempAppCount;
			}
		}
		return 0;
	}
	
	/**
	 * Reads counts from the .bk header for modules 1, 8, 16, 64 and 512, and any other type gives
	 * 0. A non-numeric value makes Integer.parseInt throw NumberFormatException.
	 */
	public int getJsonTypeCount(int type) {
		String str = null;

		if (mJsonObj != null) {
			if (type == 1) {
				str = jsonObjGetString(mJsonObj, "contact_size");
			} else if (type == 8) {
				str = jsonObjGetString(mJsonObj, "calendar_size");
			} else if (type == 16) {
				str = jsonObjGetString(mJsonObj, "app_size");
			} else if (type == 64) {
				str = jsonObjGetString(mJsonObj, "sms_size");
			}else if (type == 512) {
				str = jsonObjGetString(mJsonObj, "calllog_size");
			}
		}

		if (str == null || str.equals("")) {
			return 0;
		} else {
			return Integer.parseInt(str);
		}
	}	

	/**
	 * Extracts only application.zip into the pc-sync folder; failures are logged and swallowed, so
	 * the apk count that follows sees whatever was extracted.
	 */
	private void unzipPcSyncFirstFolder(){
		String path = SDCardUtils.getPcSyncApplicationZipPath(mContext);		
		try {
			BackupZip.unZipFile(mFolderName.getAbsolutePath(),"application.zip", path);
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}	
}
