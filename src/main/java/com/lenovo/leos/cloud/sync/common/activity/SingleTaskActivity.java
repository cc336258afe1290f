/*
 * Abstract activity base that starts one backup or restore task at a time and reports its progress
 * and result in dialogs. startTask(int,int) checks the network and a timed gate, then calls
 * execute; startTask(String,String) routes on taskModuleValue and taskTypeValue. Some modules open
 * their own screens, while contacts (0) and call logs (2) run through TaskHoldersManager with a
 * listener and a progress dialog. Listener callbacks are posted to the UI thread. On finish they
 * copy the finished task's module and type back into the shared fields, build a TaskInfo and pick
 * a result dialog by result code. Every dialog listener clears the current task and dismisses the
 * result dialog, so the next task starts from a clean state.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.BackupAppActivityV3;
import com.lenovo.leos.cloud.sync.app.layout.OperateAppActivityV4;
import com.lenovo.leos.cloud.sync.app.layout.RegainAppActivityV4;
import com.lenovo.leos.cloud.sync.app.layout.SoftwaremoreActivity;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoTaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.common.view.SystemExceptionDialog;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.file.activity.DocumentsBackupActivityV2;
import com.lenovo.leos.cloud.sync.file.activity.DocumentsRestoreActivityV2;
import com.lenovo.leos.cloud.sync.mms.activity.MmsBackupActivity;
import com.lenovo.leos.cloud.sync.mms.activity.MmsRestoreActivity;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity;
import com.lenovo.leos.cloud.sync.photo.activity.RestoreGridActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsRestoreActivityV2;
import com.lenovo.leos.cloud.sync.smsv2.task.taskholder.SmsV2TaskHolder;

public abstract class SingleTaskActivity extends AbstractSyncActivity {

    /**
     * Listener passed to TaskHoldersManager.start for the call log module (2); it is public so
     * other classes can reuse it for generic modules.
     */
    public NewTaskProgressListener progressListeners = new NewTaskProgressListener();
    /**
     * Listener for the contact module (0); it differs only in how the result dialog text is built.
     */
    protected ContactTaskProgressListener contactProgressListener = new ContactTaskProgressListener();

    /**
     * Created lazily by showProgressDialog and kept after dismissal, so later tasks reuse the same
     * dialog.
     */
    protected LeProgressDialog progressDialog = null;
    /**
     * Holds at most one visible result dialog; hideResultDialog dismisses it and sets it back to
     * null.
     */
    protected ResultDialog resultDialog = null;

    /**
     * Operation type shared by startTask, the title builder and the success dialog; the code
     * treats 1 as backup and every other value as restore or another operation.
     */
    protected int taskTypeValue;
    /**
     * Module code that selects the branch in startTask(String,String), for example 0 contacts, 2
     * call logs, 3 apps, 4 photos, 7 documents.
     */
    protected int taskModuleValue;

    /**
     * Handles the success dialog buttons; only the negative button triggers an action, and every
     * button ends by clearing the task and closing the dialog.
     */
    private DialogInterface.OnClickListener successDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            if (whichBtn == DialogInterface.BUTTON_NEGATIVE) {
                // After a backup, the negative button asks for login and opens the cloud view with
                // the returned token; after a restore it opens the local app for the module.
                if (taskTypeValue == 1) {
                    if (taskModuleValue == 6) {
                    }
                    // On success the token goes to AppManagerUtil.requestCloud; on failure
                    // processAuthFail reports the error; an unreachable server does nothing.
                    loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {

                        @Override
                        public void onSuccess(String lpsust, String realmId) {
                            AppManagerUtil.requestCloud(SingleTaskActivity.this, lpsust);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            processAuthFail(errCode, errMsg);
                        }

                        @Override
                        public void onServerUnReachable() {
                        }
                    });
                } else {
                    Intent intent = null;
                    String actionTitle = "";
                    switch (taskModuleValue) {
                    case 0: {// 联系人
                        Uri uri = ContactsContract.Contacts.CONTENT_URI;
                        intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionTitle = SingleTaskActivity.this.getString(R.string.dialog_button_show_contact);
                        break;
                    }
                    // The empty case 1 falls through into case 6, so SMS and MMS results both open
                    // the messaging app.
                    case 1: {// 短信
                    }
                    case 6: {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setType("vnd.android-dir/mms-sms");
                        actionTitle = SingleTaskActivity.this.getString(R.string.dialog_button_show_sms);
                        break;
                    }
                    case 2:// 通话记录
                    {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setType("vnd.android.cursor.dir/calls");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        actionTitle = SingleTaskActivity.this.getString(R.string.query_calllog);
                        break;
                    }
                    }
                    // Modules other than 0, 1, 2 and 6 leave intent null, so nothing is launched
                    // and the dialog just closes.
                    if (intent != null) {
                        try {
                            SingleTaskActivity.this.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles the intent, the toast joins the button label
                            // with the failure title instead of crashing.
                            String toastText = actionTitle + SingleTaskActivity.this.getString(R.string.dialog_fail_title);
                            Toast.makeText(SingleTaskActivity.this, toastText, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Runs for every button, so the task slot in TaskHoldersManager is released whichever
            // button was pressed.
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };

    /**
     * Back or outside-touch cancel stops the running task before releasing it, unlike the button
     * listeners, which only clear it.
     */
    private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };
    private DialogInterface.OnClickListener resultDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
        }
    };
    /**
     * Clears the task and closes the dialog before opening network settings, so the failed task
     * does not linger while the user is in settings.
     */
    private DialogInterface.OnClickListener networkErrDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            TaskHoldersManager.clearCurrentTask();
            hideResultDialog();
            Networks.opentNetworkSettingActivity(SingleTaskActivity.this);
        }
    };
    /**
     * Shows a loading dialog during cancellation; the onFinish handlers call hideLoadingDialog,
     * which removes it when a finish callback arrives.
     */
    private View.OnClickListener progressCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showLoadingDialog(R.string.cancel_dialog_text);
            TaskHoldersManager.cancelCurrentTask();
            TaskHoldersManager.clearCurrentTask();
            hideProgressDialog();
        }
    };

    /**
     * Flag for acquireShowDlgSemaphore and releaseShowDlgSemaphore; true means the slot is free.
     */
    private boolean showDlgSemaphore = true;

    /**
     * The checks use the fields taskTypeValue and taskModuleValue, not the arguments, so
     * subclasses must set those fields first. Without a network connection only the network dialog
     * is shown; when the gate is closed a "task running" toast appears.
     */
    protected void startTask(int operationType, int taskTypeId) {
    	if (!Utility.isNetworkConnected(this)) {
            Utility.getNetDialog(SingleTaskActivity.this).show();
        } else if (canRunning(taskTypeValue, taskModuleValue)) {
        	// Closes the timed gate before execute so a second tap cannot start the same module
        	// twice while it is disabled.
        	OperationEnableTimer.disableOperation();
            execute(taskTypeValue, taskModuleValue);
        }else {
            Toast.makeText(SingleTaskActivity.this, getString(R.string.task_state_runing_message), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Modules other than 3 and 4 depend on OperationEnableTimer.isEnable, the gate that startTask
     * closes just before each run.
     */
    protected boolean canRunning(int type, int module) {
		// App and photo modules open their own screens and are always allowed
		if (module == 3 || module == 4) {
			return true;
		}
		return OperationEnableTimer.isEnable();
	}
	
	@Override
	protected void startTask(String realm, String lpsust) {
				    // Routes on module and type. App types 1, 2 and 4 map to backup, regain and
				    // operate screens, and any other type opens the "more" screen.
				    if (taskModuleValue == 3) {
					Intent operationIntent = null;
					if (taskTypeValue == 1) {
						operationIntent = new Intent(SingleTaskActivity.this,
								BackupAppActivityV3.class);
					} else if (taskTypeValue == 2) {
						operationIntent = new Intent(SingleTaskActivity.this,
								RegainAppActivityV4.class);
					} else if (taskTypeValue == 4) {
						operationIntent = new Intent(SingleTaskActivity.this,
								OperateAppActivityV4.class);
					}else {
						operationIntent = new Intent(SingleTaskActivity.this,
								SoftwaremoreActivity.class);
					}
					startActivity(operationIntent);
				} else if (taskModuleValue == 4) {
					// Photo backup needs external storage; without it a long toast is shown and no
					// screen opens. Type 2 opens the restore grid, and any other type opens the
					// cloud grid.
					if (taskTypeValue == 1) {
						if (ExternalStorage.isStorageExist()) {
							Intent intent = new Intent(SingleTaskActivity.this,
									PhotosBackupActivity.class);
							startActivity(intent);
						} else {
							Toast.makeText(SingleTaskActivity.this,
									getString(R.string.photo_no_sdcard),
									Toast.LENGTH_LONG).show();
						}
					} else if (taskTypeValue == 2) {
						Intent intent = new Intent(SingleTaskActivity.this,
								RestoreGridActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SingleTaskActivity.this,
								CloudGridActivity.class);
						startActivity(intent);
					}
				} else if (taskModuleValue == 0) {
					// init must come before start so that start runs the holder for this type and
					// module. showProgressDialog comes after so its title reads the new holder's
					// status.
					TaskHoldersManager.init(taskTypeValue, taskModuleValue);
					TaskHoldersManager.start(getApplicationContext(),
							contactProgressListener);
					showProgressDialog();
				} else if (taskModuleValue == 2) {
					TaskHoldersManager.init(taskTypeValue, taskModuleValue);
					TaskHoldersManager.start(getApplicationContext(),
							progressListeners);
					showProgressDialog();
				} else if (taskModuleValue == 1) {
					// Types 2 and 4 both open the SMS restore screen; any other type does nothing.
					if (taskTypeValue == 1) {
						Intent intent = new Intent(SingleTaskActivity.this,
								SmsBackupActivity.class);
						startActivity(intent);
					} else if (taskTypeValue == 2) {
						Intent intent = new Intent(SingleTaskActivity.this,
								SmsRestoreActivityV2.class);
						startActivity(intent);
					} else if (taskTypeValue == 4) {
						Intent intent = new Intent(SingleTaskActivity.this,
								SmsRestoreActivityV2.class);
						startActivity(intent);
					}
				} else if (taskModuleValue == 6) {
					// For MMS and documents (module 7), type 1 means backup and every other type
					// opens the restore screen.
					if (taskTypeValue == 1) {
						Intent intent = new Intent(SingleTaskActivity.this,
								MmsBackupActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SingleTaskActivity.this,
								MmsRestoreActivity.class);
						startActivity(intent);
					}
				} else if (taskModuleValue == 7) {
					if (taskTypeValue == 1) {
						Intent intent = new Intent(SingleTaskActivity.this,
								DocumentsBackupActivityV2.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent(SingleTaskActivity.this,
								DocumentsRestoreActivityV2.class);
						startActivity(intent);
					}

				}
		
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Exceptions from dismissing are ignored. Fields are not reset to null, so showProgressDialog
     * reuses the same instance.
     */
    private void dimissDialogs() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();
            if (resultDialog != null)
                resultDialog.dismiss();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dimissDialogs();
        // Detaches this activity's listener from the running holder while paused. The task is not
        // cancelled, and the dialogs were already dismissed above.
        if (TaskHoldersManager.getCurrent() != null) {
            TaskHoldersManager.getCurrent().unRegisterListener();
        }
    }

    /**
     * Progress callbacks may arrive off the UI thread, so every dialog change is posted with
     * runOnUiThread.
     */
    public class NewTaskProgressListener implements ProgressListener {

        @Override
        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            // A null bundle drops the update entirely. Only progressFactor[0] is used, as the
            // percent value, and the message is read before posting.
            if (bundle != null) {
                final String msg = bundle.getString("message");
                final int progress = progressFactor[0];
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        changeProgress(progress, msg);
                    }
                });
            }
        }

        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {

        }

        @Override
        public void onFinish(final Bundle bundle) {
            // A null bundle means no UI change at all: the progress dialog stays open and no
            // result is shown.
            if (bundle != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Passing null as the message keeps the last progress text while the bar
                        // jumps to 100.
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        if (SingleTaskActivity.this instanceof NewOneKeyActivity) {
                            ((NewOneKeyActivity) SingleTaskActivity.this).invisibleSlideView();
                        }
                        if (TaskHoldersManager.getCurrent() != null) {
                            // Copies the finished task's module and type into the fields, which
                            // the success dialog listener and title builder read later. For
                            // example, a contact restore that ends with result 0 sets module 0 and
                            // a non-1 type, so the success dialog's negative button opens the
                            // contacts app.
                            taskModuleValue = TaskHoldersManager.getCurrent().getCurrentStatus().moduleId;
                            taskTypeValue = TaskHoldersManager.getCurrent().getCurrentStatus().taskType;
                            TaskInfo taskInfo = TaskInfoBuilder.build(bundle, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().taskType);

                            // Result 1 shows no dialog, and the dialog is shown only while this
                            // activity is on top of the stack, so a finish seen by a covered
                            // screen leaves no dialog.
                            if (taskInfo.result != 1) {
                                if (isStackTop())
                                    newShowResultDialog(taskInfo);
                            }
                        }
                    }
                });

            }
        }
    }

    /**
     * Same finish flow as the parent, but the result text is built with the finish bundle through
     * ContactTaskMessageBuilder.
     */
    public class ContactTaskProgressListener extends NewTaskProgressListener {
        @Override
        public void onFinish(final Bundle bundle) {
            if (bundle != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeProgress(100, null);
                        hideProgressDialog();
                        hideLoadingDialog();
                        if (SingleTaskActivity.this instanceof NewOneKeyActivity) {
                            ((NewOneKeyActivity) SingleTaskActivity.this).invisibleSlideView();
                        }
                        if (TaskHoldersManager.getCurrent() != null) {
                            taskModuleValue = TaskHoldersManager.getCurrent().getCurrentStatus().moduleId;
                            taskTypeValue = TaskHoldersManager.getCurrent().getCurrentStatus().taskType;
                            TaskInfo taskInfo = TaskInfoBuilder.build(bundle, TaskHoldersManager.getCurrent().getCurrentStatus().moduleId,
                                    TaskHoldersManager.getCurrent().getCurrentStatus().taskType);
                            if (taskInfo.result != 1) {
                                if (isStackTop())
                                    showContactResultDialog(taskInfo,bundle);
                            } 
                        }
                    }
                });
            }
        }

        /**
         * Replaces any open result dialog. An empty title or message keeps the dialog's default
         * text, and any exception is only logged, so no dialog may appear.
         */
        public void showContactResultDialog(TaskInfo taskInfo,Bundle bundle) {
            try {
                if (resultDialog != null) {
                    resultDialog.dismiss();
                }
                resultDialog = createResultDialog(taskInfo);

                ContactTaskMessageBuilder taskMsgBuilder = new ContactTaskMessageBuilder(SingleTaskActivity.this, taskInfo.operationType);
                String message = taskMsgBuilder.buildResultMessage(taskInfo, bundle);

                String title = taskMsgBuilder.buildResultTitle(taskInfo);
                if (!TextUtils.isEmpty(title)) {
                    resultDialog.setTitle(title);
                }
                if (!TextUtils.isEmpty(message)) {
                    resultDialog.setMessage(message);
                }
                resultDialog.show();
            } catch (Exception e) {
                ReaperUtil.traceThrowableLog(e);
            }
        }
    }

    /**
     * Does nothing before the first showProgressDialog. An empty message keeps the current text
     * and only the progress bar changes.
     */
    public void changeProgress(int progres, String msg) {
        if (progressDialog != null) {
            if (!TextUtils.isEmpty(msg)) {
                progressDialog.setMessage(msg);
            }
            progressDialog.changeProgress(progres);
        }
    }

    /**
     * Resets the dialog for a new run: back cannot dismiss it, the bar is set to 0, and the title
     * comes from the current holder.
     */
    public void initProgressDialog(LeProgressDialog progressDialog) {
        progressDialog.setCancelable(false);
        progressDialog.changeProgress(0, true, new String[0]);
        progressDialog.setMessage(getProgressDialogMessage());
        progressDialog.setTitle(getProgressDialogTitile());
    }

    private String getProgressDialogMessage() {
        return "";
    }

    /**
     * Also refreshes taskTypeValue and taskModuleValue from the current holder as a side effect.
     * Example: module 1 with type 2 gives isBackup false and the regain_sms title. Modules other
     * than 0, 1, 2 and 6 return an empty title.
     */
    protected String getProgressDialogTitile() {
        boolean isBackup = true;
        TaskHolder taskHolder = TaskHoldersManager.getCurrent();
        if (taskHolder != null) {
            taskTypeValue = taskHolder.getCurrentStatus().taskType;
            taskModuleValue = taskHolder.getCurrentStatus().moduleId;
        }

        isBackup = (taskTypeValue == 1);

        int titleResId = 0;
        
        if (taskModuleValue == 0) {
            titleResId = isBackup ? R.string.backup_contact : R.string.regain_contact;
        } else if (taskModuleValue == 2) {
            titleResId = isBackup ? R.string.backup_calllog : R.string.regain_calllog;
        } else if (taskModuleValue == 1) {
            titleResId = isBackup ? R.string.backup_sms : R.string.regain_sms;
        } else if (taskModuleValue == 6) {
            titleResId = isBackup ? R.string.backup_mms : R.string.regain_mms;
        } else {
        	return "";
        }
        return getString(titleResId);
    }

    private LeProgressDialog createProgressDialog() {
        LeProgressDialog onekeyProgressDialog = new LeProgressDialog(this);
        onekeyProgressDialog.setOnCancelYesClickListener(getProgressCancelListener());
        initProgressDialog(onekeyProgressDialog);
        return onekeyProgressDialog;
    }

    private SystemExceptionDialog createSystemExceptionDialog() {
        SystemExceptionDialog sysExceptionDialog = new SystemExceptionDialog(this);
        sysExceptionDialog.setButtonClickListener(resultDialogClick);
        sysExceptionDialog.setOnCancelListener(resultDialogCancelListener);
        return sysExceptionDialog;
    }

    /**
     * Only code -3 gets the specific network failure text; codes 3 and 6 keep the default.
     * newShowResultDialog replaces this text whenever the message builder returns a non-empty
     * message.
     */
    private NetworkTipDialog createNetworkTipDialog(int netErrCode) {
        NetworkTipDialog networkTipDialog = new NetworkTipDialog(this);
        if (netErrCode == -3) {
            networkTipDialog.setMessage(getString(R.string.photo_network_failure));
        }
        networkTipDialog.setButtonClickListener(networkErrDialogClick);
        networkTipDialog.setOnCancelListener(resultDialogCancelListener);
        return networkTipDialog;
    }

    private SingleTaskSuccessDialog createSuccessDialog(int taskType) {
        // Passes both the task's own type from TaskInfo and the taskTypeValue field that onFinish
        // has just refreshed.
        SingleTaskSuccessDialog successDialog = new SingleTaskSuccessDialog(this, taskType, taskTypeValue);
        successDialog.setButtonClickListener(successDialogClickListener);
        successDialog.setOnCancelListener(resultDialogCancelListener);
        return successDialog;
    }

    private FinishDialog createFinishDialog() {
        FinishDialog finishDialog = new FinishDialog(this);
        finishDialog.setButtonClickListener(resultDialogClick);
        finishDialog.setOnCancelListener(resultDialogCancelListener);
        return finishDialog;
    }

    /**
     * Maps result codes to dialogs: -2, 2 and 4 show a system error; 0 shows success; -3, 3 and 6
     * show a network tip; any other code, for example 5, shows the plain finish dialog.
     */
    protected ResultDialog createResultDialog(TaskInfo taskInfo) {
        ResultDialog dialog;
        switch (taskInfo.result) {
        case -2:
        case 2:
        case 4: {
            dialog = createSystemExceptionDialog();
            break;
        }
        case 0: {
            dialog = createSuccessDialog(taskInfo.taskType);
            break;
        }
        case -3:
        case 3:
        case 6: {
            dialog = createNetworkTipDialog(taskInfo.result);
            break;
        }
        default:
            dialog = createFinishDialog();
        }
        return dialog;
    }

    /**
     * Subclasses can override this to change what the progress dialog's cancel button does;
     * createProgressDialog reads it once, when the dialog is built.
     */
    protected View.OnClickListener getProgressCancelListener() {
        return progressCancelListener;
    }

    /**
     * Setting the field to null lets newShowResultDialog and the fallback path tell whether a
     * dialog is still shown.
     */
    public void hideResultDialog() {
        try {
            if (resultDialog != null) {
                resultDialog.dismiss();
                resultDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * initProgressDialog runs on every show, not just on creation, so a reused dialog starts again
     * at 0 with the title of the newly started task.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog == null)
                progressDialog = createProgressDialog();
            initProgressDialog(progressDialog);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is kept, unlike hideResultDialog, so the next showProgressDialog reuses this
     * dialog.
     */
    public void hideProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Test-and-set under the instance lock: only the first caller gets true until
     * releaseShowDlgSemaphore runs.
     */
    protected synchronized boolean acquireShowDlgSemaphore() {
        boolean acquired = false;
        if (showDlgSemaphore) {
            showDlgSemaphore = false;
            acquired = true;
        }
        return acquired;
    }

    protected synchronized void releaseShowDlgSemaphore() {
        showDlgSemaphore = true;
    }

    /**
     * If building the dialog fails, the error is logged and a plain finish dialog is shown instead.
     */
    public void newShowResultDialog(TaskInfo taskInfo) {
        // The old dialog is dismissed before being replaced, so at most one result dialog is open.
        try {
            if (resultDialog != null) {
                resultDialog.dismiss();
            }
            resultDialog = createResultDialog(taskInfo);
            TaskMessageBuilder taskMsgBuilder = new TaskMessageBuilder(this, taskInfo.operationType);
            String message = taskMsgBuilder.buildResultMessage(taskInfo);
            String title = taskMsgBuilder.buildResultTitle(taskInfo);
            if (!TextUtils.isEmpty(title)) {
                resultDialog.setTitle(title);
            }
            if (!TextUtils.isEmpty(message)) {
                resultDialog.setMessage(message);
            }
            resultDialog.show();
        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
            hideResultDialog();
            // If even the fallback dialog fails, the task is cleared, because no dialog listener
            // will be there to clear it.
            try {
                resultDialog = createFinishDialog();
                resultDialog.show();
            } catch (Exception ex) {
                ReaperUtil.traceThrowableLog(ex);
                TaskHoldersManager.clearCurrentTask();
            }
        }
    }

    public void resetUIAfterFinish() {
    }

    /**
     * Returns true and shows a "please wait" toast only when an automatic task is running for the
     * same module: 0 contacts, 1 SMS, 2 call logs. Any other mode, or no automatic task, returns
     * false.
     */
    protected boolean checkExistsAutoTask(int mode) {
        boolean result = true;
        if (AutoTaskHoldersManager.getCurrent() != null) {
            TaskHolder th = AutoTaskHoldersManager.getCurrent();
            boolean isExists = false;
            StringBuilder sb = new StringBuilder();
            if (mode == 0) {
                if (th instanceof ContactSyncTaskHolder) {
                    sb.append(getString(R.string.head_contact));
                    isExists = true;
                }
            } else if (mode == 1) {
                if (th instanceof SmsV2TaskHolder) {
                    sb.append(getString(R.string.onekey_module_sms));
                    isExists = true;
                }
            } else if (mode == 2) {
                if (th instanceof CalllogTaskHolder) {
                    sb.append(getString(R.string.onekey_module_calllog));
                    isExists = true;
                }
            }
            if (isExists) {
                sb.append(getString(R.string.tip_auto_backup_doing)).append(getString(R.string.tip_auto_backup_doing_pls_wait));
                Toast.makeText(this, sb.toString(), Toast.LENGTH_SHORT).show();
                // The starting value of result is always overwritten, so the outcome depends only
                // on isExists and whether an automatic task exists.
                result = true;
            }else {
                result = false;
            }
        }else {
            result = false;
        }
        return  result;
    }

}
