/*
 * Runs the one-key backup or restore of phone data to an SD card as an abstract screen; subclasses
 * supply the operation type, file names, item list and per-module result text. onCreateBody builds
 * the layout and progress dialog, then initView shows a loading state and calls getAppList. The
 * bottom button leads to doStartTask, which stores the adapter's checks in the shared
 * SdcardTaskHolderManager holder and starts a backup (operationType 1) or restore task with
 * progressListener. That listener reports analytics, posts progress rows to the UI thread and, on
 * finish, calls doFinishView to fill the result view. The static sdCardName and mContext, plus the
 * holder, outlive the activity, so onResume can rebuild a running or finished task's view.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.sdcard.adapter.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.sdcard.holder.SDCardTaskStatus;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.sdcard.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.sdcard.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.sdcard.view.SDcardMulitProgressDialog;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.Date;
import java.util.Map;

public abstract class OnekeyTaskActivity extends BaseActivity implements View.OnClickListener {
	protected ExpandableListView appList;
	protected SDcardAppExpandableAdatper appAdatper;// app列表适配器
	protected RelativeLayout listLayout;// 一键备份/恢复可选app列表
	protected RelativeLayout progressLoadingLayout;// 进度提示页面
	protected OnekeyFinishedView onekeyFinishedView;// 一键备份/恢复完成后的提示界面
	protected OnekeyProgressView onekeyProgressView;// 一键备份/恢复操作中的进度提示页面
	protected SDcardMulitProgressDialog sdcardMultiProgressDialog;// 一键备份/恢复提示dialog
	protected static String sdCardName;// 备份 存储卡的名称
	/**
	 * Filled by the subclass in initFileNames and passed to both the backup and restore start
	 * calls.
	 */
	protected String[] fileNames;
	/**
	 * Only appears in the listener's log lines.
	 */
	protected String taskInfo;
	protected FileReadFinishMessage itemMessage;// 恢复的文件内容 备份为空
	protected TextView sdLocation;

	/**
	 * Application context stored by onCreateBody; used for toasts, title strings and the wake
	 * lock.
	 */
	protected static Context mContext;
	/**
	 * Makes restoreDefaultSMS run once per task; startTask clears it.
	 */
	protected boolean isSendRestoreDefaultSms;

	/**
	 * Set by startTask and onProgress, cleared in onFinish; while true, onBackPressed ignores the
	 * back key.
	 */
	private boolean isWorking = false; // 一键备份/恢复是否在进行中

	private TextView netErrorInfoText;// 网络连接失败页面的提示
	private View networkLayout;// 网络连接失败页面
	private View refreshBtn;// 重新加载按钮
	@Override
	public void onBackPressed() {
		if (isWorking) {
			return;
		} else {
			
			
			SdcardTaskHolderManager.clearTask();
			SyncTaskWindow.setSyncTaskWindowVisible(this, true);
			if (appAdatper!=null) {
				appAdatper.updateSDAvailable();
			}
			SyncTaskWindow.setSyncTaskWindowVisible(mContext, true);
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		mContext = getApplicationContext();
		setStatusBarBlue();
		SyncTaskWindow.setSyncTaskWindowVisible(mContext, false);
		setContentView(R.layout.v4_one_key_comfirm_restore_layout);
		operationType = getOperationType();
		initTopBar();
		initBottomBtn(getBottomText(), backButtonListener);
		initTopRightTextButton(R.string.sdcard_backup_location, topBarOnclClickListener);
		initMultiProgressDialog();
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.network_refresh:
			networkLayout.setVisibility(View.GONE);
			getAppList();
			break;
		}
	}
	@Override
	protected void onStart() {
		SyncTaskWindow.setSyncTaskWindowVisible(this, false);
		super.onStart();
	}
	
	/**
	 * Asks BackupLocationHelper for the backup location and reacts in its callback. A null status
	 * is ignored. A status below 2 (for example 1) hides the location button and label. A status
	 * of 2 or more shows them and, for a non-empty name, stores it in the static sdCardName and
	 * labels it. The adapter is refreshed for any non-null status, and the lookup time is logged.
	 */
	protected void findBackupLocation(boolean enable) {
		long start = System.currentTimeMillis();
		BackupLocationHelper backupLocationHelper = new BackupLocationHelper(this, true, new BackupLocationHelper.BackupLocationChangeListener() {
			@Override
			public void onChange(Integer status, String name) {
				if (status != null) {
					if (status < 2) {
						showTopRightTextBtn(false);
						setSDLocationVisible(false);
						showRightButton = false;
					} else {
						showTopRightTextBtn(true);
						setSDLocationVisible(true);
						if (!TextUtils.isEmpty(name)) {
							sdCardName = name;
							sdLocation.setText(getString(R.string.sdcard_backup_location) + ":" + name);

							// Warns when the configured root path is the internal SD card; the
							// null check comes before equals.
							if (SDCardBackupUtil.getRootPathFromSetting() != null
									&& SDCardBackupUtil.getRootPathFromSetting().equals(ExternalStorage.getInnerSDCard())) {
								ToastUtil.showMessage(mContext, getString(R.string.internal_sdcard_warning), Toast.LENGTH_LONG);
							}
						}
						showRightButton = true;
					}
					appAdatper.updateSDAvailable();
				}
			}
		});
		backupLocationHelper.findBackupLocation(this,enable);
		LogUtil.d("####", "findBackupLocation" + (System.currentTimeMillis() - start));
	}


	/**
	 * Only for taskStatus 1. Progress rows are rebuilt from the holder's checked list. Then each
	 * saved module bundle is replayed, with its "taskProgress" value applied to the row of its
	 * module key.
	 */
	private void resumeTaskStatus(SDCardTaskStatus holder) {
		// 1: task running
		if (holder.taskStatus == 1) {

			boolean[] checks = getHolderChecked();
			setVisibilityOfProgress(checks);
			for (Map.Entry<Integer, Bundle> entry : holder.taskIdentifiersProgress.entrySet()) {
				entry.getValue();
				changeProgress(entry.getKey(), entry.getValue().getInt("taskProgress"));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(sdCardName)) {
			sdLocation.setText(getString(R.string.sdcard_backup_location) + ":" + sdCardName);
		}
		pause = false;
		SDCardTaskStatus holder = (SDCardTaskStatus) SdcardTaskHolderManager.getSdcardTaskHolder().getCurrentStatus();
		if (SdcardTaskHolderManager.isTaskRunning() && isSelfTask()) {
			isClickCancel = false;
			initMultiProgressDialog();
			showMultiProgressDialog();
			onekeyProgressView.invisibleAll();
			resumeTaskStatus(holder);
		} else if (SdcardTaskHolderManager.isSdcardTaskFinish() && isSelfTask()) {
			doFinishView(null);
		} else {
			try {
				sdcardMultiProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	@Override
	public void finish() {
		SyncTaskWindow.setSyncTaskWindowVisible(mContext, true);
		super.finish();
	}

	/**
	 * Acts only for restore (operationType 2), and only once until startTask resets the flag.
	 */
	protected void restoreDefaultSMS() {

		if (operationType == 2 && isSendRestoreDefaultSms == false) {
			DefaultSMSUtil.restoreDefaultSMS(OnekeyTaskActivity.this);
			isSendRestoreDefaultSms = true;
		}
	}

	/**
	 * The dialog is created once and reused. Each call, including the one from onResume, fetches
	 * its progress and finished views again, rewires the cancel and confirm handlers and looks up
	 * the result TextViews. Later code reading onekeyProgressView or onekeyFinishedView depends on
	 * this having run.
	 */
	protected void initMultiProgressDialog() {
		long start = System.currentTimeMillis();
		if (sdcardMultiProgressDialog == null) {
			sdcardMultiProgressDialog = createMultiProgressDialog(this);
		}
		onekeyFinishedView = (OnekeyFinishedView) sdcardMultiProgressDialog.getContentAfterView();
		onekeyProgressView = (OnekeyProgressView) sdcardMultiProgressDialog.getContentProgressView();
		// Cancel sets isClickCancel so a later doFinishView takes the cancelled branch. If the
		// holder still reports status 1, a waiting dialog is shown, and doFinishView dismisses it.
		// Then the default SMS app is restored, the task is cancelled and the top-right button is
		// restored if location lookup allowed it.
		onekeyProgressView.setOnCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					isClickCancel = true;
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				} finally {
					SDCardTaskStatus status = (SDCardTaskStatus) SdcardTaskHolderManager.getSdcardTaskHolder().getCurrentStatus();
					if (status != null && status.taskStatus == 1) {
						DialogUtil.showProgressDialog(OnekeyTaskActivity.this, null, getResources().getString(R.string.click_sync_cancle_watting_tips), null, null,
								true);
					}
				}

				SmsUtil.restoreDefaultSmsApplication(OnekeyTaskActivity.this);
				SdcardTaskHolderManager.getSdcardTaskHolder().cancelTask();
				appAdatper.updateSDAvailable();
				if (showRightButton) {
					showTopRightTextBtn(true);
				}
			}
		});
		comfirmButton = (Button) onekeyFinishedView.findViewById(R.id.backupButton);
		// Confirm closes the dialog, restores the top and bottom bars, runs the subclass hook,
		// clears the holder task and finishes the screen.
		comfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				}
				if (showRightButton) {
					showTopRightTextBtn(true);
				}
				showBottomLayout(true);
				initBottom();
				onFinishClick();
				SdcardTaskHolderManager.getSdcardTaskHolder().clearTask();
				appAdatper.updateSDAvailable();
				finish();

			}
		});
		// getTaskView returns these views, and initTaskResultMessage writes each module's outcome
		// into them.
		newContact = (TextView) onekeyFinishedView.findViewById(R.id.new_contact);
		newDial = (TextView) onekeyFinishedView.findViewById(R.id.new_dial);
		newSMS = (TextView) onekeyFinishedView.findViewById(R.id.new_message);
		newMMS = (TextView) onekeyFinishedView.findViewById(R.id.new_mms);
		newCalendar = (TextView) onekeyFinishedView.findViewById(R.id.new_calendar);
		newApp = (TextView) onekeyFinishedView.findViewById(R.id.new_app);
		newAppData = (TextView) onekeyFinishedView.findViewById(R.id.new_app_data);
		LogUtil.d("####", "init progress dialog time" + (System.currentTimeMillis() - start));
	}

	/**
	 * Also stores the new dialog in the field, so callers and the field see the same instance.
	 */
	public SDcardMulitProgressDialog createMultiProgressDialog(Context context) {
		sdcardMultiProgressDialog = new SDcardMulitProgressDialog(context);
		return sdcardMultiProgressDialog;
	}

	/**
	 * Creates the dialog if missing, then sets the title and dismiss behaviour. If show throws,
	 * the dialog is dismissed instead of left half-shown.
	 */
	public void showMultiProgressDialog(Context context, String message, boolean cancelable) {
		if (sdcardMultiProgressDialog == null) {
			sdcardMultiProgressDialog = createMultiProgressDialog(context);
		}
		sdcardMultiProgressDialog.setTitle(message);
		sdcardMultiProgressDialog.setCustomDismissAction(cancelable);
		try {
			sdcardMultiProgressDialog.show();
		} catch (Exception e) {
			sdcardMultiProgressDialog.dismiss();
		}
	}

	protected void initBottom() {
		showBottomLayout(true);
	}

	/**
	 * Starts in the loading state, with the list and bottom bar hidden and the spinner visible;
	 * showListView switches back. The network settings view is hidden, and the error layout starts
	 * hidden until showNoneEnoughSpaceLayout uses it.
	 */
	protected void initView() {
		long start = System.currentTimeMillis();
		initFileNames();
		networkLayout = findViewById(R.id.network_group_error_tab);
		View netws = findViewById(R.id.network_set);

		netws.setVisibility(View.GONE);
		refreshBtn = findViewById(R.id.network_refresh);

		netErrorInfoText = (TextView) findViewById(R.id.error_info);
		networkLayout.setVisibility(View.GONE);

		refreshBtn.setOnClickListener(this);

		timeBar = (TextView) findViewById(R.id.time_bar);
		setTimeBarText();
		topTitleCenterLine = findViewById(R.id.top_center_line);
		sdLocation = (TextView) findViewById(R.id.sd_location);
		listLayout = (RelativeLayout) findViewById(R.id.list_layout);
		progressLoadingLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		appList = (ExpandableListView) findViewById(R.id.app_list);
		listLayout.setVisibility(View.GONE);
		showBottomLayout(false);
		progressLoadingLayout.setVisibility(View.VISIBLE);
		getAppList();
		LogUtil.d("####", "init view time" + (System.currentTimeMillis() - start));
	}

	/**
	 * Reuses the network error layout with a low space message, so the refresh button there
	 * reloads the list.
	 */
	protected void showNoneEnoughSpaceLayout() {
		progressLoadingLayout.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		showBottomLayout(false);
		netErrorInfoText.setText(R.string.app_space_low_10m);
		networkLayout.setVisibility(View.VISIBLE);
	}

	protected void setSDLocationVisible(boolean state) {
		topTitleCenterLine.setVisibility(state ? View.VISIBLE : View.GONE);
		sdLocation.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Created by the first reportStart from the current time and kept, so every start and end
	 * event of this activity instance carries the same id.
	 */
	private String sessionId;

	private void initSessionID() {
		if (TextUtils.isEmpty(sessionId)) {
			sessionId = String.valueOf(System.currentTimeMillis());
		}
	}

	/**
	 * Maps a module key to the analytics step name: 0 contacts, 1 messages, 2 call logs, 3 apps, 6
	 * MMS, 8 calendar, 12 app data. Any other key, such as -1 from a missing bundle, reports
	 * "unknown". Event ids depend on operationType, with 1 giving the backup ids.
	 */
	private void reportStart(int taskId) {
		String eventId = operationType == 1 ? "Start_Back" : "Start_recover";
		String step = "";
		switch (taskId) {
		case 0:
			step = "Addressbook";
			break;
		case 1:
			step = "Message";
			break;
		case 2:
			step = "calllogs";
			break;
		case 3:
			step = "App";
			break;
		case 12:
			step = "AppData";
			break;
		case 6:
			step = "Mms";
			break;
		case 8:
			step = "Calendar";
			break;
		default:
			step = "unknown";
		}
		initSessionID();
		V5TraceEx.INSTANCE.performanceEvent("SDcard", eventId, null, step, "1", null, null, null, null, null, sessionId);
	}

	/**
	 * Uses the same key mapping as reportStart and sends "1" or "0" for success with the sessionId
	 * set there.
	 */
	private void reportEnd(int taskId, boolean isSuccess) {
		String eventId = operationType == 1 ? "End_Back" : "End_recover";
		String step = "";
		switch (taskId) {
		case 0:
			step = "Addressbook";
			break;
		case 1:
			step = "Message";
			break;
		case 2:
			step = "calllogs";
			break;
		case 3:
			step = "App";
			break;
		case 12:
			step = "AppData";
			break;
		case 6:
			step = "Mms";
			break;
		case 8:
			step = "Calendar";
			break;
		default:
			step = "unknown";
		}
		
		V5TraceEx.INSTANCE.performanceEvent("SDcard", eventId, null, step, "1", isSuccess ? "1" : "0", null, null, null, null, sessionId);
	}

	/**
	 * A results bundle flagged "task_iscanceled" clears the rows, dismisses the waiting dialog and
	 * returns RESULT_CANCELED. With no such flag and no cancel click, which includes onResume's
	 * null, the finished view is filled and RESULT_OK is set. A cancel click without the flag also
	 * clears, dismisses and cancels.
	 */
	protected void doFinishView(Bundle results) {
		appAdatper.updateSDAvailable();
		if (results != null && results.getBoolean("task_iscanceled", false)) {
			onekeyProgressView.clearProgress();
			onekeyProgressView.invisibleAll();
			onekeyFinishedView.invisibleAll();
			DialogUtil.dismissDialog();
			setResult(RESULT_CANCELED);
		} else if (!isClickCancel) {
			showFinishDialog();
			initTaskResultMessage();
			initFinshBar();
			setResult(RESULT_OK);
		} else {
			try {
				onekeyProgressView.clearProgress();
				onekeyProgressView.invisibleAll();
				onekeyFinishedView.invisibleAll();
				sdcardMultiProgressDialog.dismiss();
			} catch (Exception e) {
			}
			DialogUtil.dismissDialog();
			setResult(RESULT_CANCELED);
		}

		if (showRightButton) {
			showTopRightTextBtn(true);
		}

	}

	/**
	 * If any holder task is already running, the user gets a toast and the subclass records code
	 * 15. The wake lock taken here is released in progressListener.onFinish. Restore clears the
	 * failed-app list first, so setInstallButton later counts only this run's failures.
	 */
	protected void startTask(String sdcardRootPath, String type) {
		if (SdcardTaskHolderManager.isTaskRunning()) {
			ToastUtil.showMessage(mContext, getString(R.string.onekey_running_msg));
			reaperRecordClickEvent(getAdapterChecked(),15);
			return;
		}
		isClickCancel = false;
		isSendRestoreDefaultSms = false;
		showMultiProgressDialog();
		appAdatper.updateSDAvailable();
		
		WakeLockUtil.acquireWakeLock(mContext);
		
		if (operationType == 1) {
			SdcardTaskHolderManager.getSdcardTaskHolder().startBackupTask(OnekeyTaskActivity.this, progressListener, fileNames, appAdatper.getSelectedAppAndData());
		} else {
			SDCardFailedAppListUtil.clearFailedAppInfo();
			SdcardTaskHolderManager.getSdcardTaskHolder().startRestoreTask(OnekeyTaskActivity.this, progressListener, itemMessage, fileNames,
					appAdatper.getSelectedAppAndData());
		}
		isWorking = true;
	}

	/**
	 * Callbacks may come off the UI thread, so view work is posted through
	 * ThreadUtil.runOnUiThread; cn is used only for logging.
	 */
	private ProgressListener progressListener = new ProgressListener() {
		String cn = null;
		private long start_time=0;
		@Override
		public void onSubProgress(long progress, long total, Bundle data) {

		}

		@Override
		public void onStart(Bundle persistData) {
			start_time = System.currentTimeMillis();
			if (operationType == 1) {
				cn = "Start_Back";
			} else {
				cn = "Start_recover";
			}
			LogHelper.d("", "-test-REPORT-progressListener-onStart-cn:" + cn + ",taskInfo=" + taskInfo);
			
			// A missing bundle gives key -1, which reportStart reports as "unknown".
			int moduleKey = persistData != null ? persistData.getInt("moduleKey", -1) : -1;

			reportStart(moduleKey);
		}

		@Override
		public void onProgress(final long progress, long total, Bundle body) {
			// Progress 100 marks one module done. It counts as a success only when "result" is 0,
			// and a null body means key -1 and failure. Reporting happens before the pause check,
			// so events are still sent while paused.
			if (progress == 100) {// 模块彻底结束
				int moduleKey = body != null ? body.getInt("moduleKey", -1) : -1;
				boolean isSuccess = body != null ? body.getInt("result", -1) == 0 : false;

				reportEnd(moduleKey, isSuccess);

			}
			// While paused, view updates are dropped. onResume rebuilds the view from the
			// holder's saved progress instead.
			if (pause) {
				return;
			}
			isWorking = true;
			if (body == null) {
				return;
			}
			// Bundle.getInt without a default returns 0 when the key is absent.
			final int taskId = body.getInt("moduleKey");
			ThreadUtil.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeProgress(taskId, (int) progress);
				}
			});
		}

		@Override
		public void onFinish(final Bundle body) {
			// isWorking is cleared before the UI post, so back works again at once. doFinishView
			// is posted even while paused.
			WakeLockUtil.releaseWakeLock();
			isWorking = false;
			if (operationType == 1) {
				cn = "End_Back";
			} else {
				cn = "End_recover";
			}
			long end_time=System.currentTimeMillis();
			LogHelper.d("", "-test-REPORT-progressListener-onFinish-cn:" + cn + ",taskInfo:" + taskInfo);
			ThreadUtil.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					doFinishView(body);
				}
			});
		}
	};

	/**
	 * Sets the progress title for the operation type, switches the dialog to its progress view and
	 * shows it.
	 */
	private void showMultiProgressDialog() {
		onekeyProgressView.initTitle(operationType);
		sdcardMultiProgressDialog.showProgressView();
		showMultiProgressDialog(this, getSDProgressDialogTitle(), false);
	}
	
	/**
	 * 1 gives the backup title, 2 the restore title, and other values an empty string.
	 */
	protected String getSDProgressDialogTitle() {
		if (operationType == 1) {
			return mContext.getString(R.string.one_key_title);
		} else if (operationType == 2) {
			return mContext.getString(R.string.regain_sdcard);
		} else {
			return "";
		}
	}

	/**
	 * type is the module key, as passed from onProgress and resumeTaskStatus.
	 */
	public void changeProgress(int type, int progress) {
		onekeyProgressView.setProgressing(type, progress);
	}

	/**
	 * The install button only appears for restore. If the dialog was lost, it is rebuilt before
	 * the finished view is shown.
	 */
	protected void showFinishDialog() {
		appList.requestFocus();
		if (operationType == 1) {
			DialogUtil.setDialogTitle(getString(R.string.backup_to_sd_success));
			onekeyFinishedView.hideInstallButton();
		} else if (operationType == 2) {
			DialogUtil.setDialogTitle(getString(R.string.restore_from_sd_success));
			setInstallButton();
		}
		if (sdcardMultiProgressDialog != null) {
			sdcardMultiProgressDialog.showFinisedView();
		} else {
			initMultiProgressDialog();
			sdcardMultiProgressDialog.showFinisedView();
		}
	}

	/**
	 * Shows the install button when the restore left at least one failed app.
	 */
	private void setInstallButton() {
		if (SDCardFailedAppListUtil.getFailedAppInfo().size() > 0) {
			onekeyFinishedView.showInstallButton();
		} else {
			onekeyFinishedView.hideInstallButton();
		}
	}

	/**
	 * The index order is 0 contacts, 1 SMS, 2 dial, 3 MMS, 4 calendar, 5 apps, 6 app data, and at
	 * least seven entries are read. Rows are only turned on, so callers hide all rows first.
	 */
	protected void setVisibilityOfProgress(boolean[] checked) {
		if (checked[0]) {
			onekeyProgressView.visibleContactProgress();
		}
		if (checked[1]) {
			onekeyProgressView.visibleSMSProgress();
		}
		if (checked[2]) {
			onekeyProgressView.visibleDialProgress();
		}
		if (checked[3]) {
			onekeyProgressView.visibleMmsProgress();
		}
		if (checked[4]) {
			onekeyProgressView.visibleCalendarProgress();
		}
		if (checked[5]) {
			onekeyProgressView.visibleAppProgress();
		}
		if (checked[6]) {
			onekeyProgressView.visibleAppDataProgress();
		}
	}

	/**
	 * Shows a finished row for each checked task, by type (0, 1, 2, 3, 6, 8, 12). Other types get
	 * no row.
	 */
	protected void initFinshBar() {
		TaskInfo[] taskInfos = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		onekeyFinishedView.setBackupSdcardPath(getOperationType() == 2 ? 4 : 0);
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo.checked) {
				switch (taskInfo.taskType) {
				case 0:
					onekeyFinishedView.visibleContactRow();
					break;
				case 1:
					onekeyFinishedView.visibleSMSRow();
					break;
				case 2:
					onekeyFinishedView.visibleDialRow();
					break;
				case 3:
					onekeyFinishedView.visibleAppRow();
					break;
				case 6:
					onekeyFinishedView.visibleMmsRow();
					break;
				case 8:
					onekeyFinishedView.visibleCalendarRow();
					break;
				case 12:
					onekeyFinishedView.visibleAppDataRow();
					break;
				}
			}
		}
	}

	/**
	 * Copies the holder's checked flags into seven slots in task-list order, giving the array
	 * setVisibilityOfProgress expects when onResume rebuilds a running task.
	 */
	private boolean[] getHolderChecked() {
		boolean[] tmp = new boolean[7];
		int i = 0;
		TaskInfo[] taskInfos = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		for (TaskInfo taskInfo : taskInfos) {
			tmp[i] = taskInfo.checked;
			i++;
		}
		return tmp;
	}

	public boolean[] getAdapterChecked() {
		boolean[] checks = appAdatper.getHasChecked();
		return checks;
	}


	/**
	 * startTask calls this with result code 15 when a task is already running.
	 */
	protected abstract void reaperRecordClickEvent(boolean[] checked, int resultCode);

	/**
	 * The checks go into the holder first, because onResume, initFinshBar and
	 * initTaskResultMessage later read them from there. All rows are hidden, then only the
	 * selected ones are shown before the task starts.
	 */
	public void doStartTask() {
		boolean[] checks = getAdapterChecked();
		SdcardTaskHolderManager.getSdcardTaskHolder().setChecked(checks);
		onekeyFinishedView.invisibleAll();
		onekeyProgressView.invisibleAll();
		setVisibilityOfProgress(checks);
		startTask(null, null);
	}

	protected abstract CharSequence getBottomText();

	/**
	 * Read once into operationType by onCreateBody; startTask treats 1 as backup and anything else
	 * as restore.
	 */
	protected abstract int getOperationType();

	protected abstract void initFileNames();

	protected abstract void getAppList();// 获取可用于备份或恢复的app列表

	protected abstract void initFinishedTitle();

	protected abstract void initTopBar();

	/**
	 * Fills the result text for a module whose result is 0.
	 */
	protected abstract void updateOperationMsg(TaskInfo taskInfo, TextView show);

	/**
	 * For each checked task with a result view, the result code picks the text. 0 is left to the
	 * subclass. 7, 110, 8, 2, 1, 10 and -1 map to fixed messages, and 7 uses a separate string for
	 * restore. Any other code shows the error prefix plus the number, so a result of 5 shows the
	 * error_code text followed by "5".
	 */
	protected void initTaskResultMessage() {
		TaskInfo[] taskInfos = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		flag = "";
		for (TaskInfo taskInfo : taskInfos) {
			if (taskInfo.checked) {
				TextView taskView = getTaskView(taskInfo.taskType);
				if (taskView != null) {
					if (taskInfo.result == 0) {
						updateOperationMsg(taskInfo, taskView);
					} else if (taskInfo.result == 7) {
						if (getOperationType() == 2) {
							taskView.setText(getString(R.string.file_not_exist1));
						} else {
							taskView.setText(getString(R.string.file_not_exist));
						}
					} else if (taskInfo.result == 110) {
						taskView.setText(getString(R.string.no_data_exist1, getString(taskInfo.titleResource)));
					} else if (taskInfo.result == 8) {
						taskView.setText(getString(R.string.file_noexist));
					} else if (taskInfo.result == 2) {
						taskView.setText(getString(R.string.unknown_exception));
					} else if (taskInfo.result == 1) {
						taskView.setText(R.string.photo_finish_dialog_cancel);

					} else if (taskInfo.result == 10) {
						taskView.setText(R.string.no_permission_sms);
					} else if (taskInfo.result == -1) {
						taskView.setText(getString(R.string.task_working));
					} else {
						taskView.setText(getString(R.string.error_code) + taskInfo.result);
					}
				}
			}
		}
	}

	/**
	 * -1 equals Activity.RESULT_OK, so the result starts as OK.
	 */
	protected void sendTaskResult() {
		sendTaskResult(-1);
	}

	/**
	 * Any checked task whose result isn't 0, 100 or 110 turns the result into RESULT_CANCELED.
	 * Each module's result goes into the extras under its own name. Types 6 and 12 have no key,
	 * and a null or empty task list leaves empty extras with the given result.
	 */
	protected void sendTaskResult(int result) {
		Intent intent = new Intent();
		Bundle taskResult = new Bundle();
		TaskInfo[] taskInfos = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		if (taskInfos == null || taskInfos.length == 0) {
			// DO NOTHING;
		} else {
			for (TaskInfo taskInfo : taskInfos) {
				if (taskInfo.checked) {
					if (!isTaskOk(taskInfo.result)) {
						result = RESULT_CANCELED;
					}
					switch (taskInfo.taskType) {
					case 0:
						taskResult.putInt("contact", taskInfo.result);
						break;
					case 1:
						taskResult.putInt("sms", taskInfo.result);
						break;
					case 2:
						taskResult.putInt("calllog", taskInfo.result);
						break;
					case 3:
						taskResult.putInt("app", taskInfo.result);
						break;
					case 8:
						taskResult.putInt("calendar", taskInfo.result);
						break;
					case 4:
						taskResult.putInt("photo", taskInfo.result);
						break;
					}
				}
			}
		}
		intent.putExtras(taskResult);
		setResult(result, intent);
	}

	/**
	 * Reverses initView's loading state once the list is ready.
	 */
	protected void showListView() {
		listLayout.setVisibility(View.VISIBLE);
		showBottomLayout(true);
		progressLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns the finished view's text for a task type, or null for a type without one, so callers
	 * skip it. The views exist only after initMultiProgressDialog.
	 */
	protected TextView getTaskView(int taskType) {
		TextView view = null;
		switch (taskType) {
		case 3:
			view = newApp;
			break;
		case 8:
			view = newCalendar;
			break;
		case 2:
			view = newDial;
			break;
		case 0:
			view = newContact;
			break;
		case 6:
			view = newMMS;
			break;
		case 1:
			view = newSMS;
			break;
		case 12:
			view = newAppData;
		}
		return view;
	}

	/**
	 * The timer blocks repeat taps for 1500 ms while the location lookup runs.
	 */
	private View.OnClickListener topBarOnclClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (OperationEnableTimer.isEnable()) {
				OperationEnableTimer.disableOperation(1500);
				findBackupLocation(true);
				OperationEnableTimer.disableMuiltyClick();
			}

		}
	};
	protected Button comfirmButton;

	/**
	 * The bottom button starts the task. It needs at least one selected item and ignores repeat
	 * taps for 1200 ms.
	 */
	protected View.OnClickListener backButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (OperationEnableTimer.isEnable()) {
				OperationEnableTimer.disableOperation(1200);
				boolean isItemSelected = appAdatper.isItemSelected();
				if (isItemSelected) {

					doStartTask();

				} else {
					ToastUtil.showMessage(OnekeyTaskActivity.this, getString(R.string.muti_choose_tip), Toast.LENGTH_LONG);
				}
				OperationEnableTimer.disableOperation();
			}

		}
	};

	protected TextView timeBar;
	protected View topTitleCenterLine;
	protected TextView newSMS;
	protected TextView newMMS;
	protected TextView newDial;
	protected TextView newApp;
	protected TextView newContact;
	protected TextView newCalendar;
	protected TextView newAppData;

	protected String flag;
	/**
	 * Set in onCreateBody; 2 is the restore case checked by restoreDefaultSMS and the finished
	 * view.
	 */
	private int operationType;
	/**
	 * Records whether location lookup allowed the top-right button, so cancel, confirm and finish
	 * can show it again.
	 */
	private boolean showRightButton = false;
	/**
	 * Set by the cancel button and cleared by startTask and onResume; it picks the branch in
	 * doFinishView.
	 */
	private boolean isClickCancel = false;

	protected void setTimeBarText() {

	}

	protected void onFinishClick() {
	}

	/**
	 * The default of true makes onResume treat any running or finished holder task as this
	 * screen's.
	 */
	protected boolean isSelfTask() {
		return true;
	}
	
	/**
	 * Written by the lifecycle methods on the UI thread and read by progressListener.
	 */
	boolean pause = false;

	protected abstract Date getTime();
	
	protected void showToast(String showMsg) {
		ToastUtil.showMessage(OnekeyTaskActivity.this, showMsg);
	}

	/**
	 * A null or empty event name is not sent.
	 */
	protected void trackClickEvent(String event, int result) {
		if (!TextUtils.isEmpty(event)) {
			LcpConfigHub.init().getTrackService().trackClickEvent(event, result);
		}
	}
	
	/**
	 * 110 (no data) counts as OK here, so a module with nothing to process doesn't cancel the
	 * result in sendTaskResult.
	 */
	private boolean isTaskOk(int result) {
		return result == 0 || result == 100 || result == 110;
	}

}
