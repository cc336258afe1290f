/*
 * Shows groups of duplicate contacts that can be merged, lets the user merge them all at once,
 * open one group, or move a group to an ignore list, and then offers to sync contacts. Data comes
 * from ContactViewModel: the activity starts queries or actions on it and reacts to its live data
 * results in the on...Result and onMergeNotify handlers, which swap the loading, empty and list
 * views. The counters needMergeCount, mergedCount and ignoreCount, together with the hasDoCombine
 * flag, are shared across these handlers. Once a merge has happened, back navigation is held until
 * the sync question is answered, unless auto sync is on. A confirmed sync goes through a
 * permission check, a proxy call and finally TaskHoldersManager, whose progress listener closes
 * the activity when the sync finishes.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.combine.view.CombineSelectListAdapter;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ExecuteProxy;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CombineSelectActivity2 extends V52BaseActivity implements ISupportPageReport {
    /**
     * When the launching intent has this extra set to true, onDestroy also calls
     * ApplicationUtil.decreaseBackgroundTask for this activity.
     */
    public static final String EXTRA_IS_FROM_MERGE_TIP = "extra_is_from_merge_tip";
    private static final String TAG = "CombineSelectActivity2";
    private static final boolean DEBUG = false;

    /**
     * Merges done while this screen is open: batch merges add their merged count and each single
     * merge returned from the detail page adds one. Shown in the success dialog.
     */
    private int mergedCount;
    /**
     * Number of groups still waiting to be merged. It is reset to 0 while loading or when the list
     * is empty, taken from the adapter's real count when the list shows, and lowered after each
     * merge.
     */
    private int needMergeCount;
    /**
     * Count of ignored groups last shown in the ignore label; onIgnoredResult adds one to it.
     */
    private int ignoreCount;

    private MergeContactDao mergeContactDao;

    private ListView lvGroup;
    private CombineSelectListAdapter listAdapter;
    /**
     * Set after any merge result. While it is true and contact auto sync is off, back and the
     * toolbar left button show the sync question instead of leaving.
     */
    private boolean hasDoCombine = false;
    private CombineSelectActivity2 mContext;

    private View progressLayout;
    private View blankLayout;
    private TextView ignoreHint;
    private View ignoreLabel;
    private ContactViewModel viewModel;

    /**
     * Request code used when opening IgnoreMergeActivity. A RESULT_OK reply clears the ignore
     * label and reloads the list.
     */
    private static final int IGNORED_OP_REQUEST = 1858;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that a recreated activity still holds back navigation for the sync question.
        outState.putBoolean("HasDoCombine", hasDoCombine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_combine_select_layout2);
        // The view model is obtained through Koin for this activity. All later queries, merges and
        // sync calls go through it, and its results come back to the observers registered below.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(ContactViewModel.class), null, null);
        setStatusBarWhite();
        // initViews must run before anything else touches lvGroup, progressLayout or the label
        // views, because it fills those fields.
        initViews();

        mContext = this;

        // The adapter is built from this dao, and onDestroy clears the dao after super.onDestroy.
        mergeContactDao = MergerContactDaoFactory.getMergeContactDao(this);

        {
            listAdapter = new CombineSelectListAdapter(this, mergeContactDao);
            lvGroup.setAdapter(listAdapter);
        }

        // On a fresh start the flag is false. On recreation it takes the value saved in
        // onSaveInstanceState.
        hasDoCombine = savedInstanceState != null && //
                savedInstanceState.getBoolean("HasDoCombine", false);
        // Each live data result is routed to its own handler. Several handlers clear their live
        // data and observe it again after handling a value.
        viewModel.getCombineAbleContacts().observe(this, this::onGotCombineAbleContactsResult);
        viewModel.getMergeLiveData().observe(this, this::onMergeNotify);
        viewModel.getExecProxy().observe(this, this::onExecProxyResult);
        viewModel.getDoIgnoredContactCombine().observe(this, this::onIgnoredResult);
        // A query runs only on a fresh start. After recreation the observers above get their data
        // from the view model's live data instead of a new query.
        if (savedInstanceState == null) {
            loadData(true);
        }
    }
    /**
     * Fills the adapter with the groups and the ignored count. Then it shows either the empty view
     * or the list, depending on whether the adapter ends up with zero rows. A null result is
     * ignored and the loading view stays up.
     */
    private void onGotCombineAbleContactsResult(ContactViewModel.CombineData list) {
        if (listAdapter != null && list != null) {
            listAdapter.showMergeData(list.getContacts());
            showIgnoreLabel(list.getIgnoredCount());
            if (listAdapter.getCount() == 0) {
                showBlankLayout();
            }else{
                showListView();
            }
        }
    }

    private void initViews() {
        //toolbar的相关设置开始
        setStartTitle(R.string.combine_contacts);
        lvGroup = findViewById(R.id.lv_group);
        progressLayout = findViewById(R.id.app_loading_tab);
        lvGroup.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        blankLayout = findViewById(R.id.sync_blank_tab);
        ImageView blanksView = findViewById(R.id.sync_image);
        blanksView.setImageResource(R.drawable.combine_empty);
        TextView textView = findViewById(R.id.sync_text);
        textView.setText(R.string.v52_combine_empty);
        blankLayout.setVisibility(View.GONE);

        ignoreLabel = findViewById(R.id.ignore_merge_wrap);
        ignoreHint = findViewById(R.id.ignore_merge_label);
        View recycle = findViewById(R.id.ignore_merge_label_btn);
        // Opens the ignore list for a result; see onActivityResult for the IGNORED_OP_REQUEST
        // case.
        recycle.setOnClickListener(v -> {
            Intent intent = new Intent(CombineSelectActivity2.this, IgnoreMergeActivity.class);
            startActivityForResult(intent, IGNORED_OP_REQUEST);
        });
    }

    /**
     * 无联系人的情况
     *
     */
    public void showBlankLayout() {
        progressLayout.setVisibility(View.GONE);
        lvGroup.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
        // No groups remain, so the counter is set to zero.
        needMergeCount = 0;
        setGroupCount(0);
    }

    /**
     * 有联系人的情况
     *
     */
    public void showListView() {
        blankLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        lvGroup.setVisibility(View.VISIBLE);

        // The remaining-groups counter comes from the adapter's getRealCount and not from
        // getCount, which is the value used to choose the empty view.
        needMergeCount = listAdapter.getRealCount();
        setGroupCount(needMergeCount);
    }

    /**
     * 显示准进度条
     *
     */
    public void showProgressBar() {
        lvGroup.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        // The counter is reset while loading; showListView sets it again once the data arrives.
        needMergeCount = 0;
    }

    /**
     * For example, ignored 3 fills the hint text with 3 and shows the label, while ignored 0 hides
     * it. The value is also stored so onIgnoredResult can add one to it.
     */
    public void showIgnoreLabel(int ignored) {
        this.ignoreCount = ignored;
        ignoreHint.setText(getResources().getString(R.string.v52_need_merges_ignore, ignored));
        ignoreLabel.setVisibility(ignored > 0 ? View.VISIBLE : View.GONE);
    }

    @DialogEvent(anchor = "SuccessDialog")
    void onSuccessDialogConfirmed(DialogFragment dlg, int which) {
        dlg.dismiss();
        // The sync question is asked only for the negative button, and only when no groups are
        // left to merge.
        if (which == DialogInterface.BUTTON_NEGATIVE && needMergeCount == 0) {
            showDialog(); //询问同步
        }
    }

    private void showSuccessDialog() {
        // No negative button text is passed, so the success dialog is built with only the confirm
        // button.
        String negativeBtn = null;
        showTipDialog(getString(R.string.combine_succeed),
                getString(R.string.combined_successed_count, mergedCount+""),
                getString(R.string.exit_dialog_confirm), negativeBtn,
                "SuccessDialog");
    }

    /**
     * Handles batch merge results. Any result first closes the open dialog. A Progress result then
     * goes to updateProgress. An Error sets RESULT_CANCELED and finishes. A Success updates the
     * counters and either asks about syncing or reloads the list.
     */
    private void onMergeNotify(Result<Integer> result) {
        dismissDialog();
        try {
            if (result instanceof Result.Success) {
                int data = ((Result.Success<Integer>) result).getData();
                // Worked example: with 5 groups pending and data 2, needMergeCount drops to 3 and
                // mergedCount grows by 2, so the list is reloaded. With data 5 it reaches 0 and
                // the sync question is shown instead.
                needMergeCount -= data;
                mergedCount += data;
                listAdapter.clearAutoMergeData();
                setGroupCount(needMergeCount);
                if (needMergeCount == 0) {
                    showDialog(); //询问同步
                } else {
                    LogUtil.i(TAG, "refresh and create new adapter");
                    if (listAdapter == null) {
                        listAdapter = new CombineSelectListAdapter(mContext, mergeContactDao);
                        lvGroup.setAdapter(listAdapter);
                    }
                    loadData(true);
                }
                // The success dialog is shown on both branches, after the sync question or the
                // reload has started.
                showSuccessDialog();
                setResult(RESULT_OK);
                // After a success the merge live data is cleared and observed again.
                LiveDataKt.clear(viewModel.getMergeLiveData(), this);
                viewModel.getMergeLiveData().observe(this, this::onMergeNotify);
            } else if (result instanceof Result.Error) {
                LogUtil.e(TAG, "merge " + result);
                setResult(RESULT_CANCELED);
                finish();
            } else if (result instanceof Result.Progress) {
                updateProgress(((Result.Progress) result).getProgress());
            }
        } finally {
            // This runs in finally, so any merge result, including errors and progress updates,
            // marks the activity as having combined.
            hasDoCombine = true;
        }
    }

    private void loadData(boolean showProgressBar) {
        if (showProgressBar)showProgressBar();
        viewModel.queryNeedCombineContacts();
    }

    private void setGroupCount(int count) {
    }

    /**
     * Sets the percentage on the current dialog only when it is a ProgressBarDialogFragment;
     * otherwise it just logs a warning.
     */
    private void updateProgress(int progress) {
        DialogFragment frag = findDialog();
        if (frag instanceof ProgressBarDialogFragment) {
            ProgressBarDialogFragment dialog = (ProgressBarDialogFragment) frag;
            dialog.setProgress(progress);
        } else {
            LogUtil.w(TAG, "updateDialogProgress when no ProgressBarDialogFragment " + frag);
        }
    }

    @DialogEvent(anchor = "ignoredDialog")
    void ignoredDialogClick(DialogFragment dlg, int which) {
        // The positive button carries the cancel text for this dialog, so it only records a trace
        // event. Any other button carries out the ignore.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Combine", "Cancel", null, "Ignore_merge", null);
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("Combine", "Y_Delete", null, "Ignore_merge", null);
            Bundle args = dlg.getArguments();
            if (listAdapter != null && args != null) {
                // GroupID defaults to -1 when missing. A negative id, a missing unitKey or a
                // missing id list stops the action, and the view model is not called.
                final int groupId = args.getInt("GroupID", -1);
                final String unitKey = args.getString("unitKey");
                ArrayList<Integer> cids = args.getIntegerArrayList("IDS");
                if (groupId < 0 || unitKey == null || cids == null) {
                    LogUtil.e(TAG, "ignoredDialogClick lost data");
                    return;
                }
                // The loading dialog opened here is closed in onIgnoredResult when the view model
                // replies.
                showLoadingDialog(getResources().getString(R.string.do_contact_ignored_combine));
                viewModel.doIgnoredCombineGroup(groupId, unitKey, cids);
            } else {
                LogUtil.e(TAG, "ignoredDialogClick error");
            }
        }
        dlg.dismiss();
    }

    /**
     * A group id of 0 or more means the ignore succeeded: the ignore count rises by one and that
     * group is removed from the list. The finally block always closes the loading dialog and
     * observes the live data again, even on failure.
     */
    private void onIgnoredResult( int groupId) {
        try {
            if (groupId >= 0) {
                showIgnoreLabel(ignoreCount + 1);
                listAdapter.removeGroup(groupId);
                listAdapter.notifyDataSetChanged();
            }
        } finally {
            dismissDialog();
            LiveDataKt.clear(viewModel.getDoIgnoredContactCombine(), this);
            viewModel.getDoIgnoredContactCombine().observe(this, this::onIgnoredResult);
        }
    }

    /**
     * Only opens the confirmation dialog. The group id, unit key and contact ids travel in the
     * dialog arguments and are read back in ignoredDialogClick.
     */
    public void ignoredCombineGroup(int groupId, String unitKey, ArrayList<Integer> cids) {
        Bundle args = new DialogHelper.ArgsBuilder()
                .title(getResources().getString(R.string.v52_ignore_merge_title))
                .message(getString(R.string.v52_ignore_merge_content))
                .positiveBtn(getString(R.string.v52_ignore_merge_cancel))
                .negativeBtn(getString(R.string.v52_ignore_merge_confirm))
                .btnStyle(1)
                .anchor("ignoredDialog")
                .build();
        args.putInt("GroupID", groupId);
        args.putString("unitKey", unitKey);
        args.putIntegerArrayList("IDS", cids);
        // Both this dialog and the one in showDialog use btnStyle 1, with the cancel action placed
        // on the positive button.
        showDialog(new StandardDialogFragment(), args);
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Combine", "Ignore_merge", null, null);
    }

    public void startMerge() {
        // A loading dialog appears first. The second call below replaces its message if findDialog
        // returns this same progress fragment, so a second dialog is not opened.
        showCombineProgressDialog(null);
        ArrayList<Set<Integer>> groups = listAdapter.getGroups();
        int groupCount = groups != null ? groups.size() : 0;
        int count = 0;
        if (groups != null) {
            // Sums the contact ids over all groups. For example, groups {1,2} and {3,4,5} give
            // count 5 and groupCount 2, traced as "checked:5,merge:2".
            for (Set<Integer> mergeCheckedItems : groups) {
                count += mergeCheckedItems.size();
            }
        }
        final String pageName = "Combine";
        final String actionName1 = "Quick_Cb";
        V5TraceEx.INSTANCE.clickEvent("__Page__", pageName, actionName1, null,
                String.format(Locale.getDefault(), "checked:%d,merge:%d", count, groupCount), null);

        // With no groups to merge, a toast is shown and the loading dialog is closed. Otherwise,
        // operations are disabled and the batch merge starts; its results reach onMergeNotify.
        if (groups != null && groups.size() > 0) {
            showCombineProgressDialog(getString(R.string.combine_ing));
            OperationEnableTimer.disableOperation();
            viewModel.batchMergeContacts(groups);
        } else {
            ToastUtil.showMessage(mContext, R.string.no_contact_to_combine);
            dismissCombineProgressDialog();
        }
    }

    /**
     * A null message falls back to the generic loading text. An existing ProgressBarDialogFragment
     * has its message updated; any other case shows a new progress dialog.
     */
    private void showCombineProgressDialog(String msg) {
        if (msg == null) {
            msg = getString(R.string.dialog_loading_desc);
        }
        DialogFragment frag = findDialog();
        if (frag instanceof ProgressBarDialogFragment) {
            ((ProgressBarDialogFragment) frag).updateMessage(msg);
        } else {
            showDialog(new ProgressBarDialogFragment(), new DialogHelper.ArgsBuilder()
                    .title(getString(R.string.v5_contactmerge_task_title))
                    .message(msg).build());
        }
    }

    private void dismissCombineProgressDialog() {
        dismissDialog();
    }

    /**
     * 从详情页面返回的回调函数（收到之后会刷新界面）
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A single group merged on the detail page counts as one merge. The adapter then shows the
        // merged contact's name and phone in place of that group.
        if (requestCode == MyCheckGroupLayout.combineReturn && resultCode == RESULT_OK) {
            mergedCount++;
            setGroupCount(--needMergeCount);
            // The defaults -1 for groupId and -3 for cid are used when the returned intent lacks
            // these extras.
            int groupId = data.getIntExtra("groupId", -1);
            int resultId = data.getIntExtra("cid", -3);
            String name = data.getStringExtra("contactName");
            String phone = data.getStringExtra("phone");
            listAdapter.showResult(groupId, name, phone, resultId);
            hasDoCombine = true;
            setResult(RESULT_OK);
        } else if (requestCode == IGNORED_OP_REQUEST && resultCode == RESULT_OK) {
            // After the user acts on the ignore list, the label is cleared and the whole list is
            // queried again, which also refreshes the ignored count.
            showIgnoreLabel(0);
            loadData(true);
        }
    }

    /**
     * 左边的返回键接口
     */
    @Override
    public void onBackPressed() {
        // Returns without leaving when the sync question has been shown.
        if (isHasDoCombine()) return;
        super.onBackPressed();
    }

    @Override
    protected void onLeftBtnClick() {
        if (isHasDoCombine()) return;
        super.onLeftBtnClick();
    }

    /**
     * Returns true only when a merge has happened, contact auto sync is off and showDialog
     * actually showed the question. In all other cases the caller goes on with normal back
     * handling.
     */
    private boolean isHasDoCombine() {
        if (hasDoCombine && !SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
            return showDialog();
        }
        return false;
    }

    @DialogEvent(anchor = "AskForSync")
    void askForSyncConfirmed(DialogFragment dlg, int which) {
        dlg.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Combine", "Y_Sync", null, "Md_Sync");
            // The flag is cleared on both answers, so later back presses no longer ask again.
            hasDoCombine = false;
            trySync();
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("Combine", "No_Sync", null, "Md_Sync");
            hasDoCombine = false;
            finish();
        }
    }

    /**
     * Shows the sync question and returns true, but only when V52BaseLineActivity.isBuildBaseLine
     * accepts this activity. Otherwise it shows nothing and returns false, which lets back
     * navigation proceed.
     */
    public boolean showDialog() {
        if (!V52BaseLineActivity.isBuildBaseLine(this)) {
            return false;
        }
        showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.v52_combine_contact_sync_warning_title))
                .message(getString(R.string.v52_combine_contact_sync_warning_content))
                .positiveBtn(getString(R.string.v52_sync_contact_auto))
                .negativeBtn(getString(R.string.v52_sync_contact_once))
                .btnStyle(1)
                .anchor("AskForSync")
                .build());
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Combine", "Md_Sync", null, null);
        return true;
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[]  grantResults) {
        super.onPermissionResult(permissions, grantResults);
        // Any permission that was not granted stops the sync, and the denial is logged. The sync
        // runs only when every entry is true, which includes an empty result array.
        for (Boolean grantResult : grantResults) {
            if (!grantResult) {
                LogUtil.d(TAG, "onPermissionResult " + TextUtils.join(",", permissions));
                return;
            }
        }
        executeSync();
    }

    @DialogEvent(anchor = "PermissionRequest")
    void onPermissionRequestClick(DialogFragment dlg, int which) {
        dlg.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Asks for both contact permissions together; the answer comes back through
            // onPermissionResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, false);
        }
    }

    private void trySync() {
        // With read and write contact access the sync starts at once. Without it, an explanation
        // dialog appears whose positive button leads to the permission request.
        if (PermissionHelper.isContactCanReadAndWrite(this)) {
            executeSync();
        } else {
            DialogFragment frag = new StandardDialogFragment();
            showDialog(frag, new DialogHelper.ArgsBuilder()
                    .title(getString(R.string.v52_contact_permission_dialog_title))
                    .message(getString(R.string.v52_contact_permission_dialog_content))
                    .positiveBtn(getResources().getString(R.string.v52_contact_permission_dialog_confirm))
                    .negativeBtn(getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync))
                    .btnStyle(1)
                    .anchor("PermissionRequest")
                    .build());
        }
    }

    /**
     * Handles only the "SyncContact" action; other actions are just logged. Result 1 and result 2
     * both show the network error toast, result 4 offers more space, and result 0 starts the sync.
     * Other values do nothing besides observing the live data again.
     */
    private void onExecProxyResult(ContactViewModel.ProxyExec proxyExec) {
        if (proxyExec == null) return;
        if ("SyncContact".equals(proxyExec.getAction())) {
            try {
                if (proxyExec.getResult() == 1) {
                    ToastUtil.showMessage(this, R.string.v53_network_error_when_sync);
                } else if (proxyExec.getResult() == 2) {
                    ToastUtil.showMessage(this, R.string.v53_network_error_when_sync);
                } else if (proxyExec.getResult() == 4) {
                    ExecuteProxy.INSTANCE.showSpaceFullTip(this, this, 140L, "SpaceFull");
                } else if (proxyExec.getResult() == 0) {
                    // Before the sync starts, the latest local change marker is reset, the runtime
                    // contact cache is cleared and the stored sync task type is set to 1.
                    ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
                    ContactRuntimeCacheHolder.getInstance().clearCache();
                    SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1);
                    // Task 11 is the same id that executeSync checks and that onFinish
                    // unregisters, so all three must change together.
                    TaskHoldersManager.startSync(11, progressListener, TrackResolverUtil.buildResolver("V1_CONTACT_SYNC_AUTO_FINISH"),
                            new EventProperty(pageNameReport(), 1));
                }
            } finally {
                LiveDataKt.clear(viewModel.getExecProxy(), this);
                viewModel.getExecProxy().observe(this, this::onExecProxyResult);
            }
        } else {
            LogUtil.w(TAG, "onExecProxyResult " + proxyExec.getAction());
        }
    }

    @DialogEvent(anchor = "SpaceFull")
    void onSpaceFullDialogClick(DialogFragment dlg, int which) {
        dlg.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Opens the space purchase page, with a from parameter added to the configured URL.
            IntentUtil.onClickGoTarget(CombineSelectActivity2.this, Config.getSpaceBuyUrl() + "?from=5");
        }
    }

    private void executeSync() {
        // No new sync request is sent while task 11 is already running.
        if (!TaskHoldersManager.isTaskRunning(11)) {
            viewModel.executeProxy("SyncContact", null, 0);
        }
    }

    @Override
    protected boolean needLeftBtn() {
        return true;
    }

    @Override
    protected boolean needRightBtn() {
        return false;
    }

    @Override
    protected boolean onRightCheckChange(boolean isChecked) {
        return false;
    }

    /**
     * 进度框加载
     **/
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onStart(Bundle bundle) {
            runOnUiThread(() -> {
                String msg = RUtil.getString(R.string.v52_contact_sync_ongoing);
                showDialog(new ProgressBarDialogFragment(), new DialogHelper.ArgsBuilder().message(msg).cancelable(false).build());
            });
        }

        @Override
        public void onSubProgress(long subTotal, long subCount, Bundle bundle) {

        }

        @Override
        public void onProgress(long count, long total, Bundle bundle) {
            // Converts counts to a percentage in float math. For example, 30 of 120 gives 25.
            runOnUiThread(() -> updateProgress((int)(count * 100f / total)));
        }

        @Override
        public void onFinish(Bundle bundle) {
            runOnUiThread(() -> {
                if (bundle != null) {
                    // When the sync reports ignored cloud contacts, their number is shown in a
                    // toast before the activity closes.
                    int ignored = bundle.getInt("CONTACT_CLOUD_IGNORED", 0);
                    if (ignored > 0) {
                        String text = getResources().getString(R.string.v53_local_cover_cloud_warning_ignored, ignored);
                        ToastUtil.showMessage(CombineSelectActivity2.this, text);
                    }
                }
                dismissDialog();
                // The listener is unregistered from task 11 before finish, after the dialog is
                // closed.
                TaskHoldersManager.unRegisterListener(11);
                finish();
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Resets the operation timer that startMerge disabled, so other screens are not left
        // blocked.
        OperationEnableTimer.clearEnable();
        OperationEnableTimer.disableOperation(0L);
        if (getIntent().getBooleanExtra(EXTRA_IS_FROM_MERGE_TIP, false)) {
            ApplicationUtil.decreaseBackgroundTask(this);
        }
        super.onDestroy();
        // The dao is cleared only after super.onDestroy has run.
        mergeContactDao.clear();
    }

    
    @Override
    public String pageNameReport() {
        // Page name used for reporting; the same value goes into the EventProperty passed when the
        // sync starts.
        return "Combine";
    }
}
