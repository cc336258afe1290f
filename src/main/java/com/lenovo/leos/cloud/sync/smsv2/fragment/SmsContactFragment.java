/*
 * Backup page for local SMS conversations. It observes the activity's SmsViewModel for the local
 * SMS map, shows the "normal" threads and the "notice" threads in an expandable list whose adapter
 * holds the check state, and backs up the checked conversations. The bottom button leads to
 * startTask, which refuses while an SMS task is running, then asks the view model for a cloud
 * space check through startAction. The answer comes back to onActionResult. A USERSPACE answer
 * opens the space-full dialog, where a successful payment retries the check through onPayFinish;
 * any other non-network answer starts the backup. Adapter state and the first group's expansion
 * survive recreation through the saved bundle.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.view.SmsBackupContactListAdapter;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * PayFinishCallBack lets a finished payment retry the space check through onPayFinish.
 */
public class SmsContactFragment extends BaseContactFragment implements PayFinishCallBack {
    private static final String TAG = "SmsContactFragment";
    private SmsBackupContactListAdapter mAdapter;
    /**
     * Kept from onViewCreated until bindData first builds the adapter, then cleared so later loads
     * do not reapply old state.
     */
    private Bundle savedInstanceState;

    @Override
    public void onResume() {

        super.onResume();
        hideKeyboard();
        // && binds tighter than ||, so the button shows when either list has entries.
        showCheckAllButton(smsList != null && smsList.size() > 0 || mergeList != null && mergeList.size() > 0);
    }

    @Override
    protected int getSelectedCount() {
        // Before the first data load there is no adapter, so the count is 0.
        if (mAdapter != null) {
            return mAdapter.getSelectedCount();
        }
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both observers follow the view lifecycle, so they stop at onDestroyView and are added
        // again with a new view.
        viewModel.getLocalSms().observe(getViewLifecycleOwner(), this::bindData);
        viewModel.getAction(this.getClass().getSimpleName()).observe(getViewLifecycleOwner(),this::onActionResult);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected void onQueryData() {
        // Results are not returned here; they arrive through the getLocalSms observer in bindData.
        viewModel.loadLocalSms();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAdapter != null) {
            // Saves the adapter's check state so onRestoreSavedState can put it back on the first
            // bindData after recreation.
            mAdapter.onSaveState(outState);
        }

        if (listView != null) {
            // Only group 0's expansion is saved; with a notice list that group is the merged
            // notice group.
            outState.putBoolean("IS_EXPAND", ((ExpandableListView) listView).isGroupExpanded(0));
        }
    }

    @Override
    protected CharSequence getProgressDialogTitle() {
        return getText(R.string.backup_sms);
    }

    protected void startTask() {
        // Set before the running checks, so the flag is saved even when the backup is then
        // refused.
        if (smsCount > 0 && !SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)) {
            SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", true);
        }

