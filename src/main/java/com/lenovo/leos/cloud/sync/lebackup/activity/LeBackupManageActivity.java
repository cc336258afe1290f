/*
 * Screen that lists a user's cloud backups by device, with the total size, and lets the user
 * delete a device's backup or restore from it. The view model loads the device list, reports
 * delete results, supplies this device's name and streams restore progress, and each of these
 * LiveData streams is observed from onCreate. updateState switches between the loading, empty,
 * network-error and list views, and initPage guards against starting a second load. Delete and
 * restore go through a confirmation dialog, and the device picked in the list is kept in
 * itemClickDeviceInfo (and saved across recreation) until the dialog answer arrives.
 */
package com.lenovo.leos.cloud.sync.lebackup.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity;
import com.lenovo.leos.cloud.sync.lebackup.adapter.LeBackupDeviceManageAdapter;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceContentInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;
import com.lenovo.leos.cloud.sync.lebackup.vm.LeBackupModel;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class LeBackupManageActivity extends V52BaseActivity implements View.OnClickListener,ISupportPageReport {

    private static final String TAG = "LeBackupManageActivity";
    /**
     * Screen states for updateState; mCurrentState starts at -1 so the first updateState call
     * always applies.
     */
    private final int STATE_EMPTY = 1;
    private final int STATE_LOADING = 2;
    private final int STATE_AUTH_ERROR = 3;
    private final int STATE_NETWORK_ERROR = 4;
    private final int STATE_NORMAL = 5;

    /*初始状态 -1，尚未进入任何界面状态*/
    private int mCurrentState = -1;
    /**
     * Built in initUI; deviceInfoLoaded feeds it this device's entry separately from the rest of
     * the list.
     */
    private LeBackupDeviceManageAdapter adapter;
    /**
     * Device chosen for delete or restore, read again by the dialog handlers after the user
     * answers, which can be after the activity is recreated.
     */
    private BackupDeviceInfo itemClickDeviceInfo;
    // 当前语言
    private String language = "zh-CN";
    /**
     * Timestamp taken when a restore is confirmed; LeBackupProgressListener drops callbacks whose
     * own time differs from it.
     */
    private long backupTime;
    private View mListContanerView;
    private View mNetworkErrView;
    private View mLoadingView;
    private View mBlankView;
    private TextView tvTotal;
    /**
     * Compared with FROM_MORE_PAGE to pick the tracking page id; it starts empty, so the
     * "ZsystemSet" ids are used unless it is set to that value.
     */
    private String mSourceFlag = "";
    private String deviceName;
    /**
     * Resolved through viewModel() in onCreate before any observer or initPage call needs it.
     */
    private LeBackupModel viewModel;
    public static final String FLAG = "flag";
    public static final String FROM_MORE_PAGE = "from_more_page";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v5_lebackup_manage);
        // Restores the chosen device saved by onSaveInstanceState, so a dialog answer after
        // rotation still has its target.
        if (savedInstanceState != null) {
            Serializable itemClick = savedInstanceState.getSerializable(
                    "Item_Click");
            if (itemClick != null) {
                itemClickDeviceInfo = (BackupDeviceInfo) itemClick;
            }

        }

        setStatusBarWhite();
        setCenterTitle(R.string.lebackup_manage);

        // Observers are registered before initPage starts the load, so the first list result is
        // not missed.
        viewModel = viewModel();
        viewModel.getLists().observe(this, this::deviceInfoLoaded);
        viewModel.getDeletedDeviceInfo().observe(this, this::deleteDeviceInfo);
        viewModel.getDeviceName().observe(this, this::getDeviceName);
        viewModel.getRestoreProcessLiveData().observe(this, this::onRestoreProgress);
        initUI();
        initPage();
        // language is only read when a dialog text is built after a click, so setting it after
        // initPage is early enough.
        language = LeBackupHelper.getLang();
    }

    /**
     * 保存当前点击的设备信息
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only saved when a device has been chosen; onCreate treats a missing key as no selection.
        if (itemClickDeviceInfo != null)
            outState.putSerializable("Item_Click", itemClickDeviceInfo);
    }

    /**
     * Gets the view model from Koin, scoped to this activity, with no qualifier or parameters.
     */
    protected LeBackupModel viewModel() {
        return KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(LeBackupModel.class), null, null);
    }

    protected void initUI() {
        tvTotal = (TextView) findViewById(R.id.tv_total);
        mListContanerView = findViewById(R.id.list_container);
        // onItemClickListener is an instance field with an initializer, so it is already set when
        // the constructor finishes, before onCreate runs.
        adapter = new LeBackupDeviceManageAdapter(this, onItemClickListener);
        ListView deviceList = (ListView) findViewById(R.id.data_list);
        deviceList.setAdapter(adapter);
        initBlankLayout();
        initNetworkErrLayout();
        initLoadingLayout();
    }

    private void initBlankLayout() {
        mBlankView = findViewById(R.id.empty_view);
        ImageView iv_empty = (ImageView) findViewById(R.id.iv_backup_empty);
        iv_empty.setPadding(0, 0, 0, 0);
        iv_empty.setImageResource(R.drawable.device_backup_empty);
        // The cast assumes the empty-state image sits in a LinearLayout; the icon is resized only
        // when layout params exist.
        LinearLayout.LayoutParams regex = (LinearLayout.LayoutParams) iv_empty.getLayoutParams();
        if (regex != null) {
            regex.width = getResources().getDimensionPixelOffset(R.dimen.v52_empty_icon_size);
            regex.height = getResources().getDimensionPixelOffset(R.dimen.v52_empty_icon_size);
            iv_empty.setLayoutParams(regex);
        }
        TextView tv_emptyview = (TextView) findViewById(R.id.tv_emptyview);
        tv_emptyview.setTextColor(Color.parseColor("#cbe8e5"));
        tv_emptyview.setText(R.string.cloud_no_data);
    }

    private void initLoadingLayout() {
        mLoadingView = findViewById(R.id.app_loading_tab);
    }

    private void initNetworkErrLayout() {
        mNetworkErrView = findViewById(R.id.network_group_error_tab);
        // Both buttons route to onClick: one opens system network settings, the other calls
        // initPage again.
        findViewById(R.id.network_set).setOnClickListener(this);
        findViewById(R.id.network_refresh).setOnClickListener(this);
    }

    /**
     * Answer handler for the dialog shown with tag "DeleteWarning" in onDeleteItemClick; the
     * dialog is dismissed first for either button.
     */
    @DialogEvent(anchor = "DeleteWarning")
    private void onDeleteDialogClick(DialogFragment dialog, int witch) {
        dialog.dismiss();
        if (witch == DialogInterface.BUTTON_POSITIVE) {
            // 删除
            showLoadingDialog(getString(R.string.lebackup_data_start_delete));
            // deleteDevice is set only once a delete request is sent, which lets deleteDeviceInfo
            // ignore results that this screen did not ask for.
            if (itemClickDeviceInfo != null) {
                viewModel.deleteDeviceData(itemClickDeviceInfo.id);
                deleteDevice = true;
            }

            // Tracking uses different page and button ids depending on where the screen was opened
            // from; the same split repeats in the other handlers.
            if (mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE)) {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "deviceManagement",
                        "Confirm",
                        null,
                        "Confirm_Delete",
                        null);
            } else {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "ZsystemSet",
                        "Y_Delete",
                        null,
                        "Confirm_Delete",
                        null);
            }


        }else  if(witch == DialogInterface.BUTTON_NEGATIVE){
            if (mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE)) {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "deviceManagement",
                        "Cancel",
                        null,
                        "Confirm_Delete",
                        null);
            } else {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "ZsystemSet",
                        "No_Detele",
                        null,
                        "Confirm_Delete",
                        null);
            }

        }
    }

    /**
     * Answer handler for the "restore" dialog from onRestoreItemClick; progress and the final
     * result come back through onRestoreProgress.
     */
    @DialogEvent(anchor = "restore")
    private void onRestoreDialogClick(DialogFragment dialog, int witch) {
        dialog.dismiss();
        if (witch == DialogInterface.BUTTON_POSITIVE) {
            // 恢复
            backupTime = System.currentTimeMillis();
            if (mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE)) {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "deviceManagement",
                        "Confirm",
                        null,
                        "Confirm_Recover",
                        null);
            } else {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "ZsystemSet",
                        "Confirm",
                        null,
                        "Confirm_Recover"
                );
            }
            viewModel.requestRestore(itemClickDeviceInfo);
        }else if(witch == DialogInterface.BUTTON_NEGATIVE){
            if (mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE)) {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "deviceManagement",
                        "Cancel",
                        null,
                        "Confirm_Recover",
                        null);
            } else {

                V5TraceEx.INSTANCE.clickEventWindow(
                        "ZsystemSet",
                        "Cancel",
                        null,
                        "Confirm_Recover"
                );
            }
        }
    }

    /**
     * Plain acknowledgement dialogs; they close without further action.
     */
    @DialogEvent(anchor = "deleteDeviceInfo")
    private void onDeletedDeviceInfo(DialogFragment dialog, int witch) {
        dialog.dismiss();
    }

    @DialogEvent(anchor = "restoreDeviceInfo")
    private void onRestoreDeviceInfo(DialogFragment dialog, int witch) {
        dialog.dismiss();
    }

    /**
     * Stores the device before showing the dialog because onDeleteDialogClick reads it from the
     * field.
     */
    protected void onDeleteItemClick(BackupDeviceInfo itemClickDeviceInfo) {
        this.itemClickDeviceInfo = itemClickDeviceInfo;
        showTipDialog(getString(R.string.lebackup_manage_delete_dialog_title), buildDetailInfo(itemClickDeviceInfo),
                getString(R.string.dialog_delete_cancel), getString(R.string.dialog_delete_confirm), "DeleteWarning");

        String page_id = mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE) ? "deviceManagement" : "ZsystemSet";
        V5TraceEx.INSTANCE.contentShowEvent(
                "__WINDOW__",
                page_id,
                "Confirm_Delete",
                null,
                null
        );
    }

    private String getResourceString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Builds four lines: device name, formatted size, backup time and the list of data kinds. If
     * the entry's deviceId equals this phone's id from LSFUtil.getXimei, the name is wrapped in
     * the "current device" string.
     */
    private String buildDetailInfo(BackupDeviceInfo deviceInfo) {
        StringBuilder sb = new StringBuilder();
        String deviceInfo_deviceName = deviceInfo.deviceName;
        if (TextUtils.equals(deviceInfo.deviceId, LSFUtil.getXimei())) {
            deviceInfo_deviceName = getString(R.string.lebackup_manage_currentdevice, deviceInfo.deviceName);
        }
        String toReturn = sb.append(getResourceString(R.string.dialog_lebackup_detail_info_device)).append(deviceInfo_deviceName).append("\n")
                .append(getResourceString(R.string.dialog_lebackup_detail_info_size)).append(StringUtils.formatFileSize(deviceInfo.totalSize)).append("\n")
                .append(getResourceString(R.string.dialog_lebackup_detail_info_date)).append(LeBackupDeviceManageAdapter.getBackupFormatTime(deviceInfo.updateTime)).append("\n")
                .append(getResourceString(R.string.dialog_lebackup_detail_info_item)).append(buideDataNames(deviceInfo.contentInfoList)).toString();
        return toReturn;
    }

    /**
     * Joins the localized titles of the content items. A separator goes before item i only when
     * the previous item's titleMap is non-empty; for titles A, an empty map and C the result is A,
     * the separator, whatever getStringByLanguage returns for the empty map, then C with no
     * separator.
     */
    private String buideDataNames(List<BackupDeviceContentInfo> contentInfoList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < contentInfoList.size(); i++) {
            if (i > 0 && contentInfoList.get(i - 1).titleMap.size() > 0)
                sb.append(getString(R.string.lebackup_manage_data_word_dot));
            sb.append(LeBackupHelper.getStringByLanguage(language, contentInfoList.get(i).titleMap));
        }
        return sb.toString();
    }

    /**
     * Compatible backups get the detail text as the dialog message; incompatible ones get a fixed
     * warning and a different title. The device is stored before the dialog opens because
     * onRestoreDialogClick reads the field.
     */
    protected void onRestoreItemClick(BackupDeviceInfo itemClickDeviceInfo) {
        String btnTitle = isDataCompatible(itemClickDeviceInfo) ? getString(R.string.v52_setting_restore_confirm_content) : getString(R.string.v52_setting_restore_confirm_content_incompatible);
        String title = isDataCompatible(itemClickDeviceInfo) ? buildDetailInfo(itemClickDeviceInfo) : getString(R.string.v52_setting_restore_confirm_msg);
        this.itemClickDeviceInfo = itemClickDeviceInfo;
        showTipDialog(btnTitle, title, getString(R.string.v52_setting_backup_confirm_cancel),
                getString(R.string.v52_setting_restore_confirm_ok), "restore");
        String page_id = mSourceFlag.equals(LeBackupManageActivity.FROM_MORE_PAGE) ? "deviceManagement" : "ZsystemSet";
        V5TraceEx.INSTANCE.contentShowEvent(
                "__WINDOW__",
                page_id,
                "Confirm_Recover",
                null,
                null
        );
    }

    /**
     * Handles the restore stream from the view model. A progress value of 0 or less opens the
     * progress dialog, and larger values update it if it is the current dialog. A Success result
     * shows the outcome dialog.
     */
    private void onRestoreProgress(Result<Bundle> result) {
        if ((result instanceof Result.Progress)) {
            int val = ((Result.Progress) result).getProgress();
            if (val <= 0) {
                String startRestoreMessage = getString(R.string.lebackup_start_restore);
                showDialog(new ProgressBarDialogFragment(), null, startRestoreMessage, null, null, "ProgressDialog");
            } else {
                if (findDialog() != null && findDialog() instanceof ProgressBarDialogFragment) {
                    ProgressBarDialogFragment dialog = (ProgressBarDialogFragment) findDialog();
                    dialog.setProgress(val);
                }
            }
        } else if ((result instanceof Result.Success)) {
            boolean success = false;
            try {
                Bundle data = ((Result.Success<Bundle>) result).getData();
                // A null bundle counts as success; otherwise the "result" int must be 0, and any
                // other value means failure, with "errorMsg" as the reason.
                success = data == null || data.getInt("result") == 0;
                String successMessage = success ? getString(R.string.lebackup_restore_done) : data.getString("errorMsg");
                if (TextUtils.isEmpty(successMessage)) {
                    successMessage = getString(R.string.lebackup_restore_failed);
                } else {
                    successMessage = getString(R.string.lebackup_restore_failed_reason, successMessage);
                }
                String btnStr = RUtil.getString(R.string.exit_dialog_confirm);
                showTipDialog(success ? getString(R.string.lebackup_restore_done) : getString(R.string.lebackup_restore_failed),
                        success ? null : successMessage,
                        btnStr,
                        null, "restoreDeviceInfo");
            } finally {
                LiveDataKt.clear(viewModel.getRestoreProcessLiveData(), this);
                viewModel.getRestoreProcessLiveData().observe(this, this::onRestoreProgress);
            }
        }
    }

    /**
     * Operator precedence groups this as (name and model both differ from the two fixed strings)
     * or (this device's name from the view model equals the fixed name) or (Build.MODEL equals the
     * fixed model). So an entry matching either fixed string is compatible only when run on the
     * matching device.
     */
    private boolean isDataCompatible(BackupDeviceInfo itemClick) {
        return !"Lenovo Z5 Pro".equals(itemClick.deviceName) && !"Lenovo L78031".equals(itemClick.deviceModel)
                || "Lenovo Z5 Pro".equals(deviceName) || "Lenovo L78031".equals(android.os.Build.MODEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        XUIUtil.setNavbarColor(this);
    }

    /**
     * Ids not handled here, including anything the base class adds, fall through to super.onClick.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.network_set://网络设置
                NetworksUtil.opentNetworkSettingActivity(this);
                break;
            case R.id.network_refresh://重新加载
                initPage();
                break;
            case R.id.left_iv:
                onBackPressed();
                break;
            default:
                super.onClick(view);
        }
    }

    /**
     * 1.页面初始化
     * 2.点击刷新
     */
    private void initPage() {
        // Prevents a second loadData while one is in progress; the state leaves LOADING only when
        // deviceInfoLoaded reports a result.
        if (mCurrentState == STATE_LOADING)
            return;

        updateState(STATE_LOADING);

        viewModel.loadData();
    }

    /**
     * Caches the name delivered by the view model for isDataCompatible.
     */
    private void getDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stays false until a delete is confirmed, so a delete result delivered before that shows no
     * dialog.
     */
    private boolean deleteDevice = false;

    private void deleteDeviceInfo(Boolean result) {
        if (deleteDevice) {
            String btnStr = RUtil.getString(R.string.exit_dialog_confirm);
            String deleteMessage = "";
            // On success the list is reloaded with initPage before the result dialog, so the
            // deleted device disappears.
            if (result) {
                initPage();
                deleteMessage = getString(R.string.lebackup_data_delete_done);
            } else {
                deleteMessage = getString(R.string.lebackup_data_delete_failed);
            }

            showTipDialog(deleteMessage,
                    null,
                    btnStr,
                    null, "deleteDeviceInfo");
        }

    }

    /**
     * A null list means the load failed and shows the network-error view; an empty list shows the
     * empty view; otherwise the total size is computed and the list is shown.
     */
    private void deviceInfoLoaded(List<BackupDeviceInfo> lists) {
        Log.e("devicetest", "deviceInfoLoaded");
        if (lists == null) {
            updateState(STATE_NETWORK_ERROR);
        } else if (lists.size() == 0) {
            updateState(STATE_EMPTY);
        } else {
            updateState(STATE_NORMAL);
            BackupDeviceInfo itemClick = null;
            String currentDevice = LSFUtil.getXimei();
            long totalSize = 0;
            int currentPos = -1;
            // Sums every entry's size; if several entries share this device's id, the last one
            // becomes currentPos.
            for (int i = 0; i < lists.size(); i++) {
                if (TextUtils.equals(lists.get(i).deviceId, currentDevice)) {
                    currentPos = i;
                }
                totalSize += lists.get(i).totalSize;
            }
            // The current device is taken out of the list and passed to the adapter on its own.
            // Its size was already added to totalSize above, so the total still counts it. The
            // removal works on a copy, so the list the LiveData delivered stays whole for the next
            // delivery.
            if (!TextUtils.isEmpty(currentDevice) && currentPos != -1) {
                lists = new ArrayList<>(lists);
                itemClick = lists.remove(currentPos);
            }
            String totalString = getString(R.string.lebackup_manage_totalsize);
            totalString += StringUtils.formatFileSize(totalSize);
            Spannable regex = new SpannableString(totalString);
            // Colors only the size text at the end. If the label were 7 characters and the size
            // "1.5 GB" (6 characters), the span would cover 7 to 13.
            regex.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.new_style_color)), totalString.length() - StringUtils.formatFileSize(totalSize).length(), totalString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTotal.setText(regex);
            // itemClick stays null when this device has no entry, and then every device is in
            // lists.
            adapter.setData(itemClick, lists);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Setting the same state twice does nothing. Otherwise all four views are hidden first, then
     * one is shown; STATE_AUTH_ERROR or an unknown value leaves all of them hidden.
     */
    private void updateState(int state) {
        if (mCurrentState == state) {
            return;
        }
        this.mCurrentState = state;
        mNetworkErrView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.GONE);
        mBlankView.setVisibility(View.GONE);
        mListContanerView.setVisibility(View.GONE);
        switch (state) {
            case STATE_AUTH_ERROR:
                break;
            case STATE_NETWORK_ERROR:
                mNetworkErrView.setVisibility(View.VISIBLE);
                break;
            case STATE_EMPTY:
                mBlankView.setVisibility(View.VISIBLE);
                break;
            case STATE_LOADING:
                mLoadingView.setVisibility(View.VISIBLE);
                break;
            case STATE_NORMAL:
                mListContanerView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Forwards row buttons to the same handlers and logs the click; the tracking page id is always
     * "deviceManagement" here.
     */
    private LeBackupDeviceManageAdapter.OnItemClickListener onItemClickListener = new LeBackupDeviceManageAdapter.OnItemClickListener() {

        @Override
        public void onDeleteClick(BackupDeviceInfo info) {
            onDeleteItemClick(info);
            V5TraceEx.INSTANCE.clickEventPage(
                    "deviceManagement",
                    "Delete",
                    null,
                    null,
                    null
            );
        }

        @Override
        public void onRestoreClick(BackupDeviceInfo info) {
            onRestoreItemClick(info);

            V5TraceEx.INSTANCE.clickEventPage(
                    "deviceManagement",
                    "Recover",
                    null,
                    null,
                    null
            );
        }

    };

    /**
     * Returns false for the base class's right-side checkbox hook.
     */
    @Override
    protected boolean onRightCheckChange(boolean isCheck) {
        return false;
    }

    /**
     * 进度监听
     */
    private class LeBackupProgressListener implements ProgressListener {
        /**
         * Held for the outer activity; the callbacks below use the outer class's members directly.
         */
        private Context mContext;
        private boolean userCancel = false;
        /**
         * Timestamp the listener was created with; each callback compares it with backupTime to
         * drop results from a restore that is no longer the latest.
         */
        private long time;

        private LeBackupProgressListener(long time) {
            this.mContext = LeBackupManageActivity.this;
            this.time = time;
        }

        @Override
        public void onStart(Bundle bundle) {
            // Callbacks may arrive off the main thread, so dialog work is posted to the UI thread.
            LeBackupManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time != backupTime) {
                        return;
                    }
                    // Skips opening a dialog on an activity that is closing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    String startRestoreMessage = getString(R.string.lebackup_start_restore);
                    showDialog(new ProgressBarDialogFragment(), null, startRestoreMessage, null, null, "ProgressDialog");
                }
            });
        }

        @Override
        public void onProgress(final long current, long total, Bundle bundle) {
            LeBackupManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time != backupTime) {
                        return;
                    }
                    if (findDialog() != null && findDialog() instanceof ProgressBarDialogFragment) {
                        ProgressBarDialogFragment dialog = (ProgressBarDialogFragment) findDialog();
                        dialog.setProgress((int) current);
                    }
                }
            });

        }

        @Override
        public void onFinish(final Bundle result) {
            LeBackupManageActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time != backupTime) {
                        return;
                    }
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    dismissDialog();
                    boolean success = result.getInt("result") == 0;
                    String successMessage = success ? getString(R.string.lebackup_restore_done) : result.getString("errorMsg");
                    if (TextUtils.isEmpty(successMessage)) {
                        successMessage = getString(R.string.lebackup_restore_failed);
                    } else {
                        successMessage = getString(R.string.lebackup_restore_failed_reason, successMessage);
                    }
                    String btnStr = RUtil.getString(R.string.exit_dialog_confirm);
                    showTipDialog(success ? getString(R.string.lebackup_restore_done) : getString(R.string.lebackup_restore_failed), success ? null : successMessage,
                            btnStr,
                            null, "restoreDeviceInfo");
                }
            });


        }

        /**
         * Sub-progress is ignored; only overall progress moves the dialog.
         */
        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

    }


    /**
     * Page name for page reporting through ISupportPageReport.
     */
    @Override
    public String pageNameReport() {
        return "deviceManagement";
    }
}
