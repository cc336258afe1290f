/*
 * Shows the phone's local SMS for backup and starts a backup of the chosen messages. A
 * bottom-button press goes through startTask, which refuses to run while a task with id 1 is
 * running here or is reported busy through TaskStatusManager. Otherwise it asks the view model for
 * a USERSPACE check through startAction. The answer comes back on the action LiveData keyed by
 * this class's simple name: a space shortfall opens a space dialog, and any other non-network
 * result starts the backup. onPayFinish with action 0 reruns the same check, and paging and
 * keyword queries all load local SMS content through the view model.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class SmsContentFragment extends BaseContentFragment implements PayFinishCallBack {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sms_search_layout).setVisibility(View.GONE);
        // The action key is getClass().getSimpleName(), the same key that startTaskInner and
        // onActionResult pass, so this observer receives the answers to this fragment's own
        // requests.
        viewModel.getLocalSmsCount().observe(getViewLifecycleOwner(), this::bindData);
        viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter can still be null before the first data arrives, so the check-all button
        // only shows once it exists and has rows.
        showCheckAllButton(listAdapter != null && listAdapter.getCount() > 0);
    }

    @Override
    protected int getSelectedCount() {
        if (listAdapter != null) {
            return listAdapter.getSelectedCount();
        } else {
            return 0;
        }
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    protected void startTask() {
        // The sync prompt flag is saved before the busy checks, so it is set even when the task is
        // refused below.
        if (smsCount > 0 && !SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)) {
            SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", true);
        }
        // The two busy checks run in order: first the local TaskHoldersManager, then
        // TaskStatusManager through the context. Either refusal tracks the click with code 15 and
        // returns without starting.
        if (TaskHoldersManager.isTaskRunning(1)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, 1);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTENT_CLICK", 15);
            return;
        }
        if (TaskStatusManager.getTaskStatus(context, 1)) {
            ToastUtil.showMessage(context, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_SHORT);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTENT_CLICK", 15);
            return;
        }

        startTaskInner();
    }



    private void doStartTask(){
        LogHelper.d("LAST_SMS_AUTO_BACKUP_TIME","doStartTask");
        // The timestamp is stored before the backup starts, so it marks the attempt even if the
        // backup later fails.
        SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME",System.currentTimeMillis());
        LogHelper.d("", "-test-REPORT-startTask-SmsContentFragment:");
        SyncTaskWindow.setSyncTaskWindowVisible(context, false);
        LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTENT_CLICK",
                0);
        // The cast requires the host activity to be SmsBackupActivity, and listAdapter must be
        // non-null because getChooseResult supplies the selection that is backed up.
        TaskHoldersManager.startBackup(1, ((SmsBackupActivity) context).getTaskAssist().getProgressListener(), 3,
                listAdapter.getChooseResult(),
                TrackResolverUtil.buildResolver("V1_SMS_BACKUP_MAINPAGE_CONTENT_FINISH"), new EventProperty("Message", 2));

    }


    @Override
    protected String getButtonText() {
        return RUtil.getString(R.string.start_back);
    }

    @Override
    protected SmsListAdapter getSmsListAdapter() {
        return new SmsListAdapter(context, -1L, dataUpdatedCallback, smsService);
    }

    @Override
    protected SmsManage getSmsService() {
        return new SmsBackupManageImpl();
    }

    @Override
    public void doOnClickBottomBtn() {
        LogHelper.d("", "-test-REPORT-doOnClickBottomBtn-smsCount:" + smsCount);
        // A smsCount of zero means nothing is chosen, so a tip toast replaces the task.
        if (smsCount != 0) {
            startTask();
        } else {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
        }
    }

    @Override
    protected void onQueryData() {
        viewModel.loadLocalSmsContent(currentPage, lastKeyword);
    }

    @Override
    protected void queryWithNewKeyWork() {
        viewModel.loadLocalSmsContent(currentPage, lastKeyword, true);
    }

    @Override
    protected void queryDataByPage(int current) {
        viewModel.loadLocalSmsContent(current, lastKeyword);
    }

    @Override
    protected void clearPreloadDataCache() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_SMS_CONTENT");
    }

    @Override
    public void onPayFinish(int action, String msg, Object obj) {
        // Only action 0 repeats the space check; any other pay result is ignored.
        if (action == 0){
            startTaskInner();
        }
    }

    private void startTaskInner() {
        // 50L * 1024 * 1024 is computed in long arithmetic and gives 52,428,800. The answer to
        // this USERSPACE request arrives in onActionResult.
        viewModel.startAction(50L * 1024 * 1024, BaseEntryViewModel.Action.USERSPACE, 1, getClass().getSimpleName(), null);
    }

    @Override
    protected int getEmptyBlankTextRes() {
        return R.string.no_sms_to_backup;
    }

    private void showSpaceFullTipDialog(long possible, long availableCloudSpace) {
        new SpaceWebViewDialogFragment()
                .setSpaceInfo(possible, availableCloudSpace)
                .setEventType(1)
                .setPageFrom("Message_L")
                .show(getChildFragmentManager(),  SpaceWebViewDialogFragment.class.getSimpleName());

    }

    private void onActionResult(BaseEntryViewModel.ActionResult actionResult) {
        if (actionResult == null) {
            return;
        }
        // startTaskInner only requests USERSPACE, so a NETWORK result is rejected with
        // IllegalArgumentException instead of being handled.
        if (actionResult.getAction() == BaseEntryViewModel.Action.NETWORK){
            throw new IllegalArgumentException("no need to checkNetwork");
        } else if (actionResult.getAction() == BaseEntryViewModel.Action.USERSPACE){
            showSpaceFullTipDialog(actionResult.getPossibleSize(), actionResult.getAvailableCloudSpace());
        } else {
            doStartTask();
        }
        // After every non-null result, including the space dialog case, the observer is removed,
        // the LiveData's version is reset through the view model, and the observer is registered
        // again. This readies the same key for the next startAction round.
        viewModel.getAction(getClass().getSimpleName()).removeObservers(getViewLifecycleOwner());
        viewModel.resetVersion(viewModel.getAction(getClass().getSimpleName()));
        viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);
    }
}
