/*
 * Restore screen for cloud backups of apps together with their data, built on the parent restore
 * flow. After the memory and root checks, the cloud restore list is preloaded, and showSuccessView
 * merges five status groups into one sorted list. Each selection change runs a storage check.
 * tipBySelectLargeSize warns about large selections and counts an APK only when needDownlaodApp
 * finds the local copy missing or at a different version.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppDataRestoreActivity extends AppRestoreActivity {
    @Override
    protected int getTitleRes() {
        return R.string.appdata_restore_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Root is initialised only when the memory check passes; loadPageData repeats the memory
        // check and shows the no-space layout instead.
        if (AppUtil.checkMemorySize()) {
            RootUtils.getInstance().initRoot();
        }
    }

    @Override
    protected void showSuccessView(Map<AppStatus, List<AppInfo>> appInfoMap) {
        // Groups missing from the map are skipped. The merged list is sorted once, and its size
        // becomes allCanSelectNum.
        List<AppInfo> infoList = new ArrayList<AppInfo>();
        List<AppInfo> updateApps = appInfoMap.get(AppStatus.NEW_VERSION);
        List<AppInfo> notInstalls = appInfoMap.get(AppStatus.NOT_INSTALL);
        List<AppInfo> notExists = appInfoMap.get(AppStatus.NOT_EXISTS);
        List<AppInfo> notCompatible = appInfoMap.get(AppStatus.NOT_COMPATIBLE);
        List<AppInfo> notCompatible21 = appInfoMap.get(AppStatus.NOT_COMPATIBLE_NEW);
        if (updateApps != null) {
            infoList.addAll(updateApps);
        }
        if (notInstalls != null) {
            infoList.addAll(notInstalls);
        }
        if (notExists != null) {
            infoList.addAll(notExists);
        }
        if (notCompatible != null) {
            infoList.addAll(notCompatible);
        }
        if (notCompatible21 != null) {
            infoList.addAll(notCompatible21);
        }
        AppUtil.sort(infoList);
        allCanSelectNum = infoList.size();
        showAppListAdapter(infoList);
    }

    @Override
    protected AppListAdapter newAppListAdapter() {
        return new AppListAdapter(this, appInfos, countChangeListener);
    }

    @Override
    protected OnCheckListener getOnCheckListener() {
        return new OnCheckListener() {
            @Override
            public void onCheck() {
                List<AppInfo> selectedApps = listAdapter.getSelectedApps();
                if (selectedApps != null) {
                    // Each selected app adds its APK size plus its zipped data size. Example: 100
                    // MB selected plus the 20 MB reserve is 120 MB; against 110 MB of storage that
                    // is >= and the disk-full toast shows.
                    long fileSize = 0;
                    for (AppInfo info : selectedApps) {
                        fileSize += info.getSize() + info.getZipedAppDataSize();
                    }
                    // keep 20 MB in reserve
                    if (fileSize + 20971520L >= ExternalStorage.getStorageSize(operationStorage)) {
                        ToastUtil.showMessage(AppDataRestoreActivity.this, R.string.app_restore_diskfull_msg);
                    }
                }
            }
        };
    }

    @Override
    protected void loadPageData() {
        if (!AppUtil.checkMemorySize()) {
            showNoneEnoughSpaceLayout();
            return;
        }
        if (needShowLoadingLayout()) {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike the install screen, both the root check and startLoad run on the
                    // background thread, and only the no-root branch posts to the UI thread.
                    if (RootUtils.getInstance().isRooted()) {
                        PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                            @Override
                            public Object onPreload() throws IOException, UserCancelException {
                                return new CloudAppManagerImpl(new HttpRequestMachine()).queryRestoreAppList(isAppData());
                            }
                        }, loadCallback);
                    } else {
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideLoadingLayout();
                                showBlankLayout(R.string.no_root_right);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void tipBySelectLargeSize(List<AppInfo> selectedApps) {
        // Data size is always counted, but APK size only for apps that need a download. The
        // warning fires only when the total is strictly above SDCARD_SIZE_50M.
        long sumSize = 0L;
        for (AppInfo appInfo : selectedApps) {
            if (needDownlaodApp(appInfo)) {
                sumSize += appInfo.getSize();
            }
            sumSize += appInfo.getAppDataSize();
        }
        if (sumSize > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(this, R.string.select_large_size_tip);
        }
    }

    private boolean needDownlaodApp(AppInfo appInfo) {
        // A missing local package means a download. Otherwise any version difference, higher or
        // lower, also means one. Example: local 12 and server 10 gives true, and 10 and 10 gives
        // false.
        LocalAppInfo localApp = LocalAppUtils.tryToLoad(this, appInfo.getPackageName());
        if (localApp == null) {
            return true;
        }
        int localVer = localApp.getVersionCode();
        int serverVer = appInfo.getVersionCode();
        if (localVer > serverVer) {
            return true;
        } else if (localVer != serverVer) {
            return true;
        }
        return false;
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_CLOUD_APP_DATA";
    }

    @Override
    protected String getClickEvent() {
        return "V1_APP_DATA_RESTORE_MAINPAGE_CLICK";
    }

    @Override
    protected String getFinishEvent() {
        return "V1_APP_DATA_RESTORE_MAINPAGE_FINISH";
    }

    @Override
    protected boolean isAppData() {
        return true;
    }

    @Override
    protected int getBlankTextResForEmpty() {
        return R.string.app_and_data_not_updatable_message;
    }
}
