/*
 * Reuses the call-log main screen for calendar data, swapping in calendar buttons, titles and
 * counts. Backup and restore each record taskType (1 for backup, 2 for restore). Each then
 * initialises and starts TaskHoldersManager for data kind 8 with the inherited progress listeners
 * and shows the progress dialog, whose title depends on that taskType. When a task finishes, a
 * result dialog is built; after a restore its negative button tries to open the device calendar
 * app, and any button clears the current task.
 */
package com.lenovo.leos.cloud.sync.calendar.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;

import java.util.Map;

public class CalendarMainActivity extends CalllogMainActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ReaperUtil.checkOrInit(this.getApplicationContext());
        super.onCreate(savedInstanceState);
        // Hides the container of the cloud count but keeps its space in the layout, since
        // INVISIBLE rather than GONE is used; the null checks cover a missing label or parent.
        if(cloudNumberLabel!=null){
            View p = (View)cloudNumberLabel.getParent();
            if(p!=null){
                p.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onStartRestore() {
        ReaperUtil.trackUserAction("calendarRestoreBtn", "calendarMain");

        // 2: 恢复任务, 8: 日历数据
        this.taskType = 2;
        TaskHoldersManager.init(taskType, 8);
        TaskHoldersManager.start(getApplicationContext(),progressListeners);
        showProgressDialog();
    }

    @Override
    protected void onStartBackup() {
        ReaperUtil.trackUserAction("calendarBackupBtn", "calendarMain");

        // 1: 备份任务, 8: 日历数据
        this.taskType = 1;
        TaskHoldersManager.init(taskType, 8);
        TaskHoldersManager.start(getApplicationContext(),progressListeners);
        showProgressDialog();
    }

    @Override
    public void initProgressDialog(LeProgressDialog dialog) {
        // Not cancellable, so the user cannot dismiss the progress dialog while the task runs; the
        // message starts empty.
        dialog.setCancelable(false);
        dialog.changeProgress(0, true);
        dialog.setMessage("");
        dialog.setTitle(getProgressDialogTitile());
    }

    /**
     * Maps taskType 1 to the backup title and 2 to the restore title.
     */
    private String getProgressDialogTitile() {
        int titleResID = 0;
        switch (taskType) {
            case 1:
                titleResID = R.string.backup_calendar; // 备份日历
                break;
            case 2:
                titleResID = R.string.regain_calendar; // 恢复日历
                break;
        }
        return getString(titleResID);
    }

    @Override
    protected int getTitleRes() {
        return R.string.backup_calendar;
    }

    @Override
    protected void onRefreshCloudData(Map<String, String> data) {
        // Counts arrive as strings under the calendar keys; a missing key shows as an empty label
        // rather than the text null.
        String localValue = data.get("CALENDAR_LOCAL");
        String remoteValue = data.get("CALENDAR_REMOTE");
        localNumberLabel.setText(localValue==null?"":localValue);
        cloudNumberLabel.setText(remoteValue==null?"":remoteValue);
    }

    @Override
    protected SyncButton getRestoreSyncButton() {
        return fillSyncButton(R.id.restoreBtn,
                new SyncButton.Field(R.drawable.item_regain_calendar,
                        R.string.regain_calendar,
                        R.string.regain_calendar_desc));
    }

    @Override
    protected SyncButton getBackupSyncButton() {
        return fillSyncButton(R.id.backupBtn,
                new SyncButton.Field(R.drawable.item_backup_calendar,
                        R.string.backup_calendar,
                        R.string.backup_calendar_desc));
    }

    @Override
    protected SingleTaskSuccessDialog createSuccessDialog(TaskInfo taskInfo) {
        // Built for each finished task from its task and operation types, and wired to the shared
        // button and cancel listeners.
        SingleTaskSuccessDialog resultDialog = new SingleTaskSuccessDialog(this, taskInfo.taskType, taskInfo.operationType);
        resultDialog.setButtonClickListener(successDialogClickListener);
        resultDialog.setOnCancelListener(resultDialogCancelListener);
        return resultDialog;
    }

    private DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            switch (whichBtn) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Only after a restore does the negative button open the calendar app.
                    if (taskType == 2) {
                        String actionTitle = getString(R.string.calendar_text);
                        // A selector intent for the main action with the calendar category lets
                        // the system pick whichever calendar app is installed; NEW_TASK starts it
                        // in its own task.
                        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                                Intent.CATEGORY_APP_CALENDAR);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent != null) {
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // When no calendar app exists, the toast joins the calendar label
                                // with the failure title.
                                String toastText = actionTitle
                                        + getString(R.string.dialog_fail_title);
                                Toast.makeText(CalendarMainActivity.this, toastText,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs for every button, so the finished task is cleared and the dialog closed
            // whichever button is pressed.
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };

}
