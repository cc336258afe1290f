/*
 * Base class for the SMS list pages. It builds each page body from a subclass layout, finds a
 * shared set of panels (list, blank text, loading, network error, bottom button bar) and switches
 * among them so that a single panel is visible; the bottom bar appears only with the list.
 * Selection is tracked in smsCount. onSmsSelectCountChanged stores the count, then mirrors it into
 * the bottom button label, the activity's action-mode title and the activity's check state through
 * updateOperationState. Subclasses may override isSelectedAll, selectAll, selectNone,
 * getSelectedCount and getButtonText; the defaults here fall back to smsCount and the cancel
 * button's text. startTask launches a task through TaskHoldersManager, and the shared
 * progressListeners drive a horizontal progress dialog and toast the result. The lifecycle sets up
 * state in order: onAttach sets context, onCreate gets the view model, onCreateView builds the
 * views, and onActivityCreated runs the init hooks.
 */
package com.lenovo.leos.cloud.sync.smsv2.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsTaskInfoBuilder;

import kotlin.jvm.JvmClassMappingKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Implements OnClickListener so that bottomButton, registered in initView, routes its clicks
 * through onClick to doOnClickBottomBtn.
 */
public abstract class BaseFragment extends com.lenovo.leos.cloud.sync.common.fragment.BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach by casting the host activity, so every host must be a BaseActivity or the
     * cast throws ClassCastException; used for dialogs, toasts and the activity's check-all and
     * action-mode calls.
     */
    protected BaseActivity context;
    /**
     * Filled only while null, so it keeps the application context of the first activity this
     * fragment was attached to.
     */
    protected Context applicationContext;
    static final int DIALOG_LOADING = 1;
    //列表
    protected ListView listView;
    //与列表共用一个空间,用于显示文案 注意而相关联的布局
    protected View blankLayout;

    /**
     * Text view inside blankLayout; showEmptyBlankLayout writes a string resource into it before
     * showing the panel.
     */
    protected TextView blankText;

    //加载
    private View loadLayout;

    protected View networkLayout; //网络提示

    /**
     * Created in onCreate for the host activity.
     */
    protected LoginAuthenticator loginAuthenticator;
    /**
     * True from onResume until onPause; starts true and is read through isStackTop.
     */
    boolean stackTop = true;

    //网络错误布局中的设置和刷新按钮
    private TextView openNetSettingButton;
    private TextView refreshButton;
    /**
     * Last value passed to showCheckAllButton(boolean) while the fragment was visible; the
     * no-argument overload replays it.
     */
    private boolean isShowCheckAllButton = true;
    /**
     * Read from the is_pad boolean resource in onCreate.
     */
    protected boolean isPad = false;
    protected TextView bottomButton;   //单按钮肯定只用到这一个按钮,作为下面固定的按钮
    protected View bottomBtnLayout; //按钮布局
    /**
     * Selected count last stored by onSmsSelectCountChanged. The default getSelectedCount returns
     * it, and onResume feeds getSelectedCount back in, so an override of getSelectedCount replaces
     * this as the source.
     */
    protected int smsCount;
    protected int taskModuleValue;
    /**
     * Returned by getTaskType and passed to both message builders when a task finishes, so it
     * decides which result text the toast shows.
     */
    protected int taskTypeValue;
    /**
     * Obtained in onCreate with the activity as owner, so the model belongs to the activity rather
     * than to this fragment.
     */
    protected SmsViewModel viewModel;

    protected AdapterView.OnItemLongClickListener itemLongClickListener;

    /**
     * Applied each time showProgressDialog shows the dialog, so a reused dialog takes the current
     * title.
     */
    abstract protected CharSequence getProgressDialogTitle();

    /** The older pages set their blank text in initBlankLayout; this is the text of an empty list. */
    protected int getEmptyBlankTextRes() {
        return R.string.no_sms_to_operate;
    }

    /** The older pages start their task from the bottom button. */
    public void doOnClickBottomBtn() {
        startTask();
    }

    /**
     * Must return a layout containing every id that initView looks up; initView dereferences the
     * list, blank, network, loading and bottom panels and the bottom button without null checks.
     */
    protected abstract View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** The older pages count their selection themselves and tell no one; the base sees smsCount. */
    protected boolean isSelectedAll() {
        return false;
    }

    /**
     * onResume passes this value to onSmsSelectCountChanged, so by default it only writes smsCount
     * back to itself.
     */
    protected int getSelectedCount() {
        return smsCount;
    }

    /**
     * The older pages select with their cancel button, which toggles: it reads "select all" while
     * nothing is selected and "select none" otherwise.
     */
    protected void selectAll() {
        clickCancelButtonReading(R.string.app_selectall_button_text);
    }

    protected void selectNone() {
        clickCancelButtonReading(R.string.select_none);
    }

    /**
     * Clicks cancelButton only when its current text equals the given label, so a toggle already
     * in the wanted state is left alone; example: selectAll while the button reads select none
     * does nothing. No-op when cancelButton was never set.
     */
    private void clickCancelButtonReading(int label) {
        if (cancelButton != null && getString(label).contentEquals(cancelButton.getText())) {
            cancelButton.performClick();
        }
    }

    /**
     * 按钮显示的文案
     * The older pages label the button themselves, so the label stays as they set it.
     */
    protected String getButtonText() {
        // Needs bottomButton from initView; onSmsSelectCountChanged writes this value back to the
        // button, so by default the label never changes.
        return bottomButton.getText().toString();
    }

    /**
     * 刷新名称
     */
    public abstract void notifyChangeName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException for any host that is not a BaseActivity.
        context = (BaseActivity) activity;
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPad = getResources().getBoolean(R.bool.is_pad);
        loginAuthenticator = new LoginAuthenticator(getActivity());
        // Uses the Koin global context with no qualifier and no parameters, keyed by the
        // SmsViewModel Kotlin class.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), getActivity(),
                JvmClassMappingKt.getKotlinClass(SmsViewModel.class), null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws instead of returning a null view, so this fragment cannot be used without a
        // container.
        if (container == null || inflater == null) {
            throw new IllegalArgumentException("fragment container is null");
        }
        View contentView = createBodyView(inflater, container, savedInstanceState);
        initView(contentView);
        // The listener must be given through setOnNetButtonClicked before this point; one set
        // later is never attached. These ids differ from network_set and network_refresh, which
        // initView wires to onNetButtonClickListener.
        if (netButtonListener != null) {
            View set = contentView.findViewById(R.id.app_list_set);
            View refresh = contentView.findViewById(R.id.app_list_refresh);
            if (set != null) {
                set.setOnClickListener(netButtonListener);
            }
            if (refresh != null) {
                refresh.setOnClickListener(netButtonListener);
            }
        }
        return contentView;
    }

    // The older template of the time, operate and restore pages (SmsOperateActivity,
    // SmsRestoreActivity): each page finds its panels in the hooks below once the activity
    // exists, gives the network-error buttons its own listener, and follows the task that
    // startTask runs in a progress dialog.
    protected View progressLayout;
    protected View operationLayout;
    protected ImageView smsBG;
    protected Button backupButton;
    protected Button cancelButton;
    private View.OnClickListener netButtonListener;
    /**
     * Created on first showProgressDialog and reused for later tasks; onDetach dismisses it and
     * clears the field.
     */
    private ProgressDialog taskProgressDialog;

    /** Called before the body view is made: the listener goes to app_list_set and app_list_refresh. */
    protected void setOnNetButtonClicked(View.OnClickListener listener) {
        netButtonListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView first: the older pages' initOperationLayout uses views that initView finds.
        initView();
        initProgressLayout();
        initBlankLayout();
        initNetworkErrorLayout();
        initOperationLayout();
    }

    protected void initView() {
    }

    protected void initProgressLayout() {
    }

    protected void initBlankLayout() {
    }

    protected void initNetworkErrorLayout() {
    }

    protected void initOperationLayout() {
    }

    /** Runs the page's task: the current task of TaskHoldersManager, followed in the dialog. */
    protected void startTask() {
        // The dialog is shown after the start call, and the listener null-checks the dialog, so
        // any progress posted before the dialog is first created is dropped.
        TaskHoldersManager.start(context, progressListeners);
        showProgressDialog();
    }

    /** 1 backup, 2 restore, 4 delete (as the pages tell it); used for the result message. */
    protected int getTaskType() {
        // Both TaskMessageBuilder and SmsTaskInfoBuilder receive this value in onFinish.
        return taskTypeValue;
    }

    /** The result bundle of a finished task, after its message was shown. */
    protected void afterFinish(Bundle result) {
    }

    protected void showProgressDialog() {
        // Built once; later calls reuse it, and setProgress(0) below resets the bar for the new
        // task.
        if (taskProgressDialog == null) {
            taskProgressDialog = new ProgressDialog(context);
            taskProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            taskProgressDialog.setCancelable(false);
        }
        taskProgressDialog.setTitle(getProgressDialogTitle());
        taskProgressDialog.setProgress(0);
        taskProgressDialog.show();
    }

    /** Follows the task on the progress dialog and tells its result when it ends. */
    protected final ProgressListener progressListeners = new ProgressListener() {
        @Override
        public void onProgress(int bundleStatus, final int[] progressFactor, Bundle bundle) {
            // progressFactor is read as {current, max}; null or shorter arrays and callbacks after
            // detach are ignored. Example: {30, 120} shows 30 of 120 on the bar.
            if (progressFactor == null || progressFactor.length < 2 || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (taskProgressDialog != null) {
                        // setMax runs before setProgress so a progress above the previous max is
                        // not clamped to the old max.
                        taskProgressDialog.setMax(progressFactor[1]);
                        taskProgressDialog.setProgress(progressFactor[0]);
                    }
                }
            });
        }

        @Override
        public void onTransferProgress(int bundleStatus, int[] progressFactor, Bundle bundle) {
            // Transfer progress drives the same bar as item progress.
            onProgress(bundleStatus, progressFactor, bundle);
        }

        @Override
        public void onFinish(final Bundle bundle) {
            // Once detached, neither the toast nor afterFinish runs; onDetach has already
            // dismissed and cleared the dialog.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (taskProgressDialog != null) {
                        taskProgressDialog.dismiss();
                    }
                    // A null bundle only dismisses the dialog: no message is shown and afterFinish
                    // is not called.
                    if (bundle != null && context != null) {
                        int type = getTaskType();
                        String msg = new TaskMessageBuilder(context, type).buildResultMessage(
                                SmsTaskInfoBuilder.build(bundle, 1 /* SMS */, type));
                        ToastUtil.showMessage(context, msg.trim());
                        afterFinish(bundle);
                    }
                }
            });
        }
    };

    protected void initListView(View contentView) {
        // Overridable so a page can take a different list view; the result must be non-null
        // because initView hides it immediately.
        listView = ((ListView) contentView.findViewById(R.id.smslist));
    }

    protected void initView(View contentView) {
        initListView(contentView);
        listView.setVisibility(View.GONE);
        // All panels start hidden; a page shows one through the show*Layout methods once it knows
        // the data state.
        blankLayout = contentView.findViewById(R.id.local_backup_blank_tab);
        blankText = (TextView) contentView.findViewById(R.id.local_backup_blank_tab_text);
        blankLayout.setVisibility(View.GONE);
        networkLayout = contentView.findViewById(R.id.network_group_error_tab);
        openNetSettingButton = (TextView) contentView.findViewById(R.id.network_set);
        refreshButton = (TextView) contentView.findViewById(R.id.network_refresh);
        networkLayout.setVisibility(View.GONE);


        // The two network buttons are optional in the layout, unlike the panels around them.
        if (refreshButton != null) {
            refreshButton.setOnClickListener(onNetButtonClickListener);
        }
        if (openNetSettingButton != null) {
            openNetSettingButton.setOnClickListener(onNetButtonClickListener);
        }

        loadLayout = contentView.findViewById(R.id.app_loading_tab);
        loadLayout.setVisibility(View.GONE);
        bottomBtnLayout = contentView.findViewById(R.id.operation_layout);
        bottomButton = (TextView) contentView.findViewById(R.id.backupButton);
        // Clicks reach onClick, which acts only for this button.
        bottomButton.setOnClickListener(this);
        bottomBtnLayout.setVisibility(View.GONE);
    }

    protected boolean isAddLayout() {
        // True only when all five panels were found, that is, after initView ran on a complete
        // layout; the show*Layout methods assume this and do not check.
        return null != loadLayout && null != networkLayout && null != listView && null != blankLayout && null != bottomBtnLayout;
    }

    protected void showEmptyBlankLayout(){
        showEmptyBlankLayout(getEmptyBlankTextRes());
    }

    protected void showEmptyBlankLayout(int textRes) {
        // Leaves only the blank panel visible, with the given text; the bottom bar is hidden too.
        bottomBtnLayout.setVisibility(View.GONE);
        loadLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        blankText.setText(textRes);
        blankLayout.setVisibility(View.VISIBLE);
    }

    protected void showBottomBtnLayout(boolean isShow) {
        bottomBtnLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Loading state: every other panel, including the bottom bar, is hidden.
     */
    protected void showLoadLayout() {
        bottomBtnLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        loadLayout.setVisibility(View.VISIBLE);
    }

    protected void showNetworkLayout() {
        bottomBtnLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        loadLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The list state is the only one that shows the bottom button bar.
     */
    protected void showListLayout() {
        blankLayout.setVisibility(View.GONE);
        loadLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        bottomBtnLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * 网络布局按钮点击监听
     */
    private View.OnClickListener onNetButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.network_set:
                    NetworksUtil.opentNetworkSettingActivity(getActivity());
                    break;
                case R.id.network_refresh:
                    initData();
                    break;
            }
        }
    };

    /**
     * 初始化数据
     */
    public abstract void initData();

    @Override
    public void onClick(View v) {
        // Other views registered with this listener are ignored here.
        if (v == bottomButton) {
            doOnClickBottomBtn();
        }
    }

    public boolean isStackTop() {
        return stackTop;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the page resyncs the button label, the action-mode title and the check
        // state with the current selection.
        stackTop = true;
        onSmsSelectCountChanged(getSelectedCount());
        hideKeyboard();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so isStackTop already reads false during the pause.
        stackTop = false;
        hideKeyboard();

        super.onPause();
    }

    /**
     * SmsContactFragment reads this when it first builds its adapter to choose between selecting
     * all and none.
     */
    protected boolean isDefaultSelectAll() {
        return true;
    }

    public void showLoadingDialog(int msgId) {
        String msg = getResources().getString(msgId);
        showLoadingDialog(msg);
    }

    public void hideLoadingDialog() {
        dismissDialog();
    }

    /**
     * Posted to the UI thread, so callers may be on a worker thread, but the fragment must still
     * be attached (getActivity). Code 2 toasts only a fixed tip. Code 1 shows the network dialog
     * and drops error_msg. Every other code toasts error_msg when it is non-empty.
     */
    protected void processAuthFail(final int error_code, final String error_msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (error_code == 2) {
                    String tip = context.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(context, tip);
                } else if (error_code == 1) {
                    Utility.showNetDialog(getActivity());
                } else if (!TextUtils.isEmpty(error_msg)) {
                    ToastUtil.showMessage(context, error_msg);
                }
            }
        });
    }

    protected void hideKeyboard() {
        // Needs context from onAttach; hides the keyboard only when some view in the activity
        // holds focus.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = context.getCurrentFocus();
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Dismissed here so the dialog is not left on a detached activity; the next
        // showProgressDialog builds a new one.
        if (taskProgressDialog != null) {
            taskProgressDialog.dismiss();
            taskProgressDialog = null;
        }
        super.onDetach();
    }

    /**
     * Adds only the pieces that are given: a time range is written only when both ends are
     * non-null, and an empty keyword is dropped. Example: sid [3], stime 100, etime null, keyword
     * "" gives {"sid":[3]}.
     */
    protected String buildRequestData(JSONArray sid, JSONArray phones, JSONArray rsids, JSONArray rphones, Long stime, Long etime, String keyword) throws JSONException {
        JSONObject requestJson = new JSONObject();
        if (sid != null) {
            requestJson.put("sid", sid);
        }
        if (phones != null) {
            requestJson.put("phones", phones);
        }
        if (rsids != null) {
            // The reject lists go out under reject_sid and reject_phone rather than the parameter
            // names.
            requestJson.put("reject_sid", rsids);
        }
        if (rphones != null) {
            requestJson.put("reject_phone", rphones);
        }
        if (stime != null && etime != null) {
            requestJson.put("stime", stime);
            requestJson.put("etime", etime);
        }
        if (!TextUtils.isEmpty(keyword)) {
            requestJson.put("keyword", keyword);
        }
        return requestJson.toString();
    }

    /**
     * Runs deleteTask only on the positive button; any exception thrown by execute is printed and
     * swallowed, so the dialog closes without error.
     */
    protected void startDelete(final AsyncTaskEx<Object, Object, String> deleteTask) {
        DialogUtil.showTipDialog(context,
                context.getString(R.string.action_operate),
                Html.fromHtml(context.getString(R.string.operate_batch_delete_message)),
                context.getString(R.string.exit_dialog_confirm),
                context.getString(R.string.exit_dialog_cancel),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                if (deleteTask != null) {
                                    try {
                                        deleteTask.execute();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    }
                });
        return;
    }

    /** Runs the screen's delete task once the user confirms the batch delete. */
    protected class DeleteOnClickListener implements DialogInterface.OnClickListener {
        private final AsyncTask<Object, Object, String> deleteTask;

        public DeleteOnClickListener(AsyncTask<Object, Object, String> deleteTask) {
            this.deleteTask = deleteTask;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE && deleteTask != null) {
                deleteTask.execute();
            }
        }
    }

    /** Asks before a batch delete; the listener hears the answer. */
    protected void batchDelete(DialogInterface.OnClickListener listener) {
        DialogUtil.showTipDialog(context,
                context.getString(R.string.action_operate),
                Html.fromHtml(context.getString(R.string.operate_batch_delete_message)),
                context.getString(R.string.exit_dialog_confirm),
                context.getString(R.string.exit_dialog_cancel),
                false,
                listener);
    }

    protected void showDeleteWarningDialog(String count) {
        // Passes the cancel label before the confirm label, the reverse of batchDelete, and hands
        // count on as the last argument.
        showTipDialog(context.getString(R.string.action_operate),
                Html.fromHtml(context.getString(R.string.operate_batch_delete_message)),
                context.getString(R.string.exit_dialog_cancel),
                context.getString(R.string.exit_dialog_confirm), count);

        return;
    }

    /**
     * 更新操作状态
     */
    public void updateOperationState() {
        // Skipped unless the fragment is added and resumed, so a page in the background does not
        // overwrite the activity's check state.
        if (isAdded() && isResumed()) {
            if (isSelectedAll()) {
                context.setChecked(true);
            } else {
                context.setChecked(false);
            }
        }
    }

    /**
     * 根据状态全选或全不选
     */
    public void changeAllSelectState(boolean checked) {
        if (checked) {
            selectAll();
        } else {
            selectNone();
        }
    }

    /**
     * 检查是否需要显示全选按钮
     */
    public void showCheckAllButton(boolean showCheckAll) {
        // While hidden nothing happens, not even storing the value. The activity's top-right
        // button changes only when resumed, but the stored value and check state update whenever
        // the page is visible.
        if (isVisible()) {
            if (isResumed()) {
                BaseActivity base = context;
                base.showTopRightImageBtn(showCheckAll);
            }
            isShowCheckAllButton = showCheckAll;
            updateOperationState();
        }
    }

    /**
     * 改变全选状态
     */
    public void toggleChecked() {
        // Example: when every item is selected this calls selectNone; otherwise it calls
        // selectAll, then pushes the new state to the activity.
        changeAllSelectState(!isSelectedAll());
        updateOperationState();
    }

    public void showCheckAllButton() {
        // Replays the last stored value, for example after the page becomes visible again.
        showCheckAllButton(isShowCheckAllButton);
        updateOperationState();
    }

    protected void onSmsSelectCountChanged(int selectCount) {
        // Stored before the attach check, so the count is kept even when the views cannot be
        // updated.
        smsCount = selectCount;
        if (!isAdded()) return;
        String buttonText = getButtonText();
        bottomButton.setText(buttonText);
        if (isResumed()) {
            // Example: 3 selected puts the select-count title formatted with 3 into the activity's
            // action mode; 0 closes it. Only done while resumed.
            if (selectCount > 0) {
                context.startMockActionMode(getResources().getString(R.string.disk_file_select_count_title, selectCount));
            } else {
                context.closeMockActionMode();
            }
        }
        updateOperationState();

    }

    public void clearSelection() {
        selectNone();
    }

    /**
     * 显示空间不足时的H5弹框
     */
    protected void showSpaceFullDialog(String easyBuyUrl, long buyType, long buyAll, String pageFrom, int pageMode) {
        // Added as a child fragment tagged with the dialog class's simple name.
        SpaceWebViewDialogFragment fragment = new SpaceWebViewDialogFragment();
        fragment
                .setUrl(easyBuyUrl)
                .setSpaceInfo(buyType, buyAll)
                .setEventType(pageMode)
                .setPageFrom(pageFrom)
                .show(getChildFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }
}
