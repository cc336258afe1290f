/*
 * Lists backed-up cloud SMS messages inside SmsRestoreActivityV2, for restoring them or, in edit
 * mode, for deleting them from the cloud. The bottom button either deletes the selection or checks
 * SMS write permission and then calls startTask. startTask asks the view model for a USERSPACE
 * action, and onActionResult answers it with a space-full dialog or by starting the restore with
 * the adapter's selection. A delete passes through a confirm dialog to viewModel.deleteCloudSms.
 * onDeleteResult then toasts the message and calls notifyContentChanged, which reaches
 * onContentChanged and reloads the page. onAttach must run first, because most methods read
 * context.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsRestoreManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivityV2;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseContentFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsListAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class SmsRestoreContentFragment extends BaseContentFragment implements View.OnClickListener, PayFinishCallBack {
    public final static String TAG="SmsRestoreContentFragment";
    private SmsRestoreActivityV2 context;
    /**
     * Always does its work on the UI thread, whatever thread reports the result. Without
     * permission it calls SmsUtil.checkDefaultSmsApplication with 7 instead of restoring.
     */
    DefaultSMSUtil.Callback checkSMSWritePermissionCallback = (boolean hasPermission) -> {
        ThreadUtil.runOnUiThread(() -> {
            if (hasPermission) {
                startTask();
            } else {
                SmsUtil.checkDefaultSmsApplication(getActivity(), 7);
            }
        });
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Attaching to any other activity type throws ClassCastException. Nearly every method
        // reads this field.
        context = (SmsRestoreActivityV2) activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sms_search_layout).setVisibility(View.GONE);
        // The key is this class's simple name, the same key that startTask passes, so results of
        // the actions this fragment starts reach onActionResult.
        viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);
        viewModel.getCloudSmsCount().observe(getViewLifecycleOwner(), this::bindData);
        viewModel.getDeleteCloudSmsContent().observe(getViewLifecycleOwner(), this::onDeleteResult);
        viewModel.getNotifyContentChanged().observe(getViewLifecycleOwner(), this::onContentChanged);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check-all button shows only when the adapter exists and has at least one row.
        showCheckAllButton(listAdapter != null && listAdapter.getCount() > 0);
    }

    @Override
    protected int getSelectedCount() {
        return listAdapter != null ? listAdapter.getSelectedCount() : 0;
    }

    /**
     * 重新加载当前页面数据。
     */
    private void onContentChanged(boolean changed) {
        queryWithNewKeyWork();//刷新当前数据
    }

    @Override
    protected boolean isDefaultSelectAll() {
        // Restore mode starts with everything selected. Edit (delete) mode starts with nothing
        // selected.
        return !context.isEdit();
    }

    protected void startTask() {
        // While task 1 is running, it toasts, tracks the click with 15 instead of 0, and returns
        // without checking space.
        if (TaskHoldersManager.isTaskRunning(1)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, 1);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_RESTORE_MAINPAGE_CONTENT_CLICK", 15);//恢复
            return;
        }
        LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_RESTORE_MAINPAGE_CONTENT_CLICK", 0);//恢复
        // The answer arrives through the action LiveData observed in onViewCreated.
        viewModel.startAction(0, BaseEntryViewModel.Action.USERSPACE, -1, getClass().getSimpleName(), null);
    }

    /**
     * 处理空间检查结果：空间不足时弹框，检查完成时开始恢复
     */
    private void onActionResult(BaseEntryViewModel.ActionResult result) {
        try {
            if (result.getAction() == BaseEntryViewModel.Action.USERSPACE) {
                // A USERSPACE result means the space check needs the dialog, which gets the
                // possible size and the available cloud space. A FINISH result starts the restore.
                showSpaceFullDialog(Config.getSpaceCautionUrl(), result.getPossibleSize(), result.getAvailableCloudSpace(), "Message_N", 3);
            } else if (result.getAction() == BaseEntryViewModel.Action.FINISH) {
                // This is the same restore call that onPayFinish makes, and it uses the adapter's
                // current selection.
                TaskHoldersManager.startRestore(1, context.getTaskAssist().getProgressListener(), Integer.valueOf(3), listAdapter.getChooseResult(), TrackResolverUtil.buildResolver("V1_SMS_RESTORE_MAINPAGE_CONTENT_FINISH"), new EventProperty("Message", 2));
            } else {
                LogUtil.e(TAG, "onActionResult " + result);
            }
        } finally {
            // Runs whichever branch was taken or thrown. It clears this key's LiveData and
            // observes it again, so the next action result still reaches this method.
            LiveDataKt.clear(viewModel.getAction(getClass().getSimpleName()), getViewLifecycleOwner());
            viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);
        }
    }


    /**
     * 支付完成以后，恢复文件
     */
    @Override
    public void onPayFinish(int resultCode, String msg, Object object) {
        // Only result code 0 restores. Any other code does nothing.
        if (resultCode == 0) {
            //按前面选择内容进行恢复
            TaskHoldersManager.startRestore(1, context.getTaskAssist().getProgressListener(), Integer.valueOf(3), listAdapter.getChooseResult(), TrackResolverUtil.buildResolver("V1_SMS_RESTORE_MAINPAGE_CONTENT_FINISH"), new EventProperty("Message", 2));
        }
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }


    /**
     * 点击更多，删除备份的短信
     */
    public void startDeleteCloudMessage() {
        V5TraceEx.INSTANCE.clickEventPage("Message_N", "Delete", null, null, "2");

        // With an empty list it returns silently. With rows but none selected it toasts a hint.
        if (listAdapter == null || listAdapter.getCount() < 1) {
            return;
        }

        if (listAdapter.getSelectedCount() == 0) {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
            return;
        }

        showDeleteWarningDialog("DeleteContent");
    }

    /**
     * 删除短信的对话框
     */
    @DialogEvent(anchor = "DeleteContent")
    void onDeleteDialogClick(DialogFragment dialog, int which) {
        dialog.dismiss();

        // -1 is DialogInterface.BUTTON_POSITIVE. Any other button only closes the dialog.
        if (which != -1) {
            return;
        }

        // The same checks as startDeleteCloudMessage are made again when the click happens.
        if (listAdapter == null || listAdapter.getCount() < 1) {
            return;
        }

        //删除选择的内容
        if (listAdapter.getSelectedCount() == 0) {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
            return;
        }

        viewModel.deleteCloudSms(listAdapter.getChooseResult());
        // The loading dialog stays up until the finally block in onDeleteResult hides it.
        showLoadingDialog(R.string.deleting_cloud_sms);
    }

    private void onDeleteResult(Result<String> result) {
        String message = null;
        try {
            if (result instanceof Result.Success) {
                if (isResumed()) {
                    context.closeMockActionMode();
                }
                // A success carries the message in its data and an error carries it in its extra.
                // Any other result leaves message null, so no toast appears.
                message = (String) ((Result.Success) result).getData();
                // Leads to onContentChanged, which reloads the current page.
                viewModel.notifyContentChanged();
            } else if (result instanceof Result.Error) {
                message = (String) ((Result.Error) result).getExtra();
            }
            if (message != null) {
                ToastUtil.showMessage(context, message);
                LogUtil.d("fk" , "delete msg:" + message );
            }
        } finally {
            // Hides the dialog and re-arms the observer whatever the outcome, including when a
            // cast throws.
            hideLoadingDialog();
            LiveDataKt.clear(viewModel.getDeleteCloudSmsContent(), getViewLifecycleOwner());
            viewModel.getDeleteCloudSmsContent().observe(getViewLifecycleOwner(), this::onDeleteResult);
        }
    }

    @Override
    protected void initView(View content) {
        super.initView(content);
        // On a pad in edit mode, swaps the bottom bar for the delete layout at the same child
        // index, so its place among the siblings is kept. It starts hidden.
        if (context.isEdit() && isPad) {
            if (bottomBtnLayout != null) {
                ViewGroup viewGroup = (ViewGroup) bottomBtnLayout.getParent();
                //重建删除按钮
                int floorIndex = viewGroup.indexOfChild(bottomBtnLayout);
                viewGroup.removeView(bottomBtnLayout);
                bottomBtnLayout = getLayoutInflater().inflate(R.layout.v6_list_button_delete, viewGroup, false);
                viewGroup.addView(bottomBtnLayout, floorIndex);
                bottomButton = (TextView) bottomBtnLayout.findViewById(R.id.backupButton);
                bottomButton.setOnClickListener(this);
                bottomBtnLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getButtonText() {
        if (context.isEdit()) {
            return RUtil.getString(R.string.deleted);
        } else {
            return RUtil.getString(R.string.action_restore);
        }
    }

    @Override
    protected SmsListAdapter getSmsListAdapter() {
        return new SmsListAdapter(context, -1L, dataUpdatedCallback, smsService);
    }

    @Override
    protected SmsRestoreManageImpl getSmsService() {
        return new SmsRestoreManageImpl(new HttpRequestMachine());
    }

    @Override
    protected int getEmptyBlankTextRes() {
        return context.isEdit() ? R.string.no_data_need_manage : R.string.no_sms_backuped;
    }


    /**
     * 底部按钮点击
     */
    @Override
    public void doOnClickBottomBtn() {
        /** 判断当前是否是多选状态 **/
        if (context.isEdit()) {
            startDeleteCloudMessage();
        } else {
            // smsCount 0 means nothing to restore, so the user gets the choose-items hint instead.
            if (smsCount != 0) {
                DefaultSMSUtil.hasWriteSMSPermission(checkSMSWritePermissionCallback);
            } else {
                ToastUtil.showMessage(context, R.string.muti_choose_tip);
            }
        }
    }

    @Override
    protected void onQueryData() {
        // Reloads currentPage. queryWithNewKeyWork adds a true flag, and queryDataByPage passes
        // direction where the page goes.
        viewModel.loadCloudSmsContent(currentPage, lastKeyword);
    }

    @Override
    protected void queryWithNewKeyWork() {
        viewModel.loadCloudSmsContent(currentPage, lastKeyword, true);
    }

    @Override
    protected void queryDataByPage(int direction) {
        viewModel.loadCloudSmsContent(direction, lastKeyword);
    }

    @Override
    protected void clearPreloadDataCache() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS_CONTENT");
    }
}