        // 1 is the id used here for the SMS task, as in startBackup; a running task gives a long
        // toast and a tracked click with value 15.
        if (TaskHoldersManager.isTaskRunning(1)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTACT_CLICK",
                    15);
            return;
        }

        // A second check against TaskStatusManager; a task found there gets a short toast with its
        // own message and the same tracked value.
        if (TaskStatusManager.getTaskStatus(context,
                1) == true) {
            ToastUtil.showMessage(context, R.string.v54_task_is_running__by_others_tips,
                    Toast.LENGTH_SHORT);
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTACT_CLICK",
                    15);
            return;
        }

        startTaskInner();
    }

    private void doStartTask() {
        // Records the current time as the last SMS backup time and hides the floating sync task
        // window before the backup starts.
        SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
        SyncTaskWindow.setSyncTaskWindowVisible(context, false);
        LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_MAINPAGE_CONTACT_CLICK",
                0);

        // Needs a non-null mAdapter and a host that is an SmsBackupActivity; progress goes to the
        // activity's task assist, not to the base progressListeners.
        TaskHoldersManager.startBackup(1,
                ((SmsBackupActivity) context).getTaskAssist().getProgressListener(),
                1,
                buildBackupSmsList(mAdapter.getCheckedList(), mAdapter.getSmsList()),
                TrackResolverUtil.buildResolver("V1_SMS_BACKUP_MAINPAGE_CONTACT_FINISH"),
                new EventProperty("Message",
                        1));
    }

    @Override
    public List<SmsConversation> buildBackupSmsList(List<Boolean> mCheckedList, List<SmsConversation> allSmsList) {
        List<SmsConversation> smsList = new ArrayList<>();
        // Both lists are read by the same index, so the checked list must be at least as long as
        // the conversations. Example: checks [true, false, true] over A, B, C give [A, C].
        for (int i = 0; i < allSmsList.size(); i++) {
            // 若是没有被勾选则过滤掉
            if (mCheckedList.get(i)) {
                smsList.add(allSmsList.get(i));
            }
        }
        return smsList;
    }

    @Override
    protected void initListView(View rootView) {
        // Hides the plain list from the shared layout and uses the expandable merge list in its
        // place, without group indicators.
        rootView.findViewById(R.id.smslist).setVisibility(View.GONE);
        listView = (ExpandableListView) rootView.findViewById(R.id.sms_merge_list);
        ((ExpandableListView) listView).setGroupIndicator(null);
    }

    @Override
    protected void bindData(Result<Map<String, List<SmsConversation>>> result) {

        LogUtil.e(TAG, "onFinish running");
        if (result instanceof Result.Success) {
            Map<String, List<SmsConversation>> map = ((Result.Success<Map<String, List<SmsConversation>>>) result).getData();
            // Either key may be missing, which leaves that list null; the check below accepts a
            // null list.
            smsList = map.get("normal");
            mergeList = map.get("notice");
            if ((smsList != null && smsList.size() > 0) || (mergeList != null && mergeList.size() > 0)) {
                showListLayout();
                // Later loads only refresh the adapter data; the first load builds it, applies the
                // default selection, then restores saved state on top so saved checks take
                // priority.
                if (mAdapter != null) {
                    mAdapter.updateData(smsList, mergeList);
                } else {
                    mAdapter = new SmsBackupContactListAdapter(context, smsList, mergeList, onSmsCountChangedListener);
                    ((ExpandableListView) listView).setOnGroupClickListener(mGroupClickListener);
                    ((ExpandableListView) listView).setOnChildClickListener(mChildClickListener);
                    ((ExpandableListView) listView).setAdapter(mAdapter);
                    if (isDefaultSelectAll()) {
                        mAdapter.selectAll();
                    } else {
                        mAdapter.selectNone();
                    }
                    mAdapter.onRestoreSavedState(savedInstanceState);
                    if (null != savedInstanceState && savedInstanceState.getBoolean("IS_EXPAND", false)) {
                        ((ExpandableListView) listView).expandGroup(0);
                    }
                    // Cleared so a rebuilt adapter on a later load does not restore this bundle
                    // again.
                    savedInstanceState = null;
                }
                showCheckAllButton(true);
            } else {
                showCheckAllButton(false);
                showEmptyBlankLayout();
            }
        } else {
            // Any non-success result shows the network error panel.
            showCheckAllButton(false);
            showNetworkLayout();
        }
    }

    private ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
            int position ;
            // With a notice list, group 0 is the merged notice group and only expands or
            // collapses; other groups are single conversations whose click toggles a check.
            // Example: group 3 maps to index 2 with a merge list and to 3 without.
            if (mAdapter.hasMergeList() && groupPosition == 0) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    expandableListView.collapseGroup(groupPosition);
                } else {
                    expandableListView.expandGroup(groupPosition);
                }
            } else {
                position = mAdapter.hasMergeList() ? groupPosition-1 : groupPosition;
                mAdapter.updateCheckState(view, position, true);
            }
            // Returning true consumes the click, so the list never applies its default expand
            // handling to conversation groups.
            return true;
        }
    };

    private ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            int position ;
            // The child position is shifted down by one before reaching the adapter: childPosition
            // 1 becomes index 0.
            position = childPosition - 1;
            mAdapter.updateCheckState(view, position, false);
            return true;
        }

    };

    @Override
    protected boolean isSelectedAll() {
        if (mAdapter == null) return false;
        return mAdapter.isSelectedAll();
    }

    @Override
    protected void selectAll() {
        if (mAdapter == null) return;
        mAdapter.selectAll();
    }

    @Override
    protected void selectNone() {
        if (mAdapter == null) return;
        mAdapter.selectNone();
    }

    @Override
    protected String getButtonText() {
        // Fixed label; the base writes it to the bottom button on every selection change.
        return RUtil.getString(R.string.start_back);
    }

    @Override
    protected SmsManage getSmsService() {
        return new SmsBackupManageImpl();
    }

    @Override
    public void doOnClickBottomBtn() {
        // With nothing selected a tip is shown and no task starts.
        if (smsCount != 0) {
            startTask();
        } else {
            ToastUtil.showMessage(context, R.string.muti_choose_tip);
        }
    }


    private void startTaskInner() {
        // The answer comes back through the action LiveData observed under this class's simple
        // name, into onActionResult.
        viewModel.startAction(52428800L, BaseEntryViewModel.Action.USERSPACE, 1, getClass().getSimpleName(), null);
    }

    @Override
    public void onPayFinish(int resultCode, String resultMsg, Object data) {
        // Only resultCode 0 retries the space check; any other result leaves the backup unstarted.
        if (resultCode == 0) {
            startTaskInner();
        }
    }

    private void onActionResult(BaseEntryViewModel.ActionResult actionResult) {
        if (actionResult == null) {
            return;
        }
        if (actionResult.getAction() == BaseEntryViewModel.Action.NETWORK) {
            // A NETWORK action is not expected on this page and throws from the observer.
            throw new IllegalArgumentException("no need to checkNetwork");
        } else if (actionResult.getAction() == BaseEntryViewModel.Action.USERSPACE) {
            // Opens the space-full dialog with the possible size and the available cloud space
            // from the action result.
            showSpaceFullTipDialog(actionResult.getPossibleSize(), actionResult.getAvailableCloudSpace());
        } else {
            doStartTask();
        }
        // After each result the observer is removed, the version reset, and observing restarted.
        // The new observer uses the same view lifecycle owner as in onViewCreated.
        viewModel.getAction(this.getClass().getSimpleName()).removeObservers(getViewLifecycleOwner());
        // The removal, the version reset and the new observer run in this order so the next action
        // result for this class is delivered again.
        viewModel.resetVersion(viewModel.getAction(this.getClass().getSimpleName()));
        viewModel.getAction(this.getClass().getSimpleName()).observe(getViewLifecycleOwner(),this::onActionResult);
    }

    private void showSpaceFullTipDialog(long possibleSize, long availableCloudSpace) {
        new SpaceWebViewDialogFragment()
                .setSpaceInfo(possibleSize, availableCloudSpace)
                .setEventType(1)
                .setPageFrom("Message_L")
                .show(getChildFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }


    @Override
    protected int getEmptyBlankTextRes() {
        // Overrides the base default so an empty list reads as nothing to back up.
        return R.string.no_sms_to_backup;
    }
}
