/*
 * Shows the local apps that can be backed up to the cloud, lets the user pick some, and starts the
 * backup. initForLoad runs once: it fixes the storage path and asks PreloadTask for the app list.
 * loadCallback moves the result onto the UI thread, where doOnDataLoaded picks the error, empty or
 * list panel through showUI. The backup button runs a chain of steps: onClickOpBtn checks for a
 * running task and for storage permission, startTask and checkNetworkResult check the network and
 * Wi-Fi, RefreshCloudSpaceTask compares the estimated upload size with free cloud space, and
 * doStartTask opens AppSyncStateActivity. After that launch, the selected apps are removed from
 * appInfos and the list is rebuilt with nothing selected.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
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
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppManageActivity;
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.OnCheckListener;
import com.lenovo.leos.cloud.sync.appv2.adapter.SelectCountChangeListener;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.LazyLoadView;
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @description:应用备份页面
 */
public class AppBackupNewView extends LazyLoadView implements View.OnClickListener{



    private static final String TAG = "AppBackupNewView";
    /**
     * The four page states passed to showUI. Each one decides which panels are visible, and
     * exactly one state is shown at a time.
     */
    private static final int STATUS_LOADING = 0;
    private static final int STATUS_EMPTY = 1;
    private static final int STATUS_ERROR = 2;
    private static final int STATUS_DATA = 3;

    protected AdapterView.OnItemClickListener onItemClickListener;
    protected View mErrorRefresh;
    protected View mRefreshButton;
    protected View mPageLoading;
    /**
     * Backing list for the current adapter. removeSelectedAndRefreshList edits it in place, and
     * showAppListAdapter then builds a new adapter over it.
     */
    protected List<AppInfo> appInfos;

    protected AppListAdapter listAdapter;
    /**
     * Local path used for the free-space check in the check listener. It is passed to
     * AppSyncStateActivity as the "operation_storage" extra, but only when it is not empty.
     */
    protected String operationStorage;
    /**
     * 52428800 bytes is 50 × 1024 × 1024. When the estimate from tipBySelectLargeSize is above
     * this value, a large-selection toast is shown.
     */
    protected long SDCARD_SIZE_50M = 52428800;
    /**
     * Count of apps merged from the NOT_EXISTS and EXISTS groups in the last successful load.
     */
    protected int allCanSelectNum;

    private Context mContext;
    /**
     * Set to the same constructor context as mContext, through the initUi parameter. Both fields
     * are used in different places.
     */
    private Context mcontext;
    private View opbtn;
    private ListView listView;
    private TextView selectNum;
    private View alreadyBKView;
    private CheckBox mCheckBox;
    private View networkSetBtn;
    private TextView netErrorInfoText;
    private View dataView;
    private View emptyView;
    private View baseView;
    private View titleView;
    /**
     * Holds the time a network-style error was last shown. showErrorView sets it only when the
     * network-settings button is visible, and showUI resets it to 0 for any non-error state.
     */
    private long netExceptionTimeStamp;
    /**
     * Once initForLoad has run, it is true even if the load then failed for lack of network. After
     * that, only the refresh button reloads the page.
     */
    private volatile boolean isInited = false;

    /**
     * Initial selection state given to each new adapter. It starts as true, so the first list
     * comes fully selected; after a backup starts it is false, so the remaining apps come
     * unselected.
     */
    boolean selectAll = true;

