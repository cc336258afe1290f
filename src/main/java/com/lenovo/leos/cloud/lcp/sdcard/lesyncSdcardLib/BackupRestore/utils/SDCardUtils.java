/*
 * Resolves which storage volume, built-in memory or removable card, backups use, and builds backup
 * folder paths under it. The choice draws on the USE_STORAGE preference, system properties read
 * through SystemPropertiesProxy, hidden methods found by reflection on StorageManager and
 * Environment, and ExternalStorage helpers including its fstab reader. Reflection lookups are
 * cached in static fields on first use, and later calls reuse them. getBackupStorageCardPath is
 * the root of the path chain: getStoragePath appends "backup", and the Data and App getters append
 * their own folder to that. The class also measures free space with StatFs, checks it before app
 * backups, deletes a temporary .tempBackup folder and asks the media scanner to index a file.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy.SystemPropertiesProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public final class SDCardUtils {
	public static final String TAG = "SDCardUtils";
	// minimum available sdcard size, 2 MB
	public static final long MINIMUM_SIZE = 2L * 1024L * 1024L;
	public static final String DATA_STORAGE_SDCARD_PATH = "data_storage_sdcar_path";
	/**
	 * Preference key for the user's storage choice; every reader here treats a missing value as
	 * OUTER and compares it against BUILDIN ignoring case, so any other stored value selects the
	 * external card.
	 */
	public static final String USE_STORAGE = "USE_STORAGE";

	public static final byte NO = 0;
	public static final byte YES = 1;
	public static final String BUILDIN = "buildin";
	public static final String OUTER = "outer";

	private SDCardUtils() {
	}

	/**
	 * Returns null whenever no backup card path resolves, otherwise the card root plus "/backup";
	 * a card at /storage/sdcard1, for example, yields /storage/sdcard1/backup.
	 */
	public static String getStoragePath(Context context) {
	    String sdcard = getBackupStorageCardPath(context);
	    if (sdcard == null) {
	      return null;
	    }else{
	      String path = sdcard + File.separator
	              + "backup";
	    LogUtil.d("B&R", "getStoragePath: path is " + path);
	    return path;
	    }
	}

	/**
	 * A null from getStoragePath passes straight through so callers can read null as "no card";
	 * otherwise the result is, for example, /storage/sdcard1/backup/Data.
	 */
	public static String getPersonalDataBackupPath(Context context) {
	    String personalDataBackupPath = getStoragePath(context);
	      if (personalDataBackupPath != null) {
	            personalDataBackupPath += File.separator	        
	                      + "Data";
	        }
	    return personalDataBackupPath;
	}

	/**
	 * Same null rule as the Data path; a card at /storage/sdcard1 gives
	 * /storage/sdcard1/backup/App.
	 */
	public static String getAppsBackupPath(Context context) {
	    String appsBackupPath = getStoragePath(context);
	      if (appsBackupPath != null) {
	          appsBackupPath += File.separator	        
	                      + "App";
	        }
	  return appsBackupPath;
	}

	/**
	 * Available means only that getStoragePath resolved a non-null path; no free space check is
	 * made here.
	 */
	public static boolean isSdCardAvailable(Context context) {
		if (getStoragePath(context) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * get sdcard remain size
	 * 
	 * @param filePath
	 * @return
	 */
	public static long getAvailableSize(String filePath) {
		// StatFs reads file system statistics for the given path; an invalid path makes the
		// constructor throw IllegalArgumentException.
		StatFs stat = new StatFs(filePath);

		long blockSize = (long) stat.getBlockSize();
		long availableBlocks = (long) stat.getAvailableBlocks();

		// Both factors are widened to long before multiplying so the product cannot overflow int;
		// 100000 free blocks of 4096 bytes give 409600000 bytes.
		long remainSize = availableBlocks * blockSize;// unit:bytes
		LogUtil.v("B&R", "file remain size = "
				+ remainSize);
		return remainSize;
	}

	/**
	 * According the emmc nodes to get internal path
	 * **/
	public static String getInternalStoragePath(android.content.Context context) {
		// On the platform branch, persist.sys.emmc names the built-in mount point: /mnt/sdcard,
		// which is also the passed default, maps to the internal directory, /mnt/sdcard2 to the
		// external one, and any other value gives null.
		if (AppFeatrue.isMtkPlatform()) {
			String emmcPath = SystemPropertiesProxy.get(context,
					"persist.sys.emmc", "/mnt/sdcard");
			if (emmcPath != null && emmcPath.equals("/mnt/sdcard")) {
				return getCardPathFromStorageManager(context, true);
			} else if (emmcPath != null && emmcPath.equals("/mnt/sdcard2")) {
				return getCardPathFromStorageManager(context, false);
			} else {
				return null;
			}
		} else {
			// API 16 and later let isEmmcDefaultPath decide which volume is built-in; older
			// releases use the fixed /mnt/sdcard path.
			if (Build.VERSION.SDK_INT >= 16) {
				return getCardPathFromStorageManager(context,
						isEmmcDefaultPath(context));
			} else {
				return "/mnt/sdcard";
			}
		}
	}

	/**
	 * According the emmc nodes to get external path
	 * **/
	public static String getExternalStoragePath(android.content.Context context) {
		// Mirror of getInternalStoragePath: each property value passes the opposite flag to
		// getCardPathFromStorageManager, so /mnt/sdcard as built-in memory makes the external path
		// the removable directory.
		if (AppFeatrue.isMtkPlatform()) {
			String emmcPath = SystemPropertiesProxy.get(context,
					"persist.sys.emmc", "/mnt/sdcard");
			if (emmcPath != null && emmcPath.equals("/mnt/sdcard")) {
				return getCardPathFromStorageManager(context, false);
			} else if (emmcPath != null && emmcPath.equals("/mnt/sdcard2")) {
				return getCardPathFromStorageManager(context, true);
			} else {
				return null;
			}
		} else {
			// Inverts isEmmcDefaultPath from API 16 on; older releases get the fixed /mnt/sdcard2
			// path.
			if (Build.VERSION.SDK_INT >= 16) {
				if (isEmmcDefaultPath(context)) {
					return getCardPathFromStorageManager(context, false);
				} else {
					return getCardPathFromStorageManager(context, true);
				}
			} else {
				return "/mnt/sdcard2";
			}
		}
	}

	public static String getInternelCardPath(Context context) {
		return ExternalStorage.getInternalSDDirectory(context);
	}

	/**
	 * Most external lookups in this class go through this wrapper, and the callers below read its
	 * null result as "no removable card".
	 */
	public static String getExternelCardPath(Context context) {
		return ExternalStorage.getExternalSDNullDirectory(context);
	}
	
	public static String getUnknowCardPath(Context context) {
		return ExternalStorage.getUnknowSDDirectory(context);
	}

	/**
	 * Builds <external card>/.tempBackup/application.zip, or returns null when there is no
	 * external card path.
	 */
	public static String getPcSyncApplicationZipPath(Context context) {
		String applicationZipPath = getPcSyncZipFolderPath(context);
		if (applicationZipPath == null) {
			return null;
		}
		applicationZipPath = applicationZipPath + "/application.zip";
		return applicationZipPath;
	}

	public static String getPcSyncZipFolderPath(Context context) {
		String applicationZipPath = getExternelCardPath(context);
		if (applicationZipPath == null) {
			return null;
		}
		// The leading dot makes .tempBackup a hidden folder by Unix convention.
		applicationZipPath = applicationZipPath + "/.tempBackup";
		return applicationZipPath;
	}

	/**
	 * Removal is one level deep: files directly inside are deleted, then the folder; File.delete
	 * does not remove a non-empty directory, so a nested subfolder keeps both in place.
	 */
	public static void deletePcSyncZipFolder(Context context) {
		String pcSyncZipFolder = getPcSyncZipFolderPath(context);

		// A null, empty or blank path means there is no external card, so there is nothing to
		// delete.
		if (isEmpty(pcSyncZipFolder)) {
			return;
		}

		File folder = new File(pcSyncZipFolder);
		if (folder.exists() && folder.isDirectory()) {
			File[] files = folder.listFiles();
			// listFiles returns null on an I/O error or when the path is not a directory, hence
			// the null check.
			if (files != null && files.length > 0) {
				for (File file : files) {
					if (file != null) {
						file.delete();
					}
				}
			}
			folder.delete();
		}
	}

	/**
	 * check the selected external card path is still mounted. (the card
	 * maybe already unmounted or be removed)
	 * 
	 * @param context
	 * @param selectedStoragePath
	 *            the selected external card path
	 * @return true if the card is still mounted, otherwise false.
	 */
	public static boolean isSDCardAvailble(Context context,
			String selectedStoragePath) {
		// A null context or path short-circuits to false before any storage lookup.
		if (context == null || selectedStoragePath == null) {
			return false;
		}
		ExternalStorage.getExternalSDDirectory(context);
		return ExternalStorage.isExternalStorageDirectory(context,
				selectedStoragePath);
	}

	/**
	 * Combines the external lookup and the mount check; a null external path makes
	 * isSDCardAvailble return false.
	 */
	public static boolean isExternalSDCardAvailble(Context context) {
		return isSDCardAvailble(context, getExternelCardPath(context));
	}

	/**
	 * Get the backup folder on the external sdcard.
	 * 
	 * @param context
	 * @return the backup path, or null if there is no external card path
	 */
	public static String getExternalBackupPath(Context context) {
		String externalPath = getExternelCardPath(context);
		if (externalPath != null) {
			externalPath = externalPath + File.separator
					+ "backup";
		}
		return externalPath;
	}

	/**
	 * Chooses the backup root. Off the flagged branch, the removable card is used unless it is
	 * missing or the preference says BUILDIN, and then getInnerSDCard is used. On the flagged
	 * branch, the hidden Environment extra-sd methods decide when present: unmounted gives null,
	 * otherwise their directory is used. Without those methods the ExternalStorage external lookup
	 * is used, with no internal fallback.
	 */
	public static String getBackupStorageCardPath(Context context) {

		String strPath = null;
		if (!AppFeatrue.isCmcc()) {
			// A null from getExternalSDCard means no usable removable card, so internal storage is
			// taken whatever the preference says.
			if (null == getExternalSDCard(context)) {
				LogUtil.d("back7", "#(null == getExternelCardPath(context))");
				strPath = getInnerSDCard(context);
			} else {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				String storage = settings.getString(USE_STORAGE, OUTER);
				if (storage.equalsIgnoreCase(BUILDIN)) {
					LogUtil.d("back7", "#getBackupStorageCardPath  getInternelCardPath");
					strPath = getInnerSDCard(context);
				} else {
					LogUtil.d("back7", "#getBackupStorageCardPath  getExternelCardPath");
					strPath = getExternalSDCard(context);

				}
			}
		} else {
			// initGetExternalStorageStateExtraSd must run first, because it fills the Method
			// fields that the two calls below invoke.
			if(initGetExternalStorageStateExtraSd()){
				if(!isMountedByGetExternalStorageStateExtraSd()){
				    return null;
				}
				if(getExternalStorageDirectoryExtraSd != null){					
					return getExternalSDCardByGetExternalStorageDirectoryExtraSd();
				}
			}
			
			strPath = getExternelCardPath(context);
		}

		return strPath;
	}

	/**
	 * Card presence is tested with getExternelCardPath here, not getExternalSDCard as in
	 * getBackupStorageCardPath; with no external path the label is always "Internal card".
	 */
	public static String getBackupStorageCardString(Context context) {

		String strSel = null;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		String storage = settings.getString(USE_STORAGE, OUTER);
		if (getExternelCardPath(context) != null) {
			if (storage.equalsIgnoreCase(BUILDIN)) {
				strSel = "Internal card";
				LogUtil.d("back1", "getBackupStorageCardString  storage_phone");
			} else {
				strSel = "External card";
				LogUtil.d("back1",
						"getBackupStorageCardString  storage_sd_card");
			}
		} else {
			strSel = "Internal card";

		}
		return strSel;
	}

	/**
	 * Picks internal storage when there is no external card or when the size is for a wifi
	 * transfer, and otherwise the external card; the preference is not consulted.
	 */
	public static String getBackupStorageCardSize(Context context,
			boolean isForWifiTransfer) {
		String strPath = null;
		if (getExternelCardPath(context) == null) {
			strPath = getInternelCardPath(context);
		} else if (isForWifiTransfer) {
			strPath = getInternelCardPath(context);
		} else {
			strPath = getExternelCardPath(context);
		}
		// A missing path and zero free bytes both give the literal "0 MB"; otherwise Formatter
		// renders the byte count as a localized size string.
		if (strPath == null) {
			return "0 MB";
		}

		long freeSpace = getAvailableSize(strPath);
		if (0 == freeSpace) {
			return "0 MB";
		}

		String strSize = Formatter.formatFileSize(context, freeSpace);
		return strSize;
	}

	/**
	 * true selects ExternalStorage's internal directory and false its external one; the
	 * platform-specific callers above decide which flag means built-in.
	 */
	public static String getCardPathFromStorageManager(Context context,
			boolean paramBoolean) {
		if (paramBoolean)
			return ExternalStorage.getInternalSDDirectory(context);
		return ExternalStorage.getExternalSDDirectory(context);
	}

	/**
	 * Invokes the cached hidden getVolumePaths; any reflective failure is logged and turned into
	 * null, which getOTGType treats as type 0.
	 */
	private static String[] getVolumePathsByInvoke(StorageManager storageManager) {
		try {
			return (String[]) GETVOLUMEPATHS_METHOD.invoke(storageManager);
		} catch (Exception e) {
			LogUtil.d(TAG,"getVolumePathsByInvoke exception:" , e);
			return null;
		}
	}

	/**
	 * Tri-state cache: -1 means not yet probed, 1 means the method was found and 0 means it is
	 * absent; once the value is 0 or 1 the reflective lookup is not repeated.
	 */
	private static byte HAS_GETVOLUMEPATHS_METHOD = -1;
	private static Method GETVOLUMEPATHS_METHOD;

	private static boolean checkGetVolumePathsMethod(StorageManager storageManager) {
		if (HAS_GETVOLUMEPATHS_METHOD == 1) {
			return true;
		}
		if (HAS_GETVOLUMEPATHS_METHOD == 0) {
			return false;
		}

		// check the method is exist and public
		try {
			Class<?> storage = storageManager.getClass();
			// getMethod finds only public methods, including inherited ones, and throws
			// NoSuchMethodException otherwise; that case is logged and cached as absent below.
			Method getVolumePaths = storage.getMethod("getVolumePaths");
			if (Modifier.isPublic(getVolumePaths.getModifiers())) {
				GETVOLUMEPATHS_METHOD = getVolumePaths;
				getVolumePaths.setAccessible(true);
				HAS_GETVOLUMEPATHS_METHOD = 1;
				return true;
			}
		} catch (NoSuchMethodException e) {
			LogUtil.d(TAG,"checkGetVolumePathsMethod exception:" , e);
		}

		// method "getVolumePaths" is not exist
		HAS_GETVOLUMEPATHS_METHOD = 0;
		return false;

	}

	/**
	 * Sums the APK file sizes of non-system apps other than this app itself. A null list counts
	 * every such app; otherwise only apps whose package name matches an entry, ignoring case, are
	 * counted. A name listed twice is added twice, since every entry is compared against each app.
	 * A null context returns true without checking.
	 */
	public static boolean checkEnoughSpaceForAppBackup(Context context,
			List<String> packageNames) {
		if (context != null) {
			long spaceNeeded = 0;
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> applications = pm.getInstalledApplications(0);
			for (ApplicationInfo info : applications) {
				if (LocalAppUtils.isSystemApp(info)
						|| context.getPackageName().equalsIgnoreCase(
								info.packageName)) {
					continue;
				}

				if (packageNames == null) {
					if (info.sourceDir != null) {
						File file = new File(info.sourceDir);
						if (file.exists()) {
							spaceNeeded += file.length();
						}
					}
					continue;
				}
				for (String packageName : packageNames) {
					if (packageName != null
							&& packageName
									.equalsIgnoreCase(info.packageName)) {
						if (info.sourceDir != null) {
							File file = new File(info.sourceDir);
							if (file.exists()) {
								spaceNeeded += file.length();
							}
						}
					}
				}
			}
			// Nothing to back up, for example an empty list or only system apps, needs no space.
			if (spaceNeeded == 0) {
				return true;
			}
			String externalPath = null;
			boolean isInternal = false;
			// The target volume follows the same rules as getBackupStorageCardPath but uses the
			// ExternalStorage lookups getExternelCardPath and getInternelCardPath.
			if (!AppFeatrue.isCmcc()) {
				if (getExternelCardPath(context) == null) {
					externalPath = getInternelCardPath(context);
					isInternal = true;
				} else {
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(context);
					String storage = settings.getString(USE_STORAGE, OUTER);
					if (storage.equalsIgnoreCase(BUILDIN)) {
						externalPath = getInternelCardPath(context);
						isInternal = true;
					} else {
						externalPath = getExternelCardPath(context);
						isInternal = false;
					}
				}
			} else {
				externalPath = getExternelCardPath(context);
				isInternal = false;
			}

			// With no resolvable path the check passes. Otherwise free bytes must strictly exceed
			// the need, so 50 MB free against 50 MB needed shows the toast and returns false.
			// Toast requires the calling thread to have a Looper.
			if (externalPath != null) {
				if (getAvailableSize(externalPath) <= spaceNeeded) {
					Toast.makeText(context,
							isInternal ? "Internal SD card out of space"
									: "External SD card out of space",
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Whitespace-only strings such as "  " count as empty, as do null and "".
	 */
	private static boolean isEmpty(String pathStr) {
		if (pathStr == null || pathStr.length() == 0
				|| pathStr.trim().length() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the media scanner to index one file; a null MIME type array lets the type be inferred
	 * from the extension, and a null callback means completion is not reported.
	 */
	public static void mediaScanBackupfile(Context context, String filePath) {
		if (isEmpty(filePath)) {
			return;
		}
		MediaScannerConnection.scanFile(context, new String[] { filePath },
				null, null);
	}

	// Returns false only when persist.sys.switch_storage puts "sdcard" first,
	// or, in "xiamen" mode, when persist.sys.emmc is /mnt/sdcard2.
	public static boolean isEmmcDefaultPath(Context context) {

		// fetch persist.sys.switch_storage mode.
		String disk_storage_style = SystemPropertiesProxy.get(context,
				"persist.sys.switch_storage", "xiamen");

		// A blank property falls back to built-in memory as the default.
		if (isEmpty(disk_storage_style)) {
			return true;
		}

		// In xiamen mode, persist.sys.emmc decides, and any value other than /mnt/sdcard2 keeps
		// the built-in default.
		if (disk_storage_style.equals("xiamen")) {

			String emmcPath = SystemPropertiesProxy.get(context,
					"persist.sys.emmc", "/mnt/sdcard");

			if (isEmpty(emmcPath)) {
				return true;
			}

			if (emmcPath.equals("/mnt/sdcard")) {
				return true;
			}

			if (emmcPath.equals("/mnt/sdcard2")) {
				return false;
			}
			return true;
		}

		// Other modes are a comma pair such as "sdcard,emmc"; a value that does not split into
		// exactly two parts keeps the built-in default.
		String[] cardSteup = disk_storage_style.split(",");
		if (cardSteup.length != 2) {
			return true;
		}

		if (cardSteup[0].equals("sdcard")) {
			return false;
		}

		return true;
	}

	/**
	 * Resolves the internal path in three stages: the hidden getVolumePaths list with system
	 * properties when a usbotg volume appears in it, then fstab entries for two nested card paths,
	 * and finally ExternalStorage.getInternalSDDirectory.
	 */
	public static String getInnerSDCard(Context context) {
		StorageManager storageManager = (StorageManager) context
				.getSystemService(android.content.Context.STORAGE_SERVICE);

		if (checkGetVolumePathsMethod(storageManager)) {
			LogUtil.d(TAG, "GetVolumePaths");
			final String[] sdCardPath = getVolumePathsByInvoke(storageManager);
			// For type 2, where the third volume is usbotg, a persist.sys.emmc value under
			// /storage/sdcard or /mnt/sdcard is taken directly as the internal path.
			switch (getOTGType(sdCardPath)) {
			case 2:
				LogUtil.d(TAG, "OTGType: 2");

				String emmcPathType = SystemPropertiesProxy.get(context,
						"persist.sys.emmc");
				LogUtil.d(TAG, "EMMC: " + emmcPathType);
				if (emmcPathType != null) {
					if (emmcPathType.startsWith("/storage/sdcard")
							|| emmcPathType.startsWith("/mnt/sdcard")) {
						return emmcPathType;
					}
				}
				// falls through to the fuse check
			case 1:
				LogUtil.d(TAG, "OTGType: 1");
				String fuseType = SystemPropertiesProxy.get(context, "persist.sys.fuse"); 

				LogUtil.d(TAG, "fuse: " + fuseType);
				// With fuse off the internal storage is reported absent as null, and with fuse on
				// the first volume path is internal; any other value continues to the fstab scan.
				if ("false".equals(fuseType)) {
					return null;
				}
				if ("true".equals(fuseType)) {
					return sdCardPath[0];
				}
				break;
			case 0:
			default:
				break;
			}

		}
		
		// ExternalStorage is given the context before the FstabReader is built, in the same order
		// getExternalSDCard uses.
		ExternalStorage.setContext(context);
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> sdCards = reader.getStorages();
		for (ExternalStorage.StorageInfo si : sdCards) {
			String portPath = si.rootPath;
			File sd = new File(portPath);
			if (sd.exists() && sd.isDirectory()) {
				// A card mounted inside /mnt/sdcard, at sdcard2 or extra_sd, is itself returned as
				// the internal path here, while getExternalSDCard maps the same entries to
				// /mnt/sdcard.
				if ("/mnt/sdcard/sdcard2".equals(portPath)
						|| "/mnt/sdcard/extra_sd".equals(portPath)) {
					LogUtil.d(TAG, "ODM");
					return portPath;
				}
			}
		}
		LogUtil.d(TAG, "getInternalSDDirectory");
		return ExternalStorage.getInternalSDDirectory(context);
	}

	/**
	 * Guards the one-time lookup of Environment.isExternalStorageRemovable; it is set true in
	 * finally, so a failed lookup is not retried and the Method field stays null.
	 */
	private static boolean initIsExternalStorageRemovable;
	private static Method isExternalStorageRemovable;

	/**
	 * A Boolean rather than a boolean, so that null means not yet probed; after the first call it
	 * records whether the extra-sd methods were found.
	 */
	private static Boolean isCanGetExternalStorageStateExtraSd;
	private static Method getExternalStorageStateExtraSd;
	private static Method getExternalStorageDirectoryExtraSd;

	/**
	 * Probes Environment once for two hidden methods. A missing method of either kind throws into
	 * the catch, which sets the flag false, so the feature counts as available only when both
	 * methods are found.
	 */
	private static boolean initGetExternalStorageStateExtraSd() {
		if (isCanGetExternalStorageStateExtraSd == null) {
			try {
				Method getExternalStorageStateExtraSd0 = Environment.class
						.getDeclaredMethod("getExternalStorageStateExtraSd");
				getExternalStorageStateExtraSd0.setAccessible(true);
				getExternalStorageStateExtraSd = getExternalStorageStateExtraSd0;
				isCanGetExternalStorageStateExtraSd = true;
				LogUtil.d(TAG, "init getExternalStorageStateExtraSd yes");
				
                Method getExternalStorageDirectoryExtraSd0 = Environment.class.getDeclaredMethod("getExternalStorageDirectoryExtraSd");
                if(getExternalStorageDirectoryExtraSd0 != null){
				    getExternalStorageDirectoryExtraSd0.setAccessible(true);
				    getExternalStorageDirectoryExtraSd = getExternalStorageDirectoryExtraSd0;
				    LogUtil.d(TAG, "init getExternalStorageDirectoryExtraSd yes");
				}else{
					LogUtil.d(TAG, "init getExternalStorageDirectoryExtraSd no");
				}
				
			} catch (Exception e) {
				isCanGetExternalStorageStateExtraSd = false;
                LogUtil.d(TAG, "init getExternalStorageDirectoryExtraSd|getExternalStorageDirectoryExtraSd exception" , e);
			}
		}
		return isCanGetExternalStorageStateExtraSd;
	}

    /**
     * Any reflective failure or a null state counts as not mounted; the comparison is with
     * "mounted", the Environment.MEDIA_MOUNTED value.
     */
    private static boolean isMountedByGetExternalStorageStateExtraSd() {
        boolean invokeOk = false;
        try {
            invokeOk = "mounted".equalsIgnoreCase((String) getExternalStorageStateExtraSd.invoke(null));
        } catch (Exception e) {
            LogUtil.d(TAG, "isMountedByGetExternalStorageStateExtraSd", e);
        }
        return invokeOk;
    }
    
    /**
     * Returns the absolute path only when the returned directory exists; otherwise, and on any
     * failure, it returns null.
     */
    private static String getExternalSDCardByGetExternalStorageDirectoryExtraSd() {
        String retPath = null;
        try {
            File file = (File)getExternalStorageDirectoryExtraSd.invoke(null);
            if (file != null && file.exists()) {
                retPath = file.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "getExternalSDCardByGetExternalStorageDirectoryExtraSd", e);
        }
        return retPath;
    }


	/**
	 * Resolves the removable card. The hidden extra-sd methods, when available, decide outright
	 * from their mount state and directory. Otherwise the getVolumePaths list is used: OTG type 2
	 * derives a candidate from persist.sys.emmc, type 1 uses the fuse property, and type 0 accepts
	 * primary storage when it is removable. If none applies, fstab entries and then
	 * getExternalSDNullDirectory are used.
	 */
	public static String getExternalSDCard(Context context) {
		if(initGetExternalStorageStateExtraSd()){
			if(!isMountedByGetExternalStorageStateExtraSd()){
				return null;
			}
			if(getExternalStorageDirectoryExtraSd != null){
				return getExternalSDCardByGetExternalStorageDirectoryExtraSd();
			}
		}
		
		String oppoMtkExternalSDCard = null;
		boolean isOppoMtkCard = false;
		StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (checkGetVolumePathsMethod(storageManager)) {
			LogUtil.d(TAG, "GetVolumePaths");
			final String[] sdCardPath = getVolumePathsByInvoke(storageManager);

			switch (getOTGType(sdCardPath)) {
			case 2:
				LogUtil.d(TAG, "OTGType: 2");
				String emmcPathType = SystemPropertiesProxy.get(context,
						"persist.sys.emmc");
				LogUtil.d(TAG, "EMMC: " + emmcPathType);
				// The card is taken as the sibling of the built-in path: /storage/sdcard1 gives
				// /storage/sdcard0, /mnt/sdcard2 gives /mnt/sdcard0, and /mnt/sdcard gives
				// /mnt/sdcard1; unlisted values leave no candidate.
				if (emmcPathType != null) {
					if ("/storage/sdcard1".equals(emmcPathType)
							|| "/mnt/sdcard2".equals(emmcPathType)) {
						isOppoMtkCard = true;
						if (emmcPathType.startsWith("/mnt/")) {
							oppoMtkExternalSDCard = "/mnt/sdcard0";
						} else {
							oppoMtkExternalSDCard = "/storage/sdcard0";
						}
					} else {
						if ("/storage/sdcard0".equals(emmcPathType)
								|| "/mnt/sdcard".equals(emmcPathType)) {
							isOppoMtkCard = true;
							if (emmcPathType.startsWith("/mnt/")) {
								oppoMtkExternalSDCard = "/mnt/sdcard1";
							} else {
								oppoMtkExternalSDCard = "/storage/sdcard1";
							}
						}
					}
				}
				// falls through to the fuse check
			case 1:
				LogUtil.d(TAG, "OTGType: 1");
				String fuseType = SystemPropertiesProxy.get(context,
							"persist.sys.fuse");
					
				LogUtil.d(TAG, "fuse: " + fuseType);
				// Fuse off makes the first volume the candidate, replacing one set by type 2; fuse
				// on means no removable card, the opposite of getInnerSDCard's handling.
				if ("false".equals(fuseType)) {
					oppoMtkExternalSDCard = sdCardPath[0];
					isOppoMtkCard = true;
				} else if ("true".equals(fuseType)) {
					return null;
				}
				break;
			case 0:
			default:
				if (sdCardPath != null && sdCardPath.length > 0) {
					final String primaryStoragePath = Environment
							.getExternalStorageDirectory().getAbsolutePath();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

						// The removable check is looked up only once;
						// Environment.isExternalStorageRemovable is public static from API 9, the
						// GINGERBREAD level checked above.
						if (!initIsExternalStorageRemovable) {
							try {
								// check the method is exist, public and static
								Method getVolumePaths = Environment.class
										.getMethod("isExternalStorageRemovable");
								if (Modifier.isPublic(getVolumePaths
										.getModifiers())
										&& Modifier.isStatic(getVolumePaths
												.getModifiers())) {
									isExternalStorageRemovable = getVolumePaths;
								}
							} catch (Exception e) {
								// method unavailable, the removable check is skipped
							} finally {
								initIsExternalStorageRemovable = true;
							}
						}

						// a removable primary storage is the external card
						if (isExternalStorageRemovable != null) {
							try {
								final boolean externalStorageRemovable = (Boolean) isExternalStorageRemovable
										.invoke(null);
								// When primary storage is removable, its matching entry in the
								// volume list is the card; otherwise type 0 gives no answer and
								// the fstab scan follows.
								if (externalStorageRemovable) {
									for (String path : sdCardPath) {
										if (primaryStoragePath.equals(path)) {
											return path;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			}
		}

		// A candidate from the OTG cases ends the search: it is returned if it exists and null
		// otherwise, without trying fstab.
		if (isOppoMtkCard) {
			if (oppoMtkExternalSDCard == null) {
				return oppoMtkExternalSDCard;
			}

			File f = new File(oppoMtkExternalSDCard);
			if (f.exists()) {
				return oppoMtkExternalSDCard;
			} else {
				return null;
			}
		}

		ExternalStorage.setContext(context);
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> sdCards = reader.getStorages();
		for (ExternalStorage.StorageInfo si : sdCards) {
			String portPath = si.rootPath;
			File sd = new File(portPath);
			if (sd.exists() && sd.isDirectory()) {
				// A nested card under /mnt/sdcard makes the outer /mnt/sdcard mount the reported
				// card path.
				if ("/mnt/sdcard/sdcard2".equals(portPath)
						|| "/mnt/sdcard/extra_sd".equals(portPath)) {
					LogUtil.d(TAG, "ODM");
					return "/mnt/sdcard";
				}
			}
		}

		LogUtil.d(TAG, "getExternalSDNullDirectory");
		return ExternalStorage.getExternalSDNullDirectory(context);
	}

	/**
	 * Classifies the volume list by where a usbotg entry sits: index 2 gives 2, index 1 gives 1,
	 * and anything else, including null, gives 0; for example ["/storage/sdcard0",
	 * "/storage/sdcard1", "/storage/usbotg"] is type 2.
	 */
	public static int getOTGType(String[] sdCardPath) {
		if (sdCardPath != null) {
			if (sdCardPath.length > 2 && sdCardPath[2].contains("usbotg")) {
				return 2;
			} else {
				if (sdCardPath.length > 1 && sdCardPath[1].contains("usbotg")) {
					return 1;
				}
				return 0;
			}
		}
		return 0;
	}
    
}
