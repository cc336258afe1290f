/*
 * Drives the SD-card one-key backup screen. Creation initialises root access when the memory check
 * passes. Loading the app list either shows a no-space layout, or shows a warning dialog and an
 * expandable list whose group clicks are routed by position. Accepting the dialog checks login and
 * switches to the cloud one-key backup screen. Finished tasks are summarised from TaskInfo counts,
 * and clicks are tracked per checked item.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppBackupExpandableAdatper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OnekeyBackupActivity extends OnekeyTaskActivity {

	/**
	 * Only the positive button acts: a successful login opens the cloud backup screen and closes
	 * this one, login failure is ignored, and an unreachable server shows a toast.
	 */
	private DialogInterface.OnClickListener onDlgClickListner = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				LoginAuthenticator authenticator = new LoginAuthenticator(OnekeyBackupActivity.this);
				authenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback(){
					@Override
					public void onSuccess(String lpsust, String realmId) {
						startActivity(new Intent(OnekeyBackupActivity.this, CloudOnekeyBackupActivity.class));
						finish();
					}
					@Override
					public void onFail(int errCode, String errMsg) {
					}
					@Override
					public void onServerUnReachable() {
						ToastUtil.showMessage(OnekeyBackupActivity.this, R.string.photo_network_failure,Toast.LENGTH_LONG);
					}
				});
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same memory check used in getAppList gates root initialisation, so root is only set
		// up when a backup can proceed.
		if(AppUtil.checkMemorySize()){
			 RootUtils.getInstance().initRoot();
		}
	}
	@Override
	protected void getAppList() {
		if(!AppUtil.checkMemorySize()){
			showNoneEnoughSpaceLayout();
		}else{
			showWarnningDialog();
			// The adapter starts with empty parent and child groups.
			List<LocalAppInfo> parentGroup = Collections.emptyList();
			List<LocalAppInfo> subGroup = Collections.emptyList();
			appAdatper = new SDcardAppBackupExpandableAdatper(this, parentGroup,subGroup);
			appList.setAdapter(appAdatper);
			appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Returning true for a disabled group consumes the click so the group neither
					// expands nor reacts. Groups 0–4 toggle through onGroupClick, group 5 reloads
					// apps and group 6 reloads app data; returning false keeps default expand and
					// collapse.
					if(!((SDcardAppBackupExpandableAdatper) appAdatper).isEnable(groupPosition)){
						return true;
					}else{
						if(groupPosition < 5)
							appAdatper.onGroupClick(v);
						if(groupPosition == 5)
							((SDcardAppBackupExpandableAdatper)appAdatper).reloadApp();
						if(groupPosition == 6)
							((SDcardAppBackupExpandableAdatper)appAdatper).reloadAppData();
					}
					return false;
				}
			});
			showListView();
			findBackupLocation(false);
		}
	}
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		super.onCreateBody(savedInstanceState);
		mContext = this;
		AppUtil.updateAppDataDir(this);
	}
	
	protected void showWarnningDialog() {
		// onDlgClickListner handles the dialog buttons, and only the positive button does
		// anything.
		DialogUtil.showTipDialog(this,
				RUtil.getString(R.string.dialog_coutesy_reminder), 
				RUtil.getString(R.string.backup_sdcard_warning),
				RUtil.getString(R.string.dialog_backup_text), 
				RUtil.getString(R.string.dialog_notice_i_know), 
				false,
				onDlgClickListner);
	}

	@Override
	protected boolean isSelfTask() {
		// The running SD-card task counts as this screen's own when its op type is 1, the same
		// value returned by getOperationType.
		int optType = SdcardTaskHolderManager.getSdcardTaskHolder().getOpType();
		return optType == 1;
	}

	@Override
	protected Date getTime() {
		return new Date();
	}
	
	@Override
	protected void setTimeBarText() {
		// The time shown is the current moment to the minute, prefixed by the backup-time label.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		timeBar.setText(getString(R.string.backup_time) + sdf.format(getTime()));
	}
	
	 @Override
	protected void initFileNames() {
		 // Six entries, each set to "0".
		 fileNames = new String[]{"0","0","0","0","0","0"};
	}
	 @Override
	protected int getOperationType() {
		return 1;
	}
	 @Override
	 protected void initTopBar(){
		 setTitle(R.string.sdcard_backup);
	 }
	 @Override
	 protected void initFinishedTitle() {
	 }
	 @Override
	protected void updateOperationMsg(TaskInfo taskInfo, TextView taskView) {
		// The default message uses countOfAdd. Type 0 with local merges appends merge text and
		// then drops the final character. Type 12 uses otherCountOfAdd instead, or a failure
		// message when that count is 0 or less. For example, type 12 with otherCountOfAdd 3 shows
		// the backup-info text built with 3.
		String displayName = getString(R.string.backup_info_in_sdcard,taskInfo.countOfAdd);
		// 0: contact task, 12: other task type
		if(taskInfo.taskType == 0 && taskInfo.countOfLocalMerge > 0){
			displayName +="," + getString(R.string.tip_auto_backup_contact_success_desc_local_merge,taskInfo.countOfLocalMerge);
			displayName = displayName.substring(0, displayName.length()-1);
		}else if(taskInfo.taskType == 12){
			if(taskInfo.otherCountOfAdd > 0){
				displayName = getString(R.string.backup_info_in_sdcard,taskInfo.otherCountOfAdd);
			}else{
				displayName = getString(R.string.backup_failed_info_in_sdcard);
			}
		}
		taskView.setText(displayName);
	}
	@Override
	protected CharSequence getBottomText() {
		return getString(R.string.backup_start);
	}
	@Override
	protected void reaperRecordClickEvent(boolean[] hasCheckeds,int result) {
		// A null array tracks nothing, and a non-null one needs at least seven entries. Indexes 5
		// and 6 share one event: the app-data name when 6 is checked, otherwise the app name, so
		// {…, 5 true, 6 false} sends the app event.
		if (hasCheckeds!=null){
			if (hasCheckeds[0])
				trackClickEvent("V1_CONTACT_SDCARD_BACKUP_ONEKEY_CLICK",result);
			if (hasCheckeds[1])
				trackClickEvent("V1_SMS_SDCARD_BACKUP_ONEKEY_CLICK",result);
			if (hasCheckeds[2])
				trackClickEvent("V1_CALLLOG_SDCARD_BACKUP_ONEKEY_CLICK",result);
			if (hasCheckeds[3])
				trackClickEvent("V1_MMS_SDCARD_BACKUP_ONEKEY_CLICK",result);
			if (hasCheckeds[4])
				trackClickEvent("V1_CALENDAR_SDCARD_BACKUP_ONEKEY_CLICK",result);
			if (hasCheckeds[5] || hasCheckeds[6])
				trackClickEvent(hasCheckeds[6]?"V1_APP_DATA_SDCARD_BACKUP_ONEKEY_CLICK":"V1_APP_SDCARD_BACKUP_ONEKEY_CLICK", result);
		}
	}
	
	private GestureDetector mDetector;
	 
}
