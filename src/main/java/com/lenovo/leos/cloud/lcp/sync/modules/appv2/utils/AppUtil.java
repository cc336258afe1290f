/*
 * Helpers for the app backup module. They build request routes for the app server, encode bodies
 * as UTF-8, check free storage and the current thread, sort app lists, and maintain a local table
 * of per-app data directories. updateAppDataDir acts at most once per calendar day. It stamps the
 * date, then on a background thread posts the local app list as JSON, parses the reply into
 * AppDataPathDbInfo rows and replaces the stored rows for those apps. Server directory strings are
 * filtered by validateDir, and comma-separated lists are walked by traverseValidatedDataDir, which
 * AppPackUtil uses to find SD card data.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppDataPathDbInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfoComparator;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtil {

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, the threshold used by checkMemorySize.
     */
    public static final int SPACE_10M = 10 * 1024 * 1024;
    
    private AppUtil() {
    }

    /**
     * This roller carries the current account id and a fixed string. The NoLpsust variant below
     * omits both and does not use its ctx argument.
     */
    public static URIRoller getAppURIRoller(String action) {
        LenovoId lid = LcpConfigHub.init().getLenovoId();
        return new BizURIRoller(LDSUtil.getAppServer(), action, lid, "contact.cloud.example");
    }

    public static URIRoller getAppURIRollerNoLpsust(Context ctx, String action) {
        return new BizURIRoller(LDSUtil.getAppServer(), action);
    }

    /**
     * Returns null for null input; otherwise encodes toString() as UTF-8. Java always supports
     * UTF-8, so the catch is not expected to run.
     */
    public static byte[] getBytes(Object src) {
        if(src == null) return null;
        String text = src.toString();
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean checkMemorySize() {
        long memorySize = ExternalStorage.getBiggestStorageAvailableSpace();
        // The comparison is strict, so exactly 10 MiB free counts as not enough.
        return memorySize > SPACE_10M;
    }

    public static boolean inMainThread(){
        // True only when the caller runs on the thread of the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * 判断是否需要更新AppDatadir
     */
    public static void updateAppDataDir(final Context context) {
        if(AppUtil.needUpdate(context)) {
            // The stamp is saved before the worker starts. A second call on the same day does
            // nothing, even if the first request failed.
            SettingTools.saveString("APP_DATA_DIR_UPDATE_TIME", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            // Network and database work run off the caller's thread. IOException and JSONException
            // are only logged, so the caller sees no failure.
            new ThreadSimEx(new Runnable() {
                @Override
                public void run() {
                    try{
                        AppUtil.updateAppDir(context);
                    }catch(IOException e){
                        LogUtil.e(e);
                    } catch (JSONException e) {
                        LogUtil.e(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Returns true when no stamp is stored, or when the stored yyyyMMdd stamp differs from today's
     * date formatted the same way.
     */
    private static boolean needUpdate(Context context){
        String updateTime = SettingTools.readString("APP_DATA_DIR_UPDATE_TIME", null);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        boolean valid = false;

        if(updateTime == null) {
            valid = true;
        } else {
            String today = format.format(new Date());
            if(!today.equals(updateTime)) {
                valid = true;
            }
        }
        return valid;
    }

    private static void updateAppDir(Context context) throws IOException, JSONException {
        AppDataPathDBDao dao = new AppDataPathDBDaoImpl(context);
        List<AppDataPathDbInfo> listInfos = new ArrayList<AppDataPathDbInfo>();
        List<AppInfo> localAppList = LocalAppUtils.localAppList(context, false ,false);
        String appDirJson = AppUtil.buildAppDataDirRequest(localAppList);
        URIRoller roller = AppUtil.getAppURIRollerNoLpsust(context, "v3/appdatadir");
        String textRes = null;
        // Network failures throw IOException up to the worker thread, and the stored rows stay
        // unchanged.
        textRes = new HttpRequestMachine().postForText(roller, AppUtil.getBytes(appDirJson));
        listInfos = buildPathDbInfo(textRes);
        // Rows are replaced only when the reply has at least one valid entry, so an error or empty
        // reply keeps the old data. The delete covers the whole local app list, so apps missing
        // from a non-empty reply lose their rows.
        if(listInfos != null && listInfos.size() > 0){
            dao.deleteByList(localAppList);
            dao.insert(listInfos);
        }
    }

    /**
     * Needs an int "result". A non-zero result gives an empty list. Missing "pn" or "exclude"
     * values become empty strings through optString, and entries whose dir fails validateDir are
     * dropped. Malformed JSON, or a missing result or data field, throws JSONException.
     */
    public static List<AppDataPathDbInfo> buildPathDbInfo(String json) throws JSONException {
        JSONObject jsonObject;
        int errorCode;
        List<AppDataPathDbInfo> dirList = new ArrayList<AppDataPathDbInfo>();
        jsonObject = new JSONObject(json);
        errorCode = jsonObject.getInt("result");
        if(errorCode == 0) {
            JSONArray ja = jsonObject.getJSONArray("data");
            if(ja != null){
                for(int i = 0; i < ja.length(); i++) {
                    JSONObject o = ja.getJSONObject(i);
                    String pname = o.optString("pn");
                    String dir = o.optString("dir");
                    String exclude = o.optString("exclude");
                    if(!validateDir(dir)) continue;
                    AppDataPathDbInfo info = new AppDataPathDbInfo(pname, dir, exclude);
                    dirList.add(info);
                }
            }
        }
        return dirList;
    }

    /**
     * 获取AppDataDir请求的json数据，形如：<code>{data: [...]}</code>
     *
     * @param appList 应用程序列表
     * @return 返回json字符串
     */
    public static String buildAppDataDirRequest(List<AppInfo> appList) {
        // Produces {"data":[...]} with one app.asJson() object per app, in list order; an empty
        // list gives {"data":[]}. Any JSONException is rethrown unchecked, so callers need no
        // catch.
        JSONObject request;
        try {
            request = new JSONObject();
            JSONArray data = new JSONArray();
            for (AppInfo app : appList) {
                JSONObject jsonObject = app.asJson();
                data.put(jsonObject);
            }
            request.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        return request.toString();
    }

    /**
     * Same parsing as buildPathDbInfo, but keyed by package name, so a later entry with the same
     * package overwrites an earlier one. A non-zero result is logged and returns an empty map.
     */
    public static Map<String, AppDataPathDbInfo> buildDirMap(String json) throws JSONException {
        JSONObject jsonObject;
        int errorCode;
        Map<String, AppDataPathDbInfo> dirMap = new HashMap<String, AppDataPathDbInfo>();
        jsonObject = new JSONObject(json);
        errorCode = jsonObject.getInt("result");
        if(errorCode == 0) {
            JSONArray ja = jsonObject.getJSONArray("data");
            if(ja != null){
                for(int i = 0; i < ja.length(); i++) {
                    JSONObject o = ja.getJSONObject(i);
                    String pname = o.optString("pn");
                    String dir = o.optString("dir");
                    String exclude = o.optString("exclude");
                    if(!validateDir(dir)) continue;
                    AppDataPathDbInfo info = new AppDataPathDbInfo(pname, dir, exclude);
                    dirMap.put(pname, info);
                }
            }
        }else{
            LogUtil.e("app dir load failed,errorCode="+errorCode);
        }

        return dirMap;
    }

    /**
     * Rejects empty strings, exactly "/" or "/data", and any path with a segment that trims to
     * "..". For example, "Android/data/x" passes, while "x/ .. /y" fails.
     */
    public static boolean validateDir(String dir) {
        if(TextUtils.isEmpty(dir)) return false;
        if("/".equals(dir) || "/data".equals(dir)) return false;
        for (String segment : dir.split("/")) {
            if ("..".equals(segment.trim())) return false;
        }
        return true;
    }

    /**
     * Splits on commas and lower-cases each entry for a duplicate check. The check searches the
     * accumulated text for the entry, so "a" is skipped after "a/b" because it occurs inside it.
     * The duplicate check runs before validation, and the visitor gets the original, untrimmed
     * entry.
     */
    public static void traverseValidatedDataDir(String dataDir, Visitor visitor) {
        StringBuilder strs = new StringBuilder();
        for (String dir : dataDir.split(",")) {
            String dirText = dir.toLowerCase(Locale.getDefault());
            if(strs.indexOf(dirText) >= 0)
                continue;
            strs.append(dirText);
            boolean ok = AppUtil.validateDir(dir);
            if(ok && visitor != null){
                visitor.visit(dir);
            }
        }
    }

    /**
     * Null or empty lists are left untouched; otherwise the list is sorted in place by
     * AppInfoComparator.
     */
    public static void sort(List<AppInfo> appList) {
        if(appList != null && appList.size() > 0) {
            Collections.sort(appList, new AppInfoComparator());
        }
    }

    /**
     * Sorts groups by ascending getOrder, then sorts each group's app list in place by ascending
     * getOrder.
     */
    public static void sortAppGroup(List<CloudAppGroupInfo> appGroupList) {
        if(appGroupList != null && appGroupList.size() > 0) {
            Collections.sort(appGroupList, new Comparator<CloudAppGroupInfo>() {
                @Override
                public int compare(CloudAppGroupInfo cagi1, CloudAppGroupInfo cagi2) {
                    return cagi1.getOrder() - cagi2.getOrder();
                }
            });
            for (CloudAppGroupInfo appGroup : appGroupList) {
                Collections.sort(appGroup.getAppList(), new Comparator<CloudAppInfo>() {
                    @Override
                    public int compare(CloudAppInfo cai1, CloudAppInfo cai2) {
                        return cai1.getOrder() - cai2.getOrder();
                    }
                });
            }
        }
    }

    /**
     * Callback that receives each unique, validated directory from traverseValidatedDataDir.
     */
    public interface Visitor {
        void visit(String dir);
    }
}
