/*
 * Runs a one-step backup or restore of several modules (contact, sms, mms, calllog, app, photo)
 * inside a sliding drawer that holds a selection/progress view and a finished view. onStartBackup
 * or onStartRestore sets the mode and opens the drawer, and the drawer's button either starts a
 * task through TaskHoldersManager or cancels the running one. progressListener receives per-module
 * progress and completion bundles, moves them onto the UI thread, and hands completions to
 * onFinishSingleTask and onFinishAllTask, which fill the finished view. resumeTaskStatus rebuilds
 * the screen from a saved OnekeyTaskStatus by replaying its bundles through those same paths.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.RegainAppActivityV4;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.BaseBoxActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.OneKeyCloudSlidingDrawer;
import com.lenovo.leos.cloud.sync.common.view.OnekeyToCloudFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyToCloudProgressView;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactTaskHolder;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyTaskStatus;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnekeyMainActivity extends BaseBoxActivity {

    /**
     * Current mode: true for backup, false for restore. The click handlers and the task start and
     * finish paths read it, and it is kept in step with taskType.
     */
    private boolean isBackup;
    /**
     * Mode code: 1 for backup, 2 for restore. showDrawer takes its title and button text from this
     * field rather than from isBackup, so both fields must be set together.
     */
    private int taskType;

    private OnekeyToCloudProgressView progressView;
    private OnekeyToCloudFinishedView finishedView;

    /**
     * Holds both content views. Its isShow state decides whether the back key and the top-bar left
     * button close the drawer or leave the activity.
     */
    private OneKeyCloudSlidingDrawer drawer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initDrawer must run before initOnekeyButton because the row listener is attached to
        // progressView, and only initDrawer assigns that field.
        super.onCreate(savedInstanceState);
        initDrawer();
        initOnekeyButton();
    }

    @Override
    protected void initMainTopbar() {
        super.initMainTopbar();

        mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While the drawer is sliding or closed, the left button leaves the activity. A
                // fully shown drawer is instead closed back to the main pager after the current
                // task record is cleared.
                if (drawer.isMoving() || !drawer.isShow()) {
                    finish();
                } else {
                    TaskHoldersManager.clearCurrentTask();
                    showMainPager();
                    ReaperUtil.trackPage("onekeyMain");
                    progressView.visibleAllRow();
                }
            }
        }, R.string.top_bar_left_button);

    }

    @Override
    protected void resumeTaskStatus() {
        // Only a status of type OnekeyTaskStatus is restored; any other status leaves the screen
        // unchanged.
        com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getCurrent().getCurrentStatus();
        if (taskStatus instanceof OnekeyTaskStatus) {
            OnekeyTaskStatus onekeyTaskStatus = (OnekeyTaskStatus) taskStatus;
            // Mode is restored from the saved task: type 1 is backup, any other value is restore.
            // taskType follows the restored mode.
            isBackup = onekeyTaskStatus.taskType == 1;
            taskType = isBackup ? 1 : 2;
            // Status 1 rebuilds a running task. The drawer and running layout are shown, every row
            // is hidden and then only the saved modules are shown again, and each saved percentage
            // is replayed through progressListener. The listener is registered last, so later
            // updates land on the rebuilt rows.
            if (onekeyTaskStatus.taskStatus == 1) {
                showDrawer();
                refreshUIOnStartTask();
                progressView.invisibleAll();
                for (Bundle oneBundle : onekeyTaskStatus.taskIdentifiersProgress.values()) {
                    refreshProgressViewSelection(oneBundle.getString("moduleKey"));
                    // The saved percentage is wrapped in a one-element array because onProgress
                    // reads only progressFactor[0]. A saved value of 999 would be routed to
                    // onFinishSingleTask.
                    progressListener.onProgress(0, new int[]{oneBundle.getInt("taskProgress")}, oneBundle);
                }
                TaskHoldersManager.getCurrent().registerListener(progressListener);
            } else if (onekeyTaskStatus.taskStatus == 2) {
                progressView.invisibleAll();
                for (Bundle oneBundle : onekeyTaskStatus.taskIdentifiersProgress.values()) {
                    refreshProgressViewSelection(oneBundle.getString("moduleKey"));
                    onFinishSingleTask(oneBundle.getString("moduleKey"), oneBundle);
                }
                progressListener.onFinish(onekeyTaskStatus.bundle);
            }
        }
    }

    /**
     * Maps a module key to the progress row that should be shown again. Keys outside the six known
     * ones change nothing.
     */
    private void refreshProgressViewSelection(String identifier) {
        if (identifier.equals("contact")) {
            progressView.visibleContactProgress();
        } else if (identifier.equals("sms")) {
            progressView.visibleSMSProgress();
        } else if (identifier.equals("mms")) {
            progressView.visibleColorSmsProgress();
        } else if (identifier.equals("calllog")) {
            progressView.visibleDialProgress();
        } else if (identifier.equals("app")) {
            progressView.visibleAppProgress();
        } else if (identifier.equals("photo")) {
            progressView.visiblePhotoProgress();
        }
    }


    /**
     * Builds the sliding drawer from two layout ids and takes out its two content views, cast to
     * the progress and finished view types. It then wires the start/cancel button, the finish
     * button and the install button to the listeners declared below.
     */
    private void initDrawer() {

        drawer = new OneKeyCloudSlidingDrawer(this, R.id.onekey_cloud_drawer, R.id
                .one_key_cloud_drawer);

        finishedView = (OnekeyToCloudFinishedView) drawer.getContentAfterView();

        progressView = (OnekeyToCloudProgressView) drawer.getContentProgressView();

        progressView.setOnCancelListener(progressButtonListener);

        finishedView.setFinishButtonListener(finishedListener);

        finishedView.setInstallButtonListener(installAppListener);
    }

    private void initOnekeyButton() {
        // A row click toggles that row's checkbox and copies the new state into
        // progressView.selection. The slots are 0 contact, 1 sms, 2 mms, 3 calllog, 4 app and 5
        // photo, and startOnekeyTask reads the same slots. Clicks on the app and photo checkboxes
        // themselves change no slot and only show notices. progressView.setChecked runs after
        // every click.
        progressView.setCheckBoxListener(isBackup, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.contact_progress_layout:
                        progressView.contactCheckBox.setChecked(!progressView.contactCheckBox
                                .isChecked());
                        progressView.selection[0] = progressView.contactCheckBox.isChecked();
                        break;
                    case R.id.sms_progress_layout:
                        progressView.smsCheckBox.setChecked(!progressView.smsCheckBox.isChecked());
                        progressView.selection[1] = progressView.smsCheckBox.isChecked();
                        break;
                    case R.id.dial_progress_layout:
                        progressView.dialCheckBox.setChecked(!progressView.dialCheckBox.isChecked());
                        progressView.selection[3] = progressView.dialCheckBox.isChecked();
                        break;
                    case R.id.app_progress_layout:
                        progressView.appCheckBox.setChecked(!progressView.appCheckBox.isChecked());
                        progressView.selection[4] = progressView.appCheckBox.isChecked();
                        // In restore mode, ticking the app row while its progress bar is hidden
                        // shows the cloud app notice.
                        if (!isBackup && (!progressView.getAppProgressBarVisibility()) && progressView.appCheckBox
                                .isChecked()) {
                            Toast.makeText(getApplicationContext(), R.string.cloud_app_notify, Toast
                                    .LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.photo_progress_layout:
                        progressView.photoCheckBox.setChecked(!progressView.photoCheckBox
                                .isChecked());
                        progressView.selection[5] = progressView.photoCheckBox.isChecked();
                        // PHOTO_LOCAL is a count stored as a string, and a missing value is
                        // treated as "0". Example: in backup mode with "25" the notice shows; with
                        // "10" or null it does not.
                        String count = StatisticsInfoDataSource.getInstance
                                (getApplicationContext()).getStatisticsData().get("PHOTO_LOCAL");
                        // The local-count notice applies only in backup mode with the photo
                        // progress bar hidden. The following else branch also requires the bar to
                        // be hidden, so in practice it fires only in restore mode.
                        if (isBackup && (!progressView.getPhotoProgressBarVisibility())) {
                            if (progressView.photoCheckBox.isChecked()) {
                                if (count == null) {
                                    count = "0";
                                }
                                if (Integer.valueOf(count) > 10) {
                                    Toast.makeText(getApplicationContext(), R.string
                                            .local_photo_notify, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (progressView.photoCheckBox.isChecked() && (!progressView
                                .getPhotoProgressBarVisibility())) {
                            Toast.makeText(getApplicationContext(), R.string.cloud_photo_notify,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.photo_check:
                        // Shows the same notices as the photo row, but based only on the
                        // checkbox's current state, with no progress-bar check.
                        String str = StatisticsInfoDataSource.getInstance(getApplicationContext())
                                .getStatisticsData().get("PHOTO_LOCAL");
                        if (isBackup) {
                            if (progressView.photoCheckBox.isChecked()) {
                                if (str == null) {
                                    str = "0";
                                }
                                if (Integer.valueOf(str) > 10) {
                                    Toast.makeText(getApplicationContext(), R.string
                                            .local_photo_notify, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (progressView.photoCheckBox.isChecked()) {
                            Toast.makeText(getApplicationContext(), R.string.cloud_photo_notify,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.app_check:
                        if (!isBackup && progressView.appCheckBox.isChecked()) {
                            Toast.makeText(getApplicationContext(), R.string.cloud_app_notify,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.color_sms_progress_layout:
                        progressView.colorSmsCheckBox.setChecked(!progressView.colorSmsCheckBox
                                .isChecked());
                        progressView.selection[2] = progressView.colorSmsCheckBox.isChecked();
                        break;
                    default:
                        break;
                }
                progressView.setChecked();
            }


        });
    }

    /**
     * Returns to the selection state. It clears progress, hides the progress bars, marks no task
     * in progress, shows every row and closes the drawer. showDrawer sets the mode-specific title
     * and button label the next time the drawer opens.
     */
    private void showMainPager() {
        ReaperUtil.trackPage("onekeyMain");
        progressView.isProgress = false;
        mainTopBar.setTitle(R.string.contact_sys_title);
        mainTopBar.visibilityLeftButton();
        progressView.clearProgress();
        progressView.setProgressVisibility(false, isBackup);
        progressView.isProgress = false;
        progressView.setButtonText(R.string.backup_all);
        progressView.visibleAllRow();
        progressView.setSpacing(false);
        progressView.setButtonText(R.string.backup_all);
        drawer.close();
    }


    /**
     * Does nothing with the statistics map it receives.
     */
    @Override
    protected void onRefreshCloudData(Map<String, String> statisticsData) {
    }


    /**
     * WIFI提醒的dialog
     */
    private void showWIFIDialog() {
        WifiDialog wifiDialog = new WifiDialog(this);
        wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
        wifiDialog.setMessage(R.string.photo_app_dialog_wifi_model);
        wifiDialog.setOnGoingListener(onBackupListener);
        wifiDialog.show();
    }

    /**
     * Runs when the user chooses to continue from the Wi-Fi dialog. It starts the task without the
     * tracking call that the direct start path makes.
     */
    private WifiDialog.OnGoingListener onBackupListener = new WifiDialog.OnGoingListener() {

        @Override
        public void onGoing() {
            startTask();
        }
    };

    /**
     * One button serves two roles, chosen by progressView.isProgress: while a task runs it
     * cancels, and otherwise it checks the selection and starts a task.
     */
    private View.OnClickListener progressButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (progressView.isProgress) {
                progressView.isProgress = false;
                if (isBackup) {
                    ReaperUtil.trackUserAction("onekeyBackupCancel", "onekeyBackupSelect");
                    progressView.setButtonText(R.string.backup_all);
                } else {
                    ReaperUtil.trackUserAction("onekeyRestoreCancel", "onekeyRestoreSelect");
                    progressView.setButtonText(R.string.restore_all);
                }
                mainTopBar.visibilityLeftButton();
                showMainPager();
                // The loading dialog shown here is hidden in onFinishAllTask when a finish bundle
                // arrives flagged task_iscanceled.
                showLoadingDialog(R.string.cancel_dialog_text);
                onCancelOnekeyTask();
            } else {
                // If checkSelect returns false, a tip is shown instead of starting. With a network
                // connection, backup asks about Wi-Fi only when slot 4 (app) is ticked and the
                // connection is not Wi-Fi, while restore asks when slot 3 or slot 4 is ticked.
                // Example: a restore with calllog ticked on mobile data shows the dialog, and
                // startTask then runs only from its continue callback.
                if (progressView.checkSelect()) {
                    if (!Utility.isNetworkConnected(OnekeyMainActivity.this)) {
                        Utility.getNetDialog(OnekeyMainActivity.this).show();
                    } else {
                        if (isBackup) {
                            if (progressView.selection[4] && (!Networks.isWIFI(OnekeyMainActivity.this))) {
                                showWIFIDialog();
                            } else {
                                startTask();
                                ReaperUtil.trackUserAction("onekeyBackupStart", "onekeyBackupSelect");
                            }
                        } else {
                            if ((progressView.selection[3] || progressView.selection[4]) && (!Networks.isWIFI(OnekeyMainActivity.this))) {
                                showWIFIDialog();
                            } else {
                                ReaperUtil.trackUserAction("onekeyRestoreStart", "onekeyRestoreSelect");
                                startTask();
                            }
                        }

                    }


                } else {
                    Toast.makeText(OnekeyMainActivity.this, R.string.muti_choose_tip, Toast
                            .LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * After the results are viewed, returns to the selection state and drops the current task
     * record.
     */
    private View.OnClickListener finishedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showMainPager();
            TaskHoldersManager.clearCurrentTask();
        }
    };

    private View.OnClickListener installAppListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the app restore screen at its not-installed list, hides the install button,
            // and resets this screen the same way the finish button does.
            Intent intent = new Intent(OnekeyMainActivity.this, RegainAppActivityV4.class);
            intent.putExtra("FRAGMENT", "INTO_NOT_INSTALL_FRAGMENT");
            startActivity(intent);
            finishedView.setInstallButtonVisibility(false);

            showMainPager();
            TaskHoldersManager.clearCurrentTask();
        }
    };


    /**
     * Passed to startBackupTask or startRestoreTask and registered again by resumeTaskStatus, so
     * live updates and replayed bundles follow the same code.
     */
    private ProgressListener progressListener = new ProgressListener() {
        public void onProgress(int status, final int[] progressFactor, final Bundle bundle) {
            // The canceled flag is checked here and again inside the posted Runnable, so a queued
            // update is dropped if the bundle is flagged by the time it runs.
            if (!bundle.getBoolean("task_iscanceled", false)) {
                final String identifier = bundle.getString("moduleKey");
                final int progress = progressFactor[0];
                // Updates are posted to progressView so the view setters run on its UI thread.
                // When progressView is null, the update is dropped.
                if (progressView != null)
                    progressView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!bundle.getBoolean("task_iscanceled", false)) {
                                // 999 marks a single module as finished
                                if (progress == 999) {
                                    onFinishSingleTask(identifier, bundle);
                                } else {
                                    // Values other than 999 are treated as a percentage for the
                                    // named module's row; unknown module keys change nothing.
                                    if (identifier.equals("contact"))
                                        progressView.setContactProgressing(progress);
                                    else if (identifier.equals("sms"))
                                        progressView.setSMSProgressing(progress);
                                    else if (identifier.equals("mms"))
                                        progressView.setColorSmsProgressing(progress);
                                    else if (identifier.equals("app"))
                                        progressView.setAppProgressing(progress);
                                    else if (identifier.equals("photo"))
                                        progressView.setPhotoProgressing(progress);
                                    else if (identifier.equals("calllog"))
                                        progressView.setDialProgressing(progress);
                                }
                            }
                        }
                    });
            }


        }

        // Transfer-level progress is ignored on this screen.
        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {

        }

        // onFinishAllTask posts its own UI work. The drawer is then shown unless the finish bundle
        // is flagged canceled, so a canceled task leaves the main pager in place.
        public void onFinish(final Bundle bundle) {
            onFinishAllTask(bundle);
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!bundle.getBoolean("task_iscanceled", false)) {
                        showDrawer();
                    }
                }
            });
        }
    };

    /**
     * Cancels and then clears the current task, so onFinishAllTask later sees no running or
     * finished holder. disableOperation is then called with 5000, the same value used when the
     * drawer is opened.
     */
    private void onCancelOnekeyTask() {
        TaskHoldersManager.cancelCurrentTask();
        TaskHoldersManager.clearCurrentTask();
        OperationEnableTimer.disableOperation(5000);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.main_pager_onkey_box;
    }

    @Override
    protected int getLocalNumberRes() {
        return 0;
    }

    @Override
    protected int getCloudNumberRes() {
        return 0;
    }

    @Override
    protected void onStartBackup() {
        // The mode is set before the enable check, so even a refused tap switches isBackup and
        // taskType to backup. When the check passes, disableOperation(5000) is called before the
        // drawer opens, and later taps are checked against isEnable again.
        ReaperUtil.trackUserAction("onekeyBackupBtn", "onekeyMain");
        taskType = 1;
        isBackup = true;
        if (!OperationEnableTimer.isEnable()) {
            Toast.makeText(this, getString(R.string.task_state_runing_message), Toast
                    .LENGTH_SHORT).show();
        } else {
            OperationEnableTimer.disableOperation(5000);
            showDrawer();
        }

    }

    @Override
    protected void onStartRestore() {
        // This path calls disableOperation and opens the drawer without first checking isEnable.
        ReaperUtil.trackUserAction("onekeyRestoreBtn", "onekeyMain");
        taskType = 2;
        isBackup = false;
        OperationEnableTimer.disableOperation(5000);
        showDrawer();
    }


    /**
     * The UI is switched to the running state before the task is launched. If startOnekeyTask then
     * finds a conflicting task, it calls showMainPager, which undoes that state.
     */
    protected void startTask() {
        refreshUIOnStartTask();
        startOnekeyTask();
    }

    /**
     * Setting isProgress to true turns the shared button into a cancel button and makes the back
     * key do nothing while the drawer is shown.
     */
    private void refreshUIOnStartTask() {
        progressView.clearProgress();
        progressView.setProgressVisibility(true, isBackup);;
        progressView.isProgress = true;
        progressView.setButtonText(R.string.cancel);
        progressView.setSpacing(true);
        mainTopBar.unvisibilityLeftButton();
    }

    private void startOnekeyTask() {
        // The contact, sms and calllog slots are first checked against a running automatic task.
        // Any conflict returns to the main pager, with a toast from checkExistsAutoTask, and
        // starts nothing. Calllog is slot 3 in the selection but index 2 in checkExistsAutoTask.
        boolean[] checkItems = progressView.selection;
        List<String> operates = new ArrayList<String>();

        if (checkItems[0] && checkExistsAutoTask(0)) {
            showMainPager();
        }else if (checkItems[1] && checkExistsAutoTask(1)){
            showMainPager();
        }else if(checkItems[3] && checkExistsAutoTask(2)) {
            showMainPager();
        }else{

                // Keys are added in a fixed order: contact, sms, mms, calllog, app, photo.
                // Example: with slots 0, 2 and 5 ticked, the list is {"contact", "mms", "photo"}.
                if (checkItems[0])
                    operates.add("contact");
                if (checkItems[1])
                    operates.add("sms");
                if (checkItems[2])
                    operates.add("mms");
                if (checkItems[3])
                    operates.add("calllog");
                if (checkItems[4]) {
                    // A running app task of the same mode stops the whole start, even when other
                    // modules are ticked.
                    if (checkExistAppTask()) {
                        showMainPager();
                        return;
                    }else {
                        operates.add("app");
                    }
                }
                if (checkItems[5])
                    operates.add("photo");

                String[] operateKeys = new String[operates.size()];
                operates.toArray(operateKeys);

                // The first init argument is the same mode code held in taskType. The task starts
                // only if a current holder exists after init, and progressListener receives all
                // its updates.
                if (isBackup) {
                    TaskHoldersManager.init(1, 5);
                    if (TaskHoldersManager.getCurrent() != null)
                        TaskHoldersManager.getCurrent().startBackupTask(getApplicationContext(),
                                operateKeys, progressListener);
                } else {
                    TaskHoldersManager.init(2, 5);
                    if (TaskHoldersManager.getCurrent() != null)
                        TaskHoldersManager.getCurrent().startRestoreTask(getApplicationContext(),
                                operateKeys, progressListener);
                }

        }
    }

    /**
     * Uses the backup or regain app holder according to the mode. A status of 1 shows a toast
     * built from the module name, the action and the wait text, and returns true. A null status or
     * any other value returns false.
     */
    private boolean checkExistAppTask() {
        AppTaskHolder taskHolder = isBackup ? AppTaskHolder.getBackupTaskHolder() : AppTaskHolder.getRegainTaskHolder();
        TaskStatus status = taskHolder.getCurrentStatus();
        if (null != status && status.taskStatus == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.head_app)).
                    append(isBackup ? getString(R.string.action_backup) : getString(R.string.action_recovery))
                    .append(getString(R.string.tip_auto_backup_doing_pls_wait));
            Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
    /**
     * Only the single current automatic holder is checked. Index 0 matches ContactTaskHolder, 1
     * matches SmsV2TaskHolder and 2 matches CalllogTaskHolder. When the holder is of the matching
     * type, a toast naming the module is shown and true is returned. No automatic holder, or a
     * holder of another type, returns false.
     */
    protected boolean checkExistsAutoTask(int seletion){
        if (null != AutoTaskHoldersManager.getCurrent()) {
            TaskHolder taskHolder = AutoTaskHoldersManager.getCurrent();
            StringBuilder sb = new StringBuilder();
            boolean flag = false;
            if(seletion == 0 && taskHolder instanceof ContactTaskHolder){
                flag = true;
                sb.append(getString(R.string.head_contact));
            }else
            if(seletion == 1 && taskHolder instanceof  SmsV2TaskHolder){
                flag = true;
                sb.append(getString(R.string.onekey_module_sms));
            }else
            if(seletion == 2 && taskHolder instanceof  CalllogTaskHolder){
                flag = true;
                sb.append(getString(R.string.onekey_module_calllog));
            }

            if(flag){
                sb.append(getString(R.string.tip_auto_backup_doing)).
                        append(getString(R.string.tip_auto_backup_doing_pls_wait));
                Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();
                return true;
            }

        }
        return false;
    }

    /**
     * Does nothing when the drawer is already shown, so repeated calls from onFinish or resume
     * don't reset the view. Otherwise it prepares the selection layout, hides every finished row,
     * sets the title, button text and page tracking from taskType, and then opens the drawer.
     */
    private void showDrawer() {
        if (!drawer.isShow()) {
            progressView.setVisibility(View.VISIBLE);
            progressView.setSpacing(true);
            mainTopBar.unvisibilityRightButton();
            mainTopBar.visibilityLeftButton();
            finishedView.invisibleAll();
            // This local hides the field of the same name and is computed from taskType; the field
            // itself is not changed here.
            boolean isBackup;
            if (taskType == 1) {
                isBackup = true;
            } else {
                isBackup = false;
            }
            if (isBackup) {
                mainTopBar.setTitle(R.string.main_backup_onekey);
                progressView.setButtonText(R.string.backup_all);
                ReaperUtil.trackPage("onekeyBackupSelect");
            } else {
                mainTopBar.setTitle(R.string.main_regain_onekey);
                progressView.setButtonText(R.string.contact_recovery);
                ReaperUtil.trackPage("onekeyRestoreSelect");
            }
            progressView.setProgressVisibility(false, isBackup);
            ReaperUtil.traceLog("progressView.setProgressVisibility(false, " + isBackup + ");" + "" + "drawer.show()");
            drawer.setVisibility(View.VISIBLE);
            drawer.show();
        }
    }

    @Override
    public void onBackPressed() {
        // While a task runs inside the shown drawer, the back key is consumed and does nothing.
        // Otherwise a shown drawer closes to the main pager, and a hidden drawer leaves the
        // activity through the default handling.
        if (drawer.isShow()) {
            if (!progressView.isProgress)
                showMainPager();
        } else
            super.onBackPressed();
    }

    /**
     * Handles one module's completion bundle. A result of 1 shows nothing, and canceled bundles
     * are dropped. Bundles whose operateType belongs to the other mode are also dropped. Example:
     * in backup mode, operateType 2 is skipped and operateType 1 is shown.
     */
    public void onFinishSingleTask(final String identifier, final Bundle resultBundle) {
        if (finishedView != null) {
            int resultKey = resultBundle.getInt("result");
            if (resultKey != 1) {
                if (resultBundle.getBoolean("task_iscanceled", false))
                    return;
                final int taskType = resultBundle.getInt("operateType");
                if (!(isBackup && taskType == 2)
                        && !(!isBackup && taskType == 1)) {
                    final String message = resultBundle.getString("resultMessage");
                    // Row updates are posted to finishedView to run on its UI thread, and the
                    // canceled flag is checked again there. The statistics reload below runs at
                    // once, not inside the post.
                    finishedView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!resultBundle.getBoolean("task_iscanceled", false)) {
                                Log.d("MainActivity", "id:" + identifier + ", msg:" + message);
                                if (identifier.equals("contact")) {
                                    progressView.setContactProgressing(100);
                                    finishedView.setContactFinishMessage(message);
                                    finishedView.visibleContactRow();
                                    Log.d("MainActivity", "in onAllFinishSingleTask ---contact:" + resultBundle);
                                } else if (identifier.equals("sms")) {
                                    progressView.setSMSProgressing(100);
                                    finishedView.setSmsFinishMessage(message);
                                    finishedView.visibleSMSRow();
                                    Log.d("MainActivity", "in onAllFinishSingleTask ---sms:" + resultBundle);
                                } else if (identifier.equals("mms")) {
                                    progressView.setColorSmsProgressing(100);
                                    finishedView.setColorSmsFinishMessage(message);
                                    finishedView.visibleColorSmsRow();
                                    Log.d("MainActivity", "in onAllFinishSingleTask --- mms:" + resultBundle);
                                } else if (identifier.equals("app")) {
                                    // With a nonzero countOfAdd, the install button's visibility
                                    // follows the mode and the new-app count is set; with zero,
                                    // the button is made visible.
                                    if (resultBundle.getInt("countOfAdd") != 0) {
                                        finishedView.setInstallButtonVisibility(isBackup);
                                        finishedView.setNewAppCount(resultBundle.getInt("countOfAdd"));
                                    } else {
                                        finishedView.setInstallButtonVisibility(true);
                                    }
                                    progressView.setAppProgressing(100);
                                    finishedView.setAppFinishMessage(message);
                                    finishedView.visibleAppRow();
                                    Log.d("MainActivity", "in onAllFinishSingleTask --- app:" + resultBundle);
                                } else if (identifier.equals("photo")) {
                                    progressView.setPhotoProgressing(100);
                                    finishedView.setPhotoFinishMessage(message);
                                    finishedView.visiblePhotoRow();
                                    // After a photo restore, the media scanner is asked to rescan
                                    // the external storage root.
                                    if (!isBackup) {
                                        MediaScannerConnection.scanFile(OnekeyMainActivity.this,
                                                new String[] { ExternalStorage.getStorageRootPath() }, null, null);
                                    }
                                    Log.d("MainActivity", "in onAllFinishSingleTask ---photo:" + resultBundle);
                                } else if (identifier.equals("calllog")) {
                                    Log.d("MainActivity", "in onAllFinishSingleTask --- calllog:" + resultBundle);
                                    progressView.setDialProgressing(100);
                                    finishedView.setDialFinishMessage(message);
                                    finishedView.visibleDialRow();

                                }
                            }

                        }
                    });
                    reloadUIData(identifier);
                }
            }
        }
    }

    /**
     * Reloads statistics only for the finished module. Each key matches at most one branch, and
     * unknown keys reload nothing.
     */
    public void reloadUIData(String identifier) {
        if (identifier.equals("contact")) {
            StatisticsInfoDataSource.getInstance(this).reloadContactData();
        }
        if (identifier.equals("sms")) {

            StatisticsInfoDataSource.getInstance(this).reloadSmsData();
        }
        if (identifier.equals("mms")) {
            StatisticsInfoDataSource.getInstance(this).reloadMmsData();
        }
        if (identifier.equals("app")) {

            StatisticsInfoDataSource.getInstance(this).reloadAppData();
        }
        if (identifier.equals("photo")) {

            StatisticsInfoDataSource.getInstance(this).reloadPhotoData();
        }
        if (identifier.equals("calllog")) {
            StatisticsInfoDataSource.getInstance(this).reloadCalllogData();
        }
    }

    /**
     * onFinishAllTask uses this to skip the finished view once a cancel has cleared the current
     * task or no task was started.
     */
    private boolean isTaskNotStartAndCancel() {
        TaskHolder taskHolder = TaskHoldersManager.getCurrent();
        if (taskHolder == null)
            return true;
        int status = taskHolder.getCurrentStatus().taskStatus;
        // A running or finished status returns false; any other status, or no current holder,
        // returns true.
        if (status == 1 || status == 2)
            return false;
        else
            return true;
    }

    /**
     * The total and real flow are read before posting. On the UI thread, a canceled bundle only
     * hides the cancel loading dialog. Otherwise, unless no task is running or finished, the
     * drawer switches to its finished view, rows are shown for the ticked slots, and the flow text
     * is set.
     */
    public void onFinishAllTask(final Bundle bundle) {
        if (finishedView != null) {
            final long flow = bundle.getLong("flow");
            final long realFlow = bundle.getLong("realFlow");
            finishedView.post(new Runnable() {
                @Override
                public void run() {
                    if (bundle.getBoolean("task_iscanceled", false))
                        hideLoadingDialog();
                    else {
                        if (isTaskNotStartAndCancel()) // 任务未启动、已取消
                            return;
                        drawer.finished();
                        mainTopBar.visibilityLeftButton();
                        finishedView.setVisibilityOFRow(progressView.selection);
                        // flowTextSet receives realFlow, the difference flow - realFlow, and
                        // whether realFlow is nonzero. Example: flow 500 and realFlow 200 give
                        // (200, 300, true); realFlow 0 gives (0, 500, false).
                        if (realFlow == 0) {
                            finishedView.flowTextSet(realFlow, flow - realFlow, false);
                        } else {
                            finishedView.flowTextSet(realFlow, flow - realFlow, true);
                        }
                        if (isBackup)
                            ReaperUtil.trackUserAction("onekeyBackupFinish", "onekeyBackupSelect");
                        else
                            ReaperUtil.trackUserAction("onekeyRestoreFinish", "onekeyRestoreSelect");
                    }
                }
            });
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.onekey_module_sync;
    }

    /**
     * The restore and backup entry buttons are each built from a Field holding a drawable, a title
     * and a description, then filled into their layout ids.
     */
    @Override
    protected SyncButton getRestoreSyncButton() {
        SyncButton.Field f = new SyncButton.Field(R.drawable.item_onekey_cloud_regain, R.string.main_regain_onekey, R
                .string.main_regain_onekey_desc);
        return fillSyncButton(R.id.restoreBtn, f);
    }

    @Override
    protected SyncButton getBackupSyncButton() {
        SyncButton.Field f = new SyncButton.Field(R.drawable.item_onekey_cloud_backup, R.string.main_backup_onekey, R
                .string.main_backup_onekey_desc);
        return fillSyncButton(R.id.backupBtn, f);
    }


}
