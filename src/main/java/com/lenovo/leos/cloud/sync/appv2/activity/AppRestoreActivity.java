/*
 * Lists the apps backed up to the cloud that can be restored, with apps that can't be selected
 * grouped at the end of the list, on top of the legacy base activity. loadPageData fetches the
 * status map through PreloadTask. showSuccessView orders it into selectable apps followed by an
 * already-restored group and a newly incompatible group, recording the size of each group.
 * newAppListAdapter uses those counts to pick a grouped adapter. During selection, the check
 * listener warns when the selection may not fit in operationStorage, and tipBySelectLargeSize
 * warns about large selections.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppRestoreGroupListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppRestoreActivity extends AppBaseActivity {
    /**
     * Size of the already-restored group (not existing plus not compatible) from the latest
     * showSuccessView.
     */
    protected int alreadyRestoreNum = 0;
    /**
     * Size of the newly incompatible group at the very end of the list; it is reset to 0 at the
     * start of each showSuccessView.
     */
    protected int invalidAppNum = 0;

    @Override
    protected OnCheckListener getOnCheckListener() {
        // On each selection change, sums the selected sizes and finds the largest one. A warning
        // is shown when the total plus that largest size plus 20 MiB reaches the size
        // ExternalStorage reports for operationStorage. Example: apps of 30 MiB and 10 MiB need 40
        // + 30 + 20 = 90 MiB, so a reported 90 MiB or less triggers the toast.
        OnCheckListener onCheckListener = new OnCheckListener() {
            @Override
            public void onCheck() {
                List<AppInfo> selectedApps = listAdapter.getSelectedApps();
                if (selectedApps != null) {
                    long maxAppSize = 0l;
                    long totalSize = 0l;
                    for (AppInfo appInfo : selectedApps) {
                        if (maxAppSize < appInfo.getSize()) {
                            maxAppSize = appInfo.getSize();
                        }
                        totalSize += appInfo.getSize();
                    }
                    if ((totalSize + maxAppSize + 20 * 1024 * 1024) >= ExternalStorage.getStorageSize(operationStorage)) {
                        ToastUtil.showMessage(AppRestoreActivity.this, R.string.app_restore_diskfull_msg);
                    }
                }
            }
        };
        return onCheckListener;
    }

    @Override
    protected void loadPageData() {
        if(needShowLoadingLayout()) {
            PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                        @Override
                        public Object onPreload() throws IOException, UserCancelException {
                            HttpRequestMachine machine = new HttpRequestMachine();
                            CloudAppManagerImpl appManager = new CloudAppManagerImpl(machine);
                            Map<AppStatus, List<AppInfo>> result = appManager.queryRestoreAppList(isAppData());
                            return result;
                        }
                    }, loadCallback
            );
        }
    }

    @Override
    protected void initOperationStorage() {
        // Fills operationStorage from ShellUtils only when nothing has set it yet.
        if (TextUtils.isEmpty(operationStorage)) {
            operationStorage = ShellUtils.getShellOutputPath();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.app_restore_title;
    }

    @Override
    protected int getBottomBtnTextRes() {
        return R.string.action_restore;
    }

    @Override
    protected String getClickEvent() {
        return "V1_APP_RESTORE_MAINPAGE_CLICK";
    }

    @Override
    protected String getFinishEvent() {
        return "V1_APP_RESTORE_MAINPAGE_FINISH";
    }

    @Override
    protected void tipBySelectLargeSize(List<AppInfo> selectedApps) {
        // Warns when the summed size of the selection is greater than SDCARD_SIZE_50M; a selection
        // exactly at that size gets no tip.
        long total = 0L;
        for (AppInfo app : selectedApps) {
            total += app.getSize();
        }
        if (total > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(this, R.string.select_large_size_tip);
        }
    }

    @Override
    protected int getBlankTextResForEmpty() {
        return R.string.app_not_updatable_message;
    }

    @Override
    protected boolean isAppData() {
        return false;
    }

    @Override
    protected void showSuccessView(Map<AppStatus, List<AppInfo>> result) {
        // Selectable apps come first: new version and not installed. Only the selectable apps
        // count toward allCanSelectNum.
        List<AppInfo> apps = new ArrayList<AppInfo>();
        List<AppInfo> newVersionApps = result.get(AppStatus.NEW_VERSION);
        List<AppInfo> newincompatibleApps = result.get(AppStatus.NOT_COMPATIBLE_NEW);
        List<AppInfo> cloudRecommendApp = result.get(AppStatus.CLOUD_RECOMMEND_APP);
        List<AppInfo> noInstallApps = result.get(AppStatus.NOT_INSTALL);
        List<AppInfo> incompatibleApps = result.get(AppStatus.NOT_COMPATIBLE);
        List<AppInfo> invalidApps = result.get(AppStatus.NOT_EXISTS);
        invalidAppNum = 0;
        if (newVersionApps != null) {
            apps.addAll(newVersionApps);
        }
        if (noInstallApps != null) {
            apps.addAll(noInstallApps);
        }

        // Recommended apps join the list only when more than 15 selectable apps are already
        // present. With 16 they are appended; with 15 they are left out.
        if (apps.size() > 15 && cloudRecommendApp != null && cloudRecommendApp.size() > 0) {
            apps.addAll(cloudRecommendApp);
        }
        AppUtil.sort(apps);
        allCanSelectNum = apps.size();
        // The already-restored group is sorted on its own and appended after the selectable apps,
        // so it stays below them.
        List<AppInfo> alreadyRestoreApps = new ArrayList<>();
        if (invalidApps != null) {
            alreadyRestoreApps.addAll(invalidApps);
        }
        if (incompatibleApps != null) {
            alreadyRestoreApps.addAll(incompatibleApps);
        }
        alreadyRestoreNum = alreadyRestoreApps.size();
        AppUtil.sort(alreadyRestoreApps);
        apps.addAll(alreadyRestoreApps);
        // Newly incompatible apps go last. Example: 3 selectable, 2 already restored and 1 newly
        // incompatible give a 6-row list with allCanSelectNum 3, alreadyRestoreNum 2 and
        // invalidAppNum 1.
        if (newincompatibleApps != null) {
            invalidAppNum = newincompatibleApps.size();
            AppUtil.sort(newincompatibleApps);
            apps.addAll(newincompatibleApps);
        }
        showAppListAdapter(apps);
    }

    @Override
    protected AppListAdapter newAppListAdapter() {
        // A grouped adapter is needed as soon as either trailing group is non-empty. Otherwise the
        // base adapter is used.
        if (alreadyRestoreNum + invalidAppNum > 0) {
            return new AppRestoreGroupListAdapter(this, appInfos, countChangeListener, alreadyRestoreNum, invalidAppNum);
        } else {
            return super.newAppListAdapter();
        }
    }

    @Override
    protected void showListLayout() {
        blankLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // With no selectable apps, the list still shows the trailing groups, but the bottom action
        // bar and the top-right button are hidden.
        if (allCanSelectNum == 0) {
            showBottomLayout(false);
            showTopRightImageBtn(false);
        } else {
            showBottomLayout(true);
            showTopRightImageBtn(true);
        }
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_CLOUD_APP";
    }

    @Override
    protected boolean isBackUp() {
        return false;
    }

}
