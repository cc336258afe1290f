/*
 * Static helpers for an app backup and sync module. They gather device and app facts once into
 * static fields and list and classify installed apps. They keep a weak-reference cache of
 * LocalAppInfo keyed by package name, and locate APK, icon and temp files under a cache folder.
 * Device getters return null or field defaults until checkOrInit has run. File lookups try the
 * copy under the data directory first, then fall back to the first available external storage or
 * to each fstab storage root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.ZipUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalAppUtils {
	private static final String TAG = "LocalAppUtils";
	private static String userId;
	
	public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		LocalAppUtils.userId = userId;
	}

	public static int getSdk() {
		return sdk;
	}
	
	public static String getDpi() {
		return dpi;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getDeviceModel() {
		return deviceModel;
	}

	public static String getScreen() {
		return screen;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static String getChannel() {
		return channel;
	}

	public static String getVersionName() {
		return versionName;
	}

	public static int getVersionCode() {
		return versionCode;
	}
	
	public static int getIconWidth() {
		return iconWidth;
	}

	public static int getIconHeight() {
		return iconHeight;
	}

	public static Context getsApplicationContext() {
		return sApplicationContext;
	}

	/**
	 * Fills the static device and app fields once per process: own package name and version,
	 * device id, model, SDK level, screen size and a density bucket.
	 */
	public static void checkOrInit(){
	    if(inited)
	        return ;
	    Context context = ContextUtil.getContext();
		// The flag is set before any lookup runs, so later calls return at once even if a lookup
		// below threw.
		inited = true;
		sApplicationContext = context.getApplicationContext();
		PackageManager pm = context.getPackageManager();
		try {
		    packageName = context.getPackageName();
		    // If this lookup fails, versionName stays null and versionCode stays 0, and
		    // initialisation still goes on to the device fields.
		    PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
		    versionName = pInfo.versionName;
		    versionCode = pInfo.versionCode;
		} catch (Exception e) {
		    e.printStackTrace();
		} 
        TelephonyManager tm = (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
        
        deviceId = PsDeviceInfo.getDeviceId(context);
        
        deviceModel = Build.MODEL;
        sdk = Build.VERSION.SDK_INT;
        try {
			 //得到屏幕相关信息
			DisplayMetrics metric = context.getResources().getDisplayMetrics();
			if(null != metric) {
				// Locale.US keeps the digits ASCII; a 1080 by 1920 display gives "1080*1920".
				screen = String.format(Locale.US, "%d*%d", metric.widthPixels, metric.heightPixels);
				//dpi相关,dpi等级为120, 160, 240, 320, 480, 640
				int dpiType = metric.densityDpi;
				// Buckets by densityDpi against 160 and 240 and then 320: 120 gives ldpi, 213
				// gives mdpi, 240 gives hdpi, 480 gives xhdpi. When metric is null, dpi keeps its
				// initial "mdpi".
				if (dpiType < DisplayMetrics.DENSITY_MEDIUM) {
					dpi = "ldpi";
				} else if (dpiType < DisplayMetrics.DENSITY_HIGH) {
					dpi = "mdpi";
				} else if (dpiType < 320) {
					dpi = "hdpi";
				} else {
					dpi = "xhdpi";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			dpi = "mdpi";
		}
    }

	public static String getLanguage() {
		return getLanguage(Locale.getDefault());
	}

	/**
	 * Turns the configuration locale's toString form into a hyphenated tag, so "en_US" becomes
	 * "en-US"; any exception yields "zh-CN".
	 */
	static String getLanguage(Context context) {
		String language="zh-CN";
		try {
		    language = context.getResources().getConfiguration().locale.toString().replace('_', '-');
		} catch (Exception e) {
			e.printStackTrace();
			language="zh-CN";
		}
		return language;
	}


/**
 * Deletes the cached APK for this package, if it exists as a regular file; every exception is
 * swallowed, so callers get no failure signal.
 */
public static void recycleAppFileSpace(String packageName) {
	try {
		File file = getDownloadFileApp(packageName);
		if (file.exists() && file.isFile()) {
			final String filePath = file.getPath();
			String phonePath = Environment.getDataDirectory().getPath();
			filePath.toLowerCase().startsWith(phonePath);
			file.delete();
		}
	} catch (Exception e) {
	}
}

public static void recycleAppFileSpace(File file) {
	if (file!=null && file.exists() && file.isFile()) {
		file.delete();
	}
}
	
	/**
	 * Joins language and country with a hyphen: Locale("en","US") gives "en-US", and an empty
	 * country gives just "en".
	 */
	public static String getLanguage(Locale l) {
        String country = l.getCountry();
        String language = l.getLanguage();
        if(!TextUtils.isEmpty(country))
            language = language + '-' + country;
        return language;
    }

    /**
     * Returns 0 when external storage is not mounted, so size checks against it then fail for any
     * positive size.
     */
    public static Long getExternalAvailable(){
        Long size = 0l;
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) 
            size = getFileSize(Environment.getExternalStorageDirectory());
        return size;
    }

    private static Long getFileSize(File file){
        if(file != null){
            StatFs sf = new StatFs(file.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getAvailableBlocks();
            // Both factors are long, so the product cannot overflow int: 4096-byte blocks times
            // 1000 free blocks gives 4096000 bytes.
            return blockSize * blockCount;
        }
        return 0l;
    }
    private LocalAppUtils(){}

    public static int localAppNum(){
        return getLocalAppCount(false);
    }

    /**
     * Counts through the cached path, so repeat counts can reuse LocalAppInfo objects built
     * earlier.
     */
    public static int getLocalAppCount(boolean isZuk){
    	Context context = ContextUtil.getContext();
    	List<AppInfo> list = localAppList(context, isZuk, true);
    	return list.size();
    }

    public static List<AppInfo> localAppList(Context context, boolean isZuk){
    	return localAppList(context, isZuk, false);
    }

    /**
     * Lists installed apps as AppInfo, skipping this app, entries with an empty package name, apps
     * that isSystemApp flags unless isZuk is true, and entries that fail isValidApk. Elapsed times
     * of the query and the filtering are logged.
     */
    public static List<AppInfo> localAppList(Context context, boolean isZuk, boolean useCache){
        long start = System.currentTimeMillis();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
        long begin = System.currentTimeMillis();
        LogUtil.d(TAG, "query local app:"+(begin - start));
        List<AppInfo> applicationInfos = new ArrayList<AppInfo>();
        for (ApplicationInfo info : appInfos) {
            String pkg = info.packageName;
            //ignore self
            if (TextUtils.isEmpty(pkg) || pkg.equals(context.getPackageName())) continue;
            if (LocalAppUtils.isSystemApp(info) && !isZuk) continue;
            LocalAppInfo appInfo = null;
            // Cached entries are used only when useCache is set; otherwise a fresh LocalAppInfo is
            // built. This loop never adds to the cache itself.
            if (apps.containsKey(pkg) && useCache) {
            	appInfo = getAppInfoFromCache(context, pkg);
            } else {
            	appInfo = LocalAppInfo.newAppInfo(context, info);
            }
            // getAppInfoFromCache can return null, and isValidApk also drops nulls and zero-size
            // entries.
            if (isValidApk(appInfo)) {
            	applicationInfos.add(appInfo);
            }
        }
        long end = System.currentTimeMillis();
        LogUtil.d(TAG, "filter local app:"+(end - begin));
        return applicationInfos;
    }
    
    private static boolean isValidApk(AppInfo appInfo) {
    	if (appInfo != null && !TextUtils.isEmpty(appInfo.getPackageName()) && appInfo.getSize() != 0) return true;
    	return false;
    }

    /**
	 * check if an app is installed
	 */
	public static boolean isAppInstalled(Context context, String packname,
			String versionCode) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(packname, 0);
				if (pi != null) {
					// A null versionCode accepts any installed version; otherwise the decimal
					// strings must match exactly, so installed 12 matches "12" but not "012".
					return versionCode == null || String.valueOf(pi.versionCode).equals(versionCode);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.d(TAG, "APP not installed");
		}
		return false;
	}

    public static boolean isAppInstalled(Context context, AppInfo apkItem) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(apkItem.getPackageName(), 0);
                // Requires exact equality of version codes; a newer installed version counts as
                // not installed.
                if (pi != null && pi.versionCode == apkItem.getVersionCode()) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, "APP not installed");
        }
        return false;
    }

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm != null) {
				PackageInfo pi = pm.getPackageInfo(packageName, 0);
				if (pi != null) {
					return true;
				}
			}
		} catch (Exception e) {
			// Unlike the other overloads, this one catches every exception and logs it as a
			// warning.
			LogUtil.w(TAG, "APP not installed:", e);
		}
		return false;
	}

    public static boolean isAppInstalledV56(Context context, AppInfo apkItem) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                PackageInfo pi = pm.getPackageInfo(apkItem.getPackageName(), 0);
                if (pi == null) {
                    LogUtil.d(TAG, " isAppInstalledV56-packageInfo is null, appItem : " + apkItem.getPackageName() + "#" + apkItem.getVersionCode());
                    return false;
                } else {
                    LogUtil.d(TAG, " isAppInstalledV56-packageInfo, name : " + pi.packageName + ", versionCode : " + pi.versionCode + ", appInfo_versionCode : " + apkItem.getVersionCode());
                    // Counts as installed when the installed code is at least the requested one:
                    // installed 20 against 18 gives true, 17 gives false.
                    if (pi.versionCode >= apkItem.getVersionCode()) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, "APP not installed");
        }
        return false;
    }

    public static boolean isNewVersion(AppInfo origApp, AppInfo dstApp) {
        // True only when origApp's version code is strictly greater: 5 against 3 gives true, while
        // equal codes give false.
        int compare = compareToVersionCode(origApp, dstApp);
        if (compare > 0) return true;
        return false;
    }

    public static int compareToVersionCode(AppInfo origApp, AppInfo dstApp) {
        Integer dstVersion = dstApp.getVersionCode();
        return Integer.valueOf(origApp.getVersionCode()).compareTo(dstVersion);
    }

    private static void addCache(String packageName, LocalAppInfo apkItem) {
        apps.put(packageName, new WeakReference<LocalAppInfo>(apkItem));
    }
    public static boolean isSystemApp(ApplicationInfo info) {  
        String publicSourceDir = info.publicSourceDir;  
        // An app counts as system if its source path is under /system or /vendor or contains
        // /priv-app/, if it is a vendor app with an .odex beside it, or if it has no launch
        // intent. Apps without a launcher entry are therefore skipped by localAppList too.
        return !TextUtils.isEmpty(publicSourceDir) && (publicSourceDir.startsWith("/system") || publicSourceDir.startsWith("/vendor") || publicSourceDir.contains("/priv-app/"))
				|| isIgnoreSystemVendorOdexApk(publicSourceDir) || hasNoDeskIcon(info.packageName); 
    }

	/**
	 * Holds the PackageManager weakly; hasNoDeskIcon fetches and stores a new one whenever the
	 * reference has been cleared.
	 */
	private static WeakReference<PackageManager> mPackageManagerRef = new WeakReference<PackageManager>(null);
	private static boolean hasNoDeskIcon(String packageName) {
		PackageManager pm = mPackageManagerRef.get();
		if(pm == null) {
		    Context context = ContextUtil.getContext();
		    pm = context.getPackageManager();
		    mPackageManagerRef = new WeakReference<PackageManager>(pm);
		}
		// Runs a launch-intent query for each app it checks, which is the costly part of
		// isSystemApp.
		return pm.getLaunchIntentForPackage(packageName) == null;
	}
	
	public static final String IGNORE_SYSTEM_VENDOR_APP = "/vendor";
	public static final String IGNORE_SYSTEM_VENDOR_ODEX = ".odex";
	/**
	 * Only paths containing "/vendor" are checked; the answer is true only when a sibling .odex
	 * file exists on disk at the time of the call.
	 */
	public static boolean isIgnoreSystemVendorOdexApk(String publicSourceDir){
		final boolean needChkIgnoreVendorApk = !TextUtils.isEmpty(publicSourceDir)
		        && publicSourceDir.contains(IGNORE_SYSTEM_VENDOR_APP);
		if(!needChkIgnoreVendorApk)
			return false;
		//vendor 目录下旁边带有 odex 文件的软件视为系统软件，每次调用时均检测是否有odex.
		String odexPath = null;
		int si = publicSourceDir==null?-1:publicSourceDir.lastIndexOf(".");
		if(si !=-1){
			// Strips the last extension: "/vendor/app/Foo/Foo.apk" becomes "/vendor/app/Foo/Foo",
			// then "/vendor/app/Foo/Foo.odex" is checked. A path with no dot is never checked.
			odexPath = publicSourceDir.substring(0, si);
		}
		if(!TextUtils.isEmpty(odexPath)){
			odexPath = odexPath +IGNORE_SYSTEM_VENDOR_ODEX; 
			if(true == new File(odexPath).exists()){
				LogUtil.d("backup_adana", "odexPath ok");
				return true;
			}
		}
		return false;
	}

    /**
     * Returns a LocalAppInfo for the package from the weak cache when possible, otherwise loads it
     * through PackageManager and caches it. Returns null when the package is not installed or
     * context is null.
     */
    public static LocalAppInfo getAppInfoFromCache(Context context, String packagName) {
        WeakReference<LocalAppInfo> weak;
        LocalAppInfo apkItem = null;
        if (apps.containsKey(packagName)) {
            weak = apps.get(packagName);
            if(weak != null){
                apkItem = weak.get();
                // Entries whose referent was collected, or whose size is 0 (taken as moved), are
                // evicted and reloaded below.
                if(apkItem == null || isMoved(apkItem)){
                    apps.remove(packagName);
                    apkItem = null;
                }else{
                    // A hit returns a new LocalAppInfo built from the cached one rather than the
                    // cached instance.
                    apkItem = new LocalAppInfo(apkItem);
                }
            }else{
                apps.remove(packagName);
                apkItem = null;
            }
        } 
        if(apkItem == null 
                && context != null){
            apkItem = tryToLoad(context, packagName);
            if(apkItem != null) {
                addCache(packagName, apkItem);
                // The loaded object is the one stored in the cache, so its app data size is 0
                // there as well. Because the cache holds it weakly, the entry lasts only while
                // some caller keeps a reference.
                apkItem.setAppDataSize(0l);
            }
        }
        return apkItem;
    }
    
    public static boolean isMoved(LocalAppInfo apkItem){
        return apkItem.getSize() == 0;
    }

	/**
	 * Bytes to megabytes rounded half-up to two places: 1000000 gives 0.9537… and then 0.95. The
	 * divisor is a power of two, so the exact divide always terminates.
	 */
	public static double getMBSize(long size) {
		BigDecimal bigSize000 = new BigDecimal(size);
		BigDecimal bigSize001 = new BigDecimal(1024 * 1024);

		return bigSize000.divide(bigSize001).setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}
	
	/**
	 * 通过一个文件夹名字得到一个列表，可能是内部有可能是外部
	 */
	public static List<File> getAllDirListBySDCard(String dirName) {
		// Builds one directory per storage root reported by the fstab reader; if it reports none,
		// the primary external storage directory is used instead.
		ExternalStorage.FstabReader fstabReader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = fstabReader.getStorages();
		List<File> dirList = new ArrayList<File>();
		for (ExternalStorage.StorageInfo storageInfo : storages) {
			dirList.add(new File(storageInfo.rootPath, dirName));
		}
		if (dirList.size() == 0) {
			dirList.add(new File(Environment.getExternalStorageDirectory(), dirName));
		}
		
		return dirList;
	}
	
	/**获取应用的缓存文件夹
	 */
	public static List<File> getAllAppDirList() {
		return getAllDirListBySDCard(DIRECTORY_DOWNLOADS);
	}

	public static List<File> getAllAppDataDirList() {
		return getAllDirListBySDCard("LeCloudDownload/appdata/");
	}

	public static LocalAppInfo tryToLoad(Context context, String packageName) {
	    try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo i = pm.getApplicationInfo(packageName, 0);
            return LocalAppInfo.newAppInfo(context, i);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
	}


	/**
	 * Appends ".apk" and prefers the data-directory file, creating its folder. It switches to
	 * external storage only when that file is absent and size is below the free external space,
	 * which is 0 when unmounted.
	 */
	public static File getDownloadFile(String fileName, long size){
        fileName = fileName + ".apk";
        File f = getInternalFile(DIRECTORY_DOWNLOADS, fileName);
        if(!f.exists() && (size < (getExternalAvailable()))) {
            f = getExternalFile(DIRECTORY_DOWNLOADS, fileName, f);
        }
        return f;
    }

    public static File getDownloadFileApp(String packageName) {
        return getDownloadFile(DIRECTORY_DOWNLOADS, packageName + ".apk");
    }

    public static File findDownloadFileApp(String packageName, long size) {
        return findDownloadFile(DIRECTORY_DOWNLOADS, packageName + ".apk", size);
    }

	public static final String DIRECTORY_DOWNLOADS = ".LeSync_cache";


	public static File getDownloadAppIconFile(String packageName){
	    return getDownloadFile(DIRECTORY_DOWNLOADS + APP_ICON, packageName + ".png");
	}
	
	/**
	 * Clears the path both under the data directory and under the first available external
	 * storage, skipping either one that does not exist.
	 */
	public static void clearTempFileByPath(String path) {
		File internalFile = getPhoneDirectory(path);
		if (internalFile.exists()) {
			ZipUtil.delAllFile(internalFile.getAbsolutePath());
		}
		
		String storagePath = ExternalStorage.getFirstAvailableStorage();
		if ( !TextUtils.isEmpty(storagePath)) {
			File extrnalFile = new File(storagePath, path);
			if (extrnalFile.exists()) {
				ZipUtil.delAllFile(extrnalFile.getAbsolutePath());
			}
		}
	}
	
	public static File getDownloadFile(String direName, String fileName) {
		File f = getInternalFile(direName, fileName);
		// An empty internal file is treated like a missing one. If no external storage is
		// available, the internal File is returned anyway.
		if (!f.exists() || f.length() == 0) {
			f = getExternalFile(direName, fileName, f);
		}
		return f;
	}
	
	public static File findDownloadFile(String direName, String fileName, long size) {
		File f = findInternalFile(direName, fileName, size);
		// Only files whose length equals size exactly count as found. The result is null when
		// neither location has a matching file.
		if (f == null || !f.exists() || f.length() == 0) {
			f = findExternalFile(direName, fileName, size, f);
		}
		return f;
	}

	/**
	 * Creates the parent folder as a side effect, even when the caller later picks an external
	 * file.
	 */
	private static File getInternalFile(String direName, String fileName){
		File f = getPhoneDirectory(direName);
		if(!f.exists()){
			f.mkdirs();
		}
		return new File(f, fileName);
	}

	private static File findInternalFile(String direName, String fileName, long size){
		File f = getPhoneDirectory(direName); 
		if(f.exists()){
			File ff = new File(f, fileName); 
			if(ff.exists()){
				if(ff.length() == size)
					return ff;
			}
		}
		return null;
	}

	/**
	 * Returns defFile when no external storage is reported or its folder cannot be created.
	 */
	public static File getExternalFile(String direName, String fileName, File defFile){
		String storagePath = ExternalStorage.getFirstAvailableStorage();
		if ( !TextUtils.isEmpty(storagePath)) {
			File extrnalFile = new File(storagePath, direName);
			if(extrnalFile.exists() || extrnalFile.mkdirs()) {
				return new File(extrnalFile, fileName);
			}
		}
		return defFile;
	}

	/**
	 * Unlike getExternalFile, this scans every fstab storage root and never creates folders.
	 */
	public static File findExternalFile(String direName, String fileName, long size, File defFile){
		ExternalStorage.FstabReader reader = new ExternalStorage.FstabReader();
		List<ExternalStorage.StorageInfo> storages = reader.getStorages();
		if(storages != null && storages.size() > 0){
			for(ExternalStorage.StorageInfo s:storages){
				File ff = new File(s.rootPath, direName);
				if(!ff.exists()) continue;
				ff = new File(ff, fileName);
				if(ff.exists() && ff.length() == size)
					return ff;
			}
		}
		return defFile;
	}
	public static File getPhoneDirectory(String dirName) {
		return new File(Environment.getDataDirectory(), dirName);
	}

	public static File getPhoneAppDataDirectory() {
		return getPhoneDirectory(DIRECTORY_DOWNLOADS);
	}

	/**
	 * Returns the public external directory named after the cache folder, or null when storage is
	 * not mounted.
	 */
	public static File getExternalAppDataDirectory() {
		String mState=Environment.getExternalStorageState();
		if(TextUtils.equals(Environment.MEDIA_MOUNTED, mState))
			return Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
		else
			return null;
	}

	public static File getAvailableAppDataDirectory() {
		String storagePath = ExternalStorage.getFirstAvailableStorage();
		if (!TextUtils.isEmpty(storagePath)) {
			return new File(storagePath, DIRECTORY_DOWNLOADS);
		} else {
			return null;
		}
	}

	/**
	 * Uses the caller's storagepath rather than the first available storage, and mkdir creates
	 * only the last folder level.
	 */
	public static File getTempDownloadFile(String storagepath ,String packageName, long size) {
        String fileName = packageName + ".apktemp";
        File f = getInternalFile(DIRECTORY_DOWNLOADS, fileName);
        if(!f.exists() && (size < getExternalAvailable())) {
        	File file = new File(storagepath, DIRECTORY_DOWNLOADS);
        	if(file.exists() || file.mkdir()) {
        		f = new File(file, fileName);
        	}
        }
        return f;
	}

	/**
	 * 通过广播Action判断是否存在该广播接收器
	 */
	public static boolean isReceiverAvailable(Context context, String prefAction) {
		// True when at least one broadcast receiver resolves for the action; false when none
		// resolve or there is no PackageManager.
		boolean available = true;
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(prefAction);
		List<ResolveInfo> resolveinfo = null;
		if (packageManager != null) {
			resolveinfo = packageManager.queryBroadcastReceivers(intent, 1);
		}
		if (resolveinfo == null || resolveinfo.size() <= 0) {
			available = false;
		}
		return available;
	}

	/**
	 * 通过该Action判断指定包中是否存在Service
	 */
	public static boolean isServiceAvailable(Context context, String pkgName, String prefAction) {
		PackageManager packageManager = context.getPackageManager();
		Intent it = new Intent(prefAction);
		List<ResolveInfo> resolveServices = null;
		if (packageManager != null) {
			resolveServices = packageManager.queryIntentServices(it, 0);
		}
		// Matches only when a resolved service belongs to pkgName; services in other packages with
		// the same action do not count.
		if (null != resolveServices && resolveServices.size() > 0) {
			for (ResolveInfo r : resolveServices) {
				if (TextUtils.equals(r.serviceInfo.packageName, pkgName)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * 判断是否存在Activity
	 */
	public static boolean isActivityAvailable(Context context, String pkgName, String prefAction) {
		PackageManager packageManager = context.getPackageManager();
		Intent it = new Intent(prefAction);
		List<ResolveInfo> resolveActivities = null;
		if (packageManager != null) {
			resolveActivities = packageManager.queryIntentActivities(it, 0);
		}
		// Same matching as isServiceAvailable, applied to activities resolved for the action.
		if (null != resolveActivities && resolveActivities.size() > 0) {
			for (ResolveInfo r : resolveActivities) {
				if (TextUtils.equals(r.activityInfo.packageName, pkgName)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the cached APK only when its length equals the cloud version's size, else null.
	 */
	public static File tryLoadDownloadedApp(CloudAppInfo appInfo){
		return findDownloadFileApp(appInfo.getPackageName(),
		        appInfo.getVersion().getSize());
	}
	
	/**
	 * Gives a relative path, ".LeSync_cache/SUSDownload", meant for the directory-name parameters
	 * of the lookup helpers.
	 */
	public static String getDownloadAutoUpdataDir() {
		return DIRECTORY_DOWNLOADS + SUS_DOWNLOAD_PATH;
	}

	/**
	 * Cache keyed by package name; the map is concurrent, while the weak values let collected
	 * entries drop out.
	 */
	private static Map<String,WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();
	private static final String APP_ICON = "/icon";
	private static final String SUS_DOWNLOAD_PATH = "/SUSDownload";
	private static Context sApplicationContext;
	private static boolean inited = false; 
	private static String dpi = "mdpi";
	private static String deviceId;
	private static String packageName;
	private static String versionName;
	private static String deviceModel;
	private static String screen;
	private static String channel;
	private static  int versionCode;
	private static int sdk;
	private static int iconWidth = 48;
	private static int iconHeight = 48;

}
