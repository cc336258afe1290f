/*
 * Static device and app helper whose process-wide fields are filled once by checkOrInit and then
 * read through the getters: package, version, channel, device model, SDK level, screen size and
 * density bucket. Until checkOrInit runs, the getters return their defaults (null, 0, "mdpi", 48).
 * A ConcurrentHashMap of weak references to LocalAppInfo, keyed by package name, is filled by
 * localAppList and getAppInfoFromCache, revalidated on lookup and cleared per package by
 * cleanPackageCache. The remaining methods place download files under the data directory or
 * external storage, check free space with a 10% margin, format byte counts, check installed
 * packages and test whether the clock falls inside time windows.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SysProp;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.Version;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Devices {

    private static final String TAG = "Devices";

	/**
	 * Binary units: 1024, 1024² and 1024³ bytes. They are the thresholds and divisors used by
	 * toKbUnit and toLargeUnit.
	 */
	private static final long KB = 1024;
	private static final long MB = 1048576;
	private static final long GB = 1073741824;

	/**
	 * Relative path. It is resolved against the data directory for internal files and against
	 * external storage roots for external ones.
	 */
	private static final String DIRECTORY_DOWNLOADS = "data/com.lenovo.leos.cloud.sync/apps";
	/**
	 * Space checks ask for 10% headroom, so a 100 MB need must be below 110 MB of free space.
	 */
	private static final float ENOUGH_RATE = 1.1F;

	/**
	 * Written only through setUserId; the other package-visible fields below are set by
	 * checkOrInit.
	 */
	static String userId;
    
    private static String deviceId;
    private static String deviceModel;

    private static String screen;
    private static int sdk;
    private static String dpi = "mdpi";

    static String packageName;
    static String channel;

    static String versionName;
    static int versionCode;

    private static int iconWidth = 48;
    private static int iconHeight = 48;

    /**
     * Set at the start of checkOrInit, before any work, so a later call never repeats
     * initialisation even if the first one failed part way.
     */
    private static boolean inited = false;
    public static boolean debug = false;

    public static Context sApplicationContext;

    /**
     * Weak references let cached LocalAppInfo objects be collected. Entries whose referent is gone
     * are removed when getAppInfoFromCache looks them up.
     */
    private static Map<String, WeakReference<LocalAppInfo> > apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo> >();
    
    public static String getUserId() {
		return userId;
	}

	public static void setUserId(String userId) {
		Devices.userId = userId;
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
	 * Only the first call does any work. If a step throws, the fields it would have set keep their
	 * defaults, and no later call retries.
	 */
	public static void checkOrInit(Context context) {
        if (inited) {
            return;
        }
        inited = true;
		// Keeps the application context, not the caller's, so the static field does not hold a
		// shorter-lived context.
		sApplicationContext = context.getApplicationContext();
		PackageManager pm = context.getPackageManager();
        try {
            // packageName is assigned inside the argument, so the metadata lookup below reuses it.
            PackageInfo pi = pm.getPackageInfo(packageName = context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle md = ai.metaData;
            if (md != null) {
                // The channel comes from the first metadata key. If that is empty or absent, it
                // falls back to SUS_VERTYPE, which may itself be null.
                String ch = md.getString("lenovo:channel");
                if (!TextUtils.isEmpty(ch)) {
                    channel = ch;
                } else {
                    channel = md.getString("SUS_VERTYPE");
                }
                PsDeviceInfo.setChannelId(channel);
                // The preload type defaults to 0 when the key is absent. Both calls are skipped
                // entirely when the app has no metadata bundle.
                BuildInfo.setPreloadType(md.getInt("lenovo:preloadType", 0));
            }
            // Debug mode needs both a debuggable build and the exact channel "dev_team". Any
            // exception in this block is swallowed, leaving version and channel fields at their
            // defaults.
            debug = (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && "dev_team".equals(channel);
        } catch (Exception e) {
        }
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = LSFUtil.getDeviceId();
            deviceModel = Build.MODEL;
            sdk = Build.VERSION.SDK_INT;

            Resources r = context.getResources();
            DisplayMetrics dm = r.getDisplayMetrics();
            if (dm != null) {
                // Icon width and height share one square size taken from a dimension resource. It
                // replaces the 48-pixel default only when display metrics are available.
                iconWidth = iconHeight = r.getDimensionPixelSize(R.dimen.list_icon_l);
                // Locale.US keeps ASCII digits regardless of device locale; a 1080×1920 display
                // gives "1080*1920".
                screen = String.format(java.util.Locale.US, "%d*%d", dm.widthPixels, dm.heightPixels);
                int densityDpi = dm.densityDpi;
                // Density buckets are <160 ldpi, 160–239 mdpi, 240–319 hdpi and 320 or more xhdpi;
                // a 480 dpi screen lands in xhdpi.
                if (densityDpi < 160) {
                    dpi = "ldpi";
                } else if (densityDpi < 240) {
                    dpi = "mdpi";
                } else if (densityDpi < 320) {
                    dpi = "hdpi";
                } else {
                    dpi = "xhdpi";
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
            // Any failure here falls back to the middle density bucket.
            dpi = "mdpi";
        }
	}

	/**
	 * 
	 * @return -1 if failure. otherwise version's float-value * 100
	 */
	public static int getZuiVersion() {
		// A missing property yields the empty default, which skips parsing and returns -1.
		String zuiVersion = SysProp.get("ro.com.zui.version", "");
		try {
			if (!TextUtils.isEmpty(zuiVersion)) {
				// The first number in the value is taken. "3.5.123" matches "3.5", and moving the
				// point two places gives 350. Extra decimals are truncated, so "3.555" gives 355.
				String regEx = "[0-9]*\\.?[0-9]+";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(zuiVersion);
				String v = null;
				if (m.find()) {
					v = m.group();
				}
				if (v != null) {
					return new BigDecimal(v).movePointRight(2).intValue();
				}
			}
		} catch (Exception e) {
			LogHelper.w(TAG, " a warning " , e);
		}

		return -1;
	}

	private static void addCache(String packageName, LocalAppInfo appInfo) {
		apps.put(packageName, new WeakReference<LocalAppInfo>(appInfo));
	}

    /**
     * 清缓存
     * @param packageName
     */
	public static void cleanPackageCache(String packageName) {
	    // Forces the next getAppInfoFromCache for this package to reload from the package manager.
	    apps.remove(packageName);
	}

	public static Long getDataAvailable() {
		return getFileSize(Environment.getDataDirectory());
	}

	public static Long getExternalAvailable() {
		Long externalSize = 0L;
		// Unmounted external storage counts as zero bytes free.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			externalSize = getFileSize(Environment.getExternalStorageDirectory());
		}
		return externalSize;
	}

	private static Long getFileSize(File path) {
        if (path != null){
            StatFs stat = new StatFs(path.getPath());
    		long blockSize = stat.getBlockSize();
    		// blockSize is a long, so the product is computed in long arithmetic.
    		return stat.getAvailableBlocks() * blockSize;
        }
        return 0L;
	}

	/**
     * 获取本地应用(可选含系统应用)
     * @param context
     * @param includeSystemApp
     */
    public static List<AppInfo> localAppList(Context context, boolean includeSystemApp) {
		// Lists installed apps, excluding this app itself, as LocalAppInfo objects. Only
		// non-system entries are put into the cache here; system apps are built each time and
		// added only when includeSystemApp is true.
		PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> aps = pm.getInstalledApplications(0);
        List<AppInfo> list = new ArrayList<AppInfo>();
        for (ApplicationInfo ai : aps) {
			boolean isSys = isSystemApp(ai);
			LocalAppInfo appInfo = null;
			// A cache hit still goes through getAppInfoFromCache, which drops stale entries and
			// reloads them.
			if (apps.containsKey(ai.packageName)) {
			    appInfo = getAppInfoFromCache(context, ai.packageName);
			} else {
                appInfo = LocalAppInfo.newAppInfo(context, ai);
			}
			// Apps whose info cannot be built are skipped.
			if (appInfo == null) {
				continue;
			}
			if (appInfo.getPackageName().equals(context.getPackageName())) {
                continue;
            }
			if (!isSys) {
				list.add(appInfo);
				String packageName = appInfo.getPackageName();
				if (!apps.containsKey(packageName)) {
					addCache(packageName, appInfo);
				}
			} else {
				if (includeSystemApp) {
					list.add(appInfo);
				}
			}
		}
        return list;
    }

	/**
	 * Applies the same filter as localAppList but returns only package names and touches no cache.
	 * It is synchronized on the class.
	 */
	public static synchronized List<String> getApksPackageName(Context context,
			boolean includeSystemApp) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> aps = pm.getInstalledApplications(0);
		List<String> list = new ArrayList<String>();
		for (ApplicationInfo ai : aps) {
			boolean isSys = isSystemApp(ai);
			if (ai.packageName.equals(context.getPackageName())) {
				continue;
			}
			if (!isSys) {
				list.add(ai.packageName);
			} else {
				if (includeSystemApp) {
					list.add(ai.packageName);
				}
			}
		}
		return list;
	}

	/**
	 * 应用安装指定版本或者更高版本
	 * 
	 * @param context
	 * @param packageName
	 * @param version
	 */
	public static boolean isAppInstalledForNewVersion(Context context,
			String packageName, String version) {
		// A null or non-numeric version leaves ver at 0, so any installed version passes. With
		// "5", versionCode must be 5 or higher.
		int ver = 0;
		try {
			ver = Integer.parseInt(version);
		} catch (NumberFormatException e) {
		}
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					packageName, 0);
			if (info != null && ver <= info.versionCode) {
				return true;
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			LogUtil.d(TAG, "APP not installed");
		}
		return false;
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		// Passing null makes the version threshold 0, so this is true whenever the package manager
		// knows the package.
		return isAppInstalledForNewVersion(context, packageName, null);
	}

	/**
	 * 系统应用返回true
	 * 
	 * @param info
	 * @return boolean
	 */
	public static boolean isSystemApp(ApplicationInfo info) {
		return LocalAppUtils.isSystemApp(info);
	}

	/**
	 * A live cached entry with non-zero size is returned directly; otherwise it is removed. With a
	 * non-null context, the package is then reloaded and cached; with a null context, a miss
	 * returns null.
	 */
	public static LocalAppInfo getAppInfoFromCache(Context context, String packageName) {
		if (apps.containsKey(packageName)) {
			WeakReference<LocalAppInfo> wInfo = apps.get(packageName);
			if (wInfo != null) {
				LocalAppInfo info = wInfo.get();
				if (info == null || isMoved(info)) {
					apps.remove(packageName);
				} else {
					return info;
				}
			} else {
				apps.remove(packageName);
			}
		}
		if (context != null) {
    		LocalAppInfo info = tryToLoad(context, packageName);
            if (info != null) {
            	addCache(packageName, info);
                return info;
            }
		}
		return null;
	}
	
	/**
	 * A cached entry reporting zero size is treated as invalid and reloaded.
	 */
	private static boolean isMoved(LocalAppInfo info) {
		long size = info.getSize();
		return size == 0;
	}

	/**
	 * 将bytes转换成KB单位的空间描述
	 * 
	 * @param size
	 * @param decimals
	 */
	public static String toKbUnit(long size, int decimals) {
		// For example, 1536 bytes with 1 decimal gives "1.5KB". The default locale decides the
		// decimal separator.
		String format = "%." + decimals + "fKB";
		return String.format(format, size / (float) KB);
	}
	
	/**
	 * 将bytes转换成大的单位
	 * 
	 * @param size
	 * @param decimals
	 */
	public static String toLargeUnit(long size, int decimals) {
		String format;
		// Below 1 MB the value is shown in KB, below 1 GB in MB, otherwise in GB. For example,
		// 5242880 bytes with 2 decimals gives "5.00MB".
		if (size < MB) {
			format = "%." + decimals + "fKB";
			return String.format(format, size / (float) KB);
		}
		if (size < GB) {
			format = "%." + decimals + "fMB";
			return String.format(format, (float) size / MB);
		}
		format = "%." + decimals + "fGB";
		return String.format(format, (float) size / GB);
	}
	
	/**
	 * 将bytes转换成大的单位
	 * 
	 * @param size
	 */
	public static String toLargeUnit(long size) {
		return toLargeUnit(size,  2);
	}

	/**
	 * Returns null when the package is not installed. Other exceptions from building the info
	 * propagate.
	 */
	public static LocalAppInfo tryToLoad(Context context, String packageName) {
		try {
            PackageManager pm = context.getPackageManager();
	        ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
	        return LocalAppInfo.newAppInfo(context, ai);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The internal path is preferred. It is replaced by an external path only when no internal
	 * file exists yet and fileSize is below external free space. Without a usable external
	 * directory, the internal path is kept.
	 */
	public static File getTempDownloadFile(String packageName, long fileSize) {
		String fileName = packageName + ".apktemp";
		File file = getInternalFile(fileName);
		// 手机剩余空间不足或者已经存在
		if (!file.exists() && fileSize < Devices.getExternalAvailable()) {
			file = getExternalFile(fileName, file);
		}
		return file;
	}
	/**
	 * Same placement rule as getTempDownloadFile, for the final ".apk" name.
	 */
	public static File getDownloadFile(String packageName, long fileSize) {
        String fileName = packageName + ".apk";
        File file = getInternalFile(fileName);
        // 手机剩余空间不足或者已经存在
        if (!file.exists() && fileSize < Devices.getExternalAvailable()) {
            file = getExternalFile(fileName, file);
        }
        return file;
    }

	public static File getDownloadFile(String packageName) {
        String fileName = packageName + ".apk";
		File file = getInternalFile(fileName);
		// 手机剩余空间不足或者已经存在
		if (!file.exists() && file.length() == 0) {
			file = getExternalFile(fileName, file);
		}
		return file;
	}

	/**
	 * Creates the parent directory if needed and returns a path only; the file itself is not
	 * created.
	 */
	private static File getInternalFile(String fileName) {
		File appDir = getPhoneAppDataDirectory();
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		return new File(appDir, fileName);
	}

	public static File getPhoneAppDataDirectory() {
		return new File(Environment.getDataDirectory(), DIRECTORY_DOWNLOADS);
	}

	public static File getExternalAppDataDirectory() {
		// Returns null when external storage is not mounted, and does not create the directory.
		if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
			File exDir = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
			return exDir;
		}
		return null;
	}
	
    /**
     * Tries the first storage reported by ExternalStorage, then the public external directory,
     * creating each if needed. Returns null when neither exists nor can be created.
     */
    public static File getExternalDir() {
        String firstExtDir = ExternalStorage.getFirstAvailableStorage();
        if (!TextUtils.isEmpty(firstExtDir)) {
            File extDir = new File(firstExtDir, DIRECTORY_DOWNLOADS);
            if (extDir.exists() || extDir.mkdirs()) {
                return extDir;
            }
        }
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, Environment.getExternalStorageState())) {
            File extDir = Environment.getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS);
            if (extDir.exists() || extDir.mkdirs()) {
                return extDir;
            }
        }

        return null;
    }

	/**
	 * Returns the fallback file unchanged when no external directory is usable.
	 */
	public static File getExternalFile(String fileName, File file) {
		File extDir = getExternalDir();
		if (extDir == null) {
			return file;
		}
		file = new File(extDir, fileName);
		return file;
	}

	public static boolean isDownload(AppInfo appInfo, Version version) {

		// True exactly when the path chosen by getDownloadFile(packageName) exists.
		File file = Devices.getDownloadFile(appInfo.getPackageName());

		if (file.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when no matching file is present: the file is absent or its size differs from
	 * length. For example, a 1000-byte file checked against 1200 gives true. An empty name gives
	 * false.
	 */
	public static boolean isApkDownload(String packageName, long length) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		File file = Devices.getDownloadFile(packageName);
		if (!file.exists() || file.length() != length) {
			return true;
		}

		return false;
	}

	/**
	 * True only when the download file is absent; an empty name gives false.
	 */
	public static boolean isApkDownload(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		File file = Devices.getDownloadFile(packageName);
		if (!file.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * The file must fit on one volume with 10% headroom: 100 MB needs more than 110 MB free on
	 * either external or data storage alone.
	 */
	public static boolean hasEnoughSpaceForSingleFile(long needSize) {
		if ((long) (needSize * ENOUGH_RATE) < Devices.getExternalAvailable()
				|| (long) (needSize * ENOUGH_RATE) < Devices.getDataAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the system's memory snapshot as filled in by ActivityManager.
	 */
	public static ActivityManager.MemoryInfo getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi;
	}

	/**
	 * Unlike the single-file check, free space is summed across both volumes. With 60 MB data and
	 * 60 MB external, 100 MB passes (110 < 120).
	 */
	public static boolean hasEnoughSpace(long neededSize) {
		return neededSize * ENOUGH_RATE < Devices.getDataAvailable()
				+ Devices.getExternalAvailable();
	}

	public static boolean isReceiverAvailable(Context context, String receiverName) {
		// receiverName is used as an intent action. The result is true when at least one broadcast
		// receiver resolves for it.
		Intent intent = new Intent(receiverName);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> targetReceivers = pm.queryBroadcastReceivers(intent,
				PackageManager.GET_ACTIVITIES);
		return targetReceivers.size() > 0;
	}

	public static boolean isSurpportSilentInstall(Context context){
		// Checks whether this process, or its caller, holds the package-install permission.
		return context.checkCallingOrSelfPermission("android.permission.INSTALL_PACKAGES")==PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Deletes the apk at the getDownloadFile location and logs the freed size. Any exception is
	 * swallowed.
	 */
	public static void recycleAppFileSpace(String packageName) {
		try {
			File appFile = getDownloadFile(packageName);
			if (appFile.exists() && appFile.isFile()) {
				long size = appFile.length();
				String appPath = appFile.getPath();
				appPath.toLowerCase().startsWith(Environment.getDataDirectory().getPath());
				if (appFile.delete()) {
					LogUtil.d("AUTO", "Recycled size: " + Devices.toLargeUnit(size));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 找出字符串里的 lpsust 的值，将其 protected
	 * 
	 * @param data
	 */
	public static String replaceUST(String data) {
		if(data != null){
			// Masks the value up to the next & or =, so "a=1&lpsust=abc&b=2" becomes
			// "a=1&lpsust=[protected]&b=2". Null input is returned as is.
			return data.replaceAll("lpsust=[^&=]+", "lpsust=[protected]");			
		}
		return data;
	}

    /**
     * Requires an exact versionCode match. It relies on sApplicationContext, so checkOrInit must
     * have run first.
     */
    public static boolean isAppInstalled(String pkgName, int installedVersion) {
        PackageManager localMPM = sApplicationContext.getPackageManager();
        PackageInfo downloadPackageInfo = null;
        try {
            downloadPackageInfo = localMPM.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (downloadPackageInfo != null && downloadPackageInfo.versionCode == installedVersion) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Start and end are placed on today's date; both bounds are inclusive. When start is not
     * before end, the window crosses midnight. For 22:00–06:00, 03:00 falls in yesterday 22:00 to
     * today 06:00. 23:00 fails that test, and after start is restored to today 22:00, it passes.
     * Equal start and end accept the whole day.
     */
    public static boolean isCurrentInTimeScope(int startHour, int startMinute, int endHour, int endMinute) {
        boolean success = false;
        long aTime = System.currentTimeMillis();
        Time nowTime = new Time();
        nowTime.set(aTime);
        Time startTime = new Time();
        startTime.set(aTime);
        startTime.hour = startHour;
        startTime.minute = startMinute;
        Time endTime = new Time();
        endTime.set(aTime);
        endTime.hour = endHour;
        endTime.minute = endMinute;

        // 时间段跨越午夜
        if (!startTime.before(endTime)) {
            // Shifts start back by exactly 24 hours of milliseconds; toMillis(true) ignores
            // daylight-saving state.
            startTime.set(startTime.toMillis(true) - 24 * 60 * 60 * 1000);
            if (!nowTime.before(startTime) && !nowTime.after(endTime)) {
                success = true;
            } else {
                startTime.set(startTime.toMillis(true) + 24 * 60 * 60 * 1000);
                success = !nowTime.before(startTime);
            }
        } else {
            success = !nowTime.before(startTime) && !nowTime.after(endTime);
        }
        

        return success;
    }
    

    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        // Both bounds match at their exact instant; between them the test is strict.
        if (nowTime.getTime() == startTime.getTime()
                || nowTime.getTime() == endTime.getTime()) {
            return true;
        }

        Calendar date = Calendar.getInstance();
        date.setTime(nowTime);

        Calendar begin = Calendar.getInstance();
        begin.setTime(startTime);

        Calendar end = Calendar.getInstance();
        end.setTime(endTime);

        return date.after(begin) && date.before(end);
    }
    
    /**
     * 当前时间在8点到22点之间返回true
     */
    public static boolean isInTime(){
        // The current time is formatted as HH:mm and reparsed, so now and both bounds share one
        // base date and only hour and minute are compared. Both 08:00 and 22:00 count as inside.
        // Any parse failure returns false.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
        String now = df.format(new Date());// new Date()为获取当前系统时间

        
        try {
            if(isEffectiveDate(df.parse(now), df.parse("8:00"), df.parse("22:00"))){
                LogUtil.d(TAG, "isInTime");
                return true;
            }
            LogUtil.d(TAG, "!isInTime");
        } catch (Exception e) {
            e.printStackTrace();
        } 
        return false;
    }

}
