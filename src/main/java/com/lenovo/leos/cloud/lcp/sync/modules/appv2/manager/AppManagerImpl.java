/*
 * Measures how much storage each installed app's data uses by running busybox du -s and folding
 * its output into a map keyed by package name. queryAppDataSpaceSize adds each /data/data/<pkg>
 * total and subtracts its lib and cache folders. It then adds the external Android/data/<pkg>
 * folder, subtracts its cache, and adjusts entries using the custom data and exclude directories
 * on each LocalAppInfo. queryLocalAppList attaches those sizes to the app list.
 * queryCloudCustomAppDataDir posts the local app list and stores the returned directory info
 * through the DAO. Every du command goes through RootUtils.runRootCommandForResult with a busybox
 * binary in the app's files directory.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendParams;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppManagerImpl implements AppManager {
    private static final String TAG = "AppManagerImpl";

    /**
     * Only queryCloudCustomAppDataDir uses this client; callers can supply their own through the
     * second constructor.
     */
    private HttpRequestMachine httpMachine;

    private Context context;

    private AppDataPathDBDao pathDao;

    /**
     * Absolute path of the busybox binary under the app's files directory; every du command string
     * starts with it.
     */
    private String busyboxPath;

    public AppManagerImpl() {
        this(new HttpRequestMachine());
    }

    public AppManagerImpl(HttpRequestMachine httpMachine) {
        context = ContextUtil.getContext();
        this.httpMachine = httpMachine;

        pathDao = new AppDataPathDBDaoImpl(context);

        busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
    }

    /**
     * Synchronized, so concurrent calls on one instance do not overlap their du scans. When
     * statDataUsage is false, or the loaded list is null, the list is returned as loaded with no
     * sizes set.
     */
    @Override
    public synchronized List<AppInfo> queryLocalAppList(boolean statDataUsage) throws IOException {

        List<AppInfo> localAppList = LocalAppUtils.localAppList(context, false, false);
        if (statDataUsage) {
            if (localAppList != null) {
                // A failure while resolving data dirs is only logged, so sizes are still computed
                // with whatever dirs each app already carries.
                try {
                    queryAppDataDir(localAppList, false);
                } catch (Exception e) {
                    LogUtil.e("getDataDir Error:" + e.getMessage());
                }

                Map<String, Long> appDataSpaceSize = queryAppDataSpaceSize(localAppList);

                for (AppInfo appInfo : localAppList) {
                    // The cast requires every element to be a LocalAppInfo; any other AppInfo type
                    // throws ClassCastException.
                    putAppDataSize(appDataSpaceSize, (LocalAppInfo) appInfo);
                }
            }
        }

        return localAppList;
    }

    /**
     * A null map means nothing was measured, so the app gets zero and its data backup time is
     * cleared. Otherwise the size is looked up by package name and can be null for a package du
     * did not report.
     */
    private void putAppDataSize(Map<String, Long> appDataSpaceSize, LocalAppInfo localAppInfo) {
        if (appDataSpaceSize != null) {
            Long appDataSize = appDataSpaceSize.get(localAppInfo.getPackageName());
            localAppInfo.setAppDataSize(appDataSize);
        } else {
            localAppInfo.setAppDataSize(0L);
            localAppInfo.clearDataBackupTime();
        }
    }

    /**
     * The map may hold packages not in appList, since the du globs cover every package folder;
     * values are in bytes. Example: /data/data/com.foo at 100 KB with a 20 KB cache and a 10 KB
     * lib ends at (100-20-10)*1024 = 71680.
     */
    @Override
    public Map<String, Long> queryAppDataSpaceSize(List<AppInfo> appList) throws IOException {
        final Map<String, Long> cache = new HashMap<String, Long>();

        // Each phase is timed and its duration in milliseconds is logged.
        long s10 = System.currentTimeMillis();
        getInsideDataSpace(cache);

        long s11 = System.currentTimeMillis();
        LogUtil.d(TAG, "getInsideDataSpace:" + (s11 - s10));
        getInsideDataUselessSpace(cache);

        long s12 = System.currentTimeMillis();
        LogUtil.d(TAG, "getInsideDataUselessSpace:" + (s12 - s11));
        getOutsideDataSpance(cache);

        long s13 = System.currentTimeMillis();
        LogUtil.d(TAG, "getOutsideDataSpance:" + (s13 - s12));
        getOutsideDataUselessSpance(cache);

        long s14 = System.currentTimeMillis();
        LogUtil.d(TAG, "getOutsideDataUselessSpance:" + (s14 - s13));
        LogUtil.d(TAG, "queryA..ppDataSpaceSize total:" + (s14 - s10));

        // 根据给定的路径 cusdir 计算长度
        getCustomDataSpace(appList, cache);
        return cache;
    }

    /**
     * Returns an empty map when the local app list is null; data-dir lookup failures are logged
     * and ignored before the sizes are measured.
     */
    @Override
    public Map<String, Long> queryAppDataSpaceSize() throws IOException {
        Map<String, Long> cache = new HashMap<String, Long>();

        List<AppInfo> localAppList = LocalAppUtils.localAppList(context, false, false);

        if (localAppList != null) {
            try {
                queryAppDataDir(localAppList, true);
            } catch (Exception e) {
                LogUtil.e("getDataDir Error:" + e.getMessage());
            }
            cache = queryAppDataSpaceSize(localAppList);
        }

        return cache;

    }

    /**
     * Apps with an empty dataDir are skipped, and exclude dirs are only deducted when the data
     * dirs produced a du command.
     */
    private void getCustomDataSpace(List<AppInfo> appList, Map<String, Long> cache) throws IOException {
        for (AppInfo appInfo : appList) {
            LocalAppInfo localAppInfo = (LocalAppInfo)appInfo;
            if (!TextUtils.isEmpty(localAppInfo.getDataDir())) {
                boolean find = fillCustomSpace(localAppInfo, cache);
                if (find) {
                    if (!TextUtils.isEmpty(localAppInfo.getExcludeDataDir())) {
                        getCustomUselessSpace(localAppInfo, cache);
                    }
                }
            }
        }

    }

    /**
     * Returns false without running anything when no path could be built from the data dir.
     * Otherwise it adds the summed du sizes to the package's entry and returns true.
     */
    private boolean fillCustomSpace(LocalAppInfo appInfo, Map<String, Long> cache) throws IOException {
        String command = busyboxPath + " du -s ";
        String append = buildDataDirCommand(appInfo.getDataDir());
        if (TextUtils.isEmpty(append)) {
            return false;
        }
        command += append;

        String[] result = RootUtils.getInstance().runRootCommandForResult(command);

        int len = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1;
        fillCacheMap(appInfo.getPackageName(), result, len, cache);
        return true;

    }

    /**
     * Subtracts the du size of each excluded custom path from the package's entry, starting from
     * zero if the package has no entry yet.
     */
    private void getCustomUselessSpace(LocalAppInfo appInfo, Map<String, Long> cache) throws IOException {
        String command = busyboxPath + " du -s ";
        String append = buildDataDirCommand(appInfo.getExcludeDataDir());
        if (TextUtils.isEmpty(append)) {
            return;
        }
        command += append;

        String[] lines = RootUtils.getInstance().runRootCommandForResult(command);
        fillCustomCacheMap(cache, appInfo, lines);

    }

    private void fillCustomCacheMap(Map<String, Long> cache, AppInfo appInfo, String[] a) {

        if (a != null && a.length > 0) {
            for (String line : a) {
                String[] split = line.split("\t");
                if (split == null) continue;
                if (split.length >= 2) {
                    Long size = cache.get(appInfo.getPackageName());
                    if (size == null) {
                        size = 0L;
                    }
                    // du -s reports 1 KB blocks, so a line starting with 8 deducts 8192 bytes.
                    size = size - Long.parseLong(split[0]) * 1024L;
                    cache.put(appInfo.getPackageName(), size);
                }
            }
        }

    }

    /**
     * For each entry the AppUtil traversal passes to the visitor, appends that entry under the
     * external SD card and under inner storage, each preceded by a space; an empty root is
     * skipped. Example: entry "foo/bar" with roots /a and /b gives " /a/foo/bar /b/foo/bar". The
     * result is empty when nothing is appended.
     */
    private String buildDataDirCommand(String datadir) {
        final StringBuilder commandBuilder = new StringBuilder("");
        final String sd = ExternalStorage.getExternalSDCard();
        final String local = ExternalStorage.getInnerSDCard();

        AppUtil.traverseValidatedDataDir(datadir, new AppUtil.Visitor() {

            @Override
            public void visit(String data) {
                if (!TextUtils.isEmpty(sd)) {
                    File target = new File(sd + "/" + data);
                    commandBuilder.append(" " + target.getAbsolutePath());
                }

                if (!TextUtils.isEmpty(local)) {
                    File target = new File(local + "/" + data);
                    commandBuilder.append(" " + target.getAbsolutePath());
                }
            }
        });
        return commandBuilder.toString();

    }

    private void getOutsideDataUselessSpance(Map<String, Long> cache) throws IOException {
        // Sizes of each package's cache under external Android/data are subtracted from that
        // package's entry.
        String command = busyboxPath + " du -s " + Environment.getExternalStorageDirectory() + "/Android/data/*/cache";

        String[] lines = RootUtils.getInstance().runRootCommandForResult(command);
        // The offset 14 is the length of "/Android/data/", so the remaining text starts with the
        // package name.
        fillCacheMap(lines, Environment.getExternalStorageDirectory().getAbsolutePath().length() + 14, false, cache);

    }

    private void getOutsideDataSpance(Map<String, Long> cache) throws IOException {
        String command = busyboxPath + " du -s " + Environment.getExternalStorageDirectory() + "/Android/data/*";

        // Each external Android/data/<pkg> folder total is added to that package's entry.
        int len = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 14;
        String[] lines = RootUtils.getInstance().runRootCommandForResult(command);
        fillCacheMap(lines, len, true, cache);

    }

    private void getInsideDataUselessSpace(Map<String, Long> cache) throws IOException {
        // lib and cache under each /data/data package are measured in one du call, and both are
        // deducted from that package's total.
        String command = busyboxPath + " du -s " + Environment.getDataDirectory() + "/data/*/lib " + Environment.getDataDirectory() + "/data/*/cache";

        String[] lines = RootUtils.getInstance().runRootCommandForResult(command);
        // The offset 6 covers "/data/" after the data directory path: "/data" (5) plus 6 is 11,
        // leaving "com.foo/lib", which the parser cuts at the slash.
        fillCacheMap(lines, Environment.getDataDirectory().getAbsolutePath().length() + 6, false, cache);

    }

    private void getInsideDataSpace(Map<String, Long> cache) throws IOException {
        String command = busyboxPath + " du -s " + Environment.getDataDirectory() + "/data/*";

        String[] lines = RootUtils.getInstance().runRootCommandForResult(command);

        fillCacheMap(lines, Environment.getDataDirectory().getAbsolutePath().length() + 6, true, cache);

    }

    /**
     * Sums every line with at least two tab-separated fields into the single entry for cusdir,
     * whatever path each line names. No exception is caught here, unlike the overload below.
     */
    private void fillCacheMap(String cusdir, String[] a, int len, Map<String, Long> cache) {

        if (a != null && a.length > 0) {
            Long size = cache.get(cusdir);
            if (size == null) {
                size = 0L;
            }
            for (String line : a) {
                String[] split = line.split("\t");
                if (split == null) continue;
                if (split.length >= 2) {
                    size = size + Long.parseLong(split[0]) * 1024L;
                }
            }
            cache.put(cusdir, size);
        }

    }

    /**
     * Parses du lines of the form size<TAB>path. The path after len characters, cut at its first
     * slash, is the package key, and the size in KB times 1024 is added when append is true or
     * subtracted when false. Example: "12\t/data/data/com.foo/cache" with len 11 and append false
     * deducts 12288 from com.foo.
     */
    private void fillCacheMap(String[] a, int len, boolean append, Map<String, Long> cache) {

        if (a != null && a.length > 0) {
            for (String line : a) {
                // Each line is parsed in its own try, so a bad number or a path shorter than len
                // is logged and skipped without stopping the remaining lines.
                try {
                    String[] split = line.split("\t");
                    if (split == null) continue;
                    if (split.length >= 2) {
                        String cusdir = split[1].substring(len);
                        if (cusdir.contains("/")) {
                            cusdir = cusdir.substring(0, cusdir.indexOf('/'));
                        }
                        Long size = cache.get(cusdir);
                        if (size == null) {
                            size = 0L;
                        }

                        if (!append)
                            size = size - Long.parseLong(split[0]) * 1024L;
                        else {
                            size = size + Long.parseLong(split[0]) * 1024L;
                        }

                        cache.put(cusdir, size);
                    }

                } catch (Exception e) {
                    LogUtil.w(e);
                }

            }
        }

    }

    private String buildDeleteRequestBody(List<AppInfo> appInfos) {
        final JSONObject obj;

        try {
            obj = new JSONObject();

            JSONArray apps = new JSONArray();
            for (AppInfo ai : appInfos) {
                JSONObject pn = new JSONObject();
                pn.put("pn", ai.getPackageName());
                apps.put(pn.toString());
            }
            obj.put("applist", apps);

        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }

        return obj.toString();
    }

    /**
     * Not declared in AppManager. It posts the current local app list to the v3/appdatadir
     * endpoint and stores the parsed reply through pathDao; network and JSON errors propagate to
     * the caller.
     */
    public void queryCloudCustomAppDataDir() throws IOException, JSONException {

        String request = AppUtil.buildAppDataDirRequest(LocalAppUtils.localAppList(context, false, false));

        URIRoller roller = AppUtil.getAppURIRoller("v3/appdatadir");
        String response = httpMachine.postForText(roller, AppUtil.getBytes(request));

        pathDao.insert(AppUtil.buildPathDbInfo(response));

    }

    private void queryAppDataDir(List<AppInfo> appInfos, boolean prop) throws IOException, JSONException {
    }

    @Override
    public List<RecommendAppInfo> queryRecommendAppList(RecommendParams params, boolean prop) throws IOException {
        return null;
    }

}
