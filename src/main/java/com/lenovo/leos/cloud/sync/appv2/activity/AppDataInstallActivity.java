/*
 * Install screen for locally stored backups of apps together with their data, usable only on
 * rooted devices with enough memory. loadPageData checks root off the UI thread, then preloads the
 * local install list for the inherited list view. Each row's state comes from getAkpInstallStatus,
 * which seeds and refreshes a per-package status map. doInstall and doOneKeyInstall run
 * installApkAndData on worker threads, write the result back into that map and the list, then mark
 * the preload caches dirty.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.Installer;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppDataInstallActivity extends AppInstallActivity {

    private static final String TAG = "AppDataInstallActivity";

    // install status per package name
    private Map<String, Integer> map = Collections.synchronizedMap(new HashMap<String, Integer>());

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_APP_DATA_INSTALL";
    }

    @Override
    protected void loadPageData() {
        if (!AppUtil.checkMemorySize()) {
            showNoneEnoughSpaceLayout();
            return;
        }
        if (needShowLoadingLayout()) {
            // isRooted runs on a new thread, then control goes back to the UI thread, which either
            // starts the preload or shows the no-root blank layout.
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    final boolean isRoot = RootUtils.getInstance().isRooted();
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRoot) {
                                PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                                    @Override
                                    public Object onPreload() throws IOException, UserCancelException {
                                        // The result map has one key, LOCAL_NOT_INSTALL, mapped to
                                        // whatever list the loader returns, and loadCallback
                                        // receives this map.
                                        Map<AppStatus, List<AppInfo>> map = new HashMap<AppStatus, List<AppInfo>>();
                                        List<AppInfo> installAppList = InstallAppLoader.getInstallAppList(AppDataInstallActivity.this, isAppData());
                                        map.put(AppStatus.LOCAL_NOT_INSTALL, installAppList);
                                        return map;
                                    }
                                }, loadCallback);
                            } else {
                                hideLoadingLayout();
                                showBlankLayout(R.string.no_root_right);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    protected int getAkpInstallStatus(AppInfo appInfo) {
        // The map is synchronized because worker threads in doInstall and doOneKeyInstall write it
        // while rows read it here. A package seen for the first time is seeded with 3.
        Integer status = map.get(appInfo.getPackageName());
        if (status == null) {
            map.put(appInfo.getPackageName(), 3);
            status = 3;
        }

        // A package not installed on the device is forced to 0. An installed one is only
        // re-checked when its stored status is 4, and drops to 7 if it cannot run. Example: a new
        // installed package gives null, then 3, and stays 3.
        if(isInstallApp(appInfo)){
            if(status == 4) {
                if (Installer.isAppCanRun(this, appInfo.getPackageName())) {
                    map.put(appInfo.getPackageName(), 4);
                } else {
                    map.put(appInfo.getPackageName(), 7);
                }
            }

        } else {
            map.put(appInfo.getPackageName(), 0);
        }

        return map.get(appInfo.getPackageName());
    }

    @Override
    protected String getClickEvent() {
        return "";
    }

    @Override
    protected boolean isAppData() {
        return true;
    }

    @Override
    protected void doInstall(final AppInfo appInfo) {
        // Only 0 or 3 start an install, 4 launches the app, and any other code does nothing. The
        // entry must already exist, since unboxing a missing value throws NullPointerException.
        int status = map.get(appInfo.getPackageName());
        if (status == 0 || status == 3) {
            showLoadingDialog(getString(R.string.app_installing));
            changeListApkInstallStatus(appInfo, 6);
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    int installStatus = installApkAndData(appInfo);
                    map.put(appInfo.getPackageName(), installStatus);
                    changeListApkInstallStatus(appInfo, installStatus);
                    hideLoadingDialogOnUiThread();
                    onClearCachedData();
                }
            });
        } else {
            if (status == 4) {
                Installer.runApp(this, appInfo.getPackageName());
            }
        }
    }

    private int installApkAndData(AppInfo appInfo) {
        // Any AppInfo that is not a LocalAppInfo throws ClassCastException here.
        LocalAppInfo localAppInfo = (LocalAppInfo) appInfo;
        // Two space checks bracket the silent APK install. The APK length is checked first and
        // fails with 2; then app data size plus the data zip length is checked and fails with 3,
        // which doInstall accepts for a retry. An APK result other than 1 is returned unchanged
        // and the data step is skipped.
        if (!checkSpace(localAppInfo.asFile().length())){
            return 2;
        }
        int status = installAppDataUtil.slientInstallApk(localAppInfo);
        if (1 != status){
            return status;
        }
        if (!checkSpace(appInfo.getAppDataSize() + localAppInfo.getDataZipFile().length())) {
            return 3;
        }
        status = installAppDataUtil.installApkData(localAppInfo, 3);

        // A data result of 4 becomes 7 when the app cannot run, the same check getAkpInstallStatus
        // applies.
        if (4 == status) {
            if (!Installer.isAppCanRun(this, appInfo.getPackageName())) {
                status = 7;
            }
        }
        return status;
    }

    @Override
    protected void doOneKeyInstall() {
        LogUtil.i("AppDataInstallActivity:doOneKeyInstall");
        showLoadingDialog(getString(R.string.app_installing));
        if(listAdapter != null){
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Items are handled in order. The loop stops at the first attempt ending
                        // in neither 4 nor 7, and skips without stopping any item whose stored
                        // status is not 0 or 3.
                        for (int i = 0; i < listAdapter.getSelectCount(); i++) {
                            final AppInfo item = (AppInfo) listAdapter.getItem(i);
                            int status = map.get(item.getPackageName());
                            if (3 == status || 0 == status) {
                                changeListApkInstallStatus(item, 6);
                                int installStatus = installApkAndData(item);
                                map.put(item.getPackageName(), installStatus);
                                changeListApkInstallStatus(item, installStatus);
                                if (4 != installStatus && 7 != installStatus) {
                                    break;
                                }
                            }
                        }
                    } finally {
                        // The finally block hides the dialog and dirties the caches even if an
                        // install throws.
                        hideLoadingDialogOnUiThread();
                        onClearCachedData();
                    }
                }
            });
        }
    }

    @Override
    protected void doDeleteData(final LocalAppInfo localAppInfo) {
        // The && short-circuits, so the APK is deleted only after the data zip was deleted, and
        // either failure shows the failure message.
        if(FileUtil.deleteFile(localAppInfo.getDataZipFile()) && FileUtil.deleteFile(localAppInfo.asFile())){
            ToastUtil.showMessage(this, R.string.batch_deleted_success);
        } else {
            ToastUtil.showMessage(this, R.string.batch_deleted_fail);
        }
    }

    @Override
    protected void onClearCachedData() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_DATA_INSTALL");
    }

    @Override
    protected void preloadData() {
        // Unlike onClearCachedData, only the two install-list ids are dirtied here.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_DATA_INSTALL");
    }
}
