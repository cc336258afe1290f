/*
 * Drives a one-key backup to, or restore from, an SD card, leaving the content types, file names
 * and result texts to subclasses. initView loads the item list. The bottom button copies the
 * adapter's checked flags into the shared SdcardTaskHolderManager holder and starts the task with
 * progressListener. Progress and finish callbacks are posted to the UI thread, where a
 * multi-progress dialog turns into a finished view with one result line per checked type. Shared
 * flags (isWorking, isClickCancel, pause, showRightButton) decide how back, cancel and finish
 * behave. onResume reattaches to a task that is still running or has finished, using the status
 * kept in the holder.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SDCardTaskStatus;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppExpandableAdatper;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardMulitProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

@SuppressWarnings("deprecation")
public abstract class OnekeyTaskActivity extends BaseActivity  implements OnClickListener {
	/**
	 * Static field holding the application context, set first in onCreateBody; finish, toasts and
	 * the dialog title use it.
	 */
	protected static Context mContext;
	/**
	 * Last SD card name reported by the location listener; onResume writes it back into the
	 * location label.
	 */
	protected static String sdCardName;
	protected SDcardMulitProgressDialog sdcardMultiProgressDialog;
	protected OnekeyProgressView onekeyProgressView;
	protected OnekeyFinishedView onekeyFinishedView;
	protected RelativeLayout progressLoadingLayout;
	protected RelativeLayout listLayout;
	protected ExpandableListView appList;
	protected TextView sdLocation;
	protected SDcardAppExpandableAdatper appAdatper;
	protected View topTitleCenterLine;
	/**
	 * Cleared in startTask and set by restoreDefaultSMS, so the default SMS app is restored at
	 * most once per task.
	 */
	protected boolean isSendRestoreDefaultSms;
	protected FileReadFinishMessage itemMessage;
	/**
	 * True from startTask (or the first progress callback) until onFinish; while true,
	 * onBackPressed ignores the back key.
	 */
	private boolean isWorking = false;
	protected TextView timeBar;
	
	/**
	 * Set by the location listener when two or more locations exist; the cancel, confirm and
	 * finish paths re-show the top-right button only when it is true.
	 */
	private boolean showRightButton=false;
	/**
	 * Set when the user taps cancel in the progress view, so the later doFinishView dismisses
	 * everything instead of showing results; startTask and the reattach branch of onResume reset
	 * it.
	 */
	private boolean isClickCancel=false;
	/**
	 * Set in onPause and cleared in onResume; onProgress drops updates while it is set.
	 */
	boolean pause=false;
	/**
	 * where backup the file to or where restore from.
	 */
	protected String[] fileNames;
	/**
	 * Top-right button: opens the backup location chooser with reSelect set to true, guarded by
	 * OperationEnableTimer.
	 */
	private OnClickListener topBarOnclClickListener= new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (OperationEnableTimer.isEnable()) {
				OperationEnableTimer.disableOperation(1500);
				findBackupLocation(true);
				OperationEnableTimer.disableMuiltyClick();
			}
		}
	};
	
	/**
	 * Bottom button: starts the task only when the adapter reports at least one selected item;
	 * otherwise it shows a hint toast.
	 */
	protected View.OnClickListener backButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// 防双击
			if (!OperationEnableTimer.isEnable())
				return;
			OperationEnableTimer.disableOperation(1200);
        	
            if (appAdatper.isItemSelected()) {
            	doStartTask();
            } else {
            	ToastUtil.showMessage(OnekeyTaskActivity.this,getString(R.string.muti_choose_tip), Toast.LENGTH_LONG);
            }
			OperationEnableTimer.disableOperation();
		}
	};
	/**
	 * Handed to the holder's start methods; start and sub-progress callbacks are ignored.
	 */
	private   ProgressListener progressListener = new ProgressListener() {
		
		@Override
		public void onStart(Bundle task) {
			
		}
		
		@Override
		public void onSubProgress(long current ,long total, Bundle task) {
			
			
		}
		
		@Override
		public void onProgress(final long current,long total, Bundle task) {
			// Updates arriving while paused are dropped, not queued; resumeTaskStatus later
			// redraws the bars from the holder's stored progress.
			if (pause) {return;};
			isWorking = true;
			// The "moduleKey" int picks the progress row, and current is cast to int and shown as
			// its percent.
			final int taskId = task.getInt("moduleKey"); 
			ThreadUtil.runOnUiThread(new Runnable() {
				public void run() {
					changeProgress(taskId, (int)current);
				}
			});
		}
		
		@Override
		public void onFinish(final Bundle task) {	
			// Releases the wake lock taken in startTask, then builds the finish view on the UI
			// thread from the finished task bundle.
			WakeLockUtil.releaseWakeLock();
			isWorking = false;
			ThreadUtil.runOnUiThread(new Runnable() {
				public void run() {
					doFinishView(task);
				}});		
		}

		
	};

	protected abstract CharSequence getBottomText();
	protected abstract void getAppList();
	protected abstract void initFileNames();
	@Override
	public void onBackPressed() {
		// While a task runs, back is swallowed; otherwise the holder's task is cleared and the
		// sync window is shown again before leaving.
		if (!isWorking) {
			SdcardTaskHolderManager.clearTask();
			SyncTaskWindow.setSyncTaskWindowVisible(this, true);
			if (appAdatper != null) {
				appAdatper.updateSDAvailable();
			}
			SyncTaskWindow.setSyncTaskWindowVisible(mContext, true);
			super.onBackPressed();
		}
	}
	/**
	 * Subclasses returning false make onResume skip reattaching to running or finished tasks and
	 * just dismiss the dialog.
	 */
	protected boolean isSelfTask() {
		return true;
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// mContext is set before anything else here, and operationType before the bars and dialog,
		// since showMultiProgressDialog and the title read it; initView runs last because it
		// starts loading the list.
		mContext = getApplicationContext();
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
		// The refresh button belongs to the error tab, which showNoneEnoughSpaceLayout also uses;
		// tapping it hides the tab and reloads the list.
		if (v.getId() == R.id.network_refresh) {
			networkLayout.setVisibility(View.GONE);
			getAppList();
		}
		
	}
	@Override
	protected void onStart() {
		SyncTaskWindow.setSyncTaskWindowVisible(this, false);
		super.onStart();
	}
	/**
	 * The helper reports how many locations exist: a null count changes nothing, fewer than two
	 * hides the chooser and label, two or more shows them with the chosen card name. The elapsed
	 * time is logged.
	 */
	protected void findBackupLocation(final boolean reSelect) {
		long start = System.currentTimeMillis();
		BackupLocationHelper locationHelper = new BackupLocationHelper(this, true, new BackupLocationHelper.BackupLocationChangeListener() {
			
			@Override
			public void onChange(Integer locationCount, String sD) {
				if (locationCount != null) {
					if (locationCount < 2) {
						showTopRightTextBtn(false);
						setSDLocationVisible(false);
					showRightButton=false;
					}else {
						showTopRightTextBtn(true);
						setSDLocationVisible(true);
						if (!TextUtils.isEmpty(sD)) {
							OnekeyTaskActivity.sdCardName = sD;
							sdLocation.setText(getString(R.string.sdcard_backup_location)+":"+sD);
							// Warns when the root path stored in settings equals the internal SD
							// card path.
							if ((SDCardBackupUtil.getRootPathFromSetting() != null) && SDCardBackupUtil.getRootPathFromSetting().equals(ExternalStorage.getInnerSDCard())) {
								ToastUtil.showMessage(mContext, getString(R.string.internal_sdcard_warning), Toast.LENGTH_LONG);
							}
						}
						showRightButton=true;
					}
					appAdatper.updateSDAvailable();
				}
			}
		});
		locationHelper.findBackupLocation(this, reSelect);
		long end = System.currentTimeMillis();
		Log.d("####", "findBackupLocation"+(end-start));
	}
	/**
	 * Acts only when taskStatus is 1 (running): it shows the bars for the holder's checked types,
	 * then replays each stored "taskProgress" value under its module key.
	 */
	private void resumeTaskStatus(SDCardTaskStatus sDCardTaskStatus){
		// 1: task is running
		if ((sDCardTaskStatus.taskStatus == 1)) {
			// Checked flags come from the holder's task list, not from the adapter.
			boolean[] hasChecked = getHolderChecked();
			setVisibilityOfProgress(hasChecked);
    		Set<Entry<Integer,Bundle>> progressSet = sDCardTaskStatus.taskIdentifiersProgress.entrySet();
    		for (Iterator<Entry<Integer, Bundle>> iterator = progressSet.iterator(); iterator.hasNext();) {
    			Entry<Integer, Bundle> entrtSet = iterator.next();
    			entrtSet.getValue();
    			changeProgress(entrtSet.getKey(), entrtSet.getValue().getInt("taskProgress"));
    		}
    	}	
    }
	@Override
	protected void onResume() {
		super.onResume();
		if (!TextUtils.isEmpty(sdCardName)){
			sdLocation.setText(getString(R.string.sdcard_backup_location)+":"+sdCardName);
		}
		pause = false;
		SDCardTaskStatus sDCardTaskStatus=(SDCardTaskStatus) SdcardTaskHolderManager.getSdcardTaskHolder().getCurrentStatus();
		
		boolean bSdcardTaskRunning = SdcardTaskHolderManager.isTaskRunning();
			
		// Three cases: a running task of this activity rebuilds and shows the dialog and restores
		// progress; a finished one goes to doFinishView(null); anything else dismisses the dialog,
		// ignoring any exception.
		if(bSdcardTaskRunning && this.isSelfTask()){
			isClickCancel=false;
			initMultiProgressDialog();
			showMultiProgressDialog();
			onekeyProgressView.invisibleAll();
			resumeTaskStatus(sDCardTaskStatus);
		}else if(SdcardTaskHolderManager.isSdcardTaskFinish() && this.isSelfTask()){
			// With a null bundle the cancel-flag check in doFinishView is skipped, so
			// isClickCancel alone picks between results and a silent dismiss.
			doFinishView(null);
		}else{
			try {
				sdcardMultiProgressDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}
	/**
	 * The location label and the top center line are always shown or hidden together.
	 */
	protected void setSDLocationVisible(boolean topRightTextBtnVisible) {
		topTitleCenterLine.setVisibility(topRightTextBtnVisible ? View.VISIBLE:View.GONE);
		sdLocation.setVisibility(topRightTextBtnVisible ? View.VISIBLE:View.GONE);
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
	 * Only a restore (type 2) triggers this; it is called from the cancel handler.
	 */
	protected void restoreDefaultSMS() {
		// 2: restore
		if (operationType == 2 && !isSendRestoreDefaultSms) {
		    DefaultSMSUtil.restoreDefaultSMS(this);
		    isSendRestoreDefaultSms = true;
		}
	}
	
	/**
	 * Creates the dialog only once but re-fetches both content views and rewires every listener on
	 * each call; onResume calls it again to reattach. The new* result views are found here in the
	 * finished view.
	 */
	protected void initMultiProgressDialog() {
		long star = System.currentTimeMillis();
		if (sdcardMultiProgressDialog == null) {
			sdcardMultiProgressDialog = createMultiProgressDialog(this);
		}
		onekeyFinishedView = (OnekeyFinishedView) sdcardMultiProgressDialog.getContentAfterView();
		onekeyProgressView = (OnekeyProgressView) sdcardMultiProgressDialog.getContentProgressView();
		onekeyProgressView.setOnCancelListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The flag is set before dismissing, so the later onFinish takes the silent
					// path in doFinishView.
					isClickCancel=true;
					sdcardMultiProgressDialog.dismiss();
				} catch (Exception e) {
				} finally {
					SDCardTaskStatus sDCardTaskStatus=(SDCardTaskStatus) SdcardTaskHolderManager.getSdcardTaskHolder().getCurrentStatus();

					// If the holder still reports status 1, a waiting dialog is shown;
					// doFinishView's DialogUtil.dismissDialog closes it when the task ends.
					if (sDCardTaskStatus != null
							&& sDCardTaskStatus.taskStatus == 1) {
						DialogUtil.showProgressDialog(OnekeyTaskActivity.this,
								null,
								OnekeyTaskActivity.this.getResources().getString(
										R.string.click_sync_cancle_watting_tips), null,
								null, true);
					}
				}
				
				restoreDefaultSMS();
				
				// Cancellation is requested only after the SMS restore and the waiting dialog are
				// handled.
				SdcardTaskHolderManager.getSdcardTaskHolder().cancelTask();
				appAdatper.updateSDAvailable();
				if (showRightButton) {
					showTopRightTextBtn(true);
				}
			}
		});
		
		comfirmButton = (Button) onekeyFinishedView.findViewById(R.id.backupButton);
		comfirmButton.setOnClickListener(new OnClickListener() {

			// Confirm in the finished view: restores the top and bottom bars, runs the
			// onFinishClick hook, clears the holder's task so a later onResume finds no finished
			// task to show, then closes the activity.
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
		
		newContact = (TextView) onekeyFinishedView.findViewById(R.id.new_contact);
		newDial = (TextView) onekeyFinishedView.findViewById(R.id.new_dial);
		newSMS = (TextView) onekeyFinishedView.findViewById(R.id.new_message);
		newMMS = (TextView) onekeyFinishedView.findViewById(R.id.new_mms);
		newCalendar = (TextView) onekeyFinishedView.findViewById(R.id.new_calendar);
		newApp = (TextView) onekeyFinishedView.findViewById(R.id.new_app);
		newAppData  = (TextView) onekeyFinishedView.findViewById(R.id.new_app_data);
		long end = System.currentTimeMillis();
		Log.d("####", "init progress dialog time"+(end-star));
	}
	
	/**
	 * Also stores the new dialog in the field, so callers and initMultiProgressDialog share one
	 * instance.
	 */
	public SDcardMulitProgressDialog createMultiProgressDialog(Context mContext) {
		sdcardMultiProgressDialog =  new SDcardMulitProgressDialog(mContext);
		return sdcardMultiProgressDialog;
	}
	
	public void showMultiProgressDialog(Context mContext, String title,
			boolean isCustomActionDismiss) {
		if (sdcardMultiProgressDialog == null) {
			sdcardMultiProgressDialog = createMultiProgressDialog(mContext);
		}
		sdcardMultiProgressDialog.setTitle(title);
		sdcardMultiProgressDialog.setCustomDismissAction(isCustomActionDismiss);

		// If show throws, the dialog is dismissed instead of leaving it half shown.
		try {
			sdcardMultiProgressDialog.show();
		} catch (Exception e) {
			sdcardMultiProgressDialog.dismiss();
		}
	}
	
	protected void initBottom() {
		showBottomLayout(true);
	}

	private View networkLayout;
	private TextView netErrorInfoText;
	private View refreshBtn;
	protected Button comfirmButton;
	
	/**
	 * initFileNames runs first so fileNames is ready; the list and bottom bar stay hidden and the
	 * loading panel visible until showListView. getAppList is called last.
	 */
	protected void initView() {
		long star = System.currentTimeMillis();
		initFileNames();
		networkLayout = findViewById(R.id.network_group_error_tab);
		findViewById(R.id.network_set).setVisibility(View.GONE);
		refreshBtn = findViewById(R.id.network_refresh);
		netErrorInfoText = (TextView) findViewById(R.id.error_info);
		networkLayout.setVisibility(View.GONE);
		refreshBtn.setOnClickListener(this);
		timeBar=(TextView) findViewById(R.id.time_bar);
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
		long end = System.currentTimeMillis();
		Log.d("####", "init view time"+(end-star));
	}

	protected void setTimeBarText()
	{
		
	}
		
	/**
	 * Reuses the network error tab to show the low-space message, hiding the loading panel, list
	 * and bottom bar.
	 */
	protected  void showNoneEnoughSpaceLayout() {
		progressLoadingLayout.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		showBottomLayout(false);
		netErrorInfoText.setText(R.string.app_space_low_10m);
		networkLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Three outcomes: a bundle with task_iscanceled true clears the views and returns
	 * RESULT_CANCELED; no user cancel shows the results with RESULT_OK; a user cancel without that
	 * bundle flag also clears the views and returns RESULT_CANCELED.
	 */
	protected void doFinishView(Bundle task) {
		appAdatper.updateSDAvailable();
		if (task != null && task.getBoolean("task_iscanceled", false)) {
			onekeyProgressView.clearProgress();
			onekeyProgressView.invisibleAll();
			onekeyFinishedView.invisibleAll();
			DialogUtil.dismissDialog();
			setResult(RESULT_CANCELED);
		}else if (!isClickCancel) {
			showFinishDialog();
		    initTaskResultMessage();
		    initFinshBar();
			setResult(RESULT_OK);
		}else {
			try {
				onekeyProgressView.clearProgress();
				onekeyProgressView.invisibleAll();
				onekeyFinishedView.invisibleAll();
				sdcardMultiProgressDialog.dismiss();
			}catch (Exception e) {
			}finally {
				DialogUtil.dismissDialog();
			}
			
			
			setResult(RESULT_CANCELED);
		}
		if (showRightButton) {
			showTopRightTextBtn(true);
		}
	}
	/**
	 * start the backup or restore task for the checked data types
	 * 
	 * @param realm
	 * @param lpsust
	 */
	protected void startTask(String realm , String lpsust) { 	  
		// If a holder task is already running, this toasts, records click event 15 and returns
		// without starting anything.
		if(SdcardTaskHolderManager.isTaskRunning()){
			ToastUtil.showMessage(mContext,getString(R.string.onekey_running_msg));
			reaperRecordClickEvent(getAdapterChecked(),15);
			return;
		}

		  isClickCancel=false;
		  isSendRestoreDefaultSms = false;
		  showMultiProgressDialog();
		  appAdatper.updateSDAvailable();
		  // Held until progressListener.onFinish releases it.
		  WakeLockUtil.acquireWakeLock(mContext);
		  
		// 1: backup
		if (operationType == 1) {
			SdcardTaskHolderManager.getSdcardTaskHolder().startBackupTask(this, progressListener, fileNames, appAdatper.getSelectedAppAndData());
		} else {
			// Emptied before every restore, so setInstallButton reflects only apps that failed in
			// this run.
			SDCardFailedAppListUtil.clearFailedAppInfo();
			SdcardTaskHolderManager.getSdcardTaskHolder().startRestoreTask(this, progressListener, this.itemMessage, fileNames, appAdatper.getSelectedAppAndData());
		}
		isWorking = true;
	}
	/**
	 * Switches the dialog to its progress tab and sets the progress title for the operation type
	 * before showing it.
	 */
	private void showMultiProgressDialog(){
		onekeyProgressView.initTitle(operationType); 
		sdcardMultiProgressDialog.showProgressView(); // show progress dialog tab
		showMultiProgressDialog(this, getSDProgressDialogTitle(), false);
	}
	protected String getSDProgressDialogTitle() {
		// Type 1 gives the one-key backup title, type 2 the SD restore title, any other value an
		// empty string.
		return operationType == 1 ? mContext.getString(R.string.one_key_title) : operationType == 2 ? mContext.getString(R.string.regain_sdcard):"";
	}
	
	public void changeProgress(int taskType, int percent) {
		onekeyProgressView.setProgressing(taskType, percent);
	}
	
	/**
	 * Sets the title by operation type; the install button can appear only after a restore, and
	 * only when failed apps were recorded.
	 */
	protected void showFinishDialog() {
		appList.requestFocus();
        if(operationType==1)
        {
            DialogUtil.setDialogTitle(getString(R.string.backup_to_sd_success));
            onekeyFinishedView.hideInstallButton();
        }
        else  if(operationType==2)
        {
            DialogUtil.setDialogTitle(getString(R.string.restore_from_sd_success));
            setInstallButton();
        }

		if(sdcardMultiProgressDialog!=null){
			sdcardMultiProgressDialog.showFinisedView();
		}else{
			// If the dialog is null it is rebuilt, so the finished view exists before it is shown.
			initMultiProgressDialog();
			sdcardMultiProgressDialog.showFinisedView();
		}
	}

    private void setInstallButton()
    {
        if(SDCardFailedAppListUtil.getFailedAppInfo().size()>0){
            onekeyFinishedView.showInstallButton();
        }
        else{
            onekeyFinishedView.hideInstallButton();
        }
    }

	
	/**
	 * Slots map to contact, SMS, dial, MMS, calendar, app, app data (0 to 6), an order unlike the
	 * taskType codes used elsewhere; the array needs at least seven entries.
	 */
	protected void setVisibilityOfProgress(boolean[] hasChecked) {
		if (hasChecked[0])
			onekeyProgressView.visibleContactProgress(); // show contact progress bar
		if (hasChecked[1])
			onekeyProgressView.visibleSMSProgress(); // show sms progress bar
		if (hasChecked[2])
			onekeyProgressView.visibleDialProgress(); 
		if (hasChecked[3]) 
			onekeyProgressView.visibleMmsProgress();
		if (hasChecked[4])
			onekeyProgressView.visibleCalendarProgress();
		if (hasChecked[5])
			onekeyProgressView.visibleAppProgress(); // show app progress bar
		if(hasChecked[6])
			onekeyProgressView.visibleAppDataProgress();
	}
	
	protected void initFinshBar() {
		TaskInfo[] taskinfos=SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		// A restore passes 4 and any other type passes 0; rows then appear for checked tasks whose
		// taskType is 0, 1, 2, 3, 6, 8 or 12.
		onekeyFinishedView.setBackupSdcardPath(getOperationType()==2?4:0);
		for (TaskInfo taskInfo:taskinfos) {
			if(taskInfo.checked){
				switch (taskInfo.taskType) {
				case 0:onekeyFinishedView.visibleContactRow();break;
				case 1:onekeyFinishedView.visibleSMSRow();break;
				case 2:onekeyFinishedView.visibleDialRow();break;
				case 3:onekeyFinishedView.visibleAppRow();break;
				case 6:onekeyFinishedView.visibleMmsRow();break;
				case 8:onekeyFinishedView.visibleCalendarRow();break;
				case 12:onekeyFinishedView.visibleAppDataRow();break;
				}
			}
		}
	}
	
	/**
	 * Copies the holder's checked flags by position into seven slots; a shorter list leaves the
	 * trailing slots false, and a list longer than seven does not fit.
	 */
	private boolean[] getHolderChecked() {
			boolean[] hasChecked = new boolean[7];
			TaskInfo[] taskList = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
			int i = 0;
			for (TaskInfo taskInfo : taskList) {
				hasChecked[i++] = taskInfo.checked;
			}
		return hasChecked;
	}
	
	private boolean[] getAdapterChecked() {
		return appAdatper.getHasChecked();
	}
	
	public void doStartTask() {
		boolean hasChecked[] = getAdapterChecked();
		// The adapter's flags go into the holder first, since getHolderChecked, initFinshBar and
		// the result methods read the holder.
		SdcardTaskHolderManager.getSdcardTaskHolder().setChecked(hasChecked);
		onekeyFinishedView.invisibleAll();
		onekeyProgressView.invisibleAll();
		setVisibilityOfProgress(hasChecked);
		startTask(null, null);
	}
	
	protected abstract int getOperationType();
	/**
	 * For each checked task with a result view: 0 uses the subclass text, 7 a file-not-exist text
	 * chosen by operation type, 110 "no data" with the task title, 8 no file, 1 canceled, 10 no
	 * SMS permission, 2 and any other value unknown error.
	 */
	protected void initTaskResultMessage() {
		TaskInfo[] taskList = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		for (TaskInfo taskInfo:taskList) {
			if (taskInfo.checked) {
				TextView taskView = getTaskView(taskInfo.taskType);
				if (taskView == null) {
					continue;
				}
				if (taskInfo.result == 0)
				{
					updateOperationMsg(taskInfo, taskView);
				} else if (taskInfo.result == 7) {
					if(getOperationType()==2)
					{
					String errorMsg = getString(R.string.file_not_exist1);
					taskView.setText(errorMsg); // show file not exist , when restore
					}
					else{
						String errorMsg = getString(R.string.file_not_exist);
						taskView.setText(errorMsg); // show file not exist , when backup
					}
				} else if (taskInfo.result == 110) {
					taskView.setText(getString(R.string.no_data_exist1, getString(taskInfo.titleResource))); // show no data exist
                } else if (taskInfo.result == 8) {
                    taskView.setText(getString(R.string.file_noexist));
				} else if (taskInfo.result == 2) {
                    taskView.setText(getString(R.string.unknown_exception));
                } else if (taskInfo.result == 1) {
                    taskView.setText(R.string.photo_finish_dialog_cancel); // show canceled
                } else if (taskInfo.result == 10) {
                    taskView.setText(R.string.no_permission_sms); // show no permission
                } else {
                    taskView.setText(getString(R.string.unknown_exception)); // show its cause unknown
                };
			}
		}
	}
	/**
	 * Results 0, 100 and 110 count as success; for example 110 (no data) does not turn the result
	 * into RESULT_CANCELED.
	 */
	private boolean isTaskOk(int result) {
		return (result == 0 || result == 100 || result == 110);
	}
	
	/**
	 * Returns RESULT_OK unless any checked task fails isTaskOk; each checked task's result is put
	 * under a key for its type. Example: contact 0 and SMS 7 give RESULT_CANCELED with contact=0
	 * and sms=7. A null or empty list gives RESULT_OK with an empty bundle.
	 */
	protected void sendTaskResult() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		int resultCode = RESULT_OK;
		TaskInfo[] taskList = SdcardTaskHolderManager.getSdcardTaskHolder().getTaskList();
		if (taskList != null && taskList.length != 0) {
			for (TaskInfo taskInfo:taskList) {
				if (taskInfo.checked) {
					if (!isTaskOk(taskInfo.result)) {
						resultCode = RESULT_CANCELED;
					}
					// Types 6 and 12 have no key here, so their results are not returned.
					switch (taskInfo.taskType) {
					case 0:
						bundle.putInt("contact",taskInfo.result); // 将联系人的备份还原结果返回
						break;
					case 1:
						bundle.putInt("sms",taskInfo.result); // 将短信的备份还原结果返回
						break;
					case 3:
						bundle.putInt("app",taskInfo.result); // 将APP的备份还原结果返回
						break;
					case 4:
						bundle.putInt("photo",taskInfo.result); // 将照片备份还原结果返回
						break;
					case 2:
						bundle.putInt("calllog",taskInfo.result); // 将通话记录备份还原结果返回
						break;
					case 8:
						bundle.putInt("calendar",taskInfo.result); // 将日历备份还原结果返回
						break;
					}
				}
			}
		}
		intent.putExtras(bundle);
		setResult(resultCode, intent);
	}
		
	/**
	 * Reverses the loading state set in initView.
	 */
	protected void showListView() {
		listLayout.setVisibility(View.VISIBLE);
		showBottomLayout(true);
		progressLoadingLayout.setVisibility(View.GONE);
	}
	protected abstract  void updateOperationMsg(TaskInfo taskInfo,TextView taskView);
	
	/**
	 * Uses the same type codes as initFinshBar; any other code returns null, and
	 * initTaskResultMessage skips it.
	 */
	protected TextView getTaskView(int taskType) {
		TextView taskView = null;
		switch (taskType) {
		case 0:
			taskView = newContact;
			break;
		case 1:
			taskView = newSMS;
			break;
		case 2:
			taskView = newDial;
			break;
		case 3:
			taskView = newApp;
			break;
		case 6:
			taskView = newMMS;
			break;
		case 8:
			taskView = newCalendar;
			break;
		case 12:
			taskView = newAppData;
			break;
		default:
			break;
		}
		return taskView;
	}
	

	/**
	 * Assigned from the finished view in initMultiProgressDialog and looked up by getTaskView.
	 */
	protected TextView newContact;
	protected TextView newDial;
	protected TextView newSMS;
	protected TextView newMMS;
	protected TextView newCalendar;
	protected TextView newApp;
	protected TextView newAppData;
	
	
	protected abstract Date getTime();

	protected abstract void reaperRecordClickEvent(boolean[] hasChecked,int i);

	protected void showToast(String string) {
		ToastUtil.showMessage(this, string);		
	}
	protected  void onFinishClick()
	{
		
	}
	protected void trackClickEvent(String eventString,int resultCode) 
	{
		// A null or empty event name is not tracked; otherwise the name and result code go to the
		// LcpConfigHub tracking service.
		if(TextUtils.isEmpty(eventString)){
			return;
		}
		LcpConfigHub lcpConfigHub=LcpConfigHub.init();
		lcpConfigHub.getTrackService().trackClickEvent(eventString,resultCode);
	}
	protected abstract void initTopBar();
	/**
	 * Read once from getOperationType in onCreateBody; the code treats 1 as backup and 2 as
	 * restore.
	 */
	private int operationType;
	protected abstract void initFinishedTitle();
}
