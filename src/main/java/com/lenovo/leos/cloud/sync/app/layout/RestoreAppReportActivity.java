/*
 * Shows a report of the latest restored apps, each with an install state and an icon. Every resume
 * hides the list behind a loading view and starts LoadTask. Its background step reads the records
 * from RegainAppDBUtil, classifies each app and fills the icon map. onPostExecute then builds a
 * new adapter from the list and map and swaps the loading view for the list. Apps that are neither
 * installed nor present as a downloaded file are dropped from the report.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.RegainAppDBUtil;
import com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreAppReportActivity extends AbstractSyncActivity {

    private List<RestoredAppInfo> restoredAppInfos;
    private RegainAppDBUtil regainAppDBUtil;
    private RestoreAppReportAdapter adapter;
    private ListView appListView;
    private RelativeLayout loadingLayout;
    /**
     * Icons keyed by package name; a value is null when no icon could be loaded.
     */
    private Map<String, Drawable> allDrawable;

    /**
     * Starts with an empty list and map, so neither field is null before the first load finishes.
     */
    public RestoreAppReportActivity() {
        restoredAppInfos = new ArrayList<RestoredAppInfo>();
        allDrawable = new HashMap<String, Drawable>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_app_report_layout);
        initMainTopBar();

        appListView = (ListView) findViewById(R.id.restore_report_list);
        loadingLayout = (RelativeLayout) findViewById(R.id.network_loading);
        regainAppDBUtil = RegainAppDBUtil.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        // A new task runs on each resume, so the report is rebuilt after returning from another
        // screen.
        new LoadTask().execute();
    }
    
    class LoadTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            initResotredAppInfo();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The adapter is created only after the background work ends, so it sees the final
            // filtered list and all loaded icons.
            adapter = new RestoreAppReportAdapter(restoredAppInfos, RestoreAppReportActivity.this, allDrawable);
            appListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            
            appListView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread. An app installed at the recorded version gets status 1 if it
     * can run and 5 if not, plus the installed app's icon. An uninstalled app with a downloaded
     * file gets status 2 and the file's icon.
     */
    private void initResotredAppInfo() {
        restoredAppInfos = regainAppDBUtil.getLastestRestoredAppInfos();
        List<RestoredAppInfo> removeList = new ArrayList<RestoredAppInfo>();
        for (RestoredAppInfo info : restoredAppInfos) {
            // apk already installed
            if (Devices.isAppInstalled(info.getPackageName(), info.getVersionCode())) {
                if (Installer.isAppCanRun(this, info.getPackageName())) {
                    info.setInstallStatus(1);
                } else {
                    info.setInstallStatus(5);
                }
                allDrawable.put(info.getPackageName(), getAppIconDrawable(info.getPackageName()));
            } else {// apk not installed
                File file = Devices.getDownloadFile(info.getPackageName());
                if (file.exists()) {
                    info.setInstallStatus(2);
                    allDrawable.put(info.getPackageName(), getApkIconDrawable(file.getAbsolutePath()));
                } else {// apk not exists
                    // Removals are collected and applied after the loop, because removing inside a
                    // for-each over the same list would throw ConcurrentModificationException.
                    removeList.add(info);
                }
            }
        }
        restoredAppInfos.removeAll(removeList);
    }

    private Drawable getAppIconDrawable(String packagName) {
        PackageManager pm = this.getApplicationContext().getPackageManager();
        PackageInfo installInfo;
        Drawable installIcon = null;
        try {
            // An unknown package is logged and yields a null icon.
            installInfo = pm.getPackageInfo(packagName, PackageManager.GET_ACTIVITIES);
            installIcon = pm.getApplicationIcon(installInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return installIcon;
    }

    private Drawable getApkIconDrawable(String apkPath) {
        PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            // Pointing both source paths at the archive lets loadIcon read resources from an APK
            // that is not installed. An OutOfMemoryError while decoding yields null.
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            try {
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
            }
        }
        return null;
    }

    @Override
    protected void startTask(String dataType, String dialogMessage) {
    }

    @Override
    protected void refreshCloudData() {
    }

    @Override
    protected void setCustomContentView() {
    }

    @Override
    protected void initMainTopBar() {
        super.initMainTopBar();
        // Both side buttons of the top bar are hidden on this report screen.
        _mainTopBar.unvisibilityLeftButton();
        _mainTopBar.unvisibilityRightButton();
    }

    @Override
    protected void initSyncButton() {

    }

    @Override
    protected void showAccountName(String accountId) {
    }

    @Override
    protected void initStatisticsData(){
        	
    }
}