    /**
     * Both values are filled by RefreshCloudSpaceTask.onPostExecute. Negative or failed readings
     * are clamped to 0 there.
     */
    private long availableCloudSpace = 0;
    private long totalCloudSpace = 0;
    /**
     * PreloadTask may call back off the main thread, so the result is posted to the UI thread
     * before any view is touched.
     */
    protected PreloadTask.PreloadCallback loadCallback = new PreloadTask.PreloadCallback() {
        public void onFinish(final PreloadTask.PreloadData data) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, "BACKUP--loadPageData-data.result=" + data.result);
                    doOnDataLoaded(data.result, data.data);
                }
            });
        };
    };
    /**
     * Keeps the header in sync with the adapter's selection. The checkbox is checked only when
     * every row is selected, and the backup button is enabled only when at least one is. Example:
     * 3 of 5 selected gives an unchecked box and an enabled button; 0 of 0 gives an unchecked box
     * and a disabled button.
     */
    private SelectCountChangeListener countChangeListener;

    public AppBackupNewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Each constructor builds the same listener and then inflates the layout. The listener
        // must exist before showAppListAdapter hands it to an adapter.
        countChangeListener = new SelectCountChangeListener() {
            @Override
            public void onCountChange(int selectCount, int selectListSize) {
                LogHelper.d(TAG, "BACKUP--countChangeListener-selectCount=" + selectCount + ",allCount=" + selectListSize);
                mCheckBox.setChecked(selectListSize > 0 && selectCount == selectListSize);
                opbtn.setEnabled(selectListSize > 0 && selectCount > 0);
                opbtn.setOnClickListener(AppBackupNewView.this);
                selectNum.setText(mcontext.getString(R.string.app_backup_view_title, selectCount));
            }
        };
        mContext = context;
        initUi(context);
    }

    public AppBackupNewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        countChangeListener = new SelectCountChangeListener() {
            @Override
            public void onCountChange(int selectCount, int selectListSize) {
                LogHelper.d(TAG, "BACKUP--countChangeListener-selectCount=" + selectCount + ",allCount=" + selectListSize);
                mCheckBox.setChecked(selectListSize > 0 && selectCount == selectListSize);
                opbtn.setEnabled(selectListSize > 0 && selectCount > 0);
                opbtn.setOnClickListener(AppBackupNewView.this);
                selectNum.setText(mcontext.getString(R.string.app_backup_view_title, selectCount));
            }
        };
        mContext = context;
        initUi(context);
    }

    public AppBackupNewView(Context context) {
        super(context);
        countChangeListener = new SelectCountChangeListener() {
            @Override
            public void onCountChange(int selectCount, int selectListSize) {
                LogHelper.d(TAG, "BACKUP--countChangeListener-selectCount=" + selectCount + ",allCount=" + selectListSize);
                mCheckBox.setChecked(selectListSize > 0 && selectCount == selectListSize);
                opbtn.setEnabled(selectListSize > 0 && selectCount > 0);
                opbtn.setOnClickListener(AppBackupNewView.this);
                selectNum.setText(mcontext.getString(R.string.app_backup_view_title, selectCount));
            }
        };
        mContext = context;
        initUi(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // After returning to the page, the backup button state is recomputed from the adapter's
        // current selection count. Nothing happens before the first list has loaded.
        if (listAdapter != null) {
            if(opbtn!=null){
                opbtn.setEnabled(listAdapter.getSelectCount()>0);
            }
        }
    }

    /**
     * Inflates the layout into this view and caches every sub-view that showUI and the click
     * handlers rely on. This must run before any load, because showUI dereferences these fields
     * without null checks.
     */
    private void initUi(final Context context) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v5_app_new_backup, this, true);

        networkSetBtn = this.findViewById(R.id.network_set);
        networkSetBtn.setOnClickListener(this);
        mErrorRefresh = this.findViewById(R.id.network_group_error_tab);
        mRefreshButton = mErrorRefresh.findViewById(R.id.network_refresh);
        mRefreshButton.setOnClickListener(this);
        netErrorInfoText = (TextView) findViewById(R.id.error_info);
        mPageLoading = this.findViewById(R.id.app_loading_tab);
        mCheckBox = (CheckBox) this.findViewById(R.id.selectall);
        selectNum = (TextView) this.findViewById(R.id.selectall_txt);
        selectNum.setOnClickListener(this);
        alreadyBKView = this.findViewById(R.id.already_backup);
        alreadyBKView.setOnClickListener(this);
        mCheckBox.setOnClickListener(this);
        opbtn = this.findViewById(R.id.opbtn);
        opbtn.setOnClickListener(this);
        dataView = this.findViewById(R.id.data_line);
        titleView = this.findViewById(R.id.title_line);
        baseView = this.findViewById(R.id.restore_view);
        listView = (ListView) this.findViewById(R.id.applist);
        emptyView = this.findViewById(R.id.empty_view);
        mcontext = context;
        initListener();
    }
    /**
     * Runs the storage setup and the first load once per view instance, so repeated lazy-load
     * calls do not start duplicate queries.
     */
    public void initForLoad() {
        if (!isInited) {
            initOperationStorage();
            loadPageData();
            isInited = true;
        }
    }
    private void initListener(){
        // A row tap only toggles that row in the adapter. The adapter then reports the new counts
        // through countChangeListener, which updates the header.
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                if(view!=null){
                    LogHelper.d(TAG,"BACKUP--onItemClickListener-i="+i);
                    listAdapter.changeSelection(i);
                }
            }
        };
        listView.setOnItemClickListener(onItemClickListener);
    }
    /**
     * Without network, the error panel is shown at once and no query is made. Otherwise the
     * loading panel is shown, and a cloud checksum query for the local app list runs under the
     * "PRELOAD_TYPE_LOCAL_APP" key. Its result returns through loadCallback.
     */
    private void loadPageData() {
        if (NetworksUtil.isNetworkAvailable(mContext)) {
            showUI(STATUS_LOADING);
            PreloadTask.getInstance().startLoad("PRELOAD_TYPE_LOCAL_APP",
                    new PreloadTask.Preloader() {
                @Override
                public Object onPreload() throws IOException, UserCancelException {
                    return new CloudAppManagerImpl(new HttpRequestMachine())
                    .queryCheksumAppList(false);
                }
            }, loadCallback);
        } else {
            showUI(STATUS_ERROR);
        }
    }

    /**
     * A result code of 0 means success, and data is then expected to be the status-to-apps map.
     * Any other code goes to showErrorView.
     */
    protected void doOnDataLoaded(final int result, Object data) {
        if (result == 0) {
            showSuccessView(data);
        } else {
            showErrorView(result);
        }
    }

    /**
     * Code 7 shows the no_sdcard message and code 4 shows the authorization_failure message, both
     * without the network-settings button. Any other non-zero code shows the network error text,
     * shows the settings button, and records the time.
     */
    protected void showErrorView(int result) {
        showUI(STATUS_ERROR);
        boolean showNetSetting;
        int info;
        if (result == 7) {
            showNetSetting = false;
            info = R.string.no_sdcard;
        } else if (result == 4) {
            showNetSetting = false;
            info = R.string.authorization_failure;
        } else {
            showNetSetting = true;
            info = R.string.recommend_network_error1;
        }
        if (showNetSetting) {
            netExceptionTimeStamp = System.currentTimeMillis();
        }
        netErrorInfoText.setText(info);
        networkSetBtn.setVisibility(showNetSetting ? View.VISIBLE : View.GONE);
    }

    private void showSuccessView(Object data) {
        // The payload is cast without a check to the map built by the preload query. If data is
        // null, the loading panel shown earlier stays as it is.
        if (data != null) {
            Map<AppStatus, List<AppInfo>> dataMap = (Map<AppStatus, List<AppInfo>>) data;
            showSuccessView(dataMap);
        }
    }

    private void showSuccessView(Map<AppStatus, List<AppInfo>> dataMap) {
        // Only the NOT_EXISTS and EXISTS groups are listed, in that order before sorting. Apps
        // under any other AppStatus key are left out. A missing group counts as empty.
        List<AppInfo> notExistList = dataMap.get(AppStatus.NOT_EXISTS);
        List<AppInfo> existList = dataMap.get(AppStatus.EXISTS);

        List<AppInfo> datas = new ArrayList<AppInfo>();
        if (notExistList != null) {
            datas.addAll(notExistList);
        }
        if (existList != null) {
            datas.addAll(existList);
        }
        AppUtil.sort(datas);
        allCanSelectNum = datas.size();
        // If both groups are absent or empty, the empty panel is shown instead of building an
        // adapter.
        if(allCanSelectNum<=0){
            showEmptyView();
        }else{
            showAppListAdapter(datas);
        }
    }

    private void showAppListAdapter(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        if (appInfos != null && appInfos.size() > 0) {
            // A new adapter is created on every call, so earlier per-row selection is dropped.
            // clearOperatingStatus runs before selectAll, and the selectAll field decides whether
            // every row starts checked.
            listAdapter = new AppListAdapter(mcontext, this.appInfos, countChangeListener);
            listAdapter.setOnCheckListener(getOnCheckListener());
            listView.setAdapter(listAdapter);
            listAdapter.clearOperatingStatus();
            listAdapter.selectAll(selectAll);
            showUI(STATUS_DATA);
            V5TraceEx.INSTANCE.contentShowEvent("App", "Item", "bapp",null);
        }else{
            // Reached when a refresh after a backup has removed every row. The page then switches
            // to the empty panel.
            showUI(STATUS_EMPTY);
        }
    }
    /**
     * Joins the package names of all groups, with groups separated by ";". A separator follows a
     * group only if that group produced text and it is not the last index. Example: groups [a;b],
     * [], [c] give "a;b;c".
     */
    private String collectGroupApps(List<CloudAppGroupInfo> appGroupInfos) {
        StringBuilder sb = new StringBuilder();
        if (appGroupInfos != null) {
            int size = appGroupInfos.size();
            for (int i = 0; i < size; i++) {
                CloudAppGroupInfo info = appGroupInfos.get(i);
                List<CloudAppInfo> appList = info.getAppList();
                String temp = collectCloudApps(appList);
                sb.append(temp);
                if (!TextUtils.isEmpty(temp) && (i < size - 1)) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Joins package names with ";" and no trailing separator. Example: apps p1, p2 give "p1;p2"; a
     * null or empty list gives "".
     */
    private String collectApps(List<AppInfo> appList) {
        StringBuilder sb = new StringBuilder();
        if (appList != null && appList.size() > 0) {
            for (int i = 0; i < appList.size(); i++) {
                AppInfo appInfo = appList.get(i);
                sb.append(appInfo.getPackageName());
                if (i < appList.size() - 1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    private String collectCloudApps(List<CloudAppInfo> appList) {
        StringBuilder sb = new StringBuilder();
        if (appList != null && appList.size() > 0) {
            for (int i = 0; i < appList.size(); i++) {
                CloudAppInfo appInfo = appList.get(i);
                sb.append(appInfo.getPackageName());
                if (i < appList.size() - 1) {
                    sb.append(";");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Visibility per state: LOADING shows only the spinner; ERROR shows only the error tab; DATA
     * shows the base view, list, header controls and already-backed-up link; EMPTY shows the base
     * view, empty view and link but hides the checkbox and count text.
     */
    private void showUI(int status) {
        mPageLoading.setVisibility(status == STATUS_LOADING ? View.VISIBLE : View.GONE);
        baseView.setVisibility((status == STATUS_DATA || status == STATUS_EMPTY) ? View.VISIBLE : View.GONE);
        dataView.setVisibility(status == STATUS_DATA ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(status == STATUS_EMPTY ? View.VISIBLE : View.GONE);
        selectNum.setVisibility(status == STATUS_EMPTY ? View.GONE : View.VISIBLE);
        mCheckBox.setVisibility(status == STATUS_EMPTY ? View.GONE : View.VISIBLE);
        alreadyBKView.setVisibility((status == STATUS_DATA || status == STATUS_EMPTY) ? View.VISIBLE : View.GONE);
        mErrorRefresh.setVisibility(status == STATUS_ERROR ? View.VISIBLE : View.GONE);
        if (status != STATUS_ERROR) {
            netExceptionTimeStamp = 0;
        }
    }

    @Override
    public void onClick(View v) {
        LogHelper.d(TAG,"AppBackupNewView.onclick(v)");
        // The dispatch uses R.id constants in a switch, which requires them to be compile-time
        // constants in this module.
        switch (v.getId()){
            case R.id.selectall:
                // The checkbox has already toggled itself by the time the click arrives, so its
                // new state is pushed to the adapter as it is.
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            case R.id.selectall_txt:
                // Tapping the count text has no built-in toggle, so the box is flipped by hand
                // first and the adapter then follows it.
                mCheckBox.setChecked(!mCheckBox.isChecked());
                listAdapter.selectAll(mCheckBox.isChecked());
                break;
            case R.id.already_backup:
                V5TraceEx.INSTANCE.clickEvent("__Page__","App","Check_app",null,null,null);
                mcontext.startActivity(new Intent(mcontext, AppManageActivity.class));
                break;
            case R.id.opbtn:
                onClickOpBtn();
                break;
            case R.id.network_refresh:
                loadPageData();
                break;
            case R.id.network_set:
                NetworksUtil.opentNetworkSettingActivity(mContext);
                break;
        }
    }

    private void onClickOpBtn() {
        LogHelper.d(TAG,"AppBackupNewView.onclick(v)");

        // The tracking event sends "on" only when the selected count equals the adapter's full
        // count, together with the selected packages joined by ";".
        V5TraceEx.INSTANCE.clickEvent("__Page__","App","Backup",(listAdapter!=null&&listAdapter.getSelectCount()==listAdapter.getCount())?"on":"off",collectApps(listAdapter!=null?listAdapter.getSelectedApps():null),null);
        // Task mode 3 is the same id that doStartTask clears. While such a task is running, a
        // second backup is refused with a toast.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(mContext, R.string.onekey_running_msg,
                    Toast.LENGTH_LONG);
            return;
        }
        if(listAdapter!=null&&listAdapter.getSelectCount()>0) {
            // The backup proceeds only after write access to external storage is granted. If it is
            // denied, nothing happens and no message is shown.
            PermissionM.checkGranted_OrRequest(mContext, new PermissionM.PermissionCallBack() {
                @Override
                public void onGranted() {
                    startTask();
                }

                @Override
                public void onDenied() {

                }

            }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }else{
            ToastUtil.showMessage(mContext,R.string.muti_choose_tip);
        }
    }

    /**
     * Only checks that some network is connected, then goes straight to the Wi-Fi step through
     * checkNetworkResult(true).
     */
    protected void startTask() {
        if (NetworksUtil.isNetworkAvailable(mContext)) {
            checkNetworkResult(true);
        } else {
            ToastUtil.showMessage(mContext, R.string.net_work_unconnected);
        }
    }

    /**
     * Estimates upload size: for each app, its data size plus its APK size, or a flat 1000 bytes
     * if the app is already BACKUPED. Example: an unbacked app of 30 MB with 5 MB data and a
     * backed-up app with 20 MB data give 55 MB plus 1000 bytes. That is above the 50 MB limit, so
     * the toast is shown. The sum is returned either way.
     */
    protected long tipBySelectLargeSize(List<AppInfo> selectedApps) {
        long sum = 0;
        for(AppInfo info:selectedApps){
            LogUtil.i(TAG,"BACKUP--totalCloudSpace-getSize="+info.getSize()+",getAppDataSize="+info.getAppDataSize()+",AppStatus="+info.getAppStatus());
            sum += ((info.getAppStatus()==AppStatus.BACKUPED?1000:info.getSize())) + info.getAppDataSize();
        }

        if(sum>SDCARD_SIZE_50M){
            ToastUtil.showMessage(mcontext, R.string.select_large_size_tip);
        }
        return sum;
    }

    /**
     * Asks ShellUtils for a path only when none is set yet, so a path already set by a caller is
     * kept.
     */
    protected void initOperationStorage() {
        if (TextUtils.isEmpty(operationStorage)) {
            operationStorage = ShellUtils.getShellOutputPath();
        }
    }
    /**
     * Warns about low local space after each check. The required space is the sum of selected APK
     * sizes, plus the largest one again, plus 20 MiB. Example: apps of 10 MB and 30 MB need 40 +
     * 30 + 20 = 90 MB. If that is at least the free size at operationStorage, a disk-full toast is
     * shown. Selection is not blocked.
     */
    protected OnCheckListener getOnCheckListener() {
        return new OnCheckListener() {
            @Override
            public void onCheck() {
                List<AppInfo> selectedApps = listAdapter.getSelectedApps();
                long sum = 0;
                if (selectedApps != null) {
                    LogHelper.d(TAG,"BACKUP--onCheck-selectedApps.size()="+selectedApps.size());
                    long max = 0;
                    for (AppInfo appInfo : selectedApps) {
                        if (max < appInfo.getSize()) {
                            max = appInfo.getSize();
                        }
                        long size = appInfo.getSize();
                        sum += size;
                    }
                    sum += max;
                    sum += 20 * 1024 * 1024;
                    if (sum >= ExternalStorage.getStorageSize(operationStorage)) {
                        ToastUtil.showMessage(mContext,
                                R.string.app_restore_diskfull_msg);
                    }

                }
            }
        };
    }

    private void showEmptyView() {
        showUI(STATUS_EMPTY);
    }

    /**
     * Marks the preloaded app list as stale, so the next load through PreloadTask queries again
     * instead of reusing cached data.
     */
    public void destroy() {
        //刷新备份列表
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
    }
    /**
     * With network up, Wi-Fi goes straight to the cloud-space check. On mobile data, a confirm
     * dialog is shown first, and choosing continue turns off the Wi-Fi-only rule for app uploads
     * before the check. With no network, a settings dialog is shown, unless the hosting activity
     * is finishing; mContext must be an Activity here.
     */
    private void checkNetworkResult(boolean result) {
        if (result) {
            if (Networks.isWIFI(mContext)) {
                new RefreshCloudSpaceTask().execute(true);
            } else {
                DialogUtil.showTipDialog(
                        this.mContext,
                        mContext.getString(R.string.dialog_reminder),
                        mContext.getString(R.string.app_backup_dialog_wifi_model),
                        mContext.getString(R.string.app_backup_dialog_wifi_model_continue),
                        mContext.getString(R.string.app_backup_dialog_wifi_model_cancel), false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    V5TraceEx.INSTANCE.clickEvent("__WINDOW__","App","Continue","Backup","Remind_flow",null);
                                    DialogUtil.dismissDialog();
                                    //点击继续
                                    UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
                                    new RefreshCloudSpaceTask().execute(true);
                                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                    DialogUtil.dismissDialog();
                                    V5TraceEx.INSTANCE.clickEvent("__WINDOW__","App","Cancel","Backup","Remind_flow",null);
                                }
                            }

                        }
                        , true);
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","AppRecovery","Remind_flow","Backup",null);
            }
        } else {
            if (!((Activity) mContext).isFinishing()) {
                DialogUtil.showTipDialog(this.mContext, mContext.getString(R.string.net_title), mContext.getString(R.string.net_not_connect), mContext.getString(R.string.netsetting), mContext.getString(R.string.cancel), false, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            NetworksUtil.opentNetworkSettingActivity(mContext);
                        }
                        DialogUtil.dismissDialog();
                    }
                });
            }

        }
    }

    /**
     * Fetches cloud quota on a background thread and, for a backup, decides whether to start.
     * space[0] is total and space[1] is available. Any exception sets both to -1, which
     * onPostExecute turns into 0, and that forces the space-full path.
     */
    public class RefreshCloudSpaceTask extends AsyncTaskEx<Boolean, Void, long[]> {
        boolean isBackup = false;
        long possibleSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected long[] doInBackground(Boolean... params) {
            long[] space = new long[2];
            isBackup = params[0];
            try {
                if (isBackup) {
                    // The size estimate is made on the background thread, before the quota
                    // request, so onPostExecute can compare the two values.
                    possibleSize = tipBySelectLargeSize(listAdapter.getSelectedApps());

                }
                space = UserSpaceUtil.getCloudSize();
            } catch (Exception e) {
                e.printStackTrace();
                space[0] = -1;
                space[1] = -1;
            }

            return space;
        }

        @Override
        protected void onPostExecute(long[] result) {
            super.onPostExecute(result);

            totalCloudSpace = result[0] > 0 ? result[0] : 0;
            availableCloudSpace = result[1] > 0 ? result[1] : 0;

            if (isBackup) {
                try {
                    LogUtil.i(TAG,"BACKUP--totalCloudSpace="+totalCloudSpace+",availableCloudSpace="+availableCloudSpace+",possibleSize="+possibleSize);
                    // Starts only if both quota values are positive and the estimate is strictly
                    // below the free space. Example: 1 GB free and 300 MB estimated starts the
                    // backup; 0 free, or a failed quota call, shows the space dialog.
                    if (totalCloudSpace > 0 && availableCloudSpace > 0 && possibleSize < availableCloudSpace) {
                        doStartTask();
                    }else{
                        showSpaceFullTipDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Builds an older-style dialog: an HTML message with the estimated and free sizes, and a
         * colored upgrade button that opens the space purchase page with from=5. The other button
         * only records a tracking event. Both buttons close the dialog.
         */
        private void showSpaceFullTip() {
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","App","Space_lack",null,null);
            Spanned contentMsg = Html.fromHtml(String.format(getResources().getString(R.string.space_full_content), StringUtils.formatFileSize(possibleSize), StringUtils.formatFileSize(availableCloudSpace)));
            String toUpStr = getResources().getString(R.string.v5_up_space);
            SpannableStringBuilder toUp = new SpannableStringBuilder(toUpStr);
            toUp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0, toUpStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            DialogUtil.showTipDialog(mContext, getResources().getString(R.string.space_full), contentMsg,
                    toUp, getResources().getString(R.string.cloud_pictrue_continue_backup), false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        V5TraceEx.INSTANCE.clickEventWindow("App","Up_space",null,"Space_lack");
                        IntentUtil.onClickGoTarget(mContext, Config.getSpaceBuyUrl() + "?from=5");
                        LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK", 1);
                    }else{
                        V5TraceEx.INSTANCE.clickEventWindow("App","No_backups",null,"Space_lack");
                    }
                    dialog.dismiss();

                }
            }, false);
        }


        /**
         * Shows a bottom purchase sheet with the current estimate and free space. A pay result
         * code of 0 runs a new RefreshCloudSpaceTask, which re-reads the quota and re-checks it.
         * The sheet is shown only when mContext is a FragmentActivity.
         */
        private void showSpaceFullTipDialog(){
            BottomWebViewDialogFragment fragment = new BottomWebViewDialogFragment().setSpaceInfo(possibleSize,availableCloudSpace).setEventType(1).setPageFrom("App")
                    .setPayFinishCallBack(new PayFinishCallBack() {
                        @Override
                        public void onPayFinish(int code, String message, Object extraData) {
                            if(code==0){
                                new RefreshCloudSpaceTask().execute(true);
                            }
                        }
                    });

            if(mContext instanceof FragmentActivity)
                fragment.show(((FragmentActivity)mContext).getSupportFragmentManager(),BottomWebViewDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Shows a progress dialog, tests server reachability off the main thread, and passes the
     * result to checkNetworkResult. Any exception counts as unreachable.
     */
    private class DoStartTask extends AsyncTaskEx<Void, Void, Boolean> {

        boolean isCoon = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(mContext, "",
                    mContext.getString(R.string.loading_dialog_text), null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                isCoon = NetWorkUtil.isServerReachable();
            } catch (Exception e) {
                isCoon = false;
            }

            return isCoon;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            checkNetworkResult(result);
        }
    }

    /*
     * 启动备份
     */
    protected void doStartTask() {
        // Clears task mode 3, which onClickOpBtn checks for a running backup, before the new
        // selection is registered.
        TaskHoldersManager.clearTask(3,
                true);
        List<AppInfo> selectedApps = listAdapter.getSelectedApps();
        // The selected apps are handed to AppChooserUtils rather than put in the intent. Only
        // storage, flags and tracking keys travel as extras.
        AppChooserUtils.setAppList(selectedApps);
        //选择应用大于设定，提示：
        tipBySelectLargeSize(selectedApps);
        LogUtil.i(TAG, "BACKUP--doStartTask-SelectedApps=" + (selectedApps.size()));
        Intent intent = new Intent(mcontext, AppSyncStateActivity.class);
        if (!TextUtils.isEmpty(operationStorage)) {
            intent.putExtra("operation_storage", operationStorage);
        }
        intent.putExtra("data_is_app_data", false);
        intent.putExtra("data_is_backup", true);
        intent.putExtra("PROBLEM_RESOVLER_TRACK_TYPE", getFinishEvent());
        intent.putExtra("TRACK_CLICK_EVENT", getClickEvent());

        mcontext.startActivity(intent);
        // Runs after startActivity, so the apps just sent are dropped from this page and cannot be
        // picked again for the same run.
        removeSelectedAndRefreshList();

    }
    /**
     * Uses the iterator's remove so that apps can be deleted while looping without a
     * ConcurrentModificationException. After that, selectAll is set to false so the rebuilt
     * adapter starts with no rows checked. If every app was removed, the empty panel appears.
     */
    private void removeSelectedAndRefreshList(){
        Iterator<AppInfo> iterator = appInfos.iterator();
        while(iterator.hasNext()){
            AppInfo appInfo = iterator.next();
            LogUtil.i(TAG, "BACKUP--removeSelectedAndRefreshList-appInfo.isSelected()=" + (appInfo.isSelected())+",appInfos.size()="+ (appInfos.size()));
            if(appInfo.isSelected()){
                iterator.remove();
            }
        }
        mCheckBox.setChecked(false);
        LogUtil.i(TAG, "BACKUP--removeSelectedAndRefreshList-appInfos.size()=" + (appInfos.size()));
        selectAll = false;
        showAppListAdapter(appInfos);
    }
    /**
     * Task id checked in onClickOpBtn; it must match the id passed to TaskHoldersManager.clearTask
     * in doStartTask.
     */
    private int getTaskMode() {
        return 3;
    }

    /**
     * Tracking keys passed to AppSyncStateActivity as the TRACK_CLICK_EVENT and
     * PROBLEM_RESOVLER_TRACK_TYPE extras.
     */
    protected String getClickEvent() {
        return "V1_APP_RESTORE_MAINPAGE_CLICK";
    }

    protected String getFinishEvent() {
        return "V1_APP_RESTORE_MAINPAGE_FINISH";
    }
    public interface StartTaskListener {
        public void onStartTask();
    }

}
