/*
 * Pairs backed-up app data archives with apk files found on storage to decide what a restore must
 * install. tryToFoundAppDataList scans the data directories and parses each archive's file name
 * into a package name, a data size and a version code, keyed by package. getAllInstallAppMap
 * gathers every non-empty .apk from the app directories and the phone app data directory, grouped
 * by package. getInstallAppList then takes one of two paths. With isFindData, each archive is
 * attached to the candidate whose version code matches. Otherwise each package is reduced to the
 * apk that wins LocalAppUtils.compareToVersionCode, unless the entry from LocalAppUtils.tryToLoad
 * compares equal or higher; some files that are not chosen are handed to recycleAppFileSpace.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppDataInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 当前手机安装的app 一个app包保存在手机内，会有两个文件
 * 1 app文件，2 app备份数据文件，两个文件一般会放置在一个目录下。
 * <p/>
 * 恢复时需要用到两部分内容；
 * 1 安装app，2 恢复app数据
 * <p/>
 * 当前类完成一件事，就是整理这两部分内容：
 * 1 找出app备份数据文件，2 找到对应的App，查询版本号，3 找到已安装的App，查询版本号
 * <p/>
 * 输出有两类，
 * 1 需要安裝的App，2 数据文件与AppInfo关联对应
 */
public class InstallAppLoader {

    /**
     * The archives are scanned once, and the same map feeds both paths. In the apk path the
     * archives attach nothing; they only decide which discarded apk files may stay on disk.
     */
    public static List<AppInfo> getInstallAppList(Context context, boolean isFindData) {
        List<AppInfo> list = new ArrayList<AppInfo>();
        Map<String, AppDataInfo> appDataInfoMap = tryToFoundAppDataList();
        Map<String, AppInfo> appInfoMap;
        if (isFindData) {
            // With isFindData and no archive found, there is nothing to pair, so an empty list is
            // returned before any apk scan happens.
            if (appDataInfoMap == null || appDataInfoMap.size() == 0) {
                return list;
            }
            appInfoMap = getInstallAppListForAppData(context, appDataInfoMap);

        } else {
            appInfoMap = getInstallAppListForApp(context, appDataInfoMap);
        }

        for (AppInfo appInfo : appInfoMap.values()) {
            list.add(appInfo);
        }

        return list;
    }



    /**
     * Builds the candidates for each archive's package from the scanned apks plus whatever
     * LocalAppUtils.tryToLoad returns, then keeps the first LocalAppInfo whose version code equals
     * the archive's. The result is keyed by package name. An archive whose candidates all differ
     * in version is left out, but its file is not recycled.
     */
    private static Map<String, AppInfo> getInstallAppListForAppData(Context context, Map<String, AppDataInfo> appDataInfoMap) {

        Map<String, AppInfo> appInfoMap = new HashMap<String, AppInfo>();

        Map<String, List<AppInfo>> installAppMap = getAllInstallAppMap(context);

        for (AppDataInfo appDataInfo : appDataInfoMap.values()) {
            List<AppInfo> appInfoList = installAppMap.get(appDataInfo.getPackageName());
            LocalAppInfo installAppInfo = LocalAppUtils.tryToLoad(context, appDataInfo.getPackageName());
            // The loaded entry is appended to the scanned list, or to a new one, so it is tried
            // after every apk of that package.
            if (installAppInfo != null) {
                if (appInfoList == null) {
                    appInfoList = new ArrayList<AppInfo>();
                }
                appInfoList.add(installAppInfo);
            }
            // With no apk and no loaded entry for this package, the archive cannot be paired, so
            // its file space is recycled.
            if (appInfoList == null || appInfoList.size() == 0) {
                LocalAppUtils.recycleAppFileSpace(appDataInfo.getFile());
                continue;
            }

            for (AppInfo appInfo : appInfoList) {
                if (appInfo.getVersionCode() == appDataInfo.getVersionCode() && appInfo instanceof LocalAppInfo) {
                    // 只安装本地App包，不安装服务器上的App
                    ((LocalAppInfo) appInfo).setDataZipFile(appDataInfo.getFile());
                    // The data size comes from the number in the file name, while the zipped size
                    // is the archive's real length on disk.
                    appInfo.setAppDataSize(appDataInfo.getDataSize());
                    appInfo.setZipedAppDataSize(appDataInfo.getFile().length());
                    appInfoMap.put(appInfo.getPackageName(), appInfo);
                    break;
                }
            }
        }

        return appInfoMap;
    }

