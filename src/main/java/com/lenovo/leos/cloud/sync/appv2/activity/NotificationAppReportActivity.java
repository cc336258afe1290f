/*
 * Shows the apps restored through a notification, each tagged with an install status, and lets the
 * user open an installed app or install its downloaded package. onCreateBody sets up the views,
 * the database helper and a time key, and onResume either refreshes the existing adapter or starts
 * LoadTask. LoadTask hides the list, reads and classifies the entries off the UI thread, then
 * binds them to a new adapter. Entries are read under the notification id on a fresh start, or
 * under the saved time key once the activity has been recreated; onSaveInstanceState stores the
 * current entries under that time key for the recreated instance.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppDBUtil;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.NotificationAppReportAdapter;
import com.lenovo.leos.cloud.sync.appv2.util.Installer;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotificationAppReportActivity extends BaseActivity {
    protected NotificationAppReportAdapter adapter;
    private ListView appListView;

    private View loadingLayout;

    protected NotificationAppDBUtil regainAppDBUtil;

    /**
     * Filled on LoadTask's background thread and read on the UI thread; initResotredAppInfo
     * replaces it as a whole rather than adding to it.
     */
    protected List<NotificationAppInfo> restoredAppInfos = new ArrayList<NotificationAppInfo>();

    /**
     * Database key used on a fresh start; it comes from getNotificationId, which subclasses may
     * override.
     */
    protected long currentId;
    /**
     * Database key used after recreation; it is set to the current time in onCreateBody and
     * overwritten by the saved value when state is restored.
     */
    protected long time;

    /**
     * Becomes true only when onCreateBody receives a saved state carrying the recycle flag.
     */
    private boolean isRecycle = false;
    /**
     * Status codes stored on each NotificationAppInfo; only APP_INSTALLED and APP_NOT_INSTALLED
     * react to a click.
     */
    public static final int APP_INSTALLED = 1;
    public static final int APP_NOT_INSTALLED = 2;
    public static final int APP_NOT_EXIST = 3;
    public static final int APP_INSTALLING = 4;
    public static final int APP_CAN_NOT_OPEN = 5;//无法打开
    public static final int APP_FAILED = 6;//安装失败


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The entries are added again and saved under time, the key getList reads when the
        // activity comes back with isRecycle set.
        if (null != restoredAppInfos && restoredAppInfos.size() > 0) {
            for (NotificationAppInfo info : restoredAppInfos) {
                regainAppDBUtil.addNotificationAppInfo(info);
            }
            regainAppDBUtil.save(time);
        }
        outState.putBoolean("recycle", true);
        outState.putLong("time", time);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Paired with decreaseBackgroundTask in onDestroy, so each created instance is counted
        // once.
        ApplicationUtil.increaseBackgroundTask();
        setWhiteHeader(R.string.restore_app);
        setContentView(R.layout.v4_restore_app_report_layout);

        currentId = this.getNotificationId();
        time = System.currentTimeMillis();

        setTitle(getTitleRes());
        appListView = (ListView) findViewById(R.id.restore_report_list);
        loadingLayout = findViewById(R.id.app_loading_tab);
        regainAppDBUtil = NotificationAppDBUtil.getInstance(this);
        // A recreated activity takes its time key and recycle flag from the saved state rather
        // than the fresh values set above.
        if (savedInstanceState != null) {
            isRecycle = savedInstanceState.getBoolean("recycle", false);
            time = savedInstanceState.getLong("time", 0);
        }
        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (adapter != null) {
                    NotificationAppInfo appInfo = (NotificationAppInfo) adapter.getItem(position);
                    int status = appInfo.getInstallStatus();

                    // Installed apps are launched; not-installed apps start a system install of
                    // the downloaded package if one is found; every other status ignores the
                    // click.
                    switch (status) {
                        case APP_INSTALLED:
                            Installer.runApp(NotificationAppReportActivity.this,
                                    appInfo.getPackageName());
                            break;
                        case APP_NOT_INSTALLED:
                            File installFie = LocalAppUtils.getDownloadFileApp(appInfo.getPackageName());
                            if (installFie != null) {
                                new AppInstallerProxy().systemInstallApk(
                                        NotificationAppReportActivity.this,
                                        installFie);
                            }

                            break;
                    }
                }
            }
        });

    }

    protected NotificationAppReportAdapter getAdapter() {
        return new NotificationAppReportAdapter(this);
    }

    private void loadData() {
        new LoadTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume always loads because adapter is still null; later resumes only refresh,
        // except in a recreated instance, which reloads on every resume.
        if (adapter != null && !isRecycle) {
            adapter.updataChange();
        } else {
            loadData();
        }

    }

    @Override
    protected void onDestroy() {
        ApplicationUtil.decreaseBackgroundTask(this);
        super.onDestroy();
    }

    class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            appListView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initResotredAppInfo();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (restoredAppInfos != null) {
                // A new adapter is built through getAdapter on each load so subclasses can supply
                // their own.
                adapter = getAdapter();
                adapter.setListData(restoredAppInfos);
                appListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }
            appListView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread; for example, an entry whose version is not installed and
     * whose downloaded file exists gets APP_NOT_INSTALLED.
     */
    protected void initResotredAppInfo() {
        List<NotificationAppInfo> ag = getList();
        if (ag == null) {
            return;
        }

        for (NotificationAppInfo appinfo : ag) {//增加判断APP是否安装
            // The version code is passed as a string, so the installed check is tied to that exact
            // version.
            if (LocalAppUtils.isAppInstalled(this, appinfo.getPackageName(), appinfo.getVersionCode() + "")) {
                appinfo.setInstallSuccess(true);
                if (Installer.isAppCanRun(this, appinfo.getPackageName())) {
                    appinfo.setInstallStatus(APP_INSTALLED);
                } else {
                    appinfo.setInstallStatus(APP_CAN_NOT_OPEN);
                }

            } else {//判断文件是否存在
                File file = LocalAppUtils.getDownloadFileApp(appinfo.getPackageName());
                if (file.exists()) {
                    appinfo.setInstallStatus(APP_NOT_INSTALLED);
                } else {
                    appinfo.setInstallStatus(APP_FAILED);
                }
            }
        }
        // Published only after every entry has its status, so the UI never binds a half-classified
        // list.
        restoredAppInfos = ag;
    }

    /**
     * if recycle start pop up activity ,then use time as list's key
     *
     * @return
     */
    protected List<NotificationAppInfo> getList() {
        List<NotificationAppInfo> list = new ArrayList<>();
        // The time key is chosen after recreation and the notification id otherwise; in both cases
        // the stored entries for that key are deleted once read.
        if (isRecycle) {
            list = regainAppDBUtil.getNotificationAppInfos(time);
            //删除本次下载的数据
            regainAppDBUtil.deleteCurrentFile(time);
        } else {
            list = regainAppDBUtil.getNotificationAppInfos(currentId);
            //删除本次下载的数据
            regainAppDBUtil.deleteCurrentFile(currentId);
        }
        return list;
    }


    protected int getTitleRes() {
        return R.string.restore_app;
    }

    /**
     * Fixed id for this screen; subclasses can override it together with getTitleRes.
     */
    protected int getNotificationId() {
        return 100;
    }
}
