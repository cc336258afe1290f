/*
 * Starts one-tap backups of contacts, SMS and call logs from the main page and reports their
 * progress back to the UI. Each public entry point first asks PermissionM for the permissions its
 * data type needs. Only when they are granted does the matching private start method run. That
 * method checks for a task already running, hides the sync task window, records a click event and
 * hands the job to TaskHoldersManager; contacts go through ExecuteProxy first. Progress returns
 * through a ProgressListener, and both listener classes here only ever raise
 * BackupItemInfo.status: to 1 on progress and to 2 on finish.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ExecuteProxy;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class MainBackupHelper {

    /**
     * Returns the LiveData at once, empty. It gets a value only when the backup reports progress
     * or finishes, so if permission is denied nothing is ever posted. Each call makes a new
     * MutableLiveData, so two calls give two independent streams.
     */
    public static LiveData<BackupInfoData.BackupItemInfo> backupContact(Activity context) {
        MutableLiveData<BackupInfoData.BackupItemInfo> liveData = new MutableLiveData<>();
        backupContact(context, new LiveDataBackupProgressListener(liveData));
        return liveData;
    }

    /**
     * Requests read and write contact permission together. startBackupContact runs only from
     * onGranted, with the caller's listener. A denial starts no backup and sends the listener no
     * callback.
     */
    public static void backupContact(final Context context, final ProgressListener backupProgressListener) {
        PermissionM.checkGranted_OrRequest(
                context,
                new PermissionM.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        startBackupContact(context, backupProgressListener);
                    }

                    @Override
                    public void onDenied() {

                    }
                },
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}
        );
    }

    /**
     * 短信
     */
    public static LiveData<BackupInfoData.BackupItemInfo> backupSms(Activity context) {
        MutableLiveData<BackupInfoData.BackupItemInfo> liveData = new MutableLiveData<>();
        // Same wrapping as backupContact: the listener posts into this LiveData, and observers
        // receive the values on the main thread.
        backupSms(context, new LiveDataBackupProgressListener(liveData));
        return liveData;
    }

    /**
     * Asks only for READ_SMS before startBackupSms runs. On denial nothing starts and the listener
     * gets no callback.
     */
    public static void backupSms(final Context context, final ProgressListener progressListener) {
        PermissionM.checkGranted_OrRequest(
                context,
                new PermissionM.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        startBackupSms(context, progressListener);
                    }

                    @Override
                    public void onDenied() {

                    }
                },
                new String[]{Manifest.permission.READ_SMS}
        );
    }

    /**
     * 通话记录
     */
    public static LiveData<BackupInfoData.BackupItemInfo> backupCalllog(Activity context) {
        MutableLiveData<BackupInfoData.BackupItemInfo> liveData = new MutableLiveData<>();
        backupCalllog(context, new LiveDataBackupProgressListener(liveData));
        return liveData;
    }


    /**
     * Asks only for READ_CALL_LOG, then passes the caller's listener on to startBackupCalllog.
     */
    public static void backupCalllog(final Context context, final ProgressListener progressListener) {
        PermissionM.checkGranted_OrRequest(
                context,
                new PermissionM.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        startBackupCalllog(context, progressListener);
                    }

                    @Override
                    public void onDenied() {

                    }
                },
                new String[]{Manifest.permission.READ_CALL_LOG}
        );
    }


    /**
     * Runs only after permission is granted, and its steps run in a fixed order. A running manual
     * or auto-merge contact task stops the request first, tracked with value 15. Then the task
     * type setting is saved. Then a running snapshot stops the request with a toast and no
     * tracking event. Only when all checks pass is the window hidden, value 0 tracked and the sync
     * queued through ExecuteProxy.
     */
    private static void startBackupContact(final Context context, final ProgressListener backupProgressListener) {
        //检查是否有智能备份
        if (checkExistsAutoTask(context)) {
            LcpConfigHub.init().getTrackService().trackClickEvent("V5_CONTACT_BACKUP_MAINPAGE_CLICK", 15);
            return;
        }
        // Saved before the snapshot check, so the value 1 is stored even when the snapshot toast
        // then ends the request.
        SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1);

        if (ContactSyncTask.isDoingSnapshot()) {
            ToastUtil.showMessage(context, R.string.backup_contact_too_fast_tip);
            return;
        }

        SyncTaskWindow.setSyncTaskWindowVisible(context, false);

        LcpConfigHub.init().getTrackService().trackClickEvent(
                "V5_CONTACT_BACKUP_MAINPAGE_CLICK", 0);
        // asyncExecuteTask takes two callbacks. The first clears task 11 and then starts it, so
        // the new sync does not begin on whatever state that id still held. The second receives an
        // Integer code and turns it into user feedback.
        ExecuteProxy.INSTANCE.asyncExecuteTask(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                //点击后修复清除状态
                TaskHoldersManager.clearTask(11);
                //过了检测直接发起一键保存
                TaskHoldersManager.startSync(11, backupProgressListener, TrackResolverUtil.buildResolver("V5_CONTACT_BACKUP_MAINPAGE_FINISH"),
                        new EventProperty("Mainpage", 1));
                return null;
            }
        }, new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer errorTypeEnum) {
                // A null code gets the same network error toast as codes 1 and 2. Without this
                // check, switching on a null Integer would unbox it and throw a
                // NullPointerException.
                if (errorTypeEnum == null) {
                    ToastUtil.showMessage(context, R.string.v53_network_error_when_sync);
                    return null;
                }
                // Code 3 shows nothing, code 4 opens the space-full tip, and any other code is
                // ignored.
                switch (errorTypeEnum) {
                    case 1:
                    case 2:
                        ToastUtil.showMessage(context, R.string.v53_network_error_when_sync);
                        break;
                    case 3:
                        break;
                    case 4:
                        ExecuteProxy.INSTANCE.showSpaceFullTip(context);
                        break;
                    default:
                        break;
                }
                return null;
            }
        });
    }

    /**
     * Unlike the contact path, SMS only checks whether task 1 is already running, and it clears no
     * task before starting. A second tap while the backup runs therefore shows the running message
     * and tracks value 15.
     */
    private static void startBackupSms(final Context context, final ProgressListener progressListener) {
        if (TaskHoldersManager.isTaskRunning(1)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, 1);
            LcpConfigHub.init().getTrackService().trackClickEvent(
                    "V5_SMS_BACKUP_MAINPAGE_CONTACT_CLICK", 15);
            return;
        }
        SyncTaskWindow.setSyncTaskWindowVisible(context, false);
        LcpConfigHub.init().getTrackService().trackClickEvent(
                "V5_SMS_BACKUP_MAINPAGE_CONTACT_CLICK", 0);
        // Uses the overload that takes an extra 1 and a null argument. The id 1 is the same one
        // checked above, so the running check guards this very task.
        TaskHoldersManager.startBackup(1, progressListener, 1, null,
                TrackResolverUtil.buildResolver("V5_SMS_BACKUP_MAINPAGE_CONTACT_FINISH"),
                new EventProperty("Mainpage"));
    }

    /**
     * Follows startBackupSms but uses task id 2. It also clears task 2 after the running check and
     * before startBackup.
     */
    private static void startBackupCalllog(final Context context, final ProgressListener progressListener) {
        if (TaskHoldersManager.isTaskRunning(2)) {
            ToastUtil.showMessage(context, R.string.onekey_running_msg, 1);
            LcpConfigHub.init().getTrackService().trackClickEvent(
                    "V5_CALLLOG_BACKUP_MAINPAGE_CLICK", 15);
            return;
        }
        SyncTaskWindow.setSyncTaskWindowVisible(context, false);
        TaskHoldersManager.clearTask(2);
        LcpConfigHub.init().getTrackService().trackClickEvent(
                "V5_CALLLOG_BACKUP_MAINPAGE_CLICK", 0);
        TaskHoldersManager.startBackup(2, progressListener,
                TrackResolverUtil.buildResolver("V5_CALLLOG_BACKUP_MAINPAGE_FINISH"),
                new EventProperty("Mainpage"));
    }

    //检测是否有在自动备份
    private static boolean checkExistsAutoTask(Context context) {
        // Returns true, after showing its own toast, when contact task 11 or auto-merge task 13 is
        // running. Task 11 is checked first, so when both are running only its toast is shown.
        boolean manualBackup = TaskHoldersManager.isTaskRunning(11);
                if (manualBackup) {
                    ToastUtil.showMessage(context, context.getString(R.string.head_contact) + context.getString(R.string.onekey_running_msg));
                    return true;
                }
                if (isAutoMergeRunning(context)) {
                    return true;
                }
        return false;
    }

    /**
     * Queries task 13 with the two-argument isTaskRunning overload and shows the auto-merge toast
     * only when that returns true. The caller shows no toast of its own for this case.
     */
    private static boolean isAutoMergeRunning(Context context) {
        boolean isAutoMerge = TaskHoldersManager.isTaskRunning(13, true);
                if (isAutoMerge) {
                    ToastUtil.showMessage(context, R.string.contact_auto_merge_running);
                }
                return isAutoMerge;
    }

    /**
     * Turns ProgressListener callbacks into LiveData posts. It posts the same BackupItemInfo
     * instance every time, so observers hold one shared object that changes, not separate
     * snapshots. Example, starting from a status below 1: progress, progress, finish causes two
     * posts, first with status 1, then with status 2 and backupFinished true.
     */
    public static final class LiveDataBackupProgressListener implements ProgressListener {

        private MutableLiveData<BackupInfoData.BackupItemInfo> liveData;
        /**
         * Created here rather than passed in, so each listener tracks only its own backup run.
         */
        private BackupInfoData.BackupItemInfo backupItemInfo = new BackupInfoData.BackupItemInfo();

        public LiveDataBackupProgressListener(MutableLiveData<BackupInfoData.BackupItemInfo> liveData) {

            this.liveData = liveData;
        }

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            // Only the first progress callback posts. Later ones find the status already at 1 or
            // higher, so they post nothing, and observers are not notified once per item.
            if (backupItemInfo.status < 1) {
                backupItemInfo.status = 1;
                if (liveData != null)
                    liveData.postValue(backupItemInfo);
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle bundle) {

            // A missing CONTACT_CLOUD_IGNORED key reads as 0, and 0 shows no toast. The TheApp
            // null check keeps the toast from needing an application instance that is not there.
            if (bundle != null && TheApp.getApp()!= null) {
                int ignored = bundle.getInt("CONTACT_CLOUD_IGNORED", 0);
                if (ignored > 0) {
                    ToastUtil.showMessage(TheApp.getApp(), TheApp.getResources().getString(R.string.v53_local_cover_cloud_warning_ignored, ignored));
                }
            }
            // The status is raised to 2 but never lowered. backupFinished is set and posted
            // whatever the earlier status was, so every finish call produces a post.
            if (backupItemInfo.status < 2) {
                backupItemInfo.status = 2;
            }
            //备份完成
            backupItemInfo.backupFinished = true;
            // postValue coalesces values that arrive before the main thread runs, so a quick
            // backup may deliver only this finished state and never status 1.
            if (liveData != null)
                liveData.postValue(backupItemInfo);
        }
    }

    /**
     * For callers that own the BackupItemInfo. Instead of posting LiveData, it changes that object
     * on the UI thread and calls onBackupChanged.
     */
    public static  final class BackupProgressListener implements ProgressListener {

        public BackupProgressListener(BackupChangeListener backupChangeListener, BackupInfoData.BackupItemInfo backupItemInfo) {
            this.backupChangeListener = backupChangeListener;
            this.backupItemInfo = backupItemInfo;

        }

        private BackupChangeListener backupChangeListener;

        private BackupInfoData.BackupItemInfo backupItemInfo;

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onProgress(final long current, final long total, final Bundle bundle) {
            // Both the status check and the callback run inside the Runnable, so the shared
            // BackupItemInfo is only touched on the UI thread. onBackupChanged fires once, on the
            // first progress event that finds the status below 1.
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (backupItemInfo.status < 1) {
                        backupItemInfo.status = 1;
                        backupChangeListener.onBackupChanged();
                    }
                }
            });
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onFinish(final Bundle bundle) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bundle != null && TheApp.getApp()!= null) {
                        int ignored = bundle.getInt("CONTACT_CLOUD_IGNORED", 0);
                        if (ignored > 0) {
                            ToastUtil.showMessage(TheApp.getApp(), TheApp.getResources().getString(R.string.v53_local_cover_cloud_warning_ignored, ignored));
                        }
                    }
                    //备份完成
                    backupItemInfo.backupFinished = true;
                    if (backupItemInfo.status < 2) {
                        backupItemInfo.status = 2;
                        backupChangeListener.onBackupChanged();
                    }
                }
            });
        }

    }

    /**
     * Carries no data, so whoever implements it must read status and backupFinished from the
     * BackupItemInfo it shares with BackupProgressListener.
     */
    public interface BackupChangeListener {
        void onBackupChanged();
    }

}
