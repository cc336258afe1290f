/*
 * Abstract base screen that lists apps for backup or restore, lets the user pick some, and hands
 * the picked apps to the sync progress screen. onCreateBody builds the views, wires the listeners,
 * asks the subclass for its storage choice and then calls the subclass loader. Loaded results
 * arrive through loadCallback, which moves to the UI thread and then goes to doOnDataLoaded;
 * success goes to the subclass showSuccessView, and errors go to showErrorView. The bottom button
 * path runs doClickBottomLeftBtn, then startTask, where the DoStartTask steps check the server and
 * Wi-Fi, and then doStartTask opens AppSyncStateActivity. The show* methods switch between the
 * loading, blank, network-error and list layouts by hiding the others.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.appv2.adapter.SelectCountChangeListener;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask.PreloadCallback;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask.PreloadData;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply titles, texts, tracking event names, the direction (backup or restore, app or
 * app data) and the loading logic through the abstract hooks, and show results through
 * showAppListAdapter or the error views.
 */
@Deprecated
public abstract class AppBaseActivity extends BaseActivity implements
        OnClickListener {

    /**
     * The list last passed to showAppListAdapter; newAppListAdapter builds the adapter from this
     * field, so it must be set before that call.
     */
    protected List<AppInfo> appInfos;
    /**
     * Holds the activity itself so the anonymous listeners and the inner task can use it as a
     * Context.
     */
    private AppBaseActivity context;
    protected SelectCountChangeListener countChangeListener;
    protected AppListAdapter listAdapter;
    protected OnItemClickListener onItemClickListener;
    protected ListView listView;
    private TextView selectNum;
    private CheckBox mCheckBox;
    private TextView netErrorInfoText;
    protected View networkLayout;
    private View networkSetBtn;
    private View refreshBtn;
    protected View blankLayout;
    private TextView blankText;
    private View topView;
    private View dataView;
    private View emptyView;
    protected String operationStorage;
    /**
     * 20 * 1024 * 1024 is 20971520 bytes, and the 50M value is 52428800; both products fit in an
     * int before widening to long.
     */
    protected long SDCARD_SIZE_20M = 20 * 1024 * 1024;
    protected long SDCARD_SIZE_50M = 50 * 1024 * 1024;
    /**
     * Set by needShowLoadingLayout and cleared by hideLoadingLayout, so a second load request
     * during a load does not reset the layout again.
     */
    private boolean mIsLoadingData = false;

    private View loadingLayout;
    protected int allCanSelectNum = 0;
    /**
     * Page name used as the tracking "source" in gotoTaskList; while it stays null, no tracking
     * event is sent.
     */
    protected String curpage = null;
    /**
     * Read in initView, so it must already be true before onCreateBody runs for the top view to
     * show on first layout.
     */
    protected boolean isAppmanage = false;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Order matters here: initView must find the views before initListener attaches to
        // listView, mCheckBox and the network buttons, and initOperationStorage runs before
        // loadPageData so the storage value is ready.
        this.context = this;
        setContentView(R.layout.v4_app_list_layout);
        initTopBar();
        initView();
        initListener();
        initOperationStorage();
        loadPageData();
    }

    private void initTopBar() {
        int titleRes = getTitleRes();
        setWhiteHeader(titleRes);
        // The button is made visible and given its click handler first, then
        // shouldShowTaskListButton decides its final visibility.
        titleView.rightImgBtn.setVisibility(View.VISIBLE);
        titleView.rightImgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                gotoTaskList();
            }

        });
        if (shouldShowTaskListButton()) {
            titleView.rightImgBtn.setVisibility(View.VISIBLE);
        } else {
            titleView.rightImgBtn.setVisibility(View.GONE);
        }
    }

    protected boolean shouldShowTaskListButton() {
        return true;
    }

    protected void gotoTaskList() {
        // 跳转到最近操作任务页
        Intent intent = new Intent(this, TaskStatusListActivity.class);
        // The task list is started first, then the "action_finish_task" broadcast is sent;
        // tracking only happens when curpage is set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendBroadcast(new Intent("action_finish_task"));
        if (curpage != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("source", curpage);
            params.put("cn", "Detail");
            V5TraceEx.INSTANCE.submit("C",
                    "__Page__", params);
        }
    }

    protected void initListener() {

        countChangeListener = new SelectCountChangeListener() {

            @Override
            public void onCountChange(int select, int size) {
                // All are checked only when the list is non-empty and every item is selected, for
                // example 3 of 3 gives checked, while 2 of 3 or 0 of 0 gives unchecked; the header
                // text shows the selected count.
                setChecked(size > 0 && select == size);
                mCheckBox.setChecked(size > 0 && select == size);
                selectNum.setText(context.getString(
                        R.string.app_already_backup_title, select));
            }
        };

        onItemClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> view, View v, int position,
                    long id) {
                // A null row view is ignored; otherwise the adapter toggles the tapped position
                // and reports the new count through countChangeListener.
                if (v != null) {
                    listAdapter.changeSelection(position);
                }
            }

        };
        listView.setOnItemClickListener(onItemClickListener);
        initBottomBtn(getString(getBottomBtnTextRes()), this);
        networkSetBtn.setOnClickListener(this);
        refreshBtn.setOnClickListener(this);
        setOnClickTopRightImagelistener(this);
        // The select-all image and bottom bar stay hidden until showListLayout reveals them after
        // data loads.
        showTopRightImageBtn(false);
        showBottomLayout(false);
    }

    private void initView() {
        topView = findViewById(R.id.top_view);
        LogHelper.d("AppBase", "AppBase-isAppmanage="+isAppmanage);
        if(isAppmanage){
        	topView.setVisibility(View.VISIBLE);
        }else{
        	topView.setVisibility(View.GONE);
        }
        dataView = findViewById(R.id.data_view);
        emptyView = findViewById(R.id.empty_view);
        mCheckBox = (CheckBox) findViewById(R.id.selectall);
        selectNum = (TextView) findViewById(R.id.selectall_txt);
        // The label and the checkbox share one listener, which tells them apart by view id.
        selectNum.setOnClickListener(onSelectAllClickListener);
        mCheckBox.setOnClickListener(onSelectAllClickListener);
        mCheckBox.setChecked(false);
        listView = (ListView) findViewById(R.id.list);
        networkLayout = findViewById(R.id.network_group_error_tab);
        networkSetBtn = findViewById(R.id.network_set);
        refreshBtn = findViewById(R.id.network_refresh);
        netErrorInfoText = (TextView) findViewById(R.id.error_info);
        networkLayout.setVisibility(View.GONE);

        loadingLayout = findViewById(R.id.app_loading_tab);
        loadingLayout.setVisibility(View.GONE);

        blankLayout = findViewById(R.id.empty_info_tab_old);
        blankText = (TextView) findViewById(R.id.empty_info_old);
        // The blank text is set now from the subclass hook, but showBlankLayout can replace it
        // later, for example with an error message.
        blankText.setText(getBlankTextResForEmpty());
        blankLayout.setVisibility(View.GONE);
    }

    protected void setBottomBtnText(int select) {
        String text = getString(getBottomBtnTextRes());
        // With a selection the count is appended, so 3 selected gives the button text followed by
        // " ( 3 ) "; with zero the plain text is used.
        if (select > 0) {
            setBottomLeftBtnText(text + " ( " + select + " ) ");
        } else {
            setBottomLeftBtnText(text);
        }
    }

    private void showView(View v, boolean show) {
        v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /*
     * 只有刷新的时候才展示loading状态，其他状态表示正在操作，不设置
     */

    protected void hideLoadingLayout() {
        mIsLoadingData = false;
        showView(loadingLayout, false);
    }

    /**
     * Returns true and switches to the loading layout only when no load is in progress; a caller
     * that gets false should not start another load.
     */
    protected boolean needShowLoadingLayout() {
        if (!mIsLoadingData) {
            mIsLoadingData = true;
            showTopRightImageBtn(false);
            showBottomLayout(false);
            blankLayout.setVisibility(View.GONE);
            networkLayout.setVisibility(View.GONE);
            dataView.setVisibility(View.GONE);
            showView(loadingLayout, true);
            return true;
        }
        return false;
    }

    /**
     * Used both for an empty result and for the no-sdcard and authorization error texts; it hides
     * the data view entirely.
     */
    protected void showBlankLayout(int text) {
        showTopRightImageBtn(false);
        showBottomLayout(false);
        networkLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
        blankText.setText(text);
        blankLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike showBlankLayout, this keeps the data view and shows its inner empty view, and hides
     * the select-all controls that showListLayout re-shows.
     */
    protected void showEmpty() {
        showTopRightImageBtn(false);
        showBottomLayout(false);
        networkLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.VISIBLE);
        selectNum.setVisibility(View.GONE);
        mCheckBox.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    protected void showListLayout() {
        blankLayout.setVisibility(View.GONE);
        networkLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.VISIBLE);
        // In app-manage mode the select-all controls are shown again because showEmpty may have
        // hidden them.
        if(isAppmanage){
        	topView.setVisibility(View.VISIBLE);
        	selectNum.setVisibility(View.VISIBLE);
            mCheckBox.setVisibility(View.VISIBLE);
        }else{
        	topView.setVisibility(View.GONE);
        }
        showBottomLayout(true);
        showTopRightImageBtn(true);
    }

    protected void showNetworkLayout() {
        showTopRightImageBtn(false);
        showBottomLayout(false);
        blankLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
        // The settings button is shown again here because showNoneEnoughSpaceLayout hides it while
        // reusing the same error panel.
        netErrorInfoText.setText(R.string.recommend_network_error1);
        networkSetBtn.setVisibility(View.VISIBLE);
        networkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the network error panel with a low-space message and no settings button, since
     * network settings do not apply.
     */
    protected void showNoneEnoughSpaceLayout() {
        showTopRightImageBtn(false);
        showBottomLayout(false);
        blankLayout.setVisibility(View.GONE);
        dataView.setVisibility(View.GONE);
        networkSetBtn.setVisibility(View.GONE);
        netErrorInfoText.setText(R.string.app_space_low_10m);
        networkLayout.setVisibility(View.VISIBLE);
    }

    /**
     * @param backupAppList
     *            load data finish!
     * 
     */

    protected void showAppListAdapter(List<AppInfo> backupAppList) {
        this.appInfos = backupAppList;
        // A null or empty list shows the empty state (app-manage mode) or the blank layout, and no
        // adapter is created.
        if (backupAppList == null || backupAppList.size() <= 0) {
            if(isAppmanage){
            	showEmpty();
            }else{
            	showBlankLayout(getBlankTextResForEmpty());
            }
        } else {
            // A new adapter is built on each load; clearing operating status before selectAll
            // resets rows, and the initial selection comes from getInitSelectStatus.
            listAdapter = newAppListAdapter();
            listAdapter.setOnCheckListener(getOnCheckListener());
            listView.setAdapter(listAdapter);
            listAdapter.clearOperatingStatus();
            listAdapter.selectAll(getInitSelectStatus());
            showListLayout();
        }

    }

    // 默认选中
    protected boolean getInitSelectStatus() {
        return true;
    }

    protected AppListAdapter newAppListAdapter() {
        return new AppListAdapter(this, appInfos, countChangeListener);
    }

    /**
     * @param errorCode
     *            initData finish! show the error layout according to the
     *            errorCode
     * 
     */
    protected void showErrorView(int errorCode) {
        // Error code 7 shows the no-sdcard text, 4 shows the authorization-failure text, and any
        // other non-zero code shows the network error panel.
        if (errorCode == 7) {
            showBlankLayout(R.string.no_sdcard);
        } else if (errorCode == 4) {
            showBlankLayout(R.string.authorization_failure);
        } else {
            showNetworkLayout();
        }
    }

    /**
     * complete to generate the app backup operate info and start the
     * AppSyncStateActivity to show the progress
     */
    protected void doStartTask() {
        LogUtil.i("doStartTask");
        // Clears the task holder, then stores the selected apps in AppChooserUtils, so the
        // progress screen can read them once it starts.
        TaskHoldersManager.clearTask(3, true);
        List<AppInfo> appList = listAdapter.getSelectedApps();
        AppChooserUtils.setAppList(appList);
        tipBySelectLargeSize(appList);
        Intent intent = new Intent(getApplicationContext(),
                AppSyncStateActivity.class);
        // The storage extra is added only when non-empty, so a null or "" value leaves it out.
        if (!TextUtils.isEmpty(operationStorage)) {
            intent.putExtra("operation_storage",
                    operationStorage);
        }
        intent.putExtra("data_is_app_data", isAppData());
        intent.putExtra("data_is_backup", isBackUp());
        intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE",
                getFinishEvent());
        intent.putExtra("TRACK_CLICK_EVENT",
                getClickEvent());
        startActivity(intent);
        // Finishing this screen means Back from the progress screen does not return to this list.
        finish();
    }

    protected void tipBySelectLargeSize(List<AppInfo> selectedApps) {
        long totalSize = 0;
        for (AppInfo appInfo : selectedApps) {
            // Apps whose status is EXISTS or BACKUPED count as 1000 bytes instead of their package
            // size, while their data size is still added in full.
            long size = appInfo.getAppStatus() == AppStatus.EXISTS || appInfo.getAppStatus() == AppStatus.BACKUPED ? 1000 : appInfo.getSize();
            totalSize += size + appInfo.getAppDataSize();
        }
        // For example, one EXISTS app with 31457280 bytes of data gives 31458280, plus a new
        // 26214400-byte app gives 57672680, which exceeds 52428800, so a toast warns about the
        // large selection.
        if (totalSize > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(this, R.string.select_large_size_tip);
        }
    }

    /**
     * Its three steps are run by hand from startTask rather than through AsyncTaskEx execution:
     * the progress dialog, a server reachability check, and then the result handling.
     */
    private class DoStartTask extends AsyncTaskEx<Void, Void, Boolean> {
        boolean isCoon = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(context, "",
                    getString(R.string.loading_dialog_text), null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception from the reachability check counts as unreachable, so the result
                // is never left unset by a thrown Exception.
                isCoon = NetWorkUtil.isServerReachable();
            } catch (Exception e) {
                isCoon = false;
            }
            return Boolean.valueOf(isCoon);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // Reachable on Wi-Fi starts at once; reachable off Wi-Fi asks first, with the
                // message chosen by isBackUp.
                if (Networks.isWIFI(context)) {
                    doStartTask();
                } else {
                    String message = context
                            .getString(R.string.photo_backup_dialog_wifi_model);
                    if (!isBackUp()) {
                        message = context
                                .getString(R.string.photo_restore_dialog_wifi_model);
                    }
                    DialogUtil.showTipDialog(
                            context,
                            AppBaseActivity.this
                                    .getString(R.string.cloud_space_not_enough),
                            message,
                            AppBaseActivity.this
                                    .getString(R.string.exit_dialog_continue),
                            AppBaseActivity.this
                                    .getString(R.string.photo_dialog_setting_net),
                            false, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // -1 and -2 are DialogInterface.BUTTON_POSITIVE and
                                    // BUTTON_NEGATIVE; continuing turns off the Wi-Fi-only rule
                                    // for apps before starting, and the other button opens network
                                    // settings and tracks event value 1.
                                    if (-1 == which) {
                                        DialogUtil.dismissDialog();
                                        DialogUtil
                                                .showProgressDialog(
                                                        context,
                                                        "",
                                                        getString(R.string.loading_dialog_text),
                                                        null, null, true);
                                        UploadRuleUtil.setJustWifi(
                                                UploadRuleUtil.APP, false);
                                        doStartTask();
                                    } else if (-2 == which) {
                                        NetworksUtil
                                                .opentNetworkSettingActivity(AppBaseActivity.this.context);
                                        DialogUtil.dismissDialog();
                                        LcpConfigHub.init().getTrackService()
                                                .trackClickEvent(getClickEvent(), 1);
                                    }

                                }
                            }, true);
                }
            } else {

                // The dialog is skipped if the activity is finishing, but the failure is still
                // tracked with value 5.
                if (!context.isFinishing()) {
                    DialogUtil.showTipDialog(context,
                            getString(R.string.net_title),
                            getString(R.string.net_not_connect),
                            getString(R.string.netsetting),
                            getString(R.string.cancel), false,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    if (-1 == which) {
                                        NetworksUtil
                                                .opentNetworkSettingActivity(context);
                                    }
                                    DialogUtil.dismissDialog();
                                }
                            });
                }
                LcpConfigHub.init().getTrackService()
                        .trackClickEvent(getClickEvent(), 5);

            }
        }
    }

    protected void preloadData() {
        // Marks this page's preload task dirty, so the refresh button calls it before
        // loadPageData.
        PreloadTask.getInstance().setDirty(getPreloadTaskId());
    }

    protected abstract void initOperationStorage();

    protected abstract int getTitleRes();

    protected abstract int getBottomBtnTextRes();

    protected abstract int getBlankTextResForEmpty();

    protected abstract boolean isAppData();

    protected abstract boolean isBackUp();

    protected abstract OnCheckListener getOnCheckListener();

    protected abstract String getFinishEvent();

    protected abstract String getClickEvent();

    protected abstract void loadPageData();

    protected abstract String getPreloadTaskId();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The bottom button starts the operation, and the top-right image toggles the selection.
        case R.id.bottom_left_btn:
            doClickBottomLeftBtn();
            break;
        case R.id.right_image_btn: {
            if (listAdapter != null) {
                // Selects all when not every valid item is selected, otherwise clears all; 2 of 5
                // selects all, and 5 of 5 clears.
                listAdapter
                        .selectAll(listAdapter.getSelectCount() != listAdapter
                                .getValidCount());
            }

            break;
        }
        case R.id.network_refresh:
            preloadData();
            loadPageData();
            break;
        case R.id.network_set:
            NetworksUtil.opentNetworkSettingActivity(this);
            break;
        default:
            break;
        }
    }

    protected void doClickBottomLeftBtn() {
        if (listAdapter != null) {
            // Only a button whose text resource is the delete string sends a tracking click, with
            // the selected count as a string ("0" when none).
            String cName = getBottomBtnTextRes() == R.string.deleted ? "Delete"
                    : null;
            if (cName != null) {
                V5TraceEx.INSTANCE.clickEvent("__Page__", "App", cName,
                        listAdapter.getSelectCount() > 0 ? ""
                                + listAdapter.getSelectCount() : "0", null,
                        null);
            }
            if (listAdapter.getSelectCount() > 0) {
                // Backup needs no extra permission; restore needs WRITE_EXTERNAL_STORAGE, and
                // without it a permission tip is shown.
                if (isBackUp()
                        || PermissionUtil
                                .checkPermissionGranted(getApplicationContext(),
                                        "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    startTask();
                } else {
                    showPermissionTip(getString(R.string.restore_app));
                }
            } else {
                ToastUtil.showMessage(this, R.string.muti_choose_tip);
            }

        }
    }

    protected void startTask() {

        final DoStartTask task = new DoStartTask();
        // One-element array carrying the background result from the worker thread to the UI
        // runnable.
        final Boolean[] res = new Boolean[1];
        // first run shows the progress dialog, second run handles the result
        final Runnable mActionTask = new Runnable() {
            // The same runnable is posted twice: the first run shows the progress dialog, and the
            // second handles the result.
            boolean pre = true;

            @Override
            public void run() {
                if (pre) {
                    pre = false;
                    task.onPreExecute();
                } else {
                    task.onPostExecute(res[0]);
                }
            }
        };

        // Called from a click on the UI thread, so runOnUiThread runs the first step at once and
        // pre is already false when the worker starts.
        runOnUiThread(mActionTask);
        new LeRunnable(() -> {
            try {
                res[0] = task.doInBackground();
            } finally {
                // In finally, so the second UI step is posted whether or not doInBackground
                // returns normally.
                runOnUiThread(mActionTask);
            }
        }, "task.doInBackground()").start(1);

    }

    public void selectAll(boolean select) {
        if (listAdapter != null) {
            listAdapter.selectAll(select);
        }
    }

    private OnClickListener onSelectAllClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
            case R.id.selectall:
                // A checkbox click has already toggled its own state, so its new value is passed
                // on as is.
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            case R.id.selectall_txt:
                // A label click does not change the checkbox, so it is flipped here first and then
                // applied.
                mCheckBox.setChecked(!mCheckBox.isChecked());
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            default:
                break;
            }
        }
    };

    protected PreloadCallback loadCallback = new PreloadCallback() {

        @Override
        public void onFinish(final PreloadData data) {
            // Posts to the UI thread, so the view updates in doOnDataLoaded run there whichever
            // thread calls onFinish.
            runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {

                    // The preload payload is cast unchecked to a map of status to app lists; the
                    // result code picks success or error.
                    doOnDataLoaded(data.result,
                            (Map<AppStatus, List<AppInfo>>) data.data);

                }
            });
        }

    };

    protected void doOnDataLoaded(int errorCode,
            Map<AppStatus, List<AppInfo>> map) {
        // The loading state is cleared first, so a later refresh can pass needShowLoadingLayout
        // again.
        hideLoadingLayout();
        if (errorCode == 0) {
            showSuccessView(map);
        } else {
            showErrorView(errorCode);
        }
    }

    protected abstract void showSuccessView(Map<AppStatus, List<AppInfo>> map);

    protected void fillDataSize2AppInfo(List<AppInfo> cloudAppInfos,
            Map<String, Long> cloudAppDataMap) {
        // Does nothing when either input is null or empty; otherwise each app takes the value
        // stored under its package name.
        if (cloudAppInfos != null && cloudAppDataMap != null
                && cloudAppInfos.size() != 0 && cloudAppDataMap.size() != 0) {
            for (AppInfo appInfo : cloudAppInfos) {
                appInfo.setAppDataSize(cloudAppDataMap.get(appInfo
                        .getPackageName()));
            }
        }
    }

    @Override
    public void showLoadingDialog(String msg) {
        // Shown through DialogUtil, the same helper hideLoadingDialog uses to dismiss it.
        DialogUtil.showProgressDialog(this, null, msg, null, null, true);
    }

    protected void hideLoadingDialog() {
        DialogUtil.dismissDialog();

    }
}
