/*
 * Static helpers for backup and restore: creating, sizing, listing and deleting files and folders;
 * reading cursor columns and JSON fields so that bad input gives null instead of an exception;
 * reading app label, icon and version either from an installed package or from an APK file on
 * disk; and writing restored contacts through ContentProviderOperation batches. The only shared
 * state is the static ops list. restoreContact2phone adds each contact's operations to it and
 * applies the batch once it would pass the limit. restoreLessContact2Phone must then be called to
 * apply whatever is left. restoreSingleContact2phone builds and applies its own separate list.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IUnpackable;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.app.CommonAppInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.contact.property.Contact;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileUtils {
	public static final String CLASS_TAG = "BackupRestore/" + "FileUtils";

	/**
	 * Size limit for the shared batch. A flush happens only when the pending operations plus the
	 * next contact's data rows would go over 200.
	 */
	private static final int MAX_OP_IN_ONE_BATCH = 200;

	/**
	 * Pending contact inserts shared by every call to restoreContact2phone until a flush applies
	 * and clears them. Each contact adds one raw-contact insert followed by its data-row inserts,
	 * so the back-reference indices stay valid only inside one batch.
	 */
	private static List<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

	/**
	 * 取预览文件size
	 */
	public static String getDisplaySize(long size, Context context) {
		
		// Integer division truncates, so 1023 bytes gives 0 KB and 1536000 bytes gives 1500 KB.
		// 1500/1024.0 is 1.4648…, which rounds up to 1.47, giving "1.47MB". A negative size such
		// as -500 also gives 0 KB but fails size >= 0, so it ends as "0KB".
		long kbSize = bytes2KB(size);
		String finalStr = null;
		if (kbSize == 0L && size >= 0) {
			finalStr = "Less 1K";
		} else if (kbSize >= 1024L) {
			double mbSize = round(kbSize / 1024.0, 2,
					BigDecimal.ROUND_UP);
			finalStr = (new StringBuilder(new Double(mbSize).toString())
					.append("MB")).toString();
		} else {
			finalStr = (new StringBuilder(new Long(kbSize).toString())
					.append("KB")).toString();
		}
		return finalStr;
	}

	public static File createFile(String path) {
		File newFile = new File(path);
		// Returns null when the path already exists as well as when creation fails, because
		// createFileorFolder reports an existing path as false.
		boolean createOk = FileUtils.createFileorFolder(newFile);
		if (!createOk) {
			newFile = null;
		}
		return newFile;
	}
	public static boolean isMtkOldSmsData(String inPath){
		MyLogger.logD(CLASS_TAG, "isMtkOldSmsData() path:" + inPath);
		
		ArrayList<String> smsFileDirs = null;
		ArrayList<String> msgFileDirs = new ArrayList<String>();
		byte[] content = null;
		try {
			// Both lookups use patterns inside the archive at inPath. If the first lookup throws,
			// msgFileDirs keeps its empty starting list and content stays null, so the method
			// returns true.
			smsFileDirs = (ArrayList<String>) BackupZip.GetFileList(inPath, true, true, "sms/sms[0-9]+");
			msgFileDirs = (ArrayList<String>) BackupZip.GetFileList(inPath, true, true, "sms/msg_box.xml");
			if(smsFileDirs.size()>0){
				String Path = smsFileDirs.get(0);
				content = BackupZip.readFileContent(inPath, Path);
			}
		} catch (IOException e) {
			MyLogger.logD(CLASS_TAG, "isMtkOldSmsData() IOException");
		}
		boolean isOldDataFlag = false;
		if(content!=null){
		   // Only the first byte of the first matching sms entry is tested. A value of 1, 3, 5 or
		   // 7 sets the flag.
		   byte sms_simName =	content[0];
		   MyLogger.logD(CLASS_TAG,"content"+ content[0]);
		   if(sms_simName ==  1 || sms_simName== 3 || sms_simName== 5 || sms_simName== 7){
			   isOldDataFlag = true;
		   }
		}
		
		// True only when the flag is unset and no msg_box.xml entry exists. Either sign alone
		// makes the method return false.
		if(!isOldDataFlag && msgFileDirs.isEmpty()){
			MyLogger.logD(CLASS_TAG, "mtk sms data "); 
			return true;
		}else{
			MyLogger.logD(CLASS_TAG,"the haixin sms data "); 
			return false;
		}
	}
	private FileUtils() {

	}

	/**
	 * 先创建父目录，再创建文件或文件夹。
	 * 
	 * @param file
	 * @return 创建成功返回true；已存在或创建失败返回false，file为null时返回true。
	 */
	public static boolean createFileorFolder(File file) {
		boolean createSuccess = true;
		if (file != null) {
			File parentFile = file.getParentFile();
			if (parentFile != null && (!parentFile.exists())) {
				// The mkdirs result is ignored. If the parent could not be made, createNewFile
				// below throws IOException and the method returns false.
				parentFile.mkdirs();
			}
			try {
				// A path that is not an existing directory is created as a file; an existing file
				// or directory yields false. createFile therefore returns null for any existing
				// path.
				if (!file.isDirectory()) {
					createSuccess = file.createNewFile();
				} else {
					createSuccess = file.mkdirs();
				}
			} catch (IOException e) {
				LogUtil.d(CLASS_TAG, "createFile() failed !cause:"+ e.getMessage());
				LogUtil.w(e);
				createSuccess = false;
			}
		}
		return createSuccess;
	}

	public static String getNameWithoutExt(String name) {

		// Only the last dot counts: "a.b.txt" gives "a.b", ".nomedia" gives "", and a name with no
		// dot comes back unchanged.
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex != -1) {
			return name.substring(0, dotIndex);
		} else {
			return name;
		}
	}

	public static long bytes2MB(long size) {
		// Both steps truncate, so 2,000,000 bytes gives 1953 KB and then 1 MB.
		return bytes2KB(size) / 1024L;
	}

	public static long bytes2KB(long size) {
		return size / 1024L;
	}

	public static String getExt(File file) {
		if (file == null) {
			return null;
		}
		// Uses only the file name, so dots in parent directory names cannot affect the result.
		return getExt(file.getName());
	}

	public static String getExt(String path) {
		if (path == null) {
			return null;
		}
		String ext = null;
		int dot = path.lastIndexOf('.');
		if ((dot != -1)) {
			// Everything after the last dot: "x.tar.gz" gives "gz", and "x." gives an empty string
			// rather than null.
			ext = path.substring(dot + 1, path.length());
		}
		return ext;
	}

	public static double round(double data, int scale, int mod) {
		// BigDecimal(double) keeps the exact binary value. With ROUND_UP any nonzero digit past
		// the scale pushes the value away from zero: 1.4601 at scale 2 becomes 1.47.
		BigDecimal bd = new BigDecimal(data);
		bd = bd.setScale(scale, mod);
		return bd.doubleValue();
	}

	/**
	 * 查找文件夹下面的所有文件大小 非递归 ， 如果有子文件夹的话 递归
	 * 
	 * @param folder
	 *            给定的文件夹
	 * @return 返回该文件夹下面所有文件的总size
	 */
	public static long computeAllFileSizeInFolder(File folder) {
		long include = 0L;
		if (folder != null) {
			if (folder.isFile()) {
				// Passing a plain file returns its own length. Entries that are neither files nor
				// directories add nothing, and an unreadable directory (listFiles null) counts as
				// 0.
				include = folder.length();
			} else if (folder.isDirectory()) {
				File[] files = folder.listFiles();
				if (files != null) {
					for (File file : files) {
						if (file != null) {
							if (file.isDirectory()) {
								include += computeAllFileSizeInFolder(file);
							} else if (file.isFile()) {
								include += file.length();
							}
						}

					}
				}
			}
		}
		return include;
	}

	public static boolean isEmptyFolder(File folder){
		if (folder != null) {
			if (folder.exists()) {
				// Any existing file counts as content, even one of zero length. A directory
				// holding only empty subdirectories counts as empty. Null, missing paths and
				// unreadable directories all return true.
				if (folder.isFile()) {
					return false;
				} else {
					File[] files = folder.listFiles();
					if (files != null) {
						for (File file : files) {
							if (!isEmptyFolder(file)) {
								return false;
							}
						}
						return true;
					} else {
						return true;
					}
				}
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	/**
	 * 如果是文件，delete，如果是folder的话，遍历里面所有文件，delete
	 * @param file
	 * @return 删除成功
	 */
	public static boolean deleteFileOrFolder(File file) {
		
		boolean deleteSuccess = true;
		if (file == null) {
			return true;
		}
		if (!file.exists()) {
			return true;
		} else {
			if (file.isFile()) {
				boolean deleteResult = file.delete();
				return deleteResult;
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					// Deletion goes on through the remaining children after a failure. The flag
					// only records that something failed, and the directory itself is still tried
					// last.
					for (File file2 : files) {
						boolean deleteResult = deleteFileOrFolder(file2);
						if (!deleteResult) {
							deleteSuccess = false;
						}
					}
				}
				// A directory can be removed only after its children are gone, which is why the
				// recursion comes first. If any child failed, this delete fails too.
				boolean deleteResult = file.delete();
				if (!deleteResult) {
					deleteSuccess = false;
				}
				return deleteSuccess;
			} else {
				return deleteSuccess;
			}
		}

	}

	public static List<File> getAllApkFileInFolder(File folder) {
		return getAllFileInFolder(folder, "apk");
	}

	/**
	 * 暂时是只写了可以获取某个文件夹下面所有指定拓展名的文件的功能 可以根据自己的需求进行扩充
	 */
	public static List<File> getAllFileInFolder(File folder, String ext) {
		// Returns null for a null, missing or non-directory path, and an empty list for an empty
		// folder. Only direct children are checked; no recursion.
		if (folder == null) {
			return null;
		}
		if (folder.exists()) {
			if (folder.isFile()) {
				return null;
			} else {
				List<File> apks = new ArrayList<File>();
				File[] files = folder.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file != null) {
							// Every entry of zero length is deleted here, whatever its extension,
							// so calling this function changes the folder. Matching on the
							// extension ignores case, so "APK" matches "apk".
							if (file.length() > 0) {
								String extStr = FileUtils.getExt(file);
								if (extStr != null// 扩展名不为空
										&& extStr.equalsIgnoreCase(ext)) {// 为指定扩展名
									apks.add(file);
								}
							} else {// 删除长度为0的file
								file.delete();
							}
						}

					}
				}
				return apks;
			}
		} else {
			return null;
		}
	}

	public static LocalAppInfo getUninstallApkInfo(Context context,
			String filePath) {
		LocalAppInfo appInfo = null;
		File file = new File(filePath);
		if (!file.exists()) {
			return null;
		}
		appInfo = new LocalAppInfo(context, file);

		return appInfo;
	}

	public static int getResultEntityTypeFromResultEntity(BackupEngine.BackupResultType entity) {
		// Success maps to 0, EmptyData to -2 and PartSuccess to -3. Every other value, including
		// null, maps to -1.
		return (BackupEngine.BackupResultType.Success == entity) ? 0
				: ((BackupEngine.BackupResultType.EmptyData == entity) ? -2
						: ((BackupEngine.BackupResultType.PartSuccess == entity) ? -3 : -1));
	}

	public static int getDirFileCount(String path) {
		if (path == null) {
			return 0;
		}
		File dir = new File(path);
		if (dir.exists()) {
			// Counts direct entries only, subdirectories included. Returns 0 for a null path, a
			// missing path or an unreadable directory.
			File[] files = dir.listFiles();
			if (files != null) {
				return files.length;
			}
		}
		return 0;
	}

	public static void deleteFoldsAllFile(String pathPlusName) {
		File file = new File(pathPlusName);
		if (file != null && file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				// Only direct children are deleted, and each result is ignored. A subdirectory
				// that still has entries cannot be deleted and stays, and the folder itself always
				// stays.
				for (File file2 : files) {
					if (file2 != null && file2.exists()) {
						file2.delete();
					}
				}
			}
		}
	}

	public static String getFileNameWithPath(String outPathPlusName) {
		// Keeps the text after the last '/': "/sdcard/a/b.txt" gives "b.txt", and a trailing slash
		// gives "".
		int dotIndex = outPathPlusName.lastIndexOf('/');
		if (dotIndex != -1) {
			outPathPlusName = outPathPlusName.substring(dotIndex + 1, outPathPlusName.length());
		}
		return outPathPlusName;
	}

	public static String getLenovoNotepadRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	public static String getStringFromCursor(Cursor cursor,String columnName){
		// The cursor must already be positioned on a row. A column name that is empty or missing
		// gives null.
		if(columnName==null||columnName.equals("")){
			return null;
		}else if(cursor.getColumnIndex(columnName) == -1){
			return null;
		}else{
			return cursor.getString(cursor.getColumnIndex(columnName));
		}
	}
	public static Integer getIntegerFromCursor(Cursor cursor,String columnName){
		if(cursor.getColumnIndex(columnName) == -1){
			return null;				
		}else{
			// Reads the column as text and then parses it, so "12" gives 12. Non-numeric text or a
			// null value gives null instead of throwing.
			String str = cursor.getString(cursor
					.getColumnIndex(columnName));
			if(str==null){
				return null;
			}
			try {
				return Integer.parseInt(str);
			}catch(Exception e){
				return null;
			}
			
		}
	}
	public static Long getLongFromCursor(Cursor cursor,String columnName){
		if(cursor.getColumnIndex(columnName) == -1){
			return null;				
		}else{
			// Unlike the Integer version, this has no null or parse check. How a null or
			// non-numeric value is converted is left to the cursor.
			return cursor.getLong(cursor
					.getColumnIndex(columnName));
			
		}
	}

	public static FileInputStream openAppSdFileInputStream(String apkSrcPath) {

		File apkFile = null;
		FileInputStream fis = null;

		try {
			apkFile = new File(apkSrcPath);
			// Gives null if the file cannot be opened. The caller owns the returned stream and
			// must close it.
			fis = new FileInputStream(apkFile);
		} catch (FileNotFoundException e) {
		}
		return fis;
	}

	public static String getValueFromJson(JSONObject jsonObj, String key) {
		String value = null;
		try {
			// A missing key gives null instead of JSONException, so callers cannot tell a missing
			// key from any other lookup failure.
			value = jsonObj.getString(key);
		} catch (JSONException e) {
		}
		return value;
	}

	public static JSONObject getObjFromJson(JSONObject jsonObj, String key) {
		JSONObject value = null;
		try {
			value = jsonObj.getJSONObject(key);
		} catch (JSONException e) {
		}
		return value;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends IUnpackable> List<T> getValuesArrayFromJson(
			JSONObject jsonObj, String key, Class<T> prop) {
		List<T> list = new ArrayList<T>();
		try {
			// A missing key or an array element that is not an object throws JSONException. That
			// ends the loop, and the items collected so far are returned. T needs an accessible
			// no-argument constructor; an element whose instance cannot be created is logged and
			// skipped.
			JSONArray infoArrayJson = jsonObj.getJSONArray(key);
			for (int j = 0; j != infoArrayJson.length(); j++) {
				JSONObject infoJson = infoArrayJson.getJSONObject(j);
				try {
					T info = prop.newInstance();
					info.unpack(infoJson.toString());
					list.add(info);
				} catch (IllegalAccessException e) {
					LogUtil.w(e);
				} catch (InstantiationException e) {
					LogUtil.w(e);
				}

			}
		} catch (JSONException e) {
		}
		return list;
	}

	public static void putNotNullJsonValue(JSONObject jsonObj, String key,
			String value) {
		// A null value is skipped so the key is left out instead of being written as JSON null.
		if (value != null) {
			try {
				jsonObj.put(key, value);
			} catch (JSONException e) {
				LogUtil.w(e);
			}
		}
	}

	public static void putNotNullJsonArray(JSONObject jsonObj, String key,
			JSONArray value) {
		if (value != null) {
			try {
				jsonObj.put(key, value);
			} catch (JSONException e) {
				LogUtil.w(e);
			}
		}
	}

	public static void putNotNullJsonObj(JSONObject jsonObj, String key,
			JSONObject value) {
		// This variant also tolerates a null target object.
		if (jsonObj != null && value != null) {
			try {
				jsonObj.put(key, value);
			} catch (JSONException e) {
				LogUtil.w(e);
			}
		}
	}

	public static void putNotNullContentValues(ContentValues values,
			String key, String value) {
		if (value != null) {
			values.put(key, value);
		}
	}

	public static List<ApplicationInfo> findApkInfoByDir(Context context,
			String folderPath) {
		List<ApplicationInfo> infoList = null;
		// With "apk" as the filter, filterDirFileByExt returns every entry of the folder, whatever
		// its name. So each entry is opened as a LocalAppInfo and must stand for an APK.
		List<File> apkFolderList = filterDirFileByExt(folderPath, "apk");
		if (apkFolderList != null) {
			infoList = new ArrayList<ApplicationInfo>();
			for (File apkFolder : apkFolderList) {
				if (apkFolder.exists()) {
					LocalAppInfo installAppInfo = getUninstallApkInfo(context,
							apkFolder.getAbsolutePath());
					if (installAppInfo != null) {
						ApplicationInfo addInfo = installAppInfo.getAppInfo();
						infoList.add(addInfo);
					}

				}
			}
		}
		return infoList;
	}

	public static String getLabel(Context context, ApplicationInfo info) {
		if (context != null && info != null) {
			CharSequence title = null;
			// A uid of -1 takes the branch that reads the label from the APK file at sourceDir.
			// Any other uid asks the PackageManager. When neither gives a label, the package name
			// is used.
			if(info.uid==-1){
				title = FileUtils.getApkFileLable(context, info.sourceDir, info);
			}else{
				title = info.loadLabel(context.getPackageManager());
			}
			if (title == null) {// 获取不到lable时使用包名
				return info.packageName;
			}
			return title.toString();
		} else {
			return null;
		}
	}
	/**
	 * 获得版本号。
	 * @param context
	 * @param info
	 * @return 版本号。 -1为获取失败
	 */
	public static int getVersionCode(Context context, ApplicationInfo info) {
		if (context != null && info != null) {
			int versionCode = -1;
			// Returns -1 when the lookup fails and 0 when context or info is null, so callers must
			// treat both values as "unknown".
			if(info.uid==-1){
				LocalAppInfo localAPPInfo = getUninstallApkInfo(context, info.sourceDir);
				if(localAPPInfo!=null){
					versionCode = localAPPInfo.getVersionCode();
				}
			}else{
				PackageInfo pi;
				try {
					pi = context.getPackageManager().getPackageInfo(
							info.packageName, 0);
					if (pi != null) {
						versionCode = pi.versionCode;
					}
				} catch (PackageManager.NameNotFoundException e) {
					LogUtil.w(e);
				}
			}
			return versionCode;
		}
		return 0;
	}

	public static Drawable getIcon(Context context, ApplicationInfo info) {
		if (context != null && info != null) {
			// Uses the same uid == -1 split as getLabel: the icon is read from the APK file or
			// from the installed package.
			if(info.uid==-1){
				return FileUtils.getApkFileIcon(context, info.sourceDir, info);
			}else{
				return info.loadIcon(context.getPackageManager());
			}
			
		} else {
			return null;
		}

	}

	public static Drawable getApkFileIcon(Context context, String path,
			ApplicationInfo target) {
		String sourcePath = path;

		File sourceFile = new File(sourcePath);
		LocalAppInfo info = new LocalAppInfo(context, sourceFile);

		Resources pRes = info.getResources();
		// target.icon only decides whether to look up an icon. The drawable id passed to
		// getDrawable comes from the ApplicationInfo of the LocalAppInfo.
		int labelRes = target.icon;
		if (labelRes != 0) {
			return pRes.getDrawable(info.getAppInfo().icon);
		}
		return null;

	}

	public static CharSequence getApkFileLable(Context context, String path,
			ApplicationInfo target) {
		if (context != null && target != null && path != null) {
			String sourcePath = path;
			File sourceFile = new File(sourcePath);
			if (!sourceFile.exists()) {
				return null;
			}
			LocalAppInfo info = new LocalAppInfo(context, sourceFile);
			CharSequence label = null;

			// The label id is resolved against the APK's own Resources. A zero labelRes gives
			// null, which makes getLabel fall back to the package name.
			Resources pRes = info.getResources();
			int labelRes = target.labelRes;
			if (labelRes != 0) {
				label = pRes.getText(labelRes);
			}
			return label;
		} else {
			return null;
		}
	}

	public static CommonAppInfo getCommonAppInfo(Context context,
			ApplicationInfo info) {
		if (context != null && info != null) {
			// Only the version code and version name are filled in, and both stay unset if the
			// lookup fails. A uid of -1 with a null sourceDir goes to the PackageManager branch.
			CommonAppInfo cAppInfo = new CommonAppInfo();
			if(info.uid==-1&&info.sourceDir!=null){
				LocalAppInfo localAPPInfo = getUninstallApkInfo(context, info.sourceDir);
				if(localAPPInfo!=null){
					cAppInfo.setiVersionCode(localAPPInfo.getVersionCode());
					cAppInfo.setVersionName(localAPPInfo.getVersionName());
				}
			}else{
				try {
					PackageInfo pi = context.getPackageManager().getPackageInfo(
							info.packageName, 0);
					if (pi != null) {
						cAppInfo.setiVersionCode(pi.versionCode);
						cAppInfo.setVersionName(pi.versionName);
					}
				} catch (PackageManager.NameNotFoundException e) {
					LogUtil.w(e);
				}
			}
			return cAppInfo;
		} else {
			return null;
		}
	}

	public static List<ApplicationInfo> getUserApp(Context context) {
		List<ApplicationInfo> apps = null;
		if(context!=null){
			apps = context.getPackageManager().getInstalledApplications(0);
			List<ApplicationInfo> benefits = new ArrayList<ApplicationInfo>();
			// Keeps apps that LocalAppUtils does not treat as system apps and leaves out the
			// calling package itself, compared ignoring case.
			for (ApplicationInfo app : apps) {
				if (!LocalAppUtils.isSystemApp(app)// 不是系统应用
						&& !context.getPackageName().equalsIgnoreCase(app.packageName)) {// 不是备份应用
					benefits.add(app);
				}
			}
			return benefits;
		}else{
			return null;
		}
		
	}

	/*
	 * filterFileName 指定扩展名为apk或APK等
	 */
	public static List<File> filterDirFileByExt(String outPath,
			String filterFileNam) {
		File folder = new File(outPath);
		if (folder.exists()) {
			List<File> apkFolderList = new ArrayList<File>();

			File[] folders = folder.listFiles();

			if (folders != null && folders.length > 0) {
				for (File tempFolder : folders) {
					// The filter argument only switches the result on or off. For "apk" (any case)
					// every non-null entry is added without checking names; any other filter gives
					// an empty list.
					if (filterFileNam != null
							&& filterFileNam.equalsIgnoreCase("apk")) {

						if (tempFolder != null) {
								apkFolderList.add(tempFolder);
						}
					}
				}
			}
			return apkFolderList;
		} else {
			return null;
		}

	}
	/**
	 * 来自备份文件的联系人数据已被转化为Contact信息恢复到手机
	 * 
	 * @param con
	 *            要恢复的联系人的Contact结构集
	 * @return 缓存的操作超过上限时批量写入的结果
	 */
	public static boolean restoreContact2phone(Contact con, Context mContext) {
		if (con == null)
			return false;

		// First pass: counts the data rows so the flush decision can be made before anything for
		// this contact is queued.
		HashMap<Uri, ArrayList<ContentValues>> preDatas = con.prepareInsert();
		Set<Uri> keys = preDatas.keySet();
		Iterator<Uri> it = keys.iterator();
		int query_size = 0;
		while (it.hasNext()) {
			Uri tmp = it.next();
			ArrayList<ContentValues> vals = preDatas.get(tmp);
			for (ContentValues val : vals) {
				query_size++;
			}
		}
		// try to insert
		boolean excuteSuccess = true;
		// Example: with 150 pending operations and a contact of 60 data rows, 210 > 200, so the
		// 150 are applied first. The list is cleared whether or not applyBatch succeeds. The
		// return value reports only this flush, not whether the current contact was written.
		if ((query_size + ops.size()) > MAX_OP_IN_ONE_BATCH) {
			try {
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, (ArrayList) ops);
			} catch (Exception ex) {
				excuteSuccess = false;
			}
			ops.clear();
		}

		it = keys.iterator();
		// Position of this contact's raw-contact insert within the current batch. Each data row
		// below takes the new raw contact id from it through a back reference, so it has to be
		// read after any flush.
		int batchInsertIndex = ops.size();
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		while (it.hasNext()) {
			Uri tmp = it.next();
			ArrayList<ContentValues> vals = preDatas.get(tmp);
			for (ContentValues val : vals) {
				if (mContext != null) {
					ContentProviderOperation.Builder op = ContentProviderOperation
							.newInsert(tmp)
							.withValueBackReference(
									ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
									batchInsertIndex).withValues(val);
					ops.add(op.build());
				}
			}
		}
		return excuteSuccess;
	}

	/**
	 * 处理还未到达最大批量操作数，而需要操作结果的场合
	 */
	public static boolean restoreLessContact2Phone(Context mContext) {
		// Must run after the last restoreContact2phone call, or contacts still pending in ops are
		// never written. Returns false when nothing is pending. On failure ops is not cleared.
		LogUtil.e("restoreLessContact2Phone","!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if (ops == null)
			return false;
		if (mContext == null)
			return false;
		boolean excuteSuccess = false;
		try {
			if (ops.size() > 0) {
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, (ArrayList) ops);
				ops.clear();
				excuteSuccess = true;
			}
		} catch (Exception ex) {
			LogUtil.w(ex);
		}
		return excuteSuccess;
	}
	/**
	 * 一个手机联系人恢复到phone内,直接插入，不缓存
	 * 
	 * @param con
	 *            要恢复的联系人的Contact结构集
	 * @return 是否插入成功
	 */
	public static boolean restoreSingleContact2phone(Contact con,Context mContext) {
		if (con == null)
			return false;
		
		HashMap<Uri, ArrayList<ContentValues>> preDatas = con.prepareInsert();
		Iterator<java.util.Map.Entry<Uri, java.util.ArrayList<ContentValues>>> it = preDatas.entrySet().iterator();
		boolean ret = false;
		// Local list that shadows the static ops, so this path never touches pending batched
		// contacts. The raw-contact insert sits at index 0, which is what the back reference 0
		// below points to.
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
		while (it!=null&&it.hasNext()) {
			java.util.Map.Entry<Uri, java.util.ArrayList<ContentValues>> tmp  = it.next();
			Uri key = tmp.getKey();
			ArrayList<ContentValues> vals = tmp.getValue();
			for (ContentValues val : vals) {
				if (mContext != null) {
					ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(key)
							.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,0).withValues(val);
					ops.add(op.build());

				}
			}
		}
		try {
			if (mContext != null&&mContext.getContentResolver()!=null) {
				mContext.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, ops);
			}
			ret = true;
		} catch (Exception ex) {
			ret = false;

		}
		return ret;
	}
	public static boolean isChineseLanguage(){
		boolean isChina = false;
		Locale lo = Locale.getDefault();
		String language = null;
		if (lo != null) {
			language = lo.getLanguage();
		}
		// Compares only the language code, so every "zh" locale matches whatever its country.
		if ((!StringUtil.isEmpty(language) && "zh".equalsIgnoreCase(language))) {
			isChina = true;
		}
		return isChina;
	}
	/**
	 * 获取app版本号
	 * @param context
	 * @param packageName
	 * @return 获取失败为-1
	 */
	public static int getInstalledAppVersionCode(Context context,String packageName){
		// Gives -1 for a null context, an empty package name, a package that is not installed, or
		// any other exception.
		if (context == null || StringUtil.isEmpty(packageName)) {
			return -1;
		}
		try {
			int versionCode = -1;
			PackageManager pm = context.getPackageManager();

			if (pm == null) {
				return -1;
			}
			// 如果获取不到包信息，说明该app没有安装
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				versionCode = pi.versionCode;
			}
			return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.w(e);
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return -1;
	}
	public static boolean isApkHasManifestXml(Context ctx, File apkFile, DisplayMetrics metrics){
		boolean hasXmlFile = false;
	     if (apkFile != null && apkFile.isFile()) {
			// Only files ending in ".apk" (any case) are tried. A true result means the manifest
			// opened without throwing, and the parser is closed in finally.
			String apkFileEx = FileUtils.getExt(apkFile.getName());
			if (apkFileEx != null
					&& "apk".equalsIgnoreCase(apkFileEx)) {
				Resources res = null;
				XmlResourceParser parser = null;

				try{
					res = new LocalAppInfo(ctx, apkFile).getResources();
					AssetManager assmgr = res.getAssets();
					parser = assmgr.openXmlResourceParser("AndroidManifest.xml");
					hasXmlFile = true;
				} catch(Exception e){

				} finally {
					if (null != parser){
						parser.close();
					}
				}				
			}
	     }
		return hasXmlFile;
	}
	/**  
	* 去掉字符串里的所有空格，包括：开头、中间和结尾的空格  
	* @param str 要处理的字符串  
	*/ 
	public static String replaceBlank(String str){ 
		if(StringUtil.isEmpty(str)) {
			return "";
		}
	 String dest = ""; 
	 if (str!=null) { 
	  // "\\s*" also matches empty strings, so replaceAll removes every whitespace run: "a b\tc\n"
	  // gives "abc".
	  Pattern p = Pattern.compile("\\s*|\t|\r|\n"); 
	  Matcher m = p.matcher(str); 
	  dest = m.replaceAll(""); 
	 } 
	return dest; 
	}
	// 获取目录及子目录下所有文件的路径
	public static List<String> getFolderAndSubFolderFileList(String fileAbsolutePath) {
		if(StringUtil.isEmpty(fileAbsolutePath)) {
			return null;
		}
		// Breadth-first walk using the list as a queue. Only file paths are collected, not
		// directory paths. A missing root or a root that is a file gives an empty list.
		LinkedList<File> list = new LinkedList<File>();
		File dir = new File(fileAbsolutePath);
		list.add(dir);
		List<String> fileList = new ArrayList<String>();
		while (!list.isEmpty()) {
			File file = list.removeFirst();
			File[] files = file.listFiles();
			if(files == null) {
				continue;
			}
			for (File file2 : files) {
				if (file2 !=null&&file2.isDirectory()) {
					list.add(file2);
				} else if(file2!=null){
					fileList.add(file2.getAbsolutePath());
				}
			}
		}
		return fileList;
	}
	/**
	 * 判断乐同步是否已安装
	 * @param context
	 * @return false 乐同步未安装
	 */
	public static  boolean getLeSyncExist(Context context){
		boolean syncExist = false;
		if(context != null) {
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> appList = pm.getInstalledApplications(0);
			// Scans all installed applications for one package name, ignoring case. The loop does
			// not stop at the first match, and the result is the same either way.
			for (ApplicationInfo info : appList) {
				if (info != null && info.packageName != null && info.packageName.equalsIgnoreCase("com.lenovo.leos.cloud.sync")) {
					syncExist = true;
				}
			}
		}
		return syncExist;
	}
	
	/**
	 * check只是忽略vendor的odex文件
	 * @param filePath
	 * @return isIgnore
	 */
	public static boolean isIgnoreSystemVendorOdexApk(String filePath) {
		
		boolean isIgnore = false;
		
		if(StringUtil.isEmpty(filePath)) {
			
			return isIgnore;
		}
		
		// 只处理vendor下文件
		boolean isVendorPath = filePath.contains("/vendor");
		if(!isVendorPath) {
			
			return isIgnore;
		}
		
		String path = null;
		String odexPath = null;
		
		// Swaps the extension for ".odex": "/vendor/app/X.apk" is checked as "/vendor/app/X.odex".
		// A path with no dot is never ignored.
		int apkIndex = filePath.lastIndexOf('.');
		if(apkIndex != -1) {
			path = filePath.substring(0, apkIndex);
		}
		
		if(!StringUtil.isEmpty(path)) {
			odexPath = path + ".odex";
			File f = new File(odexPath);
			if(f.exists()) {
				isIgnore = true;
				LogUtil.d("backup_adana","odexPath ok");
			}
		}
		return isIgnore;
	}

	public static int getAlertDialogWarningIcon(Context context) {
		if (context == null) {
			return 0;
		}
		TypedValue value = new TypedValue();
		Resources.Theme theme = context.getTheme();
		if (theme != null) {
			// The result is the resource id that the theme resolves for alertDialogIcon. 0 means a
			// null context, a null theme or no resolved resource.
			theme.resolveAttribute(android.R.attr.alertDialogIcon, value, true);
			return value.resourceId;
		} else {
			return 0;
		}
	}
}
