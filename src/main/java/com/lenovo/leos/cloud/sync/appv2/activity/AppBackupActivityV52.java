/*
 * Lists the apps installed on the device, lets the user pick some and backs them up to the cloud
 * through AppViewModel. onCreate gets the view model from Koin and observes two streams:
 * installed-package query results go to onQueryResult, and backup progress goes to
 * onNotifyTaskEvent. A backup starts from the bottom button or an item click and runs through
 * tryStartTask, a storage-permission request, onPermissionResult, startTask, checkNetworkResult
 * and finally doStartTask, with a mobile-data confirmation dialog when not on Wi-Fi. The flag
 * notifyAllEvent separates the first backup event, which closes the loading dialog, from later
 * per-app events. That flag and the select-all state survive activity recreation.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionMRequestActivity;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.appv2.model.AppTaskState;
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class AppBackupActivityV52 extends AppBaseActivityV52 implements PayFinishCallBack {
    private static final String TAG = "AppBackupActivityV52";
    /**
     * Backing list for the adapter; null until the first successful query, and
     * removeSelectedAndRefreshList removes entries from it in place.
     */
    protected List<AppInfo> appInfos;
    protected AppListAdapter listAdapter;
    /**
     * 50 MiB, i.e. 52,428,800 bytes; a larger estimated upload triggers a warning toast.
     */
    protected long SDCARD_SIZE_50M = 50 * 1024 * 1024;
    /**
     * onCreate always overwrites this initial value: from the bundle on recreation, otherwise
     * false.
     */
    private boolean selectAll = true;
    /**
     * False from doStartTask until the first backup event arrives, true after that, so later
     * events are applied per app.
     */
    private boolean notifyAllEvent = false;
    private Context mContext;
    private AppViewModel viewModel;
    /**
     * Kept so setDataToAdapter can reapply the adapter's saved selection once the asynchronous
     * package query returns; cleared after that use.
     */
    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        if (null != savedInstanceState) {
            notifyAllEvent = savedInstanceState.getBoolean("NOTIFY_ALL", false);
        } else {
            notifyAllEvent = false;
        }

        // Created ahead of super.onCreate so the field is already set if the base class calls an
        // overridden method such as doLoadPageData from its own onCreate.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(AppViewModel.class), null, null);
        super.onCreate(savedInstanceState);

        if (null != savedInstanceState) {
            selectAll = savedInstanceState.getBoolean("SELECTED_ALL", false);
        } else {
            selectAll = false;
        }
        setRightBtnColor(getResources().getColor(R.color.new_style_color));
        mContext = this;
        // Both observers use this activity as lifecycle owner, so results are only delivered while
        // the screen is alive.
        viewModel.getLocalPackages().observe(this, this::onQueryResult);
        viewModel.getBackupLiveData().observe(this, this::onNotifyTaskEvent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without an adapter SELECTED_ALL is not written, so the next onCreate reads it as false.
        if (listAdapter != null) {
            listAdapter.onSaveState(outState);
            outState.putBoolean("SELECTED_ALL", listAdapter.isSelectedAll());
        }
        outState.putBoolean("NOTIFY_ALL", notifyAllEvent);
    }

    /**
     * No check listener by default; subclasses may return one, and setupListView passes it to the
     * adapter.
     */
    protected OnCheckListener getOnCheckListener() {
        return null;
    }

    @Override
    protected boolean onRightCheckChange(boolean isChecked) {
        // The choice is remembered even when the list is not shown. The method returns true only
        // when rows exist and were actually toggled.
        selectAll = isChecked;
        if (isDataView()) {
            if (appInfos != null && !appInfos.isEmpty()) {
                listAdapter.selectAll(isChecked);
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean initRightChecked() {
        return selectAll;
    }

    @Override
    protected void onBlankBtnClick() {
        // Reached from the permission-denied blank view. The preload cache is marked dirty so the
        // package list is queried again on return, then the system app-management screen for this
        // package opens.
        V5TraceEx.INSTANCE.clickEvent("__Page__", this.pageNameReport(), "Accredit", null,
            null, null);
        PreloadTask.getInstance().setDirty(getPreloadTaskId());
        PermissionMRequestActivity.openSystemAppManage(this, getPackageName());
    }

    @Override
    protected void setupListView(Bundle savedInstanceState) {
        // appInfos may still be null here; setDataToAdapter supplies the real rows later. Clicking
        // an item's action also starts a backup.
        listAdapter = new AppListAdapter(this, appInfos, getSelectCountChangeListener());
        listAdapter.setOnCheckListener(getOnCheckListener());
        listAdapter.setItemClickListener(() -> tryStartTask());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            if (view != null) {
                listAdapter.changeSelection(i);
            }
        });
    }

    @Override
    protected void doLoadPageData() {
        viewModel.queryLocalInstalledPackages();
    }

    /**
     * Any result that is not Success is cast to Result.Error. Code 20 shows the permission view;
     * other codes go to showErrorView.
     */
    private void onQueryResult(Result<Map<AppStatus, List<AppInfo>>> result) {
        if (result instanceof Result.Success) {
            //noinspection unchecked
            onLoadSuccess(((Result.Success<Map<AppStatus, List<AppInfo>>>) result).getData());
        } else {
            int resultCode = ((Result.Error) result).getResultCode();
            // 20: no permission to read the installed packages
            if (resultCode == 20) {
                V5TraceEx.INSTANCE.contentShowEvent("AppBackup", "Item", "Item", "Fail_Authority");
                showPermissionView();
            } else {
                showErrorView(resultCode);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onLoadSuccess(Object data) {
        if (data == null) return;
        //noinspection unchecked
        Map<AppStatus, List<AppInfo>> appData = (Map<AppStatus, List<AppInfo>>) data;
        // Apps not yet in the cloud are added before existing ones, and AppUtil.sort then decides
        // the final order. A missing key is skipped, so 3 NOT_EXISTS and no EXISTS entries still
        // show 3 rows.
        List<AppInfo> notExistList = appData.get(AppStatus.NOT_EXISTS);
        List<AppInfo> existList = appData.get(AppStatus.EXISTS);
        List<AppInfo> list = new ArrayList<>();
        if (notExistList != null) {
            list.addAll(notExistList);
        }
        if (existList != null) {
            list.addAll(existList);
        }
        AppUtil.sort(list);
        if (list.size() > 0) {
            showAppListAdapter(list);
            registerAppListener();
        } else {
            showEmptyView();
        }
    }


    @Override
    protected void showEmptyView() {
        super.showEmptyView();
        showRightBtn(false);
    }

    /**
     * Replaces the appInfos reference, then shows the header check button and the list. An empty
     * list falls back to the empty view with that button hidden.
     */
    private void showAppListAdapter(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        if (appInfos != null && appInfos.size() > 0) {
            showRightBtn(true);
            setDataToAdapter(this.appInfos);
            showDataView();
            V5TraceEx.INSTANCE.contentShowEvent("App", "Item",
                "bapp", null);
        } else {
            showEmptyView();
        }
    }


    private void setDataToAdapter(List<AppInfo> appInfos) {
        // After recreation the adapter's saved selection is reapplied to the new rows and the
        // bundle is dropped. On a fresh start the rows are set, the operating status is cleared
        // and selection follows the header checkbox.
        if (mRestoredFromBundle) {
            listAdapter.updateData(appInfos);
            listAdapter.onRestoreSavedState(savedInstanceState);
            savedInstanceState = null;
        } else {
            listAdapter.setApps(appInfos);
            listAdapter.clearOperatingStatus();
            listAdapter.selectAll(initRightChecked());
        }
    }

    /**
     * Joins package names with ';' and no trailing separator, e.g. a, b, c gives "a;b;c". A null
     * or empty list gives "".
     */
    private String collectApps(List<AppInfo> appInfos) {
        StringBuilder sb = new StringBuilder();
        if (appInfos != null && appInfos.size() > 0) {
            for (int i = 0; i < appInfos.size(); i++) {
                sb.append(appInfos.get(i).getPackageName());
                if (i < appInfos.size() - 1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void onClickOpBtn() {
        LogHelper.d(TAG, "AppBackupNewView.onclick(v)");
        // The trace value is "on" only when every row is selected, and "off" otherwise or when
        // there is no adapter.
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App", "Backup",
            listAdapter != null && listAdapter.getSelectCount() == listAdapter.getCount() ? "on"
                : "off", collectApps(listAdapter != null ? listAdapter.getSelectedApps() : null), null);
        tryStartTask();
    }

    private void tryStartTask() {
        // Checks run in order: a task of this mode held in this app, then a task recorded as
        // running elsewhere, then an empty selection. Only after all pass are storage permissions
        // requested, with the answer arriving in onPermissionResult.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return;
        }
        if (TaskStatusManager.getTaskStatus(getBaseContext(), getTaskMode())) {
            ToastUtil.showMessage(mContext, R.string.v54_task_is_running__by_others_tips,
                Toast.LENGTH_LONG);
            return;
        }
        if (listAdapter == null || listAdapter.getSelectCount() <= 0) {
            ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
        } else {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, false);
        }
    }

    @Override
    public void onPermissionCancel(String[] permissions) {
        LogUtil.d(TAG, "onPermissionCancel " + TextUtils.join(",", permissions));
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[] results) {
        // A single denial stops the start. An empty results array counts as all granted.
        for (Boolean result : results) {
            if (!result) {
                LogUtil.d(TAG, "onPermissionsDenied " + TextUtils.join(",", permissions));
                return;
            }
        }
        startTask();
    }

    private void startTask() {
        // Each start resets the app upload rule to Wi-Fi only. Only the positive button of the
        // data-traffic dialog lifts it, and doStartTask passes it on as flag 1 or 0.
        UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, true);
        boolean networkAvailable =NetworksUtil.isNetworkAvailable(mContext);
        if(networkAvailable){
            checkNetworkResult(true);
        }else{
            ToastUtil.showMessage(mContext,R.string.net_work_unconnected);
        }
    }

    /**
     * Estimates upload bytes. An already backed-up app counts 1000 plus its data size; others
     * count package size plus data size. For example, a BACKUPED app with 2,097,152 data bytes
     * adds 2,098,152.
     */
    private long tipBySelectLargeSize(List<AppInfo> appInfoList) {
        long totalCloudSpace = 0L;
        for (AppInfo appInfo : appInfoList) {
            LogUtil.i(TAG, "BACKUP--totalCloudSpace-getSize=" + appInfo.getSize() + ",getAppDataSize="
                + appInfo.getAppDataSize() + ",AppStatus=" + appInfo.getAppStatus());
            totalCloudSpace = totalCloudSpace + (appInfo.getAppStatus() == AppStatus.BACKUPED ? 1000L : appInfo.getSize()) + appInfo.getAppDataSize();
        }

        if (totalCloudSpace > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(mContext, R.string.select_large_size_tip);
        }

        return totalCloudSpace;
    }

    /**
     * Bound by anchor to the dialog shown with tag "DataTraffic". Positive allows mobile data and
     * starts the backup; negative only records the click. The dialog is dismissed either way.
     */
    @DialogEvent(anchor = "DataTraffic")
    void onDataTrafficDialogClick(DialogFragment dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Continue", "Backup", "Remind_flow", null);
            UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
            doStartTask();
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Cancel", "Backup", "Remind_flow", null);
        }
        dialog.dismiss();
    }

    private void checkNetworkResult(boolean networkAvailable) {
        if (networkAvailable) {
            // On Wi-Fi the backup starts at once; on other networks the user must confirm through
            // onDataTrafficDialogClick.
            if (Networks.isWIFI(mContext)) {
                doStartTask();
            } else {
                showTipDialog(
                          mContext.getString(R.string.dialog_reminder),
                    mContext.getString(R.string.app_backup_dialog_wifi_model),
                        mContext.getString(R.string.app_backup_dialog_wifi_model_cancel),
                        mContext.getString(R.string.app_backup_dialog_wifi_model_continue),
                    "DataTraffic", 80);
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_flow",
                        "Backup", null);
            }
        } else if (isFinishing() == false) {
            showTipDialog(mContext.getString(R.string.net_title),
                mContext.getString(R.string.net_not_connect),
                    mContext.getString(R.string.cancel),
                    mContext.getString(R.string.netsetting),
                "NetworkWarning");
        }
    }

    @DialogEvent(anchor = "NetworkWarning")
    void onNetworkDialogClick(DialogFragment dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            NetworksUtil.opentNetworkSettingActivity(mContext);
        }
        dialog.dismiss();
    }

    protected void doStartTask() {
        // Assumes listAdapter exists; callers reach here after tryStartTask's selection check or
        // from onPayFinish. Resetting notifyAllEvent makes the next backup event count as the
        // first one, which dismisses the loading dialog shown below.
        List<AppInfo> backupApps = listAdapter.getSelectedApps();
        tipBySelectLargeSize(backupApps);
        LogUtil.i(TAG, "BACKUP--doStartTask-SelectedApps=" + backupApps.size());
        notifyAllEvent = false;
        viewModel.startBackupApp(backupApps, super.operationStorage,
            UploadRuleUtil.justWifi(UploadRuleUtil.APP) ? 1 : 0, pageNameReport());
        showLoadingDialog(getString(R.string.guide_login_loading));
    }

    /**
     * Removes only the first row whose package name matches. With selected true the row's own
     * selected flag is ignored. The preload cache is marked dirty only when a row is removed, and
     * a list left empty switches to the empty view.
     */
    private void removeSelectedAndRefreshList(String packageName, boolean selected) {
        Iterator<AppInfo> es = appInfos.iterator();
        while (es.hasNext()) {
            AppInfo appInfo = es.next();
            LogUtil.i(TAG, "BACKUP--removeSelectedAndRefreshList-appInfo.isSelected()=" + appInfo.isSelected() + ",appInfos.size()=" + appInfos.size());
            if (appInfo.isSelected() || selected) {
                if (appInfo.getPackageName().equals(packageName)) {
                    es.remove();
                    PreloadTask.getInstance().setDirty(getPreloadTaskId());
                    break;
                }
            }
        }
        LogUtil.i(TAG, "BACKUP--removeSelectedAndRefreshList-appInfos.size()=" + appInfos.size());
        showAppListAdapter(appInfos);
    }

    private void onNotifyTaskEvent(Result<TaskInfo> result) {
        if (result instanceof Result.Progress) {
            Result.Progress<TaskInfo> progress = (Result.Progress<TaskInfo>) result;
            Object extra = progress.getExtra();
            TaskInfo taskInfo = progress.getItem();
            if (taskInfo != null || extra instanceof ResultCode) {
                if (taskInfo != null) {
                    // The first event after a start only shows the success toast and closes the
                    // loading dialog; its per-app status is not applied.
                    if (!notifyAllEvent) {
                        Toast.makeText(this, R.string.v6_photo_manager_pre_backup_success,
                            Toast.LENGTH_SHORT).show();
                        notifyAllEvent = true;
                        dismissDialog();
                    } else {
                        // Status 1 marks the row running. Status 4 or 6 marks it idle, then result
                        // 0 removes the row keyed by uuid, used here as a package name, while any
                        // other result shows a failure toast named from the app info in extra.
                        // Other statuses change nothing.
                        switch (taskInfo.status) {
                            case 1:
                                listAdapter.update(AppTaskState.TaskState.RUNNING, taskInfo.uuid, progress.getProgress());
                                break;
                            case 4:
                            case 6:
                                listAdapter.update(AppTaskState.TaskState.IDE, taskInfo.uuid, progress.getProgress());
                                if (taskInfo.result == 0) {
                                    removeSelectedAndRefreshList(taskInfo.uuid, true);
                                } else {
                                    final AppInfo appInfo = AppTaskUtils.INSTANCE.deserializeAppInfo(taskInfo.extra);
                                    if (appInfo != null) {
                                        ToastUtil.showMessage(this, getString(R.string.v56_app_backup_failed, appInfo.getName()));
                                    }
                                }
                                break;
                        }
                    }
                    changeState(0);
                } else if (!notifyAllEvent) {
                    dismissDialog();
                    notifyAllEvent = true;
                    ResultCode ret = (ResultCode) extra;
                    if (ret.isSuccess()) {
                        Toast.makeText(this, R.string.v6_photo_manager_pre_backup_success,
                            Toast.LENGTH_SHORT).show();
                        changeState(0);
                    } else if (ret.notEnoughSpace()) {
                        if (ret.obj instanceof String) {
                            String[] spaceInfo = ((String) ret.obj).split("&");
                            if (spaceInfo.length == 2) {
                                showSpaceFullTipDialog(JavaTypeUtils.convertLong(spaceInfo[0], 0), JavaTypeUtils.convertLong(spaceInfo[1], 0));
                            } else {
                                LogUtil.e(TAG, "空间不足，但是没有空间信息");
                            }
                        } else {
                            LogUtil.e(TAG, "空间不足，但是没有空间信息2");
                        }

                    }
                }
            }
        } else if (listAdapter != null) {
            listAdapter.clearState(false);
            listAdapter.setState(0);
            listAdapter.notifyDataSetChanged();
            changeState(1);
        }
    }

    /**
     * State 1 shows the plain title. Any other value shows the title with the busy-row count,
     * which is 0 when there is no adapter.
     */
    private void changeState(int state) {
        if (state == 1) {
            setStartTitle(getTitleRes());
        } else {
            setStartTitle(getString(R.string.v56_app_backup_title, listAdapter == null ? 0 :
                listAdapter.getBusyCount()));
        }
    }

    @Override
    protected void updateOpButton(int status) {
        super.updateOpButton(status);
        // Adapter state 3 keeps the busy-count title in step when the op button changes.
        if (listAdapter != null && listAdapter.getState() == 3) {
            changeState(0);
        }
    }

    /**
     * Applies the busy-count title when a freshly loaded list finds the adapter already in state
     * 3.
     */
    private void registerAppListener() {
        if (listAdapter != null && listAdapter.getState() == 3) {
            changeState(0);
        }
    }

    @Override
    public void onPayFinish(int type, String msg, Object extra) {
        if (type == 0){
            doStartTask();
        }
    }

    private void showSpaceFullTipDialog(long total, long limit) {
        // Passes the total and limit parsed from the failure result, with event type 1 and page
        // "App".
        SpaceWebViewDialogFragment spaceWebViewDialogFragment = new SpaceWebViewDialogFragment()
                .setSpaceInfo(total, limit).setEventType(1).setPageFrom("App");
        spaceWebViewDialogFragment.show(getSupportFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }

    @Override
    protected int getBlankBtnRes() {
        return R.string.v55_btn_text_reauth;
    }

    @Override
    protected int getBlankImgRes(final int code) {
        // Code 5 selects the no-permission image; every other code uses the empty-cloud image.
        if (code == 5) {
            return R.drawable.app_no_permission;
        } else {
            return R.drawable.app_cloud_empty;
        }
    }

    @Override
    protected int getBlankTextRes(final int code) {
        // Code 5 pairs the local-empty hint with the no-permission image chosen above.
        if (code == 5) {
            return R.string.v56_app_local_empty_hint;
        } else {
            return R.string.v56_app_local_empty_tip;
        }
    }

    @Override
    protected int getBottomBtnTextRes() {
        return R.string.backup_rightnow;
    }

    @Override
    protected int getTitleRes() {
        return R.string.v52_app_backup_title;
    }

    protected String getClickEvent() {
        return "V1_APP_RESTORE_MAINPAGE_CLICK";
    }

    protected String getFinishEvent() {
        return "V1_APP_RESTORE_MAINPAGE_FINISH";
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_LOCAL_APP";
    }

    @Override
    public String pageNameReport() {
        return "AppBackup";
    }
}