    /**
     * Reduces each package group to one app through getNewVersionAppInfo. Groups that return null
     * are left out of the result.
     */
    private static Map<String, AppInfo> getInstallAppListForApp(Context context, Map<String, AppDataInfo> appDataInfoMap) {
        Map<String, List<AppInfo>> installAppMap = getAllInstallAppMap(context);

        Map<String, AppInfo> map = new HashMap<String, AppInfo>();

        for (List<AppInfo> appInfoList : installAppMap.values()) {
            AppInfo appInfo = getNewVersionAppInfo(context, appInfoList, appDataInfoMap);
            if (appInfo != null) {
                map.put(appInfo.getPackageName(), appInfo);
            }
        }
        return map;
    }

    private static AppInfo getNewVersionAppInfo(Context context, List<AppInfo> appInfoList
            , Map<String, AppDataInfo> appDataInfoMap) {
        if (appInfoList == null || appInfoList.size() == 0) {
            return null;
        }

        // The first entry starts as the candidate. One archive lookup serves the whole group
        // because every entry in a group shares the same package name.
        AppInfo resultAppInfo = appInfoList.get(0);
        AppDataInfo appDataInfo = appDataInfoMap.get(resultAppInfo.getPackageName());
        boolean hasInstalledApp = false;
        int compareVersionCodeResult = 0;
        for (int i = 1; i < appInfoList.size(); i++) {
            AppInfo appInfo = appInfoList.get(i);
            // A positive result makes the later entry the new candidate. The loser's apk is
            // recycled unless its version code equals the archive's. Example: with apks at
            // versions 3 and 5 and an archive at version 3, if 5 wins, the version 3 apk stays on
            // disk for its data.
            compareVersionCodeResult = LocalAppUtils.compareToVersionCode(appInfo, resultAppInfo);
            if (compareVersionCodeResult > 0) {
                deleteApkFile(resultAppInfo, appDataInfo);
                resultAppInfo = appInfo;
            } else {
                deleteApkFile(appInfo, appDataInfo);
            }
        }
        // compareVersionCodeResult is read below only when an entry was loaded here, so the value
        // left over from the loop never decides the outcome.
        LocalAppInfo installAppInfo = LocalAppUtils.tryToLoad(context, resultAppInfo.getPackageName());
        if (installAppInfo != null) {
            compareVersionCodeResult = LocalAppUtils.compareToVersionCode(resultAppInfo, installAppInfo);
            hasInstalledApp = true;
        }
        // On an equal result the apk is recycled whatever the archive says; on a lower result it
        // is recycled unless it matches the archive's version. Either way null is returned, so
        // nothing is queued for install.
        if (hasInstalledApp && compareVersionCodeResult <= 0) {
            if (compareVersionCodeResult == 0) {
                deleteApkFile(resultAppInfo, null);
            } else {
                deleteApkFile(resultAppInfo, appDataInfo);
            }
            return null;
        }
        return resultAppInfo;
    }

    /**
     * One package may map to several apk files, gathered across all scanned directories.
     */
    private static Map<String, List<AppInfo>> getAllInstallAppMap(Context context) {
        Map<String, List<AppInfo>> map = new HashMap<String, List<AppInfo>>();

        List<AppInfo> appInfoList = new ArrayList<AppInfo>();

        List<File> appFileList = LocalAppUtils.getAllAppDirList();
        appFileList.add(LocalAppUtils.getPhoneAppDataDirectory());
        for (File file : appFileList) {
            appInfoList.addAll(getApkByDirFile(context, file));
        }

        for (AppInfo appInfo : appInfoList) {
            List<AppInfo> list = map.get(appInfo.getPackageName());
            if (list == null) {
                list = new ArrayList<AppInfo>();
            }
            list.add(appInfo);
            map.put(appInfo.getPackageName(), list);
        }

        // Clearing the flat list leaves the grouped lists intact, since the map holds its own list
        // objects.
        appInfoList.clear();

        return map;
    }

