/*
 * Drives the app-data main screen. On creation it shows a tip banner, starts root setup if the
 * storage check passes, and reloads app data. Every resume rechecks storage and root, and every
 * resume after the first also starts three background preloads. Backup, restore and manage open
 * their own screens, and a top-bar button opens the install list unless a task of this module is
 * running. The install preload reports back through a callback that puts the not-installed app
 * count on the top bar, and clearing cached data marks all three preload keys dirty.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.MainPagerTheme;
import com.lenovo.leos.cloud.sync.settings.activity.HowToRootActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataMainActivity extends BaseMainActivity {

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTopView();
        showTipView();
        // Root setup starts only when AppUtil.checkMemorySize() passes; checkRoot applies the same
        // test and shows the disk-full toast instead when it fails.
        if(AppUtil.checkMemorySize()){
            RootUtils.getInstance().initRoot();
        }
        dataSource.reloadAppData();
        // Set after reloadAppData so the onResume that directly follows creation skips
        // preloadData; onResume then clears the flag, so each later resume preloads.
        first = true;
    }

    private void showTipView() {
        View tipView = findViewById(R.id.tip_layout);
        tipView.setVisibility(View.VISIBLE);
    }
    
    private void initTopView(){
        topBar.setRightImageButtonDrawable(R.drawable.app_down);
        topBar.showRightImageBtn(true);
        topBar.rightImageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onClickDownList();
            }
            
        });
    }
    
    /**
     * True only between onCreate and the first onResume that follows it.
     */
    private boolean first;
    @Override
    public void onResume() {
        super.onResume();
        checkRoot();
        if (!first){
            preloadData();
        }
        first = false;
    }
    
    /**
     * Has three outcomes: a failed storage check shows a toast; if root is neither running nor
     * obtained, the root banner is shown and linked to HowToRootActivity; otherwise nothing
     * changes. This method only ever makes the banner visible.
     */
    private void checkRoot() {
        if(!AppUtil.checkMemorySize()){
            ToastUtil.showMessage(AppDataMainActivity.this,
                    R.string.app_backup_diskfull_msg);
        } else if (!RootUtils.getInstance().isRootRunning()
                && !RootUtils.getInstance().isRooted()) {
            LogUtil.i("checkRoot:false");
            View rootView = findViewById(R.id.root_layout);
            rootView.setVisibility(View.VISIBLE);
            rootView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(AppDataMainActivity.this, HowToRootActivity.class));
                }
            });
        }
    }

    @Override
    protected int getTitleId() {
        return R.string.appdata_title;
    }

    @Override
    protected int getBackupTitle() {
        return R.string.appdata_backup_title;
    }

    @Override
    protected int getBackupDesc() {
        return R.string.appdata_backup_desc;
    }

    @Override
    protected int getRestoreTitle() {
        return R.string.appdata_restore_title;
    }

    @Override
    protected int getRestoreDesc() {
        return R.string.appdata_restore_desc;
    }

    @Override
    protected int getManageTitle() {
        return R.string.appdata_manage_title;
    }
    
    @Override
    protected int getManageDesc() {
        return R.string.appdata_manage_desc;
    }

    @Override
    protected void onClickManage() {
        startActivity(new Intent(this, AppDataManageActivity.class));
    }

    @Override
    protected void onClickRestore() {
        startActivity(new Intent(this, AppDataRestoreActivity.class));
    }

    @Override
    protected void onClickBackup() {
        startActivity(new Intent(this, AppDataBackupActivity.class));
    }

    /**
     * Opening the install screen is refused while TaskHoldersManager reports a running task for
     * this module's id (3 from getTaskMod). The toast text is the screen title followed by the
     * running message.
     */
    protected void onClickDownList() {
        if (TaskHoldersManager.isTaskRunning(getTaskMod())) {
            ToastUtil.showMessage(AppDataMainActivity.this,
                    RUtil.getString(getTitleId()) + RUtil.getString(R.string.onekey_running_msg));
        } else {
            startActivity(new Intent(this, AppDataInstallActivity.class));
        }
    }

    @Override
    protected void onRefreshNumber(Map<String, String> statisticsData) {
        // Reads the keys "APP_LOCAL" and "APP_DATA_REMOTE"; a missing key passes null to the
        // setter.
        setLocalNumber(statisticsData.get("APP_LOCAL"));
        setCloudNumber(statisticsData.get("APP_DATA_REMOTE"));
    }
    /**
     * Only the install preload in preloadData registers this callback. The UI update is posted
     * with runOnUiThread, so it does not depend on the thread PreloadTask delivers on.
     */
    protected PreloadTask.PreloadCallback loadCallback = new PreloadTask.PreloadCallback() {
        
        @Override
        public void onFinish(final PreloadTask.PreloadData data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unchecked cast that matches the map built by the install preloader: one
                    // entry keyed LOCAL_NOT_INSTALL.
                    final Map<AppStatus, List<AppInfo>> appListMap = (Map<AppStatus, List<AppInfo>>) data.data;
                    if(appListMap != null){
                        List<AppInfo> appInfos = appListMap.get(AppStatus.LOCAL_NOT_INSTALL);
                        if(appInfos != null){
                            // The badge shows how many apps are not installed, for example 4
                            // entries gives 4. A null map or list leaves the badge unchanged.
                            topBar.setTipNum(appInfos.size());
                        }
                    }
                }
            });
        }
    };

    /**
     * Starts three keyed loads: the local checksum app list, the cloud restore app list, and the
     * installable app list. Only the last has a callback; the other two pass null, so their
     * results are not consumed in this class.
     */
    @Override
    protected void preloadData() {
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_LOCAL_APP_DATA",
                new PreloadTask.Preloader() {

                    @Override
                    public Object onPreload() throws IOException, UserCancelException {
                        // Each preloader builds its own CloudAppManagerImpl over a new
                        // HttpRequestMachine, so the loads share no client object. Network errors
                        // and cancellation propagate as the declared IOException or
                        // UserCancelException.
                        CloudAppManagerImpl cloudApp = new CloudAppManagerImpl(new HttpRequestMachine());
                        return cloudApp.queryCheksumAppList(true);
                    }
                }, null);
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_CLOUD_APP_DATA",
                new PreloadTask.Preloader() {

                    @Override
                    public Object onPreload() throws IOException, UserCancelException {
                        CloudAppManagerImpl cloudApp = new CloudAppManagerImpl(new HttpRequestMachine());
                        return cloudApp.queryRestoreAppList(true);
                    }
                }, null);
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_APP_DATA_INSTALL",
                new PreloadTask.Preloader() {

                    @Override
                    public Object onPreload() throws IOException, UserCancelException {
                        Map<AppStatus, List<AppInfo>> appListMap = new HashMap<AppStatus, List<AppInfo>>();
                        List<AppInfo> appInfos = InstallAppLoader.getInstallAppList(AppDataMainActivity.this, true);
                        appListMap.put(AppStatus.LOCAL_NOT_INSTALL, appInfos);
                        return appListMap;
                    }
                }, loadCallback);
    }
    
    @Override
    protected int getTaskMod() {
        // This module id is also used by onClickDownList to test for a running task.
        return 3;
    }
    
    @Override
    protected void onClearCachedData() {
        // Marks dirty the same three keys that preloadData loads. The key strings must stay
        // identical to those in preloadData, or a stale result would survive the clear.
        PreloadTask.getInstance()
                .setDirty("PRELOAD_TYPE_CLOUD_APP_DATA");
        PreloadTask.getInstance()
                .setDirty("PRELOAD_TYPE_LOCAL_APP_DATA");
        PreloadTask.getInstance()
                .setDirty("PRELOAD_TYPE_APP_DATA_INSTALL");
    }

    @Override
    protected MainPagerTheme getMainPagerTheme() {
        return MainPagerTheme.getSimpleTheme();
    }
}
