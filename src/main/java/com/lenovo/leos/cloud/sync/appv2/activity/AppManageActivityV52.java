/*
 * Shows the apps backed up to the cloud and lets the user delete a selection, with loading and
 * deleting done through AppViewModel and results delivered as LiveData. setupListView obtains the
 * view model from Koin, subscribes onQueryRestoreAppResult and onDelete, and creates the list
 * adapter. doLoadPageData asks the view model for the list, and a success merges and sorts the
 * status lists into the adapter. The delete button passes task, selection and network checks
 * before a confirmation dialog, and confirming calls deleteCloudApps, whose result code onDelete
 * turns into a toast and a reload. The selection and the select-all flag survive recreation
 * through the saved-state bundle.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class AppManageActivityV52 extends AppBaseActivityV52 {
    /**
     * Initial select-all state. It is read back from SELECTED_ALL on recreation and returned by
     * initRightChecked.
     */
    private boolean selectAll = false;

    private AppListAdapter listAdapter;
    /**
     * Last list passed to showAppListAdapter. onRightCheckChange uses it to ignore select-all when
     * the list is empty.
     */
    private List<AppInfo> appInfos;
    private AppViewModel viewModel;
    /**
     * Kept from setupListView until the first data load, where setDataToAdapter restores the
     * adapter's selection from it and then drops it.
     */
    private Bundle savedInstanceState;

    @Override
    protected int getTitleRes() {
        return R.string.v52_app_backupmanage_title;
    }

    @Override
    protected int getBottomBtnTextRes() {
        return R.string.deleted;
    }

    @Override
    protected boolean isAppData() {
        return false;
    }

    @Override
    protected String getPreloadTaskId() {
        return "PRELOAD_TYPE_CLOUD_APP";
    }

    /**
     * The adapter is created with appInfos as it stands at this point, which may still be null.
     * Rows arrive later through setDataToAdapter once the observed LiveData delivers a result.
     */
    @Override
    protected void setupListView(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        this.selectAll = savedInstanceState != null && savedInstanceState.getBoolean("SELECTED_ALL", false);
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(AppViewModel.class), null, null);

        viewModel.getBackupedApps().observe(this, this::onQueryRestoreAppResult);
        viewModel.getDeleteAction().observe(this, this::onDelete);
        setRightBtnColor(getResources().getColor(R.color.ss_blue_color_v52));
        listAdapter = new AppListAdapter(this, appInfos, getSelectCountChangeListener());
        listView.setAdapter(listAdapter);
        // Tapping a row toggles its selection; a null view is ignored.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (view != null) {
                listAdapter.changeSelection(position);
            }
        });
    }

    @Override
    protected void doLoadPageData() {
        // The answer comes back through getBackupedApps, observed in setupListView, not as a
        // return value.
        viewModel.queryRestoreAppList(isAppData());
    }

    /**
     * Any result that is not a Success is cast to Result.Error, and its result code picks the
     * error view.
     */
    private void onQueryRestoreAppResult(Result<Map<AppStatus, List<AppInfo>>> result) {
        if (result instanceof Result.Success) {
            Map<AppStatus, List<AppInfo>> data = ((Result.Success<Map<AppStatus, List<AppInfo>>>) result).getData();
            onLoadSuccess(data);
        } else {
            showErrorView(((Result.Error) result).getResultCode());
        }
    }

    @Override
    protected boolean initRightChecked() {
        return selectAll;
    }

    /**
     * Merges five status lists in a fixed order: new version, not installed, not existing, not
     * compatible, newly incompatible. Absent lists are skipped. A null result gives an empty list,
     * which leads to the empty view.
     */
    @Override
    protected void onLoadSuccess(Object result) {
        List<AppInfo> apps = new ArrayList<>();
        if (result != null) {
            List<AppInfo> newVersionApps = ((Map<AppStatus, List<AppInfo>>) result).get(AppStatus.NEW_VERSION);
            List<AppInfo> noInstallApps = ((Map<AppStatus, List<AppInfo>>) result).get(AppStatus.NOT_INSTALL);
            List<AppInfo> invalidApps = ((Map<AppStatus, List<AppInfo>>) result).get(AppStatus.NOT_EXISTS);
            List<AppInfo> incompatibleApps = ((Map<AppStatus, List<AppInfo>>) result).get(AppStatus.NOT_COMPATIBLE);
            List<AppInfo> newIncompatibleApps = ((Map<AppStatus, List<AppInfo>>) result).get(AppStatus.NOT_COMPATIBLE_NEW);

            if (newVersionApps != null) {
                apps.addAll(newVersionApps);
            }

            if (noInstallApps != null) {
                apps.addAll(noInstallApps);
            }

            if (invalidApps != null) {
                apps.addAll(invalidApps);
            }

            if (incompatibleApps != null) {
                apps.addAll(incompatibleApps);
            }

            if (newIncompatibleApps != null) {
                apps.addAll(newIncompatibleApps);
            }
        }

        AppUtil.sort(apps);
        showAppListAdapter(apps);
    }

    /**
     * An empty or null list shows the empty view and leaves the adapter untouched.
     */
    private void showAppListAdapter(List<AppInfo> apps) {
        appInfos = apps;
        if (apps != null && apps.size() > 0) {
            setDataToAdapter(appInfos);
            showDataView();
        } else {
            showEmptyView();
        }
    }

    /**
     * Skipped during configuration changes such as rotation, since the view model's state carries
     * over to the new activity instance. Any other stop resets the version of the backed-up apps
     * LiveData.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!isChangingConfigurations()) {
            viewModel.resetVersion(viewModel.getBackupedApps());
        }
    }

    /**
     * Saves the adapter's own state and whether everything is selected; setupListView reads
     * SELECTED_ALL back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (listAdapter != null) {
            listAdapter.onSaveState(outState);
            outState.putBoolean("SELECTED_ALL", listAdapter.isSelectedAll());
        }
    }

    /**
     * After recreation (mRestoredFromBundle), the data is loaded with updateData and the saved
     * selection is reapplied from the bundle, which is then released so it is used once. Otherwise
     * the adapter starts fresh: operating marks are cleared and everything is selected or not
     * according to initRightChecked.
     */
    private void setDataToAdapter(List<AppInfo> appInfos) {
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
     * Each check shows a toast and stops when it fails: a task of this mode held in
     * TaskHoldersManager, one recorded as running in TaskStatusManager, then an empty selection.
     * Only after all three pass does startTask check the network.
     */
    @Override
    protected void onClickOpBtn() {
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return;
        }

        if (TaskStatusManager.getTaskStatus(getBaseContext(), getTaskMode())) {
            ToastUtil.showMessage(getBaseContext(), R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
            return;
        }

        if (listAdapter == null || listAdapter.getSelectCount() <= 0) {
            ToastUtil.showMessage(this, R.string.muti_choose_tip);
            return;
        }
        startTask();
    }

    private void startTask() {
        if (NetworksUtil.isNetworkAvailable(this)) {
            doDeleteBtnOnClick();
        } else {
            ToastUtil.showMessage(this, R.string.net_work_unconnected);
        }
    }

    /**
     * Reports the selected count to V5TraceEx, then shows a confirmation tagged DeleteWarning. The
     * click comes back to onDeleteDialogClick through that anchor.
     */
    private void doDeleteBtnOnClick() {
        int count = listAdapter.getSelectCount();
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App", "Delete", String.valueOf(count), null, null);
        String title = getString(R.string.deleted);
        String message = getString(R.string.operate_batch_delete_message);
        String ok = getString(R.string.text_ok);
        String cancel = getString(R.string.text_cancel);
        showTipDialog(title, Html.fromHtml(message), cancel, ok, "DeleteWarning");
    }

    /**
     * The dialog is dismissed for any button. Only BUTTON_POSITIVE shows the loading dialog and
     * starts the delete. The result code arrives later in onDelete, which calls dismissDialog.
     */
    @DialogEvent(anchor = "DeleteWarning")
    void onDeleteDialogClick(DialogFragment df, int which) {
        df.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            List<AppInfo> selectedApps = listAdapter.getSelectedApps();
            if (isAppData()) {
                showLoadingDialog(getString(R.string.deleting_cloud_app_data));
            } else {
                showLoadingDialog(getString(R.string.deleting_cloud_app));
            }
            //do Delete
            viewModel.deleteCloudApps((ArrayList<AppInfo>) selectedApps, isAppData());
        }
    }


    /**
     * Applies select-all only when the data view shows a non-empty list, and returns whether it
     * did.
     */
    @Override
    protected boolean onRightCheckChange(boolean checked) {
        if (isDataView() && appInfos != null && !appInfos.isEmpty()) {
            listAdapter.selectAll(checked);
            return true;
        }
        return false;
    }

    @Override
    protected int getBlankTextRes(int bussiness) {
        // The same blank text is used whatever business value is passed.
        return R.string.cloud_no_data;
    }

    /**
     * A result of 0 means success: the adapter is cleared and the page reloaded. Codes that
     * ResultCodeUtil flags as network errors get the network message. Any other code is converted
     * to text and placed in the unknown-failure message.
     */
    private void onDelete(int result) {
        try {
            String msg;
            if (result == 0) {
                msg = getString(R.string.batch_deleted_success);
                listAdapter.clear();
                loadPageData();
            } else {
                // result code 4 is reported as a network failure as well
                if (ResultCodeUtil.isResultNetErr(result) || 4 == result) {
                    msg = getString(R.string.batch_deleted_fail_network);
                } else {
                    msg = getString(R.string.batch_deleted_fail_unknow, String.valueOf(result));
                }
            }

            ToastUtil.showMessage(AppManageActivityV52.this, msg);
        } finally {
            dismissDialog();
            LiveDataKt.clear(viewModel.getDeleteAction(), this);
            viewModel.getDeleteAction().observe(this, this::onDelete);
        }

    }

    @Override
    public String pageNameReport() {
        return "View_webapp";
    }
}
