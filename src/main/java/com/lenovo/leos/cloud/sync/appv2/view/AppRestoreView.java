/*
 * Shows the user's cloud app backups in groups, lets them pick apps, and starts restoring the
 * chosen ones. The first initForLoad call sets the storage path and asks PreloadTask for the
 * recent app groups. loadCallback moves the result onto the UI thread, where doOnDataLoaded shows
 * a list, an empty panel or an error panel through showUI. The restore button leads through a
 * permission check, a network check, a cloud space refresh and a Wi‑Fi check to doStartTaskNew,
 * which starts one sync task per selected app. mCloudAppGroupInfoList and listAdapter hold the
 * loaded data and the current selection for all of these steps.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppV5ListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.appv2.adapter.SelectCountChangeListener;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.RefreshCloudSpaceTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LazyLoadView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Several paths cast the hosting context: refreshCloudSpace to FragmentActivity and
 * checkNetworkResult's offline branch to Activity. So the restore flow needs the view to be
 * inflated inside such an activity.
 */
public class AppRestoreView extends LazyLoadView implements
        View.OnClickListener {
    private static final String TAG = "AppRestoreView";
    private Context mContext;

    protected View mErrorRefresh;
    protected View mRefreshButton;

    protected View mPageLoading;

    /**
     * Path handed to ExternalStorage.getStorageSize in the selection check and to the restore
     * task. initOperationStorage fills it only when it is still empty.
     */
    protected String operationStorage;

    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes. This is still within int range before it widens to
     * long, and it is the total above which tipBySelectLargeSize shows its warning.
     */
    protected long SDCARD_SIZE_50M = 50 * 1024 * 1024;

    private View networkSetBtn;
    private CheckBox mCheckBox;
    private TextView selectNum;
    private TextView opbtn;
    private View dataView;
    private View emptyView;
    private View recommendTitle;
    private ListView applistView;
    private ListView recommendAppListView;
    private AppV5ListAdapter listAdapter;

    /**
     * Picks the tracking label ("Reapp" or "app"/"App"). It also decides whether doStartTask
     * restores in place or opens AppSyncStateActivity, and whether startTaskListener is told.
     */
    private boolean inFirstRestoreView;
    private TextView netErrorInfoText;

    /**
     * Set to the current time only when the network error panel is shown. showUI sets it back to 0
     * for every other state.
     */
    private long netExceptionTimeStamp;
    /**
     * Holds the last non-null group list. removeSelectedAndRefreshList changes it in place and
     * then renders it again, so the adapter and this field share the same data.
     */
    List<CloudAppGroupInfo> mCloudAppGroupInfoList;

    /**
     * Each constructor stores the context before initUi, so every bound child view exists as soon
     * as construction returns.
     */
    public AppRestoreView(Context context) {
        super(context);
        mContext = context;
        initUi(context);
    }

    public AppRestoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUi(context);
    }

    public AppRestoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initUi(context);
    }

    /**
     * The listener may be null. notifyTaskStart checks for that before calling it.
     */
    public void setInFirstRestoreView(boolean inFirstRestoreView,
            StartTaskListener startTaskListener) {
        this.inFirstRestoreView = inFirstRestoreView;
        this.startTaskListener = startTaskListener;
    }

    @Override
    public void pause() {
    }

    /**
     * Makes the restore button enabled only while at least one app is selected. Before the first
     * successful load the adapter is null and nothing changes.
     */
    @Override
    public void resume() {
        if (listAdapter != null) {
            if (opbtn != null) {
                opbtn.setEnabled(listAdapter.getSelectCount() > 0);
            }
        }
    }

    /**
     * Inflates the layout into this view and binds its children. Click handling for network
     * settings, refresh, the select-all box and its label, and the restore button all goes to
     * onClick.
     */
    private void initUi(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.v56_app_restore, this, true);
        networkSetBtn = findViewById(R.id.network_set);
        networkSetBtn.setOnClickListener(this);

        mErrorRefresh = findViewById(R.id.network_group_error_tab);
        // The refresh button is looked up inside the error tab, not the whole view.
        mRefreshButton = mErrorRefresh.findViewById(R.id.network_refresh);
        mRefreshButton.setOnClickListener(this);

        netErrorInfoText = (TextView) findViewById(R.id.error_info);

        mPageLoading = findViewById(R.id.app_loading_tab);

        mCheckBox = (CheckBox) findViewById(R.id.selectall);
        mCheckBox.setOnClickListener(this);
        selectNum = (TextView) findViewById(R.id.selectall_txt);
        selectNum.setOnClickListener(this);
        opbtn = (TextView) findViewById(R.id.opbtn);
        opbtn.setOnClickListener(this);
        dataView = findViewById(R.id.restore_view);
        applistView = (ListView) findViewById(R.id.applist);
        emptyView = findViewById(R.id.empty_view);
    }

    /**
     * Guards initForLoad so that repeated calls do not reload. After that, only the refresh button
     * calls loadPageData again.
     */
    private volatile boolean isInited = false;

    /**
     * Sets the storage path before the load starts, so the free-space check in getOnCheckListener
     * has a path to query.
     */
    @Override
    public void initForLoad() {
        if (!isInited){
            initOperationStorage();
            loadPageData();
            isInited = true;
        }

    }

    /**
     * Shows the loading panel first. The preloader queries the recent app groups over HTTP and
     * returns them as the data, and PreloadTask reports the outcome to loadCallback. destroy marks
     * the same key dirty.
     */
    private void loadPageData() {
        showUI(STATUS_LOADING);
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_RECENT_APP_V5", new PreloadTask.Preloader() {
            @Override
            public Object onPreload() throws IOException, UserCancelException {
                CloudAppManagerImpl cloudAppManager = new CloudAppManagerImpl(new HttpRequestMachine());
                return cloudAppManager.queryRecentAppGroup();
            }
        }, loadCallback);
    }

    /**
     * Switches to the UI thread before doOnDataLoaded touches any views.
     */
    protected PreloadTask.PreloadCallback loadCallback = new PreloadTask.PreloadCallback() {
        @Override
        public void onFinish(final PreloadTask.PreloadData data) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOnDataLoaded(data.result, data.data);
                }
            });
        }
    };

    /**
     * A result of 0 means success. Any other value is passed to showErrorView as an error code.
     */
    protected void doOnDataLoaded(int result, Object data){
        if (result == 0){
            showSuccessView(data);
        }else{
            showErrorView(result);
        }
    }

    /**
     * Code 7 shows the no-sdcard text and code 4 the authorization failure text, both without the
     * settings button. Any other code, for example 1, shows the network error text, shows the
     * settings button and records the time. showUI runs first, and it leaves the timestamp alone
     * for STATUS_ERROR, so the value set here stays.
     */
    protected void showErrorView(int result) {
        showUI(STATUS_ERROR);
        String str =  "";
        boolean showSetNetwork = false;
        if (result == 7){
            str = mContext.getString(R.string.no_sdcard);
        }else if(result == 4){
            str = mContext.getString(R.string.authorization_failure);
        }else{
            showSetNetwork = true;
            str = mContext.getString(R.string.recommend_network_error1);
        }

        if (showSetNetwork){
            netExceptionTimeStamp = System.currentTimeMillis();
        }

        netErrorInfoText.setText(str);
        networkSetBtn.setVisibility(showSetNetwork ?View.VISIBLE : View.GONE);
    }

    /**
     * Null data keeps the previous list; removeSelectedAndRefreshList relies on this by passing
     * the stored list back in. A null or empty list leads to the empty panel instead of the app
     * list.
     */
    @SuppressWarnings("unchecked")
    private void showSuccessView(Object data) {
        if (data != null) {
            mCloudAppGroupInfoList = (List<CloudAppGroupInfo>) data;
        }
        if (mCloudAppGroupInfoList != null && mCloudAppGroupInfoList.size() > 0){
            showAppsView(mCloudAppGroupInfoList);
            showPageApp(mCloudAppGroupInfoList);
        }else{
            showEmptyView();
        }
    }

    /**
     * Adds up the app counts of all groups and reports them in one tracking event. For example,
     * groups of 3 and 2 apps report "5". Each group's app list must be non-null.
     */
    private void showPageApp(List<CloudAppGroupInfo> groups) {
        int total = 0;
        for ( int i = 0; i < groups.size(); i++ ){
            List<CloudAppInfo> list = groups.get(i).getAppList();
            total += list.size();
        }
        V5TraceEx.INSTANCE.contentShowEvent("Reapp","Num","App_add", String.valueOf(total));
    }

    /**
     * Builds "packageName:status", for example "pkg:2" for an app whose status is NOT_INSTALL.
     */
    private String getAppInfo(CloudAppInfo info) {
        return info.getPackageName() + ":" + getAppStatus(info.getAppStatus());
    }


    /**
     * A null status maps to "1", NOT_INSTALL or LOCAL_NOT_INSTALL to "2", and any other status to
     * "3".
     */
    private String getAppStatus(AppStatus status) {
        if (status == null) {
            return "1";
        } else if ((status == AppStatus.NOT_INSTALL )|| (status == AppStatus.LOCAL_NOT_INSTALL)) {
            return "2";
        } else {
            return "3";
        }
    }

    /**
     * showUI makes exactly one panel visible, the one matching these values.
     */
    private static final int STATUS_LOADING = 0;
    private static final int STATUS_EMPTY = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_DATA = 3;

    /**
     * The group list goes through AppUtil.sortAppGroup before display. The adapter is created
     * once, with the count and check listeners attached; later loads only swap its data and
     * refresh it. The shown package names are then tracked under the page label.
     */
    private void showAppsView(List<CloudAppGroupInfo> tempList) {
        showUI(STATUS_DATA);
        AppUtil.sortAppGroup(tempList);
        if (listAdapter == null) {
            listAdapter = new AppV5ListAdapter(mContext, tempList, countChangeListener);
            listAdapter.setOnCheckListener(getOnCheckListener());
            listAdapter.checkSelectCount();
            applistView.setAdapter(listAdapter);
        } else {
            listAdapter.setData(tempList);
            listAdapter.notifyDataSetChanged();
        }

        V5TraceEx.INSTANCE.contentShowEvent("App","Item", inFirstRestoreView ? "Reapp" : "app",collectGroupApps(tempList));
    }


    /**
     * Joins each group's package list, adding ";" only after a group string that is non-empty and
     * not the last. For example, groups [a, b] and [c] give "a;b;c".
     */
    private String collectGroupApps(List<CloudAppGroupInfo> tempList){
        StringBuilder sb = new StringBuilder();
        if (tempList != null){
            int size = tempList.size();
            for (int i=0;i<size;i++){
                String type = collectCloudApps(tempList.get(i).getAppList());
                sb.append(type);
                if (!TextUtils.isEmpty(type) && i < size -1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins package names with ";" between them, for example "a;b". A null or empty list gives "".
     */
    private String collectApps(List<AppInfo> identities){
        StringBuilder sb = new StringBuilder();
        if (identities != null){
            int size = identities.size();
            if (size > 0) {
                for (int i=0;i<size;i++){
                    String packageName = identities.get(i).getPackageName();
                    sb.append(packageName);
                    if (i < size -1){
                        sb.append(";");
                    }
                }
            }
        }
        return sb.toString();
    }


    /**
     * Same joining as collectApps, but for cloud entries. collectGroupApps uses it once per group.
     */
    private String collectCloudApps(List<CloudAppInfo> identities){
        StringBuilder sb = new StringBuilder();
        if (identities != null){
            int size = identities.size();
            if (size > 0) {
                for (int i=0;i<size;i++){
                    String packageName = identities.get(i).getPackageName();
                    sb.append(packageName);
                    if (i < size -1){
                        sb.append(";");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Leaving the error state clears the error timestamp, so a nonzero value only appears while
     * the error panel is up.
     */
    private void showUI(int state){
        mPageLoading.setVisibility(state == STATUS_LOADING ? View.VISIBLE : View.GONE);
        dataView.setVisibility(state == STATUS_DATA ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == STATUS_EMPTY ? View.VISIBLE : View.GONE);
        mErrorRefresh.setVisibility(state == STATUS_ERROR ? View.VISIBLE : View.GONE);
        if (state != STATUS_ERROR){
            netExceptionTimeStamp = 0;
        }
    }

    /**
     * The select-all label does not toggle the checkbox. A tap on either one applies the
     * checkbox's current checked state to all items.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.opbtn:
                onClickOpBtn();
                break;
            case R.id.selectall:
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            case R.id.selectall_txt:
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            case R.id.network_refresh:
                loadPageData();
                break;
            case R.id.network_set:
                NetworksUtil.opentNetworkSettingActivity(mContext);
                break;
            default:
                break;
        }
    }

    /**
     * First tracks the click, marked "on" when the selected count equals the adapter count,
     * together with the selected package names. Then it refuses if a task of this mode is already
     * running and requires at least one selection. Finally it asks for external storage write
     * permission, and startTask runs only when that is granted; a denial does nothing.
     */
    private void onClickOpBtn() {
        V5TraceEx.INSTANCE.clickEvent("__Page__", inFirstRestoreView?"Reapp":"App", "Recover",listAdapter != null && listAdapter.getSelectCount() == listAdapter.getCount() ? "on":"off",
                collectApps(listAdapter != null ? listAdapter.getSelectedApps():null),null);

        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg,
                    Toast.LENGTH_LONG);
            return;
        }


        if (listAdapter != null && listAdapter.getSelectCount() > 0) {
            PermissionM.checkGranted_OrRequest(mContext, new PermissionM.PermissionCallBack() {
                @Override
                public void onGranted() {
                    startTask();
                }

                @Override
                public void onDenied() {

                }
            }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
        }
    }

    /**
     * Without a network connection the flow stops here with a toast. With one, it goes on to check
     * cloud space.
     */
    protected void startTask() {
        if (NetworksUtil.isNetworkAvailable(mContext)) {
            refreshCloudSpace();
        } else {
            ToastUtil.showMessage(mContext,
                    R.string.net_work_unconnected);
        }
    }

    /**
     * The task reports a size and a useless size. Only when both are positive does the flow go on
     * to the Wi‑Fi check. Otherwise a space-full dialog appears, and a dialog callback with type 0
     * runs this method again, which can repeat until the check passes or the user leaves.
     */
    private void refreshCloudSpace(){
        new RefreshCloudSpaceTask((size, uselessSize) -> {
            if (uselessSize > 0 && size > 0){
                checkNetworkResult(true);
            }else{
                RefreshCloudSpaceTask.Companion.showSpaceFullTipDialog(
                        (FragmentActivity)mContext,
                        Config.getSpaceCautionUrl(),
                        0L,
                        size,
                        "App",
                        3,
                        (type, optionContent, state) -> {
                            if (type == 0){
                                refreshCloudSpace();
                            }
                        });
            }
        }).execute();
    }

    /**
     * Adds up the selected sizes and warns past 52,428,800 bytes. For example, 31,457,280 +
     * 26,214,400 = 57,671,680 bytes, which shows the tip.
     */
    protected void tipBySelectLargeSize(List<AppInfo> updates) {
        long sumSize = 0L;
        for (AppInfo update : updates) {
            sumSize += update.getSize();
        }
        if (sumSize > SDCARD_SIZE_50M) {
            ToastUtil.showMessage(mContext, R.string.select_large_size_tip);
        }
    }

    /**
     * Falls back to the shell output path when no operation storage has been set.
     */
    protected void initOperationStorage(){
        // A non-empty path already assigned is kept. Only an empty or null one is replaced with
        // the shell output path.
        if (TextUtils.isEmpty(operationStorage)){
            operationStorage = ShellUtils.getShellOutputPath();
        }
    }


    /**
     * The checkbox is checked only when the list has items and all of them are selected. The
     * button is enabled when at least one is selected. For example, select 3 of 3 checks the box
     * and enables the button; 0 of 3 disables the button; 0 of 0 leaves both off. Both labels are
     * formatted with the selected count.
     */
    private SelectCountChangeListener countChangeListener =
            new SelectCountChangeListener() {
                @Override
                public void onCountChange(int select, int count) {
                    mCheckBox.setChecked(count > 0 && select == count);
                    opbtn.setEnabled(count > 0 && select > 0);
                    selectNum.setText(mContext.getString(
                            R.string.app_restore_view_title, select));
                    opbtn.setText(mContext.getString(
                            R.string.restore_rightnow, select));
                }
    };


    /**
     * On each selection change this adds up the selected sizes and finds the largest one. It warns
     * when total + largest + 20,971,520 bytes reaches the storage size for operationStorage. For
     * example, apps of 10 MiB and 30 MiB need 40 + 30 + 20 = 90 MiB.
     */
    protected OnCheckListener getOnCheckListener(){
        return new OnCheckListener() {
            @Override
            public void onCheck() {
                List<AppInfo> selectedApps = listAdapter.getSelectedApps();
                if (null != selectedApps) {
                    long size = 0;
                    long maxSize = 0;
                    for (AppInfo app : selectedApps) {
                        if (maxSize < app.getSize()) {
                            maxSize = app.getSize();
                        }
                        size += app.getSize();
                    }
                    if (((size + maxSize + (20 * 1024 * 1024)) >= ExternalStorage
                            .getStorageSize(operationStorage))) {
                        ToastUtil.showMessage(mContext,
                                R.string.app_restore_diskfull_msg);
                    }
                }
            }
        };
    }

    /**
     * Used when the load returns no groups or when every group has been removed after a restore.
     */
    private void showEmptyView() {
        showUI(STATUS_EMPTY);
    }

    /**
     * INVISIBLE hides the recommendation views but keeps their space in the layout.
     */
    private void setRecommendViewVisibility(final boolean recommendNeedVisible){
        recommendTitle.setVisibility(recommendNeedVisible ? View.VISIBLE : View.INVISIBLE);
        recommendAppListView
                .setVisibility(recommendNeedVisible ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * Set through setInFirstRestoreView and called only from notifyTaskStart.
     */
    private StartTaskListener startTaskListener;

    public interface StartTaskListener {
        void onStartTask();
    }

    /**
     * Marks the cached preload entry under the same key as loadPageData as dirty.
     */
    @Override
    public void destroy() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECENT_APP_V5");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }


    /**
     * On Wi‑Fi, tasks start right away with network environment 1. Otherwise a reminder dialog
     * appears. Continue tracks the choice, turns off the Wi‑Fi-only rule for apps and starts with
     * environment 0, while Cancel only closes the dialog. The false branch offers network settings
     * instead.
     */
    private void checkNetworkResult(boolean isCanConnectNetwork){
        if (isCanConnectNetwork){
            if (Networks.isWIFI(mContext)) {
                doStartTaskNew(1);
            } else {
                DialogUtil.showTipDialog(mContext,
                        mContext.getString(R.string.dialog_reminder),
                        mContext.getString(R.string.app_restore_dialog_wifi_model),
                        mContext.getString(R.string.app_restore_dialog_wifi_model_continue),
                        mContext.getString(R.string.app_restore_dialog_wifi_model_cancel),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int flag) {
                                if (DialogInterface.BUTTON_POSITIVE == flag){
                                    V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Continue","Recover","Remind_flow",null);
                                    DialogUtil.dismissDialog();
                                    // The Wi‑Fi-only rule for apps is turned off before the tasks
                                    // start, after the user has agreed to continue without Wi‑Fi.
                                    UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
                                    doStartTaskNew(0);
                                }else if (DialogInterface.BUTTON_NEGATIVE == flag){
                                    DialogUtil.dismissDialog();
                                    V5TraceEx.INSTANCE.clickEvent("__WINDOW__", "App", "Cancel","Recover","Remind_flow",null);
                                }
                            }
                        }, true);

                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_flow","Recover",null);
            }
        }else {
            // No dialog is shown while the hosting activity is finishing.
            if (!((Activity) mContext).isFinishing()){
                DialogUtil.showTipDialog(mContext,
                        mContext.getString(R.string.net_title),
                        mContext.getString(R.string.net_not_connect),
                        mContext.getString(R.string.netsetting),
                        mContext.getString(R.string.cancel),
                        false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int flag) {
                                if (DialogInterface.BUTTON_POSITIVE == flag){
                                    NetworksUtil.opentNetworkSettingActivity(mContext);
                                }
                                DialogUtil.dismissDialog();
                            }
                        });
            }
        }
    }

    /**
     * The listener is told only when this view is in first-restore mode and a listener has been
     * set.
     */
    private void notifyTaskStart(){
        if (inFirstRestoreView && startTaskListener != null) {
            startTaskListener.onStartTask();
        }
    }

    /**
     * The positive button text is colored over its full length by a span. Choosing it restores
     * with the upgrade version; the negative button restores the backed-up version. Both choices
     * are tracked before the restore starts.
     */
    private void showRestoreVersionTips(){
        String desc = getResources().getString(R.string.app_restore_dialog_version_new);
        SpannableStringBuilder sb = new SpannableStringBuilder(desc);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color));
        sb.setSpan(colorSpan, 0, desc.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        DialogUtil.showTipDialog(mContext,
                mContext.getString(R.string.dialog_version_reminder),
                mContext.getString(R.string.app_restore_dialog_version_model),
                sb,
                mContext.getString(R.string.app_restore_dialog_version_old),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int flag) {
                        if (DialogInterface.BUTTON_POSITIVE == flag) {
                            V5TraceEx.INSTANCE.clickEventWindow("AppRecovery", "Go_New", null, "Remind_Oldversion");

                            DialogUtil.dismissDialog();
                            doStartTask(true);
                        } else if (DialogInterface.BUTTON_NEGATIVE == flag) {
                            V5TraceEx.INSTANCE.clickEventWindow("AppRecovery", "Go_Old", null, "Remind_Oldversion");
                            DialogUtil.dismissDialog();
                            doStartTask(false);
                        }
                    }
                }, false);
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_Oldversion",null,null);
    }

    /**
     * If a task of this mode is already running, the listener is still notified before the toast.
     * For the new version, each app's version takes the upgrade URL, code and size only when all
     * three are present and positive, and such apps are marked as store apps. Apps without full
     * upgrade data keep their own version.
     */
    protected void doStartTask(boolean useNewVersion){
        LogUtil.i(TAG,"doStartTask-newVersion=" + useNewVersion);
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            notifyTaskStart();
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return;
        }

        List<AppInfo> selectedApps = listAdapter.getSelectedApps();
        if (selectedApps.size() <= 0) {
            ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
            return;
        } else {
            if (useNewVersion){
                List<AppInfo> newList = new ArrayList<>();
                for (AppInfo info : selectedApps){
                    // Every selected entry must be a CloudAppInfo for this cast to succeed.
                    CloudAppInfo cloudAppInfo = (CloudAppInfo)info;
                    String urlUp = cloudAppInfo.getVersion().getUrlUp();
                    int vcUp = cloudAppInfo.getVersion().getVersionCodeUp();
                    long sizeUp = cloudAppInfo.getVersion().getSizeUp();
                    LogUtil.i(TAG,"doStartTask-urlUp=" + urlUp + ",vcUp=" + vcUp +",sizeUp="+sizeUp);
                    if (!TextUtils.isEmpty(urlUp) && vcUp > 0 && sizeUp > 0){
                        cloudAppInfo.getVersion().setUrl(urlUp);
                        cloudAppInfo.getVersion().setVersionCode(vcUp);
                        cloudAppInfo.getVersion().setSize(sizeUp);
                        cloudAppInfo.setIsstoreapp(true);
                    }
                   newList.add(cloudAppInfo);
                }
                selectedApps = newList;
            }
            // Any old task of this mode is cleared, and the new list is stored in AppChooserUtils
            // before either start path runs. The large-size tip then shows before the restore
            // begins.
            TaskHoldersManager.clearTask(getTaskMode(), true);
            AppChooserUtils.setAppList(selectedApps);
            tipBySelectLargeSize(selectedApps);
            if (inFirstRestoreView) {
                if (mContext instanceof Activity) {
                    TaskHoldersManager.startRestore((Activity) mContext,
                            getTaskMode(),
                            null,
                            operationStorage,
                            false,
                            TrackResolverUtil.buildResolver(getFinishEvent()),
                            new EventProperty("FirstAppRestore"));
                } else {
                    TaskHoldersManager.startRestore(getTaskMode(),
                            null,
                            operationStorage,
                            false,
                            TrackResolverUtil.buildResolver(getFinishEvent()),
                            new EventProperty("FirstAppRestore"));
                }
                notifyTaskStart();
            } else {
                Intent intent = new Intent(mContext,
                        AppSyncStateActivity.class);
                if(!TextUtils.isEmpty(operationStorage)) {
                    intent.putExtra("operation_storage", operationStorage);
                }
                intent.putExtra("data_is_app_data", false);
                intent.putExtra("data_is_backup", false);
                intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE",getFinishEvent());
                intent.putExtra("TRACK_CLICK_EVENT",getClickEvent());
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                mContext.startActivity(intent);
                // Restored apps are taken out of the list right after the progress screen opens,
                // so the list keeps only the ones not yet restored.
                removeSelectedAndRefreshList();
            }
        }
    }

    /**
     * Uses the same running-task and empty-selection guards as doStartTask. It then starts one
     * sync per selected app, always with the upgrade substitution, and notifies the listener once
     * after the loop.
     */
    protected void doStartTaskNew(int networkEnv){
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            notifyTaskStart();
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return;
        }

        final List<AppInfo> selectedApps = listAdapter.getSelectedApps();
        if (selectedApps.size() <= 0) {
            ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
            return;
        } else {
            for (AppInfo cloudAppInfo : selectedApps){
                startTask(cloudAppInfo, networkEnv,true);
            }
            notifyTaskStart();
        }
    }

    /**
     * Null entries and entries that are not CloudAppInfo are skipped without a task. When upgrade
     * substitution is requested, it follows the same all-three-present rule as doStartTask. The
     * restore task carries the network environment and the "Reapp" source.
     */
    private void startTask(AppInfo info,int networkEnv,Boolean appIsNeedUpdate){
        if (info == null){
            return;
        }

        if (info instanceof CloudAppInfo){

            if (appIsNeedUpdate){
                CloudAppInfo cloudAppInfo = (CloudAppInfo) info;
                String urlUp = cloudAppInfo.getVersion().getUrlUp();
                int vcUp = cloudAppInfo.getVersion().getVersionCodeUp();
                long sizeUp = cloudAppInfo.getVersion().getSizeUp();
                LogUtil.i(TAG,"doStartTask-urlUp=$urlUp,vcUp=$vcUp,sizeUp=$sizeUp");
                if (!TextUtils.isEmpty(urlUp) && vcUp > 0 && sizeUp > 0){
                    cloudAppInfo.getVersion().setUrl(urlUp);
                    cloudAppInfo.getVersion().setVersionCode(vcUp);
                    cloudAppInfo.getVersion().setSize(sizeUp);
                    cloudAppInfo.setIsstoreapp(true);
                }
            }
            TaskParams.App app = new TaskParams.App(mContext, new TrackEvent().setParamSourcePN("Reapp"));
            app.setTaskType(TaskHolder.TaskType.RESTORE);
            app.setNetworkEnv(networkEnv);
            TaskCenterManagerDecorator.INSTANCE.startSync(app , info);
        }

    }

    /**
     * Removing through iterator.remove avoids ConcurrentModificationException while the lists are
     * being walked. Groups left empty are dropped, so groups [a*, b] and [c*] become [b].
     * Select-all is then cleared and the list drawn again, or the empty panel is shown if nothing
     * remains.
     */
    private void removeSelectedAndRefreshList() {
        Iterator<CloudAppGroupInfo> groupIterator = mCloudAppGroupInfoList.iterator();
        while (groupIterator.hasNext()) {
            CloudAppGroupInfo groupInfo = groupIterator.next();
            Iterator<CloudAppInfo> iterator = groupInfo.getAppList()
                    .iterator();
            while (iterator.hasNext()) {
                CloudAppInfo appBackupOrRestore = iterator.next();
                if (appBackupOrRestore.isSelected()) {
                    iterator.remove();
                }
            }
            if (groupInfo.getAppList().size() <= 0) {
                groupIterator.remove();
            }
        }
        mCheckBox.setChecked(false);
        showSuccessView(mCloudAppGroupInfoList);
    }

    /**
     * This fixed mode value is used in every TaskHoldersManager call here, so the running checks,
     * clearing and restore all refer to the same task slot.
     */
    private int getTaskMode() {
        return 3;
    }

    /**
     * Passed to AppSyncStateActivity as the click tracking key. It is protected, so a subclass can
     * supply another key.
     */
    protected String getClickEvent() {
        return "V1_APP_RESTORE_MAINPAGE_CLICK";
    }

    /**
     * Used both for the track resolver in the in-place restore and for the intent extra on the
     * activity path.
     */
    protected String getFinishEvent() {
        return "V1_APP_RESTORE_MAINPAGE_FINISH";
    }

}
