/*
 * Static device helpers that share process-wide state. init() copies device, SDK and display
 * values into public static fields that other code reads later. A map of weak references caches
 * LocalAppInfo by package name: localAppList fills it, getAppInfoFromCache checks and refreshes
 * it, and cleanPackageCache drops an entry. The storage helpers report free bytes, choose where a
 * downloaded APK goes (the app's internal apps folder first, then the public Downloads folder),
 * and turn byte counts into KB, MB or GB text for display and for operation log entries.
 */
package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.FsInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Devices {

    /**
     * Binary units: 1 KB is 1024 bytes, 1 MB is 1,048,576 bytes and 1 GB is 1,073,741,824 bytes.
     */
    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    /**
     * The public fields keep their defaults (mdpi, 48 by 48 icon) until init() runs; after that
     * they hold the device's values.
     */
    public static String deviceId;
    public static String deviceModel;
    public static int sdk;
    public static String dpi = "mdpi";
    public static String screen;
    public static int iconWidth = 48;
    public static int iconHeight = 48;
    /** Extra logging of the app transfers, on in debuggable builds. */
    public static boolean DEBUG = false;
    /**
     * Safety margin for hasEnoughSpace: asking for 100 MB needs more than 110 MB free.
     */
    private static double ENOUGH_RATE = 1.1;

    /**
     * Weak values let the collector reclaim cached app infos, so any cached entry may read back as
     * null. The concurrent map allows the cache to be used from more than one thread.
     */
    private static Map<String, WeakReference<LocalAppInfo>> apps = new ConcurrentHashMap<String, WeakReference<LocalAppInfo>>();

    /**
     * Must run before any reader uses the public fields; it reads the telephony device id and the
     * display metrics from the given Context.
     */
    public static void init(final Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        deviceModel = Build.MODEL;
        sdk = Build.VERSION.SDK_INT;
        // Turns on extra logging only for builds marked debuggable in the manifest.
        DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        final Resources resources = context.getResources();
        final DisplayMetrics m = resources.getDisplayMetrics();
        if (m != null) {
            iconHeight = resources.getDimensionPixelSize(R.dimen.app_backup_list_icon);
            // Icons are square, so the width copies the height taken from the dimension resource.
            iconWidth = iconHeight;
            // Formats width by height in pixels, for example "720*1280"; Locale.US keeps the
            // digits ASCII.
            screen = String.format(Locale.US, "%d*%d", m.widthPixels, m.heightPixels);
            final int d = m.densityDpi;
            // Density buckets: below 160 gives ldpi, 160 to 239 gives mdpi (so 213 is mdpi), 240
            // to 319 gives hdpi, and 320 or more (480 too) gives xhdpi.
            if (d < 160) {
                dpi = "ldpi";
            } else if (d < 240) {
                dpi = "mdpi";
            } else if (d < 320) {
                dpi = "hdpi";
            } else {
                dpi = "xhdpi";
            }
        }
    }

    /**
     * Drops the cached entry, so the next getAppInfoFromCache reloads it from the PackageManager.
     */
    public static void cleanPackageCache(final String packageName) {
        apps.remove(packageName);
    }

    public static String getLanguage() {
        final Locale locale = Locale.getDefault();
        return getLanguage(locale);
    }

    static String getLanguage(Context context) {
        String lang = "zh-CN";
        try {
            final Configuration configuration = context.getResources().getConfiguration();
            // Locale.toString uses underscores, so "en_US" becomes "en-US". If reading the
            // configuration throws, the result stays "zh-CN".
            lang = configuration.locale.toString().replace('_', '-');
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return lang;
    }

    public static String getLanguage(Locale locale) {
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        // "en" with country "US" gives "en-US"; with no country the result is just "en".
        return TextUtils.isEmpty(country) ? language : language + "-" + country;
    }

    /**
     * Always lists the system root first, marked false, and adds external storage, marked true,
     * only when it is mounted, so the list holds one or two entries.
     */
    public static List<FsInfo> fileSyetemInfo() {
        final List<FsInfo> list = new ArrayList<FsInfo>(2);
        final File root = Environment.getRootDirectory();
        final File dir = root;
        list.add(new FsInfo(dir.getPath(), false));
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            list.add(new FsInfo(Environment.getExternalStorageDirectory().getPath(), true));
        }
        return list;
    }

    public static Long getDataAvailable() {
        final File root = Environment.getDataDirectory();
        return getFileSize(root);
    }

    /**
     * Gives 0 when external storage is not mounted, so callers can add it to other sizes without a
     * null check.
     */
    public static Long getExternalAvailable() {
        Long AvailableSize = 0L;
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final File root = Environment.getExternalStorageDirectory();
            AvailableSize = getFileSize(root);
        }
        return AvailableSize;
    }

    private static Long getFileSize(final File root) {
        Long AvailableSize;
        if (root != null) {
            final StatFs stat = new StatFs(root.getPath());
            final long blockSize = stat.getBlockSize();
            final long availableBlocks = stat.getAvailableBlocks();
            // Free space is available blocks times block size, worked out in long; for example
            // 1000 blocks of 4096 bytes gives 4,096,000. A null root gives 0.
            AvailableSize = availableBlocks * blockSize;
        } else {
            AvailableSize = 0L;
        }
        return AvailableSize;
    }

    /**
     * Walks every installed package and keeps non-system apps, plus system apps only when
     * containSysApp is true. A package already in the cache goes through getAppInfoFromCache,
     * which may reload it; any other package is built fresh.
     */
    public static List<SelectableAppInfo> localAppList(final Context context, final boolean containSysApp) {

        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        // 遍历应用包信息，过滤非系统应用
        final List<SelectableAppInfo> result = new ArrayList<SelectableAppInfo>();
        for (final ApplicationInfo info : list) {
            boolean isSystem = isSystemApp(info);
            LocalAppInfo localAppInfo;
            if (apps.containsKey(info.packageName)) {
                localAppInfo = getAppInfoFromCache(context, info.packageName);
            } else {
                localAppInfo = LocalAppInfo.newAppInfo(context, info);
            }
            if (!isSystem) {
                result.add(localAppInfo);
				/** 往内存缓存增加数据 **/
                String pName = localAppInfo.getPackageName();
                // Only non-system apps are added to the cache; system apps are rebuilt on every
                // call.
                if (!apps.containsKey(pName)) {
                    addCache(pName, localAppInfo);
                }
            } else {
                if (containSysApp) {
                    result.add(localAppInfo);
                }
            }
        }
        return result;
    }

    private static void addCache(final String pName, LocalAppInfo localAppInfo) {
        apps.put(pName, new WeakReference<LocalAppInfo>(localAppInfo));
    }

    /**
     * Applies the same system-app filter as localAppList without building app infos, so the two
     * results have the same size.
     */
    public static int getLocalAppCount(final Context context, final boolean containSysApp) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ApplicationInfo> list = packageManager.getInstalledApplications(0);
        // 遍历应用包信息，过滤非系统应用
        int count = 0;
        for (final ApplicationInfo info : list) {
            boolean isSystem = isSystemApp(info);
            if (!isSystem) {
                count++;
            } else {
                if (containSysApp) {
                    count++;
                }
            }
        }
        return count;
    }

    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        // A nonzero FLAG_SYSTEM bit marks the package as part of the system image.
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Returns the cached info while its reference is still live and its size is nonzero. A cleared
     * or zero-size entry is evicted, the app is loaded again through the PackageManager and
     * cached. Returns null if the package is not installed or the context is null.
     */
    public static LocalAppInfo getAppInfoFromCache(final Context context, final String pName) {
        LocalAppInfo load = null;

        if (apps.containsKey(pName)) {
			/** 由缓存供给 **/
            WeakReference<LocalAppInfo> ref = apps.get(pName);
            if (ref != null) {
                load = ref.get();
                if (load == null || isMoved(load)) {
                    apps.remove(pName);
                } else {
                    return load;
                }
            } else {
                apps.remove(pName);
            }
        }
        if (context != null) {
            load = tryToLoad(context, pName);
            if (load != null) {
                addCache(pName, load);
                return load;
            }
        }
        return null;
    }

    private static boolean isMoved(final LocalAppInfo load) {
        // A size of 0 marks a cached entry as stale, which forces a reload.
        return load.getSize() == 0;
    }


    /**
     * Picks the unit by size: 1536 bytes with dot 2 gives "1.50KB", and 5 MB gives "5.00MB".
     * Anything under 1 MB, including values under 1 KB, shows in KB (512 gives "0.50KB"). The
     * default locale decides the decimal separator.
     */
    public static String toLargeUnit(final long size, final int dot) {
        if (size < MB) {
            return String.format("%." + dot + "fKB", (double) size / KB);
        } else if (size < GB) {
            return String.format("%." + dot + "fMB", (double) size / MB);
        } else {
            return String.format("%." + dot + "fGB", (double) size / GB);
        }
    }

    public static String toLargeUnit(final long size) {
        return toLargeUnit(size, 2);
    }
    /**
     * 获取byte转换为MB的大小
     */
    public static double getMBSize(long size) {

        BigDecimal byteSize = new BigDecimal(size);// long-->BigDecimal
        // The divisor is 2^20, so the exact division always ends and then rounds half up to two
        // places: 1,000,000 bytes is 0.95367431640625, which gives 0.95.
        BigDecimal MBSize = byteSize.divide(new BigDecimal(1024 * 1024))
                .setScale(2, BigDecimal.ROUND_HALF_UP);// 除法
        return MBSize.doubleValue(); // BigDecimal-->double
    }

    /**
     * 获取byte转换为MB的显示文本
     */
    public static String getMBSizeStr(long size) {
        // Goes through toLargeUnit, so the text may be in KB or GB rather than MB, with two
        // decimals.
        return toLargeUnit(size);
    }

    /**
     * Returns null when the package is not installed, because NameNotFoundException is caught.
     */
    public static LocalAppInfo tryToLoad(final Context context, final String packageName) {
        LocalAppInfo load = null;
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            load = LocalAppInfo.newAppInfo(context, info);
            return load;
        } catch (final PackageManager.NameNotFoundException e) {

        }

        return load;
    }

    /**
     * @param fileSize    下载文件的大小
     * @param packageName 下载文件的PackageName
     * @return 下载文件
     */
    public static File getDownloadFile(final long fileSize, final String packageName) {
        final String filename = packageName + ".apk";

        File file = getInternalFile(filename);

        if (!file.exists() && fileSize < getExternalAvailable()) {
            file = getExternalFile(filename, file);
        }

        return file;
    }

    /**
     * @param packageName 下载文件的PackageName
     * @return 下载文件
     */
    public static File getDownloadFile(final String packageName) {
        final String filename = packageName + ".apk";
        File file = getInternalFile(filename);
        if (!file.exists()) {
            file = getExternalFile(filename, file);
        }
        return file;
    }

    private static File getInternalFile(final String filename) {
        // Creating the folder is a side effect of only working out the path; the result of mkdirs
        // is not checked.
        final File base = new File(Environment.getDataDirectory().getPath() + "/data/com.lenovo.leos.cloud.sync/apps");
        if (!base.exists()) {
            base.mkdirs();
        }
        return new File(base, filename);
    }

    private static File getExternalFile(final String filename, File file) {
        final String state = Environment.getExternalStorageState();
        // Returns the file it was given unchanged when external storage is not mounted.
        if (TextUtils.equals(Environment.MEDIA_MOUNTED, state)) {
            final File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!base.exists()) {
                base.mkdirs();
            }
            file = new File(base, filename);
        }
        return file;
    }


    /**
     * 添加操作记录
     *
     * @param context 上下文对象
     */
    public static void addOperateLog(final Context context, final String message, final boolean status, final String operate, final long flux) {
        final UserLog userLog = new UserLog();
        userLog.setOperate(operate);
        userLog.setSuccess(status);
        userLog.setStatusDescription(message);
        userLog.setTime(new Date());
        userLog.setFlux(toLargeUnit(flux));
        try {
            // 保存用户操作记录
            OperateLogTools.save(context, userLog);

        } catch (final Exception ignored) {
        }
    }

    public static String getOperateMsg(final Context context, final int resId, final boolean isSuccess) {
        String resultString;
        if (isSuccess) {
            resultString = context.getString(R.string.result_success);
        } else {
            resultString = context.getString(R.string.result_failed);
        }
        // resId must be a format string with one placeholder, which receives the localized success
        // or failure text.
        return context.getString(resId, resultString);
    }

    public static String getResultMsg(final Context context, final int resId, final Integer result) {
        return context.getString(resId, result);
    }

    /**
     * Treats the app as downloaded only when the APK exists, its length equals the version size,
     * and its checksum matches the version's md5. A size mismatch skips the checksum, and an
     * IOException gives false.
     */
    public static boolean isDownload(AppInfo app, Version version) {
        final File file = getDownloadFile(app.getPackageName());
        try {
            if (file.exists() && file.length() == version.getSize()) {
                final String doChecksum = LocalAppInfo.doChecksum(file.getPath());
                return TextUtils.equals(version.getMd5(), doChecksum);
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasEnoughSpace(long requireSpace) {
        // Compares against the data and external free space added together; for example, 100 MB
        // required passes only if more than 110 MB is free in total.
        return requireSpace * ENOUGH_RATE < (getDataAvailable() + getExternalAvailable());
    }
}