    /**
     * Returns an empty list, never null, when the directory is missing or holds no .apk files. An
     * apk that cannot be parsed into a LocalAppInfo is logged and skipped, and its file is left in
     * place.
     */
    private static List<AppInfo> getApkByDirFile(Context context, File dirFile) {
        List<AppInfo> appInfoList = new ArrayList<AppInfo>();
        File[] fileList = getFileByDir(dirFile, ".apk");
        if (fileList == null || fileList.length <= 0) {
            return appInfoList;
        }
        for (File file : fileList) {
            // A zero-length apk is deleted and skipped.
            if (file.length() == 0) {
                file.delete();
                continue;
            }
            try {
                appInfoList.add(new LocalAppInfo(context, file));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return appInfoList;
    }

    /**
     * Files whose names do not match the archive pattern are ignored. Example:
     * com.example.app.size1024.version7.tar.gz gives package com.example.app, data size 1024 and
     * version code 7. When two archives share a package name, the one listed later overwrites the
     * earlier one in the map.
     */
    public static Map<String, AppDataInfo> tryToFoundAppDataList() {

        Map<String, AppDataInfo> appDataInfoMap = new HashMap<String, AppDataInfo>();

        List<File> fileList = LocalAppUtils.getAllAppDataDirList();

        for (File dirFile : fileList) {
            File[] dataFileList = dirFile.listFiles();

            if (dataFileList == null || dataFileList.length <= 0) {
                continue;
            }

            for (File dataFile : dataFileList) {
                // The greedy first group lets the package name contain dots; the size and version
                // digits are taken from the trailing .size, .version and .tar.gz parts.
                Pattern pattern = Pattern.compile("(.*)[.]size(\\d*)[.]version(\\d*)[.]tar[.]gz");
                Matcher matcher = pattern.matcher(dataFile.getName());
                while (matcher.find()) {
                    AppDataInfo appDataInfo = new AppDataInfo();
                    appDataInfo.setFile(dataFile);
                    appDataInfo.setPackageName(matcher.group(1));
                    appDataInfo.setDataSize(Long.valueOf(matcher.group(2)));
                    appDataInfo.setVersionCode(Integer.valueOf(matcher.group(3)));
                    appDataInfoMap.put(appDataInfo.getPackageName(), appDataInfo);
                }
            }
        }

        return appDataInfoMap;
    }


    /**
     * 按照一定的规则，获取需要提取的文件数组。
     *
     * @param file
     * @param suffix
     * @return 当前的条件：.apk 的所有文件
     */
    public static File[] getFileByDir(File file, final String suffix) {
        // Returns null rather than an empty array for a null, missing or non-directory path, and
        // listFiles itself may also return null. The suffix test is case-sensitive.
        if(file == null || !file.exists() || !file.isDirectory()){
            return null;
        }
        return file.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.getName().endsWith(suffix)) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only apks backed by a LocalAppInfo are touched. With no archive the apk file is always
     * recycled; with an archive it is kept only when its version code equals the archive's.
     */
    public static void deleteApkFile(AppInfo resultAppInfo, AppDataInfo appDataInfo) {
        if (resultAppInfo instanceof LocalAppInfo) {
            if (appDataInfo == null) {
                LocalAppUtils.recycleAppFileSpace(((LocalAppInfo) resultAppInfo).asFile());
            } else if (appDataInfo.getVersionCode() != resultAppInfo.getVersionCode()) {
                LocalAppUtils.recycleAppFileSpace(((LocalAppInfo) resultAppInfo).asFile());
            }
        }
    }

}
