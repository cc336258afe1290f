/*
 * Lists the SMS conversations backed up in the cloud in an expandable list, and restores or
 * deletes the checked ones depending on whether the host SmsRestoreActivityV2 is in edit mode.
 * Cloud data arrives from the view model as a map whose "normal" and "notice" lists fill smsList
 * and mergeList. When the adapter has a merge list, group 0 only expands and the other groups
 * shift down by one. Restoring checks the SMS write permission, then runs a USERSPACE startAction
 * whose answer either opens a space dialog or starts the restore. Deleting confirms through a
 * dialog anchored "Delete" and, on success, signals a content change that reloads the cloud list.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment.restore;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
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
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivityV2;
import com.lenovo.leos.cloud.sync.smsv2.fragment.BaseContactFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsBackupContactListAdapter;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;
import java.util.Map;

public class SmsRestoreContactFragment extends BaseContactFragment implements PayFinishCallBack {

    public static final String TAG = "SmsRestoreContactFragment";

    private SmsBackupContactListAdapter mAdapter;

    private SmsRestoreActivityV2 context;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if any other activity hosts this fragment. Calls such
        // as isEdit only work after attach.
        context = (SmsRestoreActivityV2) activity;
    }

    /**
     * Read from saved state in onViewCreated, and applied only when bindData first creates the
     * adapter.
     */
    private boolean isGroupExpanded;
    private Bundle savedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept until bindData builds the adapter, which restores the saved selection from it and
        // then drops it.
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected int getSelectedCount() {
        if (mAdapter != null) {
            return mAdapter.getSelectedCount();
        }
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideKeyboard();

        // The check-all button shows when either the normal or the merged list has entries.
        showCheckAllButton((smsList != null && smsList.size() > 0)
                || (mergeList != null && mergeList.size() > 0));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key matches the one written in onSaveInstanceState.
        isGroupExpanded = savedInstanceState != null && savedInstanceState
                .getBoolean("ExpandedGroup", false);

        viewModel.getCloudSms().observe(getViewLifecycleOwner(), this::bindData);
        viewModel.getNotifyContentChanged().observe(getViewLifecycleOwner(), this::onContentChanged);
        viewModel.getDeleteCloudSmsContact().observe(getViewLifecycleOwner(), this::onDeleteResult);
        viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);

    }

    private void onContentChanged(boolean notify) {
        // The flag is unused: a content change always reloads with true, while onQueryData loads
        // with false.
        viewModel.loadCloudSms(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAdapter != null) {
            mAdapter.onSaveState(outState);
        }
        // The expanded state of group 0 is saved only once the list view has an adapter.
        if (listView instanceof ExpandableListView) {
            if(listView.getAdapter() != null){
                outState.putBoolean("ExpandedGroup",
                        ((ExpandableListView)listView).isGroupExpanded(0));
            }
        }
    }

    @Override
    protected void initListView(View view) {
        View smsListView = view.findViewById(R.id.smslist);
        // The layout holds both a flat list and an expandable list; this fragment hides the flat
        // one and uses the expandable one.
        smsListView.setVisibility(View.GONE);
        listView = (ExpandableListView) view.findViewById(R.id.sms_merge_list);
        ((ExpandableListView) listView).setGroupIndicator(null);
    }

    @Override
    protected void bindData(Result<Map<String, List<SmsConversation>>> result) {
        LogUtil.e("loadCallback", "onFinish running");
        if (result instanceof Result.Success) {
            Map<String, List<SmsConversation>> map = ((Result.Success<Map<String, List<SmsConversation>>>) result).getData();
            // Either key may be missing from the map, so both lists may be null and are checked
            // before use.
            smsList = map.get("normal");
            mergeList = map.get("notice");
            if ((smsList != null && smsList.size() > 0) || (mergeList != null && mergeList.size() > 0)) {
                showListLayout();
                if (mAdapter == null) {
                    mAdapter = new SmsBackupContactListAdapter(context, smsList, mergeList, onSmsCountChangedListener);
                    ((ExpandableListView) listView).setOnGroupClickListener(mGroupClickListener);
                    ((ExpandableListView) listView).setOnChildClickListener(mChildClickListener);
                    ((ExpandableListView) listView).setAdapter(mAdapter);
                    // On first setup the steps run in this order: listeners and adapter,
                    // expansion, the default selection, and then the saved selection. Restoring
                    // last lets a saved choice override the default.
                    if (isGroupExpanded) {
                        ((ExpandableListView) listView).expandGroup(0);
                    }
                    if (isDefaultSelectAll()) {
                        mAdapter.selectAll();
                    } else {
                        mAdapter.selectNone();
                    }
                    mAdapter.onRestoreSavedState(savedInstanceState);
                    // Dropped after use so the saved selection is applied at most once.
                    savedInstanceState = null;
                } else {
                    mAdapter.updateData(smsList, mergeList);
                }
                showCheckAllButton(true);
            } else {
                showCheckAllButton(false);
                // A successful load where both lists are null or empty shows the blank text.
                showEmptyBlankLayout();
            }
        } else {
            showCheckAllButton(false);
            // Any result that is not Success shows the network layout.
            showNetworkLayout();
        }
    }

    private ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                long id) {
            // With a merge list, group 0 only toggles expansion and is never checked. Returning
            // true stops the list's own click handling.
            if (mAdapter.hasMergeList() && groupPosition == 0) {
                if (parent.isGroupExpanded(groupPosition)) {
                    parent.collapseGroup(groupPosition);
                } else {
                    parent.expandGroup(groupPosition);
                }
            } else {
                // With a merge list, tapping group 3 checks adapter item 2; without one, group 3
                // checks item 3.
                int realPosition = (mAdapter.hasMergeList()) ? (groupPosition - 1) : groupPosition;
                mAdapter.updateCheckState(v, realPosition, true);
            }
            return true;
        }
    };
    private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                int childPosition, long id) {
            mAdapter.updateCheckState(v, childPosition - 1, false);
            return true;
        }
    };

    @Override
    protected boolean isSelectedAll() {
        if (mAdapter == null) {
            return false;
        }
        return mAdapter.isSelectedAll();
    }

    @Override
    protected void selectAll() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.selectAll();
    }

    @Override
    protected void selectNone() {
        if (mAdapter == null) {
            return;
        }
        mAdapter.selectNone();
    }

    @Override
    protected String getButtonText() {
        // doOnClickBottomBtn branches on the same edit flag, deleting in edit mode and restoring
        // otherwise.
        return context.isEdit() ? context.getString(R.string.deleted) : context.getString(R.string.action_restore);
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.restore_sms);
    }

    @Override
    protected boolean isDefaultSelectAll() {
        // Restore mode preselects everything; edit mode starts with nothing checked, so a delete
        // needs an explicit choice.
        return !context.isEdit();
    }

    protected void startTask() {
        // Unlike the backup screen, only the local running check applies. The click is tracked
        // with code 15 on refusal and 0 when it goes ahead.
        if (TaskHoldersManager.isTaskRunning(1)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, 1);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_RESTORE_MAINPAGE_CONTACT_CLICK",
                    15);
            return;
        }

        LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_RESTORE_MAINPAGE_CONTACT_CLICK",
                0);
        // The result arrives in onActionResult under this class's simple name.
        viewModel.startAction(0L, BaseEntryViewModel.Action.USERSPACE, -1, getClass().getSimpleName(), null);
    }


    private void onActionResult(BaseEntryViewModel.ActionResult actionResult) {
        try {
            if (actionResult.getAction() == BaseEntryViewModel.Action.USERSPACE){
                // A space shortfall opens the space dialog with page name "Message_N" and type 3.
                showSpaceFullDialog(Config.getSpaceCautionUrl(), actionResult.getPossibleSize(), actionResult.getAvailableCloudSpace(), "Message_N", 3
                );
            } else if (actionResult.getAction() == BaseEntryViewModel.Action.FINISH) {
                // FINISH starts the restore of the adapter's checked conversations, so mAdapter
                // must already exist from bindData.
                TaskHoldersManager.startRestore(1, context.getTaskAssist().getProgressListener(), Integer.valueOf(1),
                        buildBackupSmsList(mAdapter.getCheckedList(), mAdapter.getSmsList()),
                        TrackResolverUtil.buildResolver("V1_SMS_RESTORE_MAINPAGE_CONTACT_FINISH"), new EventProperty("Message", 1));
            } else {
                LogUtil.e(TAG, "onActionResult "+ actionResult);
            }
        } finally {
            // The finally block re-registers the observer even if a branch above throws.
            LiveDataKt.clear(viewModel.getAction(getClass().getSimpleName()), getViewLifecycleOwner());
            viewModel.getAction(getClass().getSimpleName()).observe(getViewLifecycleOwner(), this::onActionResult);

        }
    }

    @Override
    public void onPayFinish(int action, String msg, Object obj) {
        if (action == 0){
            // A pay result of action 0 starts the restore directly, with no second space check.
            TaskHoldersManager.startRestore(1, context.getTaskAssist().getProgressListener(), Integer.valueOf(1),
                    buildBackupSmsList(mAdapter.getCheckedList(), mAdapter.getSmsList()),
                    TrackResolverUtil.buildResolver("V1_SMS_RESTORE_MAINPAGE_CONTACT_FINISH"), new EventProperty("Message", 1));

        }
    }

    public void startDeleteCloudMessage() {
        V5TraceEx.INSTANCE.clickEventPage("Message_N", "Delete", null, null, "1");
        List<SmsConversation> deleteList = getSelectedSms();
        // Null means there is no adapter or group, or nothing is checked; in the last case
        // getSelectedSms has already shown a toast.
        if (deleteList == null) {
            return;
        }
        // The cloud SMS preload cache is marked dirty before the dialog shows, even if the user
        // then cancels.
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_SMS");
        // The anchor "Delete" routes this dialog's buttons to onDeleteDialogClick.
        showDeleteWarningDialog("Delete");

    }

    private List<SmsConversation> getSelectedSms() {
        // Returns null rather than an empty list, and callers treat null as nothing to do.
        if (mAdapter == null || mAdapter.getGroupCount() < 1) {
            return null;
        }
        List<SmsConversation> deleteList = buildBackupSmsList(mAdapter.getCheckedList(),
                mAdapter.getSmsList());
        if (deleteList.size() == 0) {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
            return null;
        }
        return deleteList;
    }

    @DialogEvent(anchor = "Delete")
    void onDeleteDialogClick(DialogFragment fragment, int event){
        if (event == DialogInterface.BUTTON_POSITIVE) {
            fragment.dismiss();
            // The selection is read again at confirm time rather than reused from
            // startDeleteCloudMessage.
            List<SmsConversation> deleteList = getSelectedSms();
            if (deleteList == null) {
                return;
            }
            // A missing list counts as zero. Counts of 3 and 2 in "normal" and 4 in "notice"
            // give 9.
            int totalDeleteCount = getAllSmsCount();
            // The second argument is true only when smsCount equals the total over both lists:
            // smsCount 9 against a total of 9 gives true, and 7 against 9 gives false. The loading
            // dialog stays until onDeleteResult hides it.
            viewModel.deleteCloudSms(deleteList,totalDeleteCount == smsCount);
            showLoadingDialog(R.string.deleting_cloud_sms);

        } else {
            fragment.dismiss();
        }
    }

    @Override
    protected void onQueryData() {
        viewModel.loadCloudSms(false);
    }

    private void onDeleteResult(Result<String> result) {
        String toastMsg = null;
        try {
            if (result instanceof Result.Success) {
                // The action mode is closed only while the fragment is resumed.
                if (isResumed()) {
                    context.closeMockActionMode();
                }
                toastMsg = ((Result.Success< String>) result).getData();
                // onContentChanged, registered on getNotifyContentChanged, is the handler that
                // reloads cloud SMS after this.
                viewModel.notifyContentChanged();
            } else if (result instanceof Result.Error) {
                // The error message is carried in getExtra. Any other result type leaves toastMsg
                // null, so no toast is shown.
                toastMsg = (String) ((Result.Error) result).getExtra();
            }


            if (toastMsg != null) {
                ToastUtil.showMessage(context, toastMsg);
                LogUtil.d("fk", "delete msg:" + toastMsg);
            }
        } finally {
            // The loading dialog is hidden and the observer re-registered whatever the outcome.
            hideLoadingDialog();
            LiveDataKt.clear(viewModel.getDeleteCloudSmsContact(), getViewLifecycleOwner());
            viewModel.getDeleteCloudSmsContact().observe(getViewLifecycleOwner(), this::onDeleteResult);
        }
    }

    private int getAllSmsCount() {
        int allSmsCount = 0;
        for (int i = 0; smsList != null && i < smsList.size(); i++) {
            allSmsCount += smsList.get(i).getCount();
        }
        for (int i = 0; mergeList != null && i < mergeList.size(); i++) {
            allSmsCount += mergeList.get(i).getCount();
        }
        return allSmsCount;
    }

    @Override
    protected SmsManage getSmsService() {
        return new SmsRestoreManageImpl(new HttpRequestMachine());
    }

    @Override
    protected int getEmptyBlankTextRes() {
        return context.isEdit() ? R.string.no_data_need_manage : R.string.no_sms_backuped;
    }

    @Override
    public void doOnClickBottomBtn() {
        if (context.isEdit()) {
            startDeleteCloudMessage();
        } else if (smsCount != 0) {
            V5TraceEx.INSTANCE.clickEventPage("Message_N", "Down", "1", String.valueOf(smsCount), null);
            // The permission check answers through checkSMSWritePermissionCallback rather than
            // returning a value.
            DefaultSMSUtil.hasWriteSMSPermission(checkSMSWritePermissionCallback);
        } else {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
        }

    }

    /**
     * The answer is posted to the UI thread. If the fragment is detached by then, it is logged and
     * ignored.
     */
    DefaultSMSUtil.Callback checkSMSWritePermissionCallback = (has)-> ThreadUtil.runOnUiThread(()->{
        if (isDetached()) {
            LogUtil.w(TAG, " checkSMSWritePermissionCallback detached");
            return;
        }
        if (has) {
            startTask();
        } else {
            // Without write permission, the activity and code 7 go to the default SMS app check,
            // and startTask is not called.
            SmsUtil.checkDefaultSmsApplication(getActivity(), 7);
        }
    });
}
