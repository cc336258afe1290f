/*
 * Connects a running backup or restore task to a progress dialog on an Activity. onUICreate must
 * run before startTask, because startTask and every UI step read mActivity and the ITaskDelegate.
 * The progress listener is called off the UI thread, drops calls once mActivity is null and posts
 * the rest to the UI thread, where onUIStart opens the dialog, onUIProgress moves its bar and
 * onUIFinish closes it and shows a summary or error text through the delegate. onUIDestroy clears
 * both fields, after which the UI steps return early.
 */
package com.lenovo.leos.cloud.sync.common.task.assist;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class TaskProgressDialogAssist{

	protected Activity mActivity;
	protected ITaskDelegate taskDelegate;
	
	/**
	 * Supplies the task mode, titles, direction and status texts, and shows the final dialog; the
	 * mode picks which task TaskHoldersManager starts, cancels and reads.
	 */
	public static interface ITaskDelegate{
		int getTaskMode();
		String getProgressTitle();
		boolean isBackupTask();
		String getStatusDiscription(int progressStatus);
		void showFinishDialog(int result, String title, String message);
		default void onCanceled(){}
	}
	
	protected ProgressListener progressListener = new ProgressListener() {
		// Step of the last forwarded progress call; because it starts at 0, a first call with step
		// 0 is dropped.
		private long oldProgress;

		@Override
		public void onProgress(final long step, final long progress, final Bundle progressInfo) {
			if (progressInfo == null || mActivity == null) {
				return;
			}
			if (step == oldProgress) {
				// 同一进度只回调一次
				return;
			}
			oldProgress = step;
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUIProgress(step, progress, progressInfo);
				}
			});
		}

		@Override
		public void onSubProgress(final long step, final long progress, final Bundle progressInfo) {
			if (progressInfo == null || mActivity == null) {
				return;
			}
		}

		@Override
		public void onFinish(final Bundle result) {
			if (result == null || mActivity == null) {
				return;
			}
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUIFinish(result);
				}
			});
		}

		@Override
		public void onStart(final Bundle info) {
			if (info == null || mActivity == null) {
				return;
			}
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onUIStart(info);
				}
			});
		}
	};
	
	public void onUICreate(Activity activity, ITaskDelegate taskDelegate){
		this.mActivity = activity;
		this.taskDelegate = taskDelegate;
	}

	/**
	 * The listener is unregistered first because getTaskMode reads taskDelegate, which is set to
	 * null on the next lines.
	 */
	public void onUIDestroy() {
		TaskHoldersManager.unRegisterListener(getTaskMode());
		mActivity = null;
		taskDelegate = null;
	}
	
	public void startTask(){
        // 不允许多次进入提醒同一个dialog
        boolean taskIsRunning = TaskHoldersManager.isTaskRunning(getTaskMode());
        if(taskIsRunning){
        	ToastUtil.showMessage(mActivity,R.string.onekey_running_msg, Toast.LENGTH_LONG);
            return;
        }
		// The sync window is hidden before the task starts; backup or restore is chosen by the
		// delegate.
		SyncTaskWindow.setSyncTaskWindowVisible(mActivity, false);
		if(taskDelegate.isBackupTask()){
			TaskHoldersManager.startBackup(getTaskMode(), progressListener);
		}else{
			TaskHoldersManager.startRestore(getTaskMode(), progressListener);
		}
	}
	
	public ProgressListener getProgressListener(){
		return progressListener;
	}
	
	/**
	 * Opens the progress dialog with a check hint that depends on backup or restore, and a cancel
	 * button that runs onUICancel.
	 */
	protected void onUIStart(Bundle bundle) {
		if(taskDelegate == null){
			return;
		}
		String title = getProgressTitle();
		final String environmentalAnalysisHint;
		if (taskDelegate.isBackupTask()) {
			environmentalAnalysisHint = RUtil.getString(R.string.progress_contact_backup_check);
		} else {
			environmentalAnalysisHint = RUtil.getString(R.string.progress_contact_restore_check);
		}

		String negativeText = RUtil.getString(R.string.exit_dialog_cancel);
		DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUICancel();
			}
		};
		DialogUtil.showProgressBarDialog(mActivity, title, environmentalAnalysisHint, negativeText, null, negativeClickListener, null, false, 0);
	}
	
	/**
	 * Without a delegate it only closes the dialog; otherwise it cancels the task for this mode
	 * and shows a cancelling dialog, and onUIFinish calls DialogUtil.dismissDialog before it looks
	 * at the result.
	 */
	protected void onUICancel() {
		if(taskDelegate == null){
			DialogUtil.dismissDialog();
			return;
		}
		TaskHoldersManager.cancelTask(getTaskMode());
    	DialogUtil.showProgressDialog(mActivity, null, RUtil.getString(R.string.cancel_dialog_text), null, null, true);
	}
	
	protected void onUIProgress(long step, long progress, Bundle progressInfo) {
		if(taskDelegate == null){
			return;
		}
		// The status text comes from the bundle's progressstate value, while the bar is set from
		// step cast to int; an empty description leaves the old message in place.
		int progressstate = progressInfo.getInt("progressstate");
		String processDescription = taskDelegate.getStatusDiscription(progressstate);
		int pIncrement = (int) step;
		if (!TextUtils.isEmpty(processDescription)) {
			DialogUtil.setProgressBarMessage(processDescription);
		}
		DialogUtil.setProgressBarProgress(pIncrement);
	}
	
	protected void onUIFinish(Bundle bundle) {
		if(taskDelegate == null){
			return;
		}
		DialogUtil.dismissDialog();
		if (bundle == null) {
			return;
		}
		int resultCode = bundle.getInt("result");
		int countOfAdd = buildSuccessCount(bundle);
		int countOfUpdate = buildUpdateCount(bundle);
		int countOfDel = buildDeleteCount(bundle);
		long flow = bundle.getLong("gzip_flow");
		String msg = buildErrorMessage(bundle);

		// On success with at least one add, update or delete, the text from buildErrorMessage is
		// replaced by a summary of those counts and the gzip_flow byte total; with all counts at
		// zero that text stays.
		if (TaskResultCodeUtil.isResultOk(resultCode)) {
			if (countOfAdd > 0 || countOfUpdate > 0 || countOfDel > 0) {
				StringBuilder log = new StringBuilder();
				int title_success = taskDelegate.isBackupTask() ? R.string.backup_dialog_succsee_title : R.string.regain_dialog_succsee_title;
				Utility.appendLog(mActivity, log, title_success).append(",");
				Utility.appendLog(mActivity, log, R.string.word_split);
				if (countOfAdd > 0) {
					// On the call log screen, added entries set SHOULD_SHOW_CALLLOG_SYNC unless
					// CALLLOG_IS_AUTO_SYNC is already on.
					if ((mActivity instanceof CalllogMainActivity) && countOfAdd > 0) {
						if(!SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)) {
							SettingTools.saveBoolean("SHOULD_SHOW_CALLLOG_SYNC", true);
						}
					}
					Utility.appendLog(mActivity, log, RUtil.getString(R.string.new_in_phone1, countOfAdd)).append(",");
				}
				if (countOfUpdate > 0) {
					Utility.appendLog(mActivity, log, RUtil.getString(R.string.changed_in_phone1, countOfUpdate)).append(",");
				}
				if (countOfDel > 0) {
					Utility.appendLog(mActivity, log, RUtil.getString(R.string.delete_in_phone, countOfDel)).append(",");
				}
				String used_flow = RUtil.getString(R.string.used_flow);
				Utility.appendLog(mActivity, log, R.string.word_split);
				// The first character of the used_flow string is dropped before it is appended.
				Utility.appendLog(mActivity, log, used_flow.substring(1)).append(" ");
				String[] f = getDisplayStringBySpace(flow);
				// Zero bytes formats as 0.0 KB, which is shown as 0 KB instead.
				if ("0.0".equals(f[0])) {
					f[0] = "0 ";
				}
				Utility.appendLog(mActivity, log, f[0], f[1]);
				msg = log.toString();
			}
		} else if (resultCode == 1){
			return;
		}

		// A leading backslash before a newline is dropped, so the text starts at the newline.
		if (msg.startsWith("\\\n")) {
			msg = msg.substring(1);
		}
		String title = getProgressTitle();

		showFinishDialog(resultCode, title, msg);
	}
	
	/**
	 * Mode 11 reads the contact keys, cloud-side counts for a backup and local ones for a restore;
	 * other modes use countOfUpdate. buildDeleteCount and buildSuccessCount follow the same rule.
	 */
	protected int buildUpdateCount(Bundle bundle){
		if(taskDelegate.getTaskMode() == 11){
			return taskDelegate.isBackupTask() ? bundle.getInt("CONTACT_CLOUD_DIFF") : bundle.getInt("CONTACT_LOCAL_DIFF");
		}
		return bundle.getInt("countOfUpdate");
	}
	
	protected int buildDeleteCount(Bundle bundle){
		if(taskDelegate.getTaskMode() == 11){
			return taskDelegate.isBackupTask() ? bundle.getInt("CONTACT_CLOUD_DELETE") : bundle.getInt("CONTACT_LOCAL_DELETE");
		}
		return bundle.getInt("countOfDel");
	}
	
	protected int buildSuccessCount(Bundle bundle){
		if(taskDelegate.getTaskMode() == 11){
			return taskDelegate.isBackupTask() ? bundle.getInt("CONTACT_CLOUD_ADD") : bundle.getInt("CONTACT_LOCAL_ADD");
		}
		return bundle.getInt("countOfAdd");
	}

	protected void showFinishDialog(int resultCode, String title, String msg) {
		taskDelegate.showFinishDialog(resultCode, title, msg);
	}
	
	/**
	 * 将文件大小转成数字和单位分别表示
	 */
	protected String[] getDisplayStringBySpace(long fileByteSize) {
		// For example 1536 bytes gives 1.5 KB, 5242880 gives 5.0 MB and 3221225472 gives 3.00 GB;
		// anything under 1048576 bytes stays in KB.
		double kb = fileByteSize / 1024.0;
		if (kb < 1024.0) {
			return new String[] { String.format("%.1f", kb), "KB" };
		}

		double mb = kb / 1024.0;
		if (mb < 1024.0) {
			return new String[] { String.format("%.1f", mb), "MB" };
		}

		return new String[] { String.format("%.2f", mb / 1024.0), "GB" };
	}
	
	/**
	 * Returns an empty string when TaskHoldersManager has no status for this mode or the task info
	 * result is 1; otherwise it builds the message from the task info and, when the bundle result
	 * is not ok, adds the error-code label and the code.
	 */
	protected String buildErrorMessage(Bundle bundle) {
		TaskStatusManager.TaskStatus status = TaskHoldersManager.getState(getTaskMode());
		String msg = "";
		if(status != null){
			TaskInfo taskInfo = TaskInfoBuilder.build(bundle, status.moduleId, status.taskType);
			if (taskInfo.result == 1) {
				return msg;
			}
			TaskMessageBuilder messageBuilder = new TaskMessageBuilder(taskInfo.operationType);
			msg = messageBuilder.buildResultMessage(taskInfo);
			if(!TaskResultCodeUtil.isResultOk(bundle.getInt("result"))){
				msg = msg+RUtil.getString(R.string.error_code)+taskInfo.result;
			}
		}
		return msg;
	}

	protected int getTaskMode() {
		return taskDelegate.getTaskMode();
	}

	protected String getProgressTitle() {
		return taskDelegate.getProgressTitle();
	}

}
