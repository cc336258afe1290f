/*
 * Static helpers for an app backup run. doCheckSumByLocalNewApp sets each local app's status from
 * the cloud checksum query. buildAppLinkBody then collects the EXISTS and BACKUPED apps into a
 * link request and leaves linkNum as their count. The size helpers charge those same two statuses
 * a fixed DEF_APP_SIZE instead of their real size. For apps that must be uploaded, zipAppdata
 * writes the data archive and stores its length, which getAppTotalSize adds in. The header and
 * callback builders describe the app to the upload server.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.CompressException;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupTaskUtil {
    private static final String TAG = "AppBackupTaskUtil";
    private static final int DEF_APP_SIZE = 1000;
    /**
     * Shared static state: each buildAppLinkBody call resets it to 0 and counts up, so it only
     * reflects the most recent call.
     */
    public static int linkNum=0;
    /**
     * 查询本地新增应用在云端的状态，并更新到列表中的应用上
     *
     * @param list 需要进行备份或者关联的列表
     */
    public static List<LocalAppInfo> doCheckSumByLocalNewApp(List<LocalAppInfo> list) throws IOException {
        List<LocalAppInfo> backupedApp = new ArrayList<LocalAppInfo>();
        CloudAppManagerImpl cloudAppManager = new CloudAppManagerImpl();
        Map<AppStatus, List<AppInfo>> results = cloudAppManager.queryCheksumLocalNewAppList(list);
        // A status with no apps can be missing from the map and read as null, hence the null
        // checks before merging.
        List<AppInfo> backuped = results.get(AppStatus.BACKUPED);
        List<AppInfo> exist = results.get(AppStatus.EXISTS);
        List<AppInfo> notExist = results.get(AppStatus.NOT_EXISTS);
        List<AppInfo> tempInfo = new ArrayList<>();
        if (backuped != null) {
            tempInfo.addAll(backuped);
        }
        if (exist != null) {
            tempInfo.addAll(exist);
        }
        if (notExist != null) {
            tempInfo.addAll(notExist);
        }
        for (AppInfo info : tempInfo) {
            // Every returned AppInfo is cast to LocalAppInfo, so any other subtype would throw
            // ClassCastException here.
            backupedApp.add((LocalAppInfo) info);
        }
        //遍历更新所有目标
        for (int i = 0; i < list.size(); i++) {
            LocalAppInfo localApp = list.get(i);
            for (int j = 0; j < backupedApp.size(); j++) {
                LocalAppInfo cloudApp = backupedApp.get(j);
                if (localApp.getPackageName().equals(cloudApp.getPackageName())) {
                    // Removing the matched entry means a duplicate package name in the input is
                    // paired with the next cloud entry, not the same one again. The break right
                    // after keeps the index loop from running over the shortened list.
                    backupedApp.remove(cloudApp);
                    localApp.setAppStatus(cloudApp.getAppStatus());
                    break;
                }
            }
        }
        return list;
    }

    /**
     * 构建关联应用json串，没有需要关联的应用时返回null
     *
     * @param apps 待关联apps
     */
    public static JSONObject buildAppLinkBody(List<LocalAppInfo> apps) throws JSONException {
        JSONObject obj = new JSONObject();
        JSONArray lists = new JSONArray();
         linkNum=0;
        for (LocalAppInfo appinfo : apps) {
            //将需要关联的和备份成功的应用都放入json查询结果中
            if (appinfo.getAppStatus() == AppStatus.EXISTS || appinfo.getAppStatus() == AppStatus.BACKUPED) {
                lists.put(appinfo.asJson());
                linkNum++;
            }
        }
        LogUtil.i("app_backup_task:num" + apps.size() + ",link num=" + linkNum);
        // An empty input, or one with nothing to link, returns null, so callers must check before
        // sending.
        if (linkNum > 0) {
            obj.put("applist", lists);
            return obj;
        }
        return null;
    }

    /**
     * 检查备份目标空间是否足够（需大于应用数据大小的两倍）
     */
    public static boolean checkZipSpace(String targetStack, LocalAppInfo info) {
        // Example: 50 MB of app data needs more than 100 MB free; because the comparison is
        // strict, exactly 100 MB fails.
        long needSpace = info.getAppDataSize() * 2;
        long space = ExternalStorage.getStorageSize(targetStack);
        return space > needSpace;
    }

    /**
     * 计算该应用的大小，如果是需要上传的应用返回原始大小，若是需要关联的应用或大小为0，则返回默认大小DEF_APP_SIZE
     */
    public static long calcAppSize(AppInfo appInfo) {
        long appSize = appInfo.getSize();
        // Example: NOT_EXISTS with size 3 MB returns 3 MB; EXISTS or BACKUPED returns 1000
        // whatever the size; NOT_EXISTS with size 0 also returns 1000.
        if (appInfo.getAppStatus() != AppStatus.EXISTS && appInfo.getAppStatus() != AppStatus.BACKUPED && appSize != 0) {
            return appSize;
        }
        return DEF_APP_SIZE;
    }

    /**
     * 计算应用的总大小：包括数据+安装包
     */
    public static long getAppTotalSize(AppInfo appInfo) {
        // The zipped part is whatever setZipedAppDataSize last stored; zipAppdata stores it after
        // a successful zip.
        return calcAppSize(appInfo) + appInfo.getZipedAppDataSize();
    }

    /**
     * 压缩应用数据
     *
     * @param backupUtils 备份操作类
     * @param info 需要压缩数据的应用
     * @param size 用于生成压缩文件名
     */
    public static File zipAppdata(BackupUtils backupUtils, LocalAppInfo info, long size) throws IOException, CompressException {
        long begin = System.currentTimeMillis();
        // The same size string goes to backupDataToSD below, so both calls name the same archive
        // file.
        File zipApp = backupUtils.getDataFile(info.getPackageName(), String.valueOf(size));
        //先检查一下，应用的压缩包是否存在，存在则先删除
        if (zipApp.exists()) {
            zipApp.delete();
        }
        //压缩应用数据,若失败则抛出异常
        if (!backupUtils.backupDataToSD(info, String.valueOf(size)) || !zipApp.exists() || zipApp.length() == 0) {
            throw new CompressException("error:zip app data, time=" + (System.currentTimeMillis() - begin));
        }
        info.setZipedAppDataSize(zipApp.length());
        LogUtil.devDebug(TAG, "zip app data time :" + (System.currentTimeMillis() - begin) + ",zipedSize=" + zipApp.length());
        return zipApp;
    }

    /**
     * 获取当前备份应用的指定断点文件,加日期
     *
     * @param parent 应用存放临时文件的父目录
     * @param mAppinfo 当前备份应用
     */
    public static String getAppBreakpointFile(String parent, AppInfo mAppinfo) {
        // The yyyyMMdd stamp uses the current day, so a resume on a later day builds a different
        // name and does not find the earlier file.
        SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd", Locale.getDefault());
        String dateStr = formatter.format(new Date());
        // Example: parent "/tmp/", package "com.example.app", size 12345 gives
        // "/tmp/<yyyyMMdd>-com.example.app12345.break"; parent must end with a separator because
        // it is joined directly.
        return parent + dateStr + "-" + mAppinfo.getPackageName() + mAppinfo.getSize()+".break";
    }

    /**
     * 创建公共的headers
     */
    public static Map<String, String> buildUploadHeaders(LocalAppInfo appInfo) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Apk-Length", Long.toString(appInfo.getSize()));
        headers.put("X-Apk-PublicKey", appInfo.getPKMD5());
        headers.put("X-Apk-Dpi", LocalAppUtils.getDpi());
        String appName = appInfo.getName();
        try {
            // If the encoding is rejected, the raw, unencoded name is sent instead.
            appName = URLEncoder.encode(appName, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        headers.put("X-Apk-Name", appName);

        // Only an exact zh_CN default locale adds a second name header whose key carries the
        // language suffix.
        if (Locale.CHINA.equals(Locale.getDefault())) {
            headers.put("X-Apk-Name" + "-" + LocalAppUtils.getLanguage(Locale.SIMPLIFIED_CHINESE), appName);
        }
        String versionName = appInfo.getVersionName();
        if(TextUtils.isEmpty(versionName)){
            // A null or empty version name is sent as "0" so the header is always present.
            versionName = "0";
        }
        headers.put("X-APK-Version-Name",versionName);
        headers.put("X-APK-Version-Code",String.valueOf(appInfo.getVersionCode()));
        return headers;
    }

    /**
     * 构建回调参数
     */
    public static Map<String, String> buildCallbackArgs(LocalAppInfo appInfo) {
        Map<String, String> callbackArgs = new HashMap<String, String>();
        callbackArgs.put("callback_packageName", appInfo.getPackageName());
        callbackArgs.put("callback_versionCode", appInfo.getVersionCode() + "");
        // The "" concatenation turns a null public key into the text "null" rather than failing.
        callbackArgs.put("callback_publicKey", appInfo.getPKMD5() + "");
        callbackArgs.put("callback_realSize", appInfo.getAppDataSize() + "");
        return callbackArgs;
    }

}
