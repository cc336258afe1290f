/*
 * Runs the contacts screen for backing up and restoring contacts. It shows local and cloud contact
 * counts, and pending-change counts, from the statistics map passed to onRefreshNumber. It also
 * opens the preview, manage and local-check screens. A backup or restore click sets mIsLocalBackup
 * and checks the contacts permission. It then goes through onContactSyncBtnClick, startTask and
 * contactSyncStart, which hand taskAssist's progress listener to TaskHoldersManager for task mode
 * 11. mIsLocalBackup is the shared state that later picks the titles, status text, tracking event
 * names and finish dialog. taskAssist is bound to this activity in onStart, before any task can
 * report progress.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v4;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.SyncToPcActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.activity.ContactOperaterActivity;
import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.contact.activity.LocalContactCheckActivity;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactQueryTask;

import java.util.List;
import java.util.Map;

/**
 * 联系人界面
 * */
public class ContactMainActivityV2 extends BaseMainActivity implements
		LoginAuthenticator.Callback ,TaskProgressDialogAssist.ITaskDelegate{
	/**
	 * Request codes that onRequestPermissionsResult matches: 16 resumes a backup and 17 resumes a
	 * restore, but only once the needed contacts permission is actually granted.
	 */
	private static final int REQ_PERMISSION_BACKUP_CODE = 16;
	private static final int REQ_PERMISSION_RESTORE_CODE = 17;

	/**
	 * Request code for ContactPreviewActivity; on RESULT_OK its "result" extra chooses between
	 * backup and restore in onActivityResult.
	 */
	public static final int CONTACT_PREVIEW_REQUSET_CODE = 99;
	/**
	 * Custom result code that the preview screen can return instead of RESULT_OK; it restores the
	 * top bar's right button and shows its dot tip.
	 */
	public static final int SHOW_RIGHTBTN_RESULT = 101;
	/**
	 * Static pending tracking action: onActivityResult reports it once and then sets it to null,
	 * so each value is tracked at most once, whatever result comes back.
	 */
	public static String PATH_ACTION;

	/**
	 * True for a backup (local to cloud) and false for a restore. onClickBackup and onClickRestore
	 * set it before any task starts; the later progress and finish callbacks read it.
	 */
	private boolean mIsLocalBackup;

	/**
	 * Bound to this activity in onStart; its progress listener is passed to every backup or
	 * restore task started in contactSyncStart.
	 */
	private TaskProgressDialogAssist taskAssist=new TaskProgressDialogAssist();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showClipTop();
		// Starts the SIM contact query used only for tracking; its callback needs no UI, so it can
		// finish at any time.
		initSimData();

		topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_offline);
		topBar.showRightImageBtn(true);
		topBar.rightImageButton.setOnClickListener(loginClickListener);
		topBar.setLeftImageButtonDrawable(R.drawable.v4_menu_left_icon);
		topBar.setOnClickLeftlistener(toggleMenuListener);
		// Both change-count badges open the preview screen through the same listener, which tells
		// them apart by view id.
		setChangeNumberListener(contactPreviewClickListener);
		dataSource.reloadContactData();
	}

	@Override
    protected void clipPadding() {

    }

    @Override
	protected void initFirstBtnAnim() {
		// Turns off the first button's animation on this screen.
		mIsFirstBtnAnim = false;
	}

	@Override
	protected boolean shouldShowTaskListButton(){
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registers this activity as the assist's delegate each time the activity becomes visible,
		// so progress callbacks reach the current instance.
		taskAssist.onUICreate(this, this);
	}

	@Override
	public void onResume(){
		super.onResume();
		// While a contact task for this mode is running, the floating sync task window is hidden;
		// the finish dialog's buttons show it again.
		if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
			SyncTaskWindow.setSyncTaskWindowVisible(this, false);
		}
		StatisticsInfoDataSource.getInstance(getApplicationContext()).doLoadContactBubbleNumber();
		ContactRuntimeCacheHolder.getInstance().refreshLocalContact();
	}

	@Override
	protected void onHomePress() {
		// Each exit path sends the same event with a different label, so quits can be told apart
		// by how the user left.
		trackQuit("V2_CONTACT_MAIN_QUIT", "quit_home");
		super.onHomePress();
	}

	@Override
	protected void onHomeLongPress() {
		trackQuit("V2_CONTACT_MAIN_QUIT", "quit_home_long");
		super.onHomeLongPress();
	}

	@Override
	public void onBackPressed() {
		trackQuit("V2_CONTACT_MAIN_QUIT", "quit_back");
		super.onBackPressed();
	}

	@Override
	protected void onTopBackClick() {
		// Only tracks; unlike the other exit hooks it does not call the superclass.
		trackQuit("V2_CONTACT_MAIN_QUIT", "quit_top_back");
	}

	@Override
	protected void onRefreshNumber(Map<String,String> statisticsData){
		// Reads keys from the statistics map. A missing contact count becomes "" so the setters
		// never get null.
		String userName=statisticsData.get("USERNAME");
		updateLoginState(userName);
		String localPrepareNumber=statisticsData.get("PREPARE_OPERATE_BACKUP");
		String cloudPrepareNumber=statisticsData.get("PREPARE_OPERATE_RESTORE");
		String localNumber=statisticsData.get("CONTACTS_LOCAL");
		String cloudNumber=statisticsData.get("CONTACTS_REMOTE");

		if(localNumber==null){
			localNumber="";
		}
		setLocalNumber(localNumber);
		if(cloudNumber==null){
			cloudNumber="";
		}
		setCloudNumber(cloudNumber);

		//如果在后台是运行中，则不在此更新“更新数量”图标
		if(!TaskHoldersManager.isTaskRunning(getTaskMode(),false)){
	        if (!TextUtils.isEmpty(localPrepareNumber)) {
	            if(Integer.parseInt(localPrepareNumber) > 0) {
	                setLocalChangeNumber(localPrepareNumber);
	            }else{
	            	setLocalChangeNumber(null);
	            }
	        }
	        if (!TextUtils.isEmpty(cloudPrepareNumber)) {
	            if(Integer.parseInt(cloudPrepareNumber) > 0) {
	                setCloudChangeNumber(cloudPrepareNumber);
	            }else{
	            	setCloudChangeNumber(null);
	            }
	        }
		}
	}


	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pending action is tracked before the result code is checked, so it is reported even
        // when the user cancels.
        if (PATH_ACTION != null) {
            trackClick(PATH_ACTION);
            PATH_ACTION = null;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case CONTACT_PREVIEW_REQUSET_CODE:
                if (topBar != null) {
                    topBar.showRightImageBtn(true);
                }
                // Any flag other than "local", including a missing extra that yields null, leads
                // to a restore.
                String flag = data.getStringExtra("result");
                if ("local".equals(flag)) {
                    onClickBackup();
                } else {
                    onClickRestore();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        } else if (resultCode == SHOW_RIGHTBTN_RESULT && requestCode == CONTACT_PREVIEW_REQUSET_CODE) {
            if (topBar != null) {
                topBar.showRightImageBtn(true);
                topBar.showRightDotTip(true);
            }
        }
    }
	private View.OnClickListener contactPreviewClickListener=new View.OnClickListener(){
		public void onClick(View v) {
			// Debounce: after a click, further clicks are ignored for 500 ms while
			// OperationEnableTimer has operations disabled.
			if(OperationEnableTimer.isEnable()) {
				OperationEnableTimer.disableOperation(500L);
				Intent intent = new Intent(ContactMainActivityV2.this, ContactPreviewActivity.class);
				// The local badge opens the preview with flag "local"; any other view id opens it
				// with "cloud".
				if (v.getId() == R.id.number_local_change) {
				    intent.putExtra("flag", "local");
	                startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
				} else {
				    intent.putExtra("flag", "cloud");
	                startActivityForResult(intent, CONTACT_PREVIEW_REQUSET_CODE);
				}
			}
		}
	};

    /**
     * Starts a backup only once the login check succeeds. It passes false so no progress dialog is
     * shown. The empty failure callbacks add nothing to what checkLoginState already does on
     * failure (toast, tracking).
     */
    public void startBackup(){
        checkLoginState(new CheckLoginStateListener() {
            @Override
            public void onSuccess() {
                onClickBackup();
            }

            @Override
            public void onServerUnReachable() {

            }

            @Override
            public void onFailed() {

            }
        },false);
	}

	private void initSimData() {
		IccContactQueryTask t = new IccContactQueryTask();
		t.queryIccContacts(getApplicationContext(), new IccContactQueryTask.IccContactQueryCallback() {
			@Override
			public void onCallback(int errorCode, List<IccContact> contacts) {
				// Only a zero error code is tracked; the contact count goes in as the value, with
				// a null list counted as 0.
				if(errorCode ==0){
					LcpConfigHub.init().getTrackService().trackEvent("V1_CLIENT_DAILY_USERRINFO_REPORT","", 0, contacts==null?0:contacts.size());
				}
			}
		});
	}


	@Override
	protected int getTitleId(){
		return R.string.contact_title;
	}

	@Override
	protected int getTaskMod(){
		// Same mode number (11) that getTaskMode returns; checkExistsAutoTask uses this one to
		// look for a running contact task.
		return 11;
	}

	@Override
	protected int getBackupTitle(){
		return R.string.contact_backup_title;
	}

	@Override
	protected int getBackupDesc(){
		return R.string.contact_backup_desc;
	}

	@Override
	protected int getRestoreTitle(){
		return R.string.contact_restore_title;
	}

	@Override
	protected int getRestoreDesc(){
		return R.string.contact_restore_desc;
	}

	@Override
	protected int getManageTitle(){
		return R.string.contact_manage_title;
	}

	@Override
	protected int getManageDesc(){
		return R.string.contact_manage_desc;
	}

	@Override
	protected void onClickManage() {
		trackClick("V2_CONTACT_MAIN_MANAGE_CLICK");
		startManage();
	}


	@Override
	public void onClickRestore() {
		trackClick("V2_CONTACT_MAIN_RESTORE_CLICK");
		mIsLocalBackup=false;
		// A restore writes contacts, so it needs WRITE_CONTACTS. If the permission is missing, a
		// tip with the restore title is shown instead of starting a task.
		if (!PermissionUtil.checkPermissionGranted(getApplicationContext(), Manifest.permission.WRITE_CONTACTS)){
			showPermissionTip(getString(R.string.contact_restore_title));
		}else{
			onContactSyncBtnClick();
		}
	}

	@Override
	public void onClickBackup() {
		trackClick("V2_CONTACT_MAIN_BACKUP_CLICK");
		mIsLocalBackup=true;
		// A backup reads contacts, so it needs READ_CONTACTS.
		if (!PermissionUtil.checkPermissionGranted(getApplicationContext(), Manifest.permission.READ_CONTACTS)){
			showPermissionTip(getString(R.string.contact_backup_title));
		}else{
			onContactSyncBtnClick();
		}
	}

	@Override
	protected void onClickLocalNumber() {
		trackClick("V2_CONTACT_MAIN_LOCAL_CLICK");
		startActivity(new Intent(this, LocalContactCheckActivity.class));
	}

	@Override
	protected void onClickCloudNumber() {
		trackClick("V2_CONTACT_MAIN_CLOUD_CLICK");
		startManage();
	}

	private void startManage() {
		// Managing is blocked while a contact task or auto-merge is running; checkExistsAutoTask
		// has already shown the toast in that case.
		if (!checkExistsAutoTask()) {
			startActivity(new Intent(this, ContactOperaterActivity.class));
		}
	}

	@Override
	protected void checkLoginState(final CheckLoginStateListener checkLoginStateListener,final boolean needShowDialog) {

		// When needShowDialog is set, every branch below dismisses the progress dialog before
		// reporting its outcome.
		if (needShowDialog) {
			DialogUtil.showProgressDialog(this, null, null, null, null, false);
		}

		// A login already known to LsfWrapper succeeds at once. Otherwise the authenticator is
		// asked about the contact service domain, and the answer arrives in one of the three
		// callbacks.
		if (LsfWrapper.isUserLogin(this)) {
			if(needShowDialog){
				DialogUtil.dismissDialog();
			}
			checkLoginStateListener.onSuccess();
		} else{
			loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
				@Override
				public void onSuccess(String s, String s1) {
					if(needShowDialog){
						DialogUtil.dismissDialog();
					}
					checkLoginStateListener.onSuccess();
				}

				@Override
				public void onFail(int errCode, String errMsg) {
					processAuthFail(errCode, errMsg);
					if(needShowDialog){
						DialogUtil.dismissDialog();
					}
					// Tracks a failed login with code 4 and an unreachable server with code 5. The
					// event name depends on whether the last clicked button was backup.
					LcpConfigHub.init().getTrackService().trackClickEvent(mCurClickBtnId == R.id.backup_button ?"V1_CONTACT_BACKUP_MAINPAGE_CLICK":"V1_CONTACT_RESTORE_MAINPAGE_CLICK",4);

				}

				@Override
				public void onServerUnReachable() {
					ToastUtil.showMessage(ContactMainActivityV2.this, R.string.net_not_connect, Toast.LENGTH_LONG);
					if (needShowDialog) {
						DialogUtil.dismissDialog();
					}
					LcpConfigHub.init().getTrackService().trackClickEvent(mCurClickBtnId == R.id.backup_button ?"V1_CONTACT_BACKUP_MAINPAGE_CLICK":"V1_CONTACT_RESTORE_MAINPAGE_CLICK",5);
				}

			});
		}

	}

	public void onContactSyncBtnClick() {
		// The progress dialog is shown before the running-task check. Both outcomes close it: the
		// first branch directly, and startTask as its first step.
		DialogUtil.showProgressDialog(this, null, null, null, null, false);
		if(checkExistsAutoTask()){
			DialogUtil.dismissDialog();
			// Code 15 records a click refused because another task was already running.
			LcpConfigHub.init().getTrackService().trackClickEvent(mIsLocalBackup?"V1_CONTACT_BACKUP_MAINPAGE_CLICK":"V1_CONTACT_RESTORE_MAINPAGE_CLICK",15);
		}else {
			startTask();
		}
	}

	/**
	 * Shows a reminder dialog; the positive button opens the system app-management settings so the
	 * user can grant the permission there.
	 */
	private void reqPermission(String permission, int requestCode) {
		DialogUtil.showTipDialog(this, getText(R.string.dialog_reminder), getText(R.string.permission_needed_tip), getText(R.string.netsetting), getText(R.string.text_cancel),
				false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						if (DialogInterface.BUTTON_POSITIVE == button) {
							startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
						}
					}
				});
	}

	@Override
	@SuppressLint("Override")
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (REQ_PERMISSION_BACKUP_CODE == requestCode) {
			// Re-checks the permission itself rather than reading grantResults, so the sync starts
			// only if it is granted now.
			if (PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_CONTACTS)) {
				onContactSyncBtnClick();
			}
		} else if (REQ_PERMISSION_RESTORE_CODE == requestCode) {
			if (PermissionUtil.checkPermissionGranted(this, Manifest.permission.WRITE_CONTACTS)) {
				onContactSyncBtnClick();
			}
		}
	}


	@Override
	public void onSuccess(String mid, String userName) {
		// Login success through the authenticator callback starts the pending task directly, with
		// the direction already held in mIsLocalBackup.
		startTask();
	}

	private void startTask() {
		// Order matters: the progress dialog is closed and the change badges are hidden before the
		// task starts; then the wake lock is released.
		DialogUtil.dismissDialog();
		setChangeNumberVisible(false);
		contactSyncStart();
		WakeLockUtil.releaseWakeLock();
	}

	private void contactSyncStart() {
		// The task type is saved as 1 even when the checks below refuse to start.
		SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1);		
		// The running-task check is repeated because startTask is also reached from the login
		// callback without going through onContactSyncBtnClick.
		if(checkExistsAutoTask()){
			DialogUtil.dismissDialog();
			LcpConfigHub.init().getTrackService().trackClickEvent(mIsLocalBackup?"V1_CONTACT_BACKUP_MAINPAGE_CLICK":"V1_CONTACT_RESTORE_MAINPAGE_CLICK",15);
		}else if(ContactSyncTask.isDoingSnapshot()) {
			ToastUtil.showMessage(this,R.string.backup_contact_too_fast_tip);
		}else {
			SyncTaskWindow.setSyncTaskWindowVisible(this, false);
			LcpConfigHub.init().getTrackService().trackClickEvent(mIsLocalBackup?"V1_CONTACT_BACKUP_MAINPAGE_CLICK":"V1_CONTACT_RESTORE_MAINPAGE_CLICK",0);
			// Any finished task held for this mode is cleared first, so progress from the new task
			// is not mixed with the old one.
			TaskHoldersManager.clearTask(getTaskMode());
			if(mIsLocalBackup){
				TaskHoldersManager.startBackup(getTaskMode(), taskAssist.getProgressListener(), TrackResolverUtil.buildResolver("V1_CONTACT_BACKUP_MAINPAGE_FINISH"));
			}else{
				TaskHoldersManager.startRestore(getTaskMode(), taskAssist.getProgressListener(), TrackResolverUtil.buildResolver("V1_CONTACT_RESTORE_MAINPAGE_FINISH"));
			}
		}
	}

	@Override
	public String getStatusDiscription(int progrssStatus){
		// Status 10 to 12 give the syncing text and 1 to 7 the checking text, each in the backup
		// or restore form. 8 is encryption and 9 is gzip; any other status returns an empty
		// string.
		String name="";
		switch (progrssStatus) {
            case 10:
            case 11:
            case 12:
				name = getString(mIsLocalBackup ? R.string.contact_syncing_tips_backup : R.string.contact_syncing_tips_restore);
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				name=getString(mIsLocalBackup?R.string.progress_contact_backup_check:R.string.progress_contact_restore_check);
				break;
			case 8:
				name=getString(R.string.sync_encrpyt);
				break;
			case 9:
				name=getString(R.string.sync_gzip);
				break;
		}
		return name;
	}

	@Override
	public void onFail(int errCode, String errMsg) {
		// On a login failure, the task window is shown again, and the dialog and wake lock are
		// released, since no task was started.
		processAuthFail(errCode, errMsg);
		SyncTaskWindow.setSyncTaskWindowVisible(this, true);
		DialogUtil.dismissDialog();
		WakeLockUtil.releaseWakeLock();
	}

	@Override
	public void onServerUnReachable() {
		ToastUtil.showMessage(this, R.string.net_not_connect, Toast.LENGTH_LONG);
		SyncTaskWindow.setSyncTaskWindowVisible(this, true);
		WakeLockUtil.releaseWakeLock();
		DialogUtil.dismissDialog();
	}

	@Override
	public int getTaskMode() {
		return 11;
	}

	@Override
	public boolean isBackupTask() {
		return mIsLocalBackup;
	}

	@Override
	public String getProgressTitle() {
		return mIsLocalBackup?getString(getBackupTitle()):getString(getRestoreTitle());
	}

	@Override
	public void showFinishDialog(int status, String title, String notice) {
		// Status 15 means another task held the slot, so only a toast is shown and the counts are
		// not reloaded.
		if(status==15){
			ToastUtil.showMessage(this,getString(R.string.head_contact)+ getString(R.string.onekey_running_msg));
		}else{
			reloadNumber();
			String buttonTitle;
			// A successful result labels the single button "confirm"; otherwise it reads "return".
			if (TaskResultCodeUtil.isResultOk(status)) {
				buttonTitle = RUtil.getString(R.string.exit_dialog_confirm);
			} else {
				buttonTitle = RUtil.getString(R.string.exit_dialog_return);
			}
			// A backup that failed with a network error offers a second button that opens the
			// PC-backup screen. Either button clears the finished task and shows the task window
			// again.
			if (mIsLocalBackup && ResultCodeUtil.isResultNetErr(status)) {
				DialogUtil.showTipDialog(this, title, notice,
						getString(R.string.setting_backup_pc), getString(R.string.dialog_notice_i_know), false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								TaskHoldersManager.clearTask(getTaskMode(), true);
								SyncTaskWindow.setSyncTaskWindowVisible(ContactMainActivityV2.this, true);
								if (button == DialogInterface.BUTTON_POSITIVE) {
									Intent intent = new Intent();
									intent.setClass(ContactMainActivityV2.this, SyncToPcActivity.class);
									intent.putExtra("intent_backup_to_pc", true);
									startActivity(intent);
								}
								DialogUtil.dismissDialog();
							}
						});
			} else {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						DialogUtil.dismissDialog();
						TaskHoldersManager.clearTask(getTaskMode(), true);
						SyncTaskWindow.setSyncTaskWindowVisible(ContactMainActivityV2.this, true);
					}
				};
				DialogUtil.showTipDialog(this, title, notice, buttonTitle, null, false, clickListener);
			}
		}
		// The finish broadcast is sent for every status, including 15.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_CONTACT_BACKUP_FINISHED_NOTIFY"));
	}

	@Override
	public void onClearCachedData() {
		//nothing
	}

	/**
	 * Sets both pending-change counts to "0" right away and notifies listeners with the code 3, so
	 * badges clear before the reload brings fresh counts.
	 */
	private void reloadNumber() {
		StatisticsInfoDataSource stateInfo = StatisticsInfoDataSource.getInstance(this);
		stateInfo.getStatisticsData().put("PREPARE_OPERATE_BACKUP", "0");
		stateInfo.getStatisticsData().put("PREPARE_OPERATE_RESTORE", "0");
		stateInfo.notifyDataChange(3);
		StatisticsInfoDataSource.getInstance(this).reloadContactData();
		StatisticsInfoDataSource.getInstance(this).doLoadContactBubbleNumber();
	}

	private boolean isAutoMergeRunning() {
		//标志任务运行中
		boolean isRunning=TaskHoldersManager.isTaskRunning(13,true);
		if(isRunning){
			ToastUtil.showMessage(this, R.string.contact_auto_merge_running);
		}
		return isRunning;
	}
	
	/**
	 * 判断是否有自动任务正在运作,如果有，则弹toast提示，返回true 
	 */
    protected boolean checkExistsAutoTask(){
        // The contact task is checked before the merge, so at most one toast is shown per call.
        boolean result = false;
        if(TaskHoldersManager.isTaskRunning(getTaskMod())){
            result = true;
            ToastUtil.showMessage(this, getString(R.string.head_contact) + getString(R.string.onekey_running_msg));
        }else if(isAutoMergeRunning()){
            result = true;
        }
        return result;
    }

	@Override
	protected void preloadData() {
	}

	protected interface NetWorkConnectedCallBack {
		void callBack(boolean isNetworkConnected);
	}
	
	@Override
	protected void trackToggleMenu() {
		// Tracking hooks that give the menu toggle and account page clicks this screen's own event
		// names.
		trackClick("V2_CONTACT_TOGGLE_MENU_CLICK");
	}
	
	@Override
	protected void trackClickAccountPage() {
		trackClick("V2_CONTACT_ACCOUNT_PAGE_CLICK");
	
	}
	
}
