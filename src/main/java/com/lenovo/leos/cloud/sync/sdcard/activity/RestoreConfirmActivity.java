/*
 * Runs the confirm screen for restoring backed-up data from an SD card. It reads the backup file
 * names from the launching intent, fills an expandable list through the SD card restore adapter,
 * and builds a tracking summary from the adapter's counts and checked flags before handing off to
 * the parent task start. Installing one app runs on a background thread, which passes its result
 * code back to the UI thread through installFinish. isInstalling stays true while an install is
 * running.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.sdcard.adapter.SDcardAppRestoreExpandableAdatper;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RestoreConfirmActivity extends OnekeyTaskActivity {
	/**
	 * Static, so all instances share it. The group-click handler clears it as soon as it shows the
	 * deletion notice, so the notice appears at most once each time the flag is set to true.
	 */
	public static boolean DEL_SD_APP_NOTIFY = false;
	private boolean isInstalling = false;
	private AppInstallerProxy installer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Root setup runs only when the memory check passes. getAppList uses the same check and
		// shows the no-space layout instead of the list when it fails.
		if (AppUtil.checkMemorySize()){
			RootUtils.getInstance().initRoot();
		}
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState){
		super.onCreateBody(savedInstanceState);
		mContext = RestoreConfirmActivity.this;
		installer = new AppInstallerProxy();
		this.setTitle(R.string.regain_sdcard);
		setSDLocationVisible(false);
	}

	@Override
	protected void getAppList() {
		if(!AppUtil.checkMemorySize()){
			showNoneEnoughSpaceLayout();
			return;
		}
		// The adapter starts with empty immutable lists, and itemMessage is passed in for the
		// per-group file counts.
		List<LocalAppInfo> apps = Collections.emptyList();
		List<LocalAppInfo> checkedApps = Collections.emptyList();
		appAdatper = new SDcardAppRestoreExpandableAdatper(this,
				apps , checkedApps, itemMessage);
		appList.setAdapter(appAdatper);
		appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
				appAdatper.onGroupClick(view);
				if (DEL_SD_APP_NOTIFY && itemMessage != null) {
					boolean needNotice = false;
					int groupCode = appAdatper.getGroupCode(groupPosition);
					// group 5: apps, group 6: app data; state 1: all selected
					if (groupCode == 5
							&& appAdatper.getAppState() == 1) {
						// parseInt throws if the count string is not numeric. The adapter count
						// drops one entry when it is non-zero: if the file reports 10 apps and the
						// adapter holds 9, then 10 > 8 and the notice shows, but with 11 in the
						// adapter 10 > 10 is false.
						int fileCount = Integer.parseInt(itemMessage.getAppCount());
						int adapterCount = appAdatper.getAppCount() == 0? 0 : (appAdatper.getAppCount() - 1);
						needNotice = fileCount > adapterCount;
					} else if(groupCode == 6
							&& appAdatper.getAppDataState()== 1){
						int fileCount = Integer.parseInt(itemMessage.getAppDataCount());
						int adapterCount = appAdatper.getAppDataCount() == 0? 0 : (appAdatper.getAppDataCount() - 1);
						needNotice = fileCount > adapterCount;
					}
					if (needNotice) {
						DEL_SD_APP_NOTIFY = false;
						DialogUtil.showTipDialog(mContext,
								getString(R.string.dialog_coutesy_reminder),
								getString(R.string.sd_app_del_notify),
								getString(R.string.dialog_notice_i_know),
								null, true, null);
					}
				}
				// Returning false leaves the list view's default expand and collapse handling in
				// place.
				return false;
			}
		});
		showListView();
	}
	
	@Override
	protected void doFinishView(Bundle savedInstanceState) {
		super.doFinishView(savedInstanceState);
		SmsUtil.restoreDefaultSmsApplication(this);
	}

	@Override
	protected void updateOperationMsg(TaskInfo taskInfo, TextView opraMsgView) {
		String contactOpra = "", smsOpra = "";
		// With nothing added or updated, only the no-change text is shown and flag is left
		// untouched.
		if (taskInfo.countOfAdd == 0 && taskInfo.countOfUpdate == 0){
			opraMsgView.setText(getString(R.string.no_change_in_phone));
		}else{
			if (taskInfo.countOfAdd != 0 ){
				// Task type 12 reports otherCountOfAdd instead of countOfAdd. When that count is
				// zero, the fail title is shown as the added part.
				if (taskInfo.taskType == 12) {
					if (taskInfo.otherCountOfAdd > 0){
						contactOpra = getString(R.string.new_in_phone1, taskInfo.otherCountOfAdd);
					}
					else{
						contactOpra = getString(R.string.regain_dialog_fail_title);
					}
				} else{
					contactOpra = getString(R.string.new_in_phone1, taskInfo.countOfAdd);
				}
			}
			if (taskInfo.countOfUpdate != 0)
				smsOpra = getString(R.string.changed_in_phone1, taskInfo.countOfUpdate);
			// The separator goes in only when both parts are non-empty. With 3 added and 2 updated
			// the text reads added-text, comma, word_split, updated-text. With only 3 added, the
			// added text stands alone.
			opraMsgView.setText(contactOpra
					+ ((TextUtils.isEmpty(contactOpra) || TextUtils
							.isEmpty(smsOpra)) ? "" : ("," + getString(R.string.word_split)))
					+ smsOpra);
			// Each non-empty result is appended to flag after a semicolon, so repeated calls
			// accumulate.
			flag = flag + ";" + opraMsgView.getText();
		}
	}
	
	public boolean isInstalling(){
		return this.isInstalling;
	}
	
	public void startInstall(LocalAppInfo appInfo){
		// installFinish sets this back to false on the install thread's path; every other path
		// here sets it back itself.
		this.isInstalling = true;
		try {
			// Any exception from here on reaches the catch, which clears isInstalling, shows the
			// invalid-APK toast and refreshes the list.
			final File apk = appInfo.asFile();
			// A missing file returns silently, with no toast and no list refresh.
			if(!apk.exists()) {
				this.isInstalling = false;
				return;
			}
		
			// The APK's own key is read only when an installed package key was found. Otherwise an
			// empty string goes to checkSignature.
			String sign = SignatureUtil.getAPKPublicKey(this, appInfo.getPackageName());
			String apkSign = "";
			if(!TextUtils.isEmpty(sign)){
				apkSign = SignatureUtil.getAPKPublicKey(this, apk);
			}
			if(SignatureUtil.checkSignature(sign, apkSign)){
				// The install blocks, so it runs off the UI thread. The apk reference is final so
				// the runnable can capture it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int result = installer.normalInstallApk(RestoreConfirmActivity.this, apk);
						installFinish(result);
					}
				}).start();
			}else{
				this.isInstalling = false;
				this.showToast(this.getString(R.string.app_recommend_duplicated));
				appAdatper.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.isInstalling = false;
			this.showToast(this.getString(R.string.app_installed_apk_invalid_fail));
			appAdatper.notifyDataSetChanged();
		}
	}

	/**
	 * Maps installer result codes to toasts: 1 success, -13 duplicate, -2 invalid APK, -4
	 * insufficient storage. Any other code only clears the flag and redraws the list.
	 */
	protected void installFinish(final int resultCode){
    	runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	RestoreConfirmActivity.this.isInstalling = false;
		    	switch(resultCode){
		    	case 1:
					showToast(RestoreConfirmActivity.this.getString(R.string.app_installed_success));
		    		break;
		    	case -13:
					showToast(RestoreConfirmActivity.this.getString(R.string.app_recommend_duplicated));
		    		break;
		    	case -2:
					showToast(RestoreConfirmActivity.this.getString(R.string.app_installed_apk_invalid_fail));
		    		break;
		    	case -4:
					showToast(RestoreConfirmActivity.this.getString(R.string.app_installed_insufficient_storage_fail));
					break;
		    	default:
		    		break;
		    	}
		    	appAdatper.notifyDataSetChanged();
			}
		});
	}
	
    @Override
	protected void showListView() {
		super.showListView();
		this.initBottom();
	}

	@Override
	protected Date getTime() {
		return new Date();
	}

	@Override
	protected void initFinishedTitle() {
	}

	@Override
	protected void setTimeBarText() {
		// The pattern keeps minute precision and formats the current time returned by getTime.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		timeBar.setText(this.getString(R.string.restore_time) + df.format(getTime()));
	}
	
	@Override
	protected void initFileNames() {
		Intent intent = getIntent();
		itemMessage = (FileReadFinishMessage) intent
				.getSerializableExtra("itemMessage");
		if (itemMessage == null)
			return;
		// Index order is contact, SMS, call log, MMS, calendar, app, and initBottom checks all six
		// slots. When the intent carries no itemMessage, the method returns before assigning the
		// array.
		fileNames = new String[6];
		fileNames[0] = itemMessage.getContactFileName();
		fileNames[1] = itemMessage.getSMSFileName();
		fileNames[2] = itemMessage.getCalllogFileName();
		fileNames[3] = itemMessage.getMmsFileName();
		fileNames[4] = itemMessage.getCalendarFileName();
		fileNames[5] = itemMessage.getAppFileName();
	}

	@Override
	protected void initBottom() {
		// The bottom bar is hidden only when all six file names are empty. If any one is present,
		// the bar is left as it is.
		if((TextUtils.isEmpty(fileNames[0])
				&&TextUtils.isEmpty(fileNames[1])
				&&TextUtils.isEmpty(fileNames[2])
				&&TextUtils.isEmpty(fileNames[3])
				&&TextUtils.isEmpty(fileNames[4])
				&&TextUtils.isEmpty(fileNames[5]))){
			this.showBottomLayout(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 only redraws the list and skips the parent handler. All other codes go
		// to the parent.
		if(requestCode == 10){
	    	appAdatper.notifyDataSetChanged();
		}else{
	    	super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean isSelfTask() {
		// Op type 2 matches the value getOperationType returns for this screen.
		return SdcardTaskHolderManager.getSdcardTaskHolder().getOpType() == 2;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(appAdatper != null){
			appAdatper.notifyDataSetChanged();
		}
	}

	@Override
	protected void initTopBar() {
		this.setTitle(R.string.sdcard_restore);
	}

	@Override
	protected CharSequence getBottomText() {
		return getString(R.string.restore_start);
	}

	@Override
	public void doStartTask() {
		StringBuilder builder = new StringBuilder();
		// These casts rely on appAdatper holding the SD card adapter that getAppList creates.
		String contactCount = ""+((SDcardAppRestoreExpandableAdatper)appAdatper).contactCount;
		String messageCount = ""+((SDcardAppRestoreExpandableAdatper)appAdatper).smsCount;
		String callLogCount = ""+((SDcardAppRestoreExpandableAdatper)appAdatper).calllogCount;
		String appCount = ""+((SDcardAppRestoreExpandableAdatper)appAdatper).appCount;
		String calendarCount = ""+((SDcardAppRestoreExpandableAdatper)appAdatper).calendarCount;
		// Indices used are 0 contacts, 1 SMS, 2 call logs, 5 apps and 4 calendar, with app
		// appended before calendar. MMS at 3 is left out. For example, 12 contacts and 40 messages
		// checked give "Addressbook:12;Message:40;".
		boolean[] hasCheckeds = getAdapterChecked();

		LogHelper.d("hasCheckeds.length="+hasCheckeds.length);

		//restore
		if(hasCheckeds[0]){//contact
			builder.append("Addressbook:").append(contactCount).append(";");
		}
		if(hasCheckeds[1]){//sms
			builder.append("Message:").append(messageCount).append(";");
		}
		if(hasCheckeds[2]){//calllog
			builder.append("CallLogs:").append(callLogCount).append(";");
		}
		if(hasCheckeds[5]){//app
			builder.append("app:").append(appCount).append(";");
		}
		if(hasCheckeds[4]){//calendar
			builder.append("calend:").append(calendarCount).append(";");
		}
		taskInfo = builder.toString();
		V5TraceEx.INSTANCE.clickEventPage("SDcard", "Down", null, taskInfo, null);
		super.doStartTask();
	}

	@Override
	protected void reaperRecordClickEvent(boolean[] hasCheckeds,int type){
		if(hasCheckeds == null) return;
		if(hasCheckeds[0]){//contact
			trackClickEvent("V1_CONTACT_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[1]){//sms
			trackClickEvent("V1_SMS_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[2]){//calllog
			trackClickEvent("V1_CALLLOG_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[3]){//mms
			trackClickEvent("V1_MMS_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[4]){//calendar
			trackClickEvent("V1_CALENDAR_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[5]){//app
			trackClickEvent("V1_APP_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
		if(hasCheckeds[6]){//appData
			trackClickEvent("V1_APP_DATA_SDCARD_RESTORE_ONEKEY_CLICK", type);
		}
	}

	@Override
	protected int getOperationType(){
		return 2;
	}
}
