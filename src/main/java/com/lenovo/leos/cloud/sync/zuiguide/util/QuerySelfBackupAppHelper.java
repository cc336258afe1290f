/*
 * Works out which apps support self backup. If a server query succeeded within the last day, it
 * answers from the local database; otherwise it fetches a package list from the server on a
 * background AsyncTask. The two-argument overload passes null package names to the three-argument
 * one, which checks the timestamp stored under LAST_TIME_QUERY_SELF_BACKUP_APPS. On a server
 * reply, QueryTask runs the blocking no-argument query off the main thread and hands the list back
 * on the main thread. An inner callback then saves each app's toggle status to the database,
 * forwards the register info and refreshes the timestamp.
 */
package com.lenovo.leos.cloud.sync.zuiguide.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter;
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsDbInfo;
import com.lenovo.leos.cloud.sync.common.provider.dao.SelfBackupAppsInfoManager;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 需要执行下面的方法判断是否支持自备份
 * 必须在主线程调用
 */
public class QuerySelfBackupAppHelper {

    private static final String TAG = "QuerySelfBackupApp";
    /**
     * One static request machine serves every query made through this class.
     */
    private static HttpRequestMachine mHttpMachine = new HttpRequestMachine();

    public static void querySupportSelfBackupApps(Context context, final RequestAppSelfRegisterInfoCallBack callBack) {
        querySupportSelfBackupApps(context, null, callBack);
    }

    public static void querySupportSelfBackupApps(final Context context, final String[] packageNames, final RequestAppSelfRegisterInfoCallBack callBack) {
        LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps start.");
        // The default of 0 makes the very first call skip the cache and go to the server.
        long lastTime = SettingTools.readLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", 0);
        // 86400000 ms is 24 hours; for example, a query saved 3 hours ago (10800000 ms) takes the
        // database path.
        if (System.currentTimeMillis() - lastTime < 86400000) {  // 一天
            LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps time limit.");
            List<String> pkgNames = new ArrayList<>();
            List<SelfBackupAppsDbInfo> selfBackupAppsDbInfos = SelfBackupAppsInfoManager.getAll(context);
            for (SelfBackupAppsDbInfo selfBackupAppsDbInfo : selfBackupAppsDbInfos) {
                pkgNames.add(selfBackupAppsDbInfo.getPkgName());
            }
            // Package names come from the database rows and are turned into register info the same
            // way as the server list is below.
            List<AppSelfRegisterInfo> names = CommonUtils.getSupportSelfRegisterAppInfo(pkgNames);
            if (callBack != null) {
                LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps, names.size = " + names.size());
                callBack.onCallBack(names);
                return;
            }
            // 无回调时继续向服务器查询
        }

        new QueryTask(new RequestCallBack() {
            @Override
            public void onCallBack(List<String> appNames) {
                // A null list and an empty list are both treated as failure: the caller gets null
                // and the timestamp is left alone, so the next call asks the server again.
                if (appNames != null && !appNames.isEmpty()) {
                    List<AppSelfRegisterInfo> appSelfRegisterInfos = CommonUtils.getSupportSelfRegisterAppInfo(appNames);
                    for (AppSelfRegisterInfo appSelfRegisterInfo : appSelfRegisterInfos) {
                        //  status: 0-关，1-开，-1-未开通
                        int status = -1;
                        if (appSelfRegisterInfo.isSelfRegister()) {
                            status = appSelfRegisterInfo.isBackupStatus() ? 1 : 0;
                        }
                        SelfBackupAppsInfoManager.initAppSelfBackupToggleStatus(context, appSelfRegisterInfo.getPackageName(), status);
                    }
                    if (callBack != null) {
                        LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps, QueryTask-onCallBack, names.size = " + appSelfRegisterInfos.size());
                        callBack.onCallBack(appSelfRegisterInfos);
                    }

                    // The timestamp is saved only on this success path, after the caller's
                    // callback has run.
                    SettingTools.saveLong("LAST_TIME_QUERY_SELF_BACKUP_APPS", System.currentTimeMillis());
                } else {
                    LogUtil.d(TAG, " AutoBackupToggle-querySupportSelfBackupApps, QueryTask-onCallBack, appNames is empty.");
                    if (callBack != null) {
                        callBack.onCallBack(null);
                    }
                }
            }
        }).execute();
    }

    /**
     * Blocking network call, so it belongs off the main thread, as QueryTask runs it. It never
     * returns null: disabled background data, a false result or any exception yields an empty or
     * partial list.
     */
    public static List<String> querySupportSelfBackupApps() {
        List<String> datas = new ArrayList<>();

        if (!BackgroundDataTools.isEnable()) {
            LogUtil.w(TAG, "querySupportSelfBackupApps cancel");
            return datas;
        }

        String path = "/omsapi/v1/uniconfig/cloudService/homePageTab";
        URIRoller roller = getBizURIRoller(path);

        try {
            String response = mHttpMachine.getForText(roller);
            JSONObject jsonObject = new JSONObject(response);
            // optBoolean gives false when the key is missing, which counts as a failed reply.
            boolean result = jsonObject.optBoolean("result");
            if (result) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    String packageName = jsonArray.optString(i);
                    // Empty entries are dropped, so the list holds only non-empty package names.
                    if (!TextUtils.isEmpty(packageName)) {
                        datas.add(packageName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "querySupportSelfBackupApps-datas.size = " + datas.size());

        return datas;
    }

    /**
     * Builds a roller over every API host from AmsRouter for the given path, with the current
     * account id from LcpConfigHub.
     */
    private static URIRoller getBizURIRoller(String uri) {
        List<String> hosts = AmsRouter.INSTANCE.apiHostList();
        return new BizURIRoller(hosts.toArray(new String[0]),
                uri,
                LcpConfigHub.init().getLenovoId(),
                "contact.cloud.service.example"
        );
    }


    /**
     * Runs the server query in doInBackground and passes the result to the callback in
     * onPostExecute, on the main thread.
     */
    private static class QueryTask extends AsyncTask<Object, Void, List<String>> {

        private RequestCallBack callBack;

        QueryTask(RequestCallBack callBack) {
            super();
            this.callBack = callBack;
        }

        @Override
        protected List<String> doInBackground(Object... objects) {
            // Starting with an empty list means a thrown exception still returns a non-null list.
            List<String> appNames = new ArrayList<>();
            try {
                appNames = querySupportSelfBackupApps();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return appNames;
        }

        @Override
        protected void onPostExecute(List<String> appNames) {
            if (callBack != null) {
                callBack.onCallBack(appNames);
            }
        }
    }

    /**
     * Receives raw package names from QueryTask.
     */
    public interface RequestCallBack {
        void onCallBack(List<String> appNames);
    }

    /**
     * Receives register info for the caller; the argument is null when the server returned
     * nothing.
     */
    public interface RequestAppSelfRegisterInfoCallBack {
        void onCallBack(List<AppSelfRegisterInfo> appSelfRegisterInfos);
    }
}
