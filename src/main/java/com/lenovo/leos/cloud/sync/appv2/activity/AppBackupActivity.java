/*
 * Backup screen for the app list. It splits the cloud checksum query result into apps that can
 * still be backed up and apps already backed up, and lists the selectable ones first. loadPageData
 * starts the query through PreloadTask, showSuccessView builds the list, and newAppListAdapter
 * picks a grouped adapter when backed-up apps are present. Screen text, analytics events and the
 * large-selection warning are supplied through base class hooks.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.view.View;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppBackupGroupListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class AppBackupActivity extends AppBaseActivity {

    /**
     * Number of already backed-up apps at the end of the list; showSuccessView sets it and
     * newAppListAdapter reads it.
     */
    private int alreadyBackupNum = 0;

    @Override
    protected void showSuccessView(Map<AppStatus, List<AppInfo>> resultMap) {
        List<AppInfo> unBackupedList = resultMap.get(AppStatus.NOT_EXISTS);
        List<AppInfo> canUpdateList = resultMap.get(AppStatus.EXISTS);
        List<AppInfo> alreadyBackupList = resultMap.get(AppStatus.BACKUPED);
        List<AppInfo> tempList = new ArrayList<>();
        if (unBackupedList != null) {
            tempList.addAll(unBackupedList);
        }
        if (canUpdateList != null) {
            tempList.addAll(canUpdateList);
        }

        // Only the selectable part is sorted here, so the backed-up apps stay in a separately
        // sorted block after it.
        AppUtil.sort(tempList);

        // Counted before the backed-up apps are appended. Example: 3 NOT_EXISTS, 2 EXISTS and 4
        // BACKUPED apps give a list of 9, with allCanSelectNum 5 and alreadyBackupNum 4.
        allCanSelectNum = tempList.size();
        if (alreadyBackupList != null) {
            alreadyBackupNum = alreadyBackupList.size();
            AppUtil.sort(alreadyBackupList);
            tempList.addAll(alreadyBackupList);
        }

        showAppListAdapter(tempList);
    }

    @Override
    protected void showListLayout() {
        blankLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // With nothing selectable, the bottom button bar and the top-right button are hidden.
        if (allCanSelectNum == 0) {
            showBottomLayout(false);
            showTopRightImageBtn(false);
        } else {
            showBottomLayout(true);
            showTopRightImageBtn(true);
        }
    }

    @Override
    protected AppListAdapter newAppListAdapter() {
        AppListAdapter appListAdapter = null;
        // The grouped adapter receives the backed-up count so it can set the trailing entries
        // apart.
        if (alreadyBackupNum > 0) {
            appListAdapter = new AppBackupGroupListAdapter(this, appInfos,
                    countChangeListener, alreadyBackupNum);
        } else {
            appListAdapter = super.newAppListAdapter();
        }
        return appListAdapter;
    }

    @Override
    protected int getBlankTextResForEmpty() {
        return R.string.app_not_unbackup_message;
    }

    @Override
    protected boolean isBackUp() {
        return true;
    }
    
    @Override
    protected boolean isAppData() {
    	return false;
    }

    @Override
    protected void initOperationStorage() {
    	return;
    }

    @Override
    protected String getPreloadTaskId() {
        // PackageChangeReceiver marks this same key dirty, so any package change marks this
        // preloaded list stale.
        return "PRELOAD_TYPE_LOCAL_APP";
    }


    @Override
    protected int getBottomBtnTextRes() {
        return R.string.action_backup;
    }

    @Override
    protected int getTitleRes() {
        return R.string.app_backup_title;
    }

    @Override
    protected String getFinishEvent() {
    	return "V1_APP_BACKUP_MAINPAGE_FINISH";
    }

    @Override
    protected String getClickEvent() {
    	return "V1_APP_BACKUP_MAINPAGE_CLICK";
    }

    @Override
    protected void loadPageData() {
        // The query starts only when the loading layout is needed, and its result goes to
        // loadCallback.
        if (needShowLoadingLayout()) {
            PreloadTask.getInstance().startLoad(getPreloadTaskId(), new PreloadTask.Preloader() {
                @Override
                public Object onPreload() throws IOException, UserCancelException {
                    CloudAppManagerImpl cloudAppManager = new CloudAppManagerImpl(new HttpRequestMachine());
                    // isAppData is false here, so the query covers apps without their data.
                    return cloudAppManager.queryCheksumAppList(AppBackupActivity.this.isAppData());
                }
            }, loadCallback);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void tipBySelectLargeSize(List<AppInfo> appInfos2) {
        // EXISTS and BACKUPED apps add a flat 1000 instead of their size, while every app adds its
        // data size. Example: a NOT_EXISTS app of size 30000000 plus an EXISTS app with data size
        // 5000000 gives 35001000, which is then compared with SDCARD_SIZE_50M.
        long size = 0;
        for (AppInfo appInfo : appInfos2) {

            if (appInfo.getAppStatus() == AppStatus.EXISTS
                    || appInfo.getAppStatus() == AppStatus.BACKUPED) {
                size += 1000;
            } else {
                size += appInfo.getSize();
            }
            size += appInfo.getAppDataSize();
        }
        if (size > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(this, R.string.select_large_size_tip);
        }
    }

	@Override
	protected OnCheckListener getOnCheckListener() {
		// No check listener is supplied for this screen.
		return null;
	}

}
