/*
 * Runs a screen for SD-card backup and restore of contacts, SMS and call logs. Two buttons check
 * the SD-card location and open a separate backup or restore activity. The selector dialog records
 * the checked items and starts tasks through a static task manager. A sliding drawer shows
 * per-item progress, then a result report. The static manager outlives any single activity
 * instance, so onCreate and onResume re-attach it and redraw from its current step. Task indices
 * are used consistently: 0 contacts, 1 SMS, 2 call log.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.OnekeyTaskManager;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.view.OneKeySlidingDrawer;
import com.lenovo.leos.cloud.sync.common.view.OnekeyFinishedView;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressView;
import com.lenovo.leos.cloud.sync.common.view.OnekeySelectorDialog;

import java.io.FileNotFoundException;

public class NewOneKeyActivity extends SingleTaskActivity{

	/**
	 * Static, so running tasks and their step survive this activity being destroyed and recreated;
	 * each new instance must call setActivity before the manager can reach its views.
	 */
	private static  OnekeyTaskManager  runningKeeper = new OnekeyTaskManager(new OnekeyTaskManager.NetBuilder());
    private OnekeyFinishedView  onekeyFinishedView;
    private OnekeyProgressView  onekeyProgressView;
    private OneKeySlidingDrawer popupSlidingDrawer;
    private Button  comfirmButton;
    private TextView finishedTitle;
    private Button  cancelButton;
    private TextView newContact;
    private TextView newDial;
    private TextView newSMS;
    /**
     * Managed-dialog id; onCreateDialog builds the selector only for this id, and showSelectDialog
     * and hideSelectDialog use the same id.
     */
    private  static final int DIALOG_TASK_SELECT= 100;
    private OnekeySelectorDialog selectDialog = null;
    /**
     * Passed unchanged to runningKeeper.startTasks for every run; one entry per task index.
     */
    private String[] fileNames = {"0","0","0"};

    @Override
    protected void initSyncButton() {
        // 初始化备份本地到手机
        SyncButton backupBtn = fillSyncButton(NewOneKeyActivity.this, R.id.backupOnekeyBtn,
                new SyncButton.Field(R.drawable.item_onekey_backup, R.string.backup_sdcard, R.string.backup_onekey_desc2));
        // Both buttons share one handler, which tells them apart by msg.what, set to the button's
        // view id.
        backupBtn.setSyncButtonHandler(syncSelectHandler);
        // 初始化还原到手机
        SyncButton restoreBtn = fillSyncButton(this, R.id.restoreOnekeyBtn,
                new SyncButton.Field(R.drawable.item_onekey_regain, R.string.regain_sdcard, R.string.regain_onekey_desc2));
        restoreBtn.setSyncButtonHandler(syncSelectHandler);
    }

    private Handler syncSelectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // If the saved location is still valid, the resolved root starts with the saved path
            // and the setting is kept. If the resolved root no longer starts with it, the setting
            // is removed so the next lookup does not reuse a stale location.
            try {
                // SD卡路径(最近一次选择)丢失或不存在
				String oldSDCardRootPath = SettingTools.readString(NewOneKeyActivity.this, "sdcard_backup_location", null);
				SDCardBackupUtil.setRootPath(oldSDCardRootPath);
				String newSDCardRootPath = SDCardBackupUtil.getFileRootRetry().getAbsolutePath();
				if (oldSDCardRootPath != null && !newSDCardRootPath.startsWith(oldSDCardRootPath)) {
					SettingTools.remove(NewOneKeyActivity.this, "sdcard_backup_location");
				}
            } catch (FileNotFoundException e) {// 无可用SD卡
				Toasts.toast(NewOneKeyActivity.this, R.string.no_sdcard);
                return;
            }
            Intent intent = new Intent();
            // operationType 1 means backup and 2 means restore; the target activity reads it from
            // the intent extras.
            if (msg.what == R.id.backupOnekeyBtn) { //本地备份到手机 
                ReaperUtil.trackUserAction("sdcardBackupBtn", "sdcardMain");
                intent.putExtra("operationType", 1);
                intent.setClass(NewOneKeyActivity.this, OnekeyBackupActivity.class);
            } else if (msg.what == R.id.restoreOnekeyBtn) { //从SD 卡还原到手机
                ReaperUtil.trackUserAction("sdcardRestoreBtn", "sdcardMain");
                intent.putExtra("operationType", 2);
                intent.setClass(NewOneKeyActivity.this, OnekeyRestoreActivity.class);
            }
            startActivity(intent);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initMainTopBar and initDrawerView, because both look up
        // views by id in it.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_onekey_layout);
        initMainTopBar();
        initDrawerView();
        showTopBarLeftButton();
        hiddenTopBarRightButton();
        initSyncButton();
        // Points the shared manager at this instance so its callbacks reach the live views rather
        // than a destroyed activity's.
        runningKeeper.setActivity(this);
        setActivityName("sdcardMain");
    }
    
    
	@Override
	protected void onResume() {
		super.onResume();
		// Re-attaches on every resume, because another instance may have registered itself in the
		// meantime.
		runningKeeper.setActivity(this);
		// Redraws from the manager's step: step 1 shows the progress drawer again, and step 3
		// builds the finish report. Any other step leaves the screen as it is.
		switch (runningKeeper.getStep()) {
		case 1:
			resetUIOnTaskRunning();
			break;

		case 3:
			resetUIAfterFinish();
			break;        
		default:
			break;
		}
	}
	
    /**
     * The drawer owns both panels; the finished and progress views are its content views, cast to
     * their concrete types.
     */
    private void initDrawerView(){
        popupSlidingDrawer= new OneKeySlidingDrawer(this, R.id.onekey_drawer, R.id.one_key_drawer);
        onekeyFinishedView= (OnekeyFinishedView) popupSlidingDrawer.getContentAfterView();
        onekeyProgressView= (OnekeyProgressView) popupSlidingDrawer.getContentProgressView();
        comfirmButton= (Button)onekeyFinishedView.findViewById(R.id.finished_comfirm_button);
        // Confirming the report clears the progress bars and hides every row before closing the
        // drawer, so the next run starts with only its own rows shown.
        comfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onekeyProgressView.clearProgress();
                popupSlidingDrawer.close();
                onekeyFinishedView.invisibleAll();
                onekeyProgressView.invisibleAll();
                _mainTopBar.visibileBgSmooth();
            }
        });
        finishedTitle=(TextView)onekeyFinishedView.findViewById(R.id.finished_title);
        cancelButton= (Button)onekeyProgressView.findViewById(R.id.one_key_cancel_button);
        cancelButton.setOnClickListener(cancelListener);
        newContact=(TextView)findViewById(R.id.new_contact);
        newDial=(TextView)findViewById(R.id.new_dial);
        newSMS=(TextView)findViewById(R.id.new_message);
    }
    
    @Override
    protected void initStatisticsData() {
        // 统计数据
    }

    @Override
    protected void setCustomContentView() {
    }
    @Override
    protected void initMainTopBarTitle() {
        // The title comes from a string resource, not the account name.
        _mainTopBar.setTitle(R.string.one_key_title);
    }

    @Override
    protected void initRightForMainTopBar() {
    	_mainTopBar.setRightButtonBackground(R.drawable.main_top_bar_right_button_bg);
    	_mainTopBar.setRightButtonText("");
    	// This override and initLeftForMainTopBar both bind the left button to finish().
    	_mainTopBar.setOnClickLeftListener(true, 
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				},R.string.top_bar_left_button);	
    }
    
    @Override
    protected void initLeftForMainTopBar() {
    	_mainTopBar.setOnClickLeftListener(true, 
				new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						finish();
					}
				},R.string.top_bar_left_button);	
	}
    
    @Override
    protected void showAccountName( String name) {
    }

    @Override
    protected void refreshCloudData() {
        // 备份恢复完成刷新数据/界面
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        // Only DIALOG_TASK_SELECT is built here; every other id goes to the superclass.
        switch (id) {
	        case DIALOG_TASK_SELECT:
	            selectDialog= createSelectorDialog();
	            dialog = selectDialog;
	            break;
	
	        default:
	            dialog= super.onCreateDialog(id, args);
	            break;
        }
        return dialog;
    }
    
    public  void showSelectDialog(){
        try{
        	// showDialog calls onCreateDialog only the first time and reuses the cached dialog
        	// after that. The manager re-initialises an existing dialog so it reflects the current
        	// state. On the first call selectDialog is still null, and createSelectorDialog does
        	// that initialisation instead.
        	if( selectDialog != null ){
                runningKeeper.initSelectDialog(selectDialog);
        	}
            showDialog(DIALOG_TASK_SELECT);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public  void hideSelectDialog(){
        // Exceptions from dismissing the dialog are caught and ignored.
        try{
            dismissDialog(DIALOG_TASK_SELECT);
        }catch(Exception e){

        }
    }

	private OnekeySelectorDialog createSelectorDialog(){ 
		// The listener must be attached before the dialog is shown, because its check callback is
		// what starts the run.
		OnekeySelectorDialog  onekeySelectorDialog=new OnekeySelectorDialog(this);
		onekeySelectorDialog.setOnButtonClickListener(selectListener);
		runningKeeper.initSelectDialog(onekeySelectorDialog);
		return onekeySelectorDialog;
	}
	
    private OnekeySelectorDialog.OnCheckClickListener selectListener= new OnekeySelectorDialog.OnCheckClickListener() {
        @Override
        public void onCheckClick(boolean[] hasCheckeds) {
        	// Hides the dialog first, then stores the choices in the manager before any task
        	// starts.
        	hideSelectDialog();
            runningKeeper.setChecked(hasCheckeds);
            // Builds a comma list of 1-based item numbers for tracking. For example, checks
            // {true,false,true} give "1,3," and the trailing comma is cut to give "1,3". With
            // nothing checked the builder stays empty and selectString stays "".
            StringBuilder itemBuilder = new StringBuilder();
            if (hasCheckeds[0]) {
                itemBuilder.append(1).append(",");
            }
            if (hasCheckeds[1]) {
                itemBuilder.append(2).append(",");
            }
            if (hasCheckeds[2]) {
                itemBuilder.append(3).append(",");
            }
            String selectString = "";
            if (itemBuilder.length() > 1) {
                selectString = itemBuilder.substring(0, itemBuilder.length() - 1);
            }
            ReaperUtil.setParam(1, "userName", Utility.getUserName(NewOneKeyActivity.this));
            ReaperUtil.setParam(2, "checkItems", selectString);
            ReaperUtil.trackEvent("PCMSDcard", "SDB", String.valueOf(-1), -1);
            onekeyFinishedView.invisibleAll();
            onekeyProgressView.invisibleAll();
            // Only the checked items get progress bars. Rows from an earlier run are hidden just
            // above, so stale bars do not show.
            setVisibilityOfProgress(hasCheckeds);
            // Operations are disabled before startTask runs.
            OperationEnableTimer.disableOperation();
            // This screen passes nulls; startTask here ignores both arguments.
            startTask(null,null);
        }
    };
    
    @Override
    protected void startTask(String address, String passwrod) {
		// Below 500 available space the run does not start and only a toast is shown. The unit is
		// whatever ExternalStorage reports.
		long avaSpace = ExternalStorage.getStorageAvailableSpace();
		if(avaSpace < 500){
			Toast.makeText(this, getString(R.string.cannot_sdcard_backup), Toast.LENGTH_SHORT).show();
		}else{
			// The left top-bar button stays hidden while tasks run; initFinshBar shows it again
			// after a finished run.
			hiddenTopBarLeftButton();
			onekeyProgressView.initTitle(runningKeeper.operationType);
			showProgress();
			runningKeeper.startTasks(this,fileNames);
		}
    }
    
    private void setVisibilityOfProgress(boolean[] hasCheckeds){
        // Index 0 maps to contacts, 1 to SMS and 2 to call log, the same mapping used by
        // changeProgress and initTaskResultMessage.
        if (hasCheckeds[0]) {
            onekeyProgressView.visibleContactProgress();
        }
        if (hasCheckeds[1]) {
            onekeyProgressView.visibleSMSProgress();
        }
        if (hasCheckeds[2]) {
            onekeyProgressView.visibleDialProgress();
        }
    }

    public void resetUIOnTaskRunning(){
		// Redraws only when this instance is on top of the stack and the manager is at step 1.
		if( isStackTop() ){
			if( runningKeeper.getStep() == 1 ){
				showProgress();
			}
		}
    }
    
    @Override
    public void resetUIAfterFinish() {
		// Runs only on the top instance at step 3. A cancelled run just clears and hides the
		// panels; otherwise the report is built.
		if(isStackTop() && runningKeeper.getStep()== 3 ){
			hideLoadingDialog();
			if(runningKeeper.hasCancelledTask()){
				onekeyProgressView.clearProgress();
				onekeyProgressView.invisibleAll();
				onekeyFinishedView.invisibleAll();
				
			} else {
				initFinishedTitle(runningKeeper.getOperationType());
				showFinishDialog();
				initTaskResultMessage();
				initFinshBar();
			}
			// reset comes last because initTaskResultMessage and initFinshBar still read task info
			// and checked flags from the manager.
			runningKeeper.reset();
		}
    }
    
    private void initTaskResultMessage(){
    	TaskInfo contactTaskInfo = runningKeeper.getTaskInfo(0);
    	TaskInfo smsTaskInfo = runningKeeper.getTaskInfo(1);
    	TaskInfo calllogTaskInfo = runningKeeper.getTaskInfo(2);
		// For each checked task, result 0 selects the counts text, while results 7 and 110 select
		// fixed messages. The call log additionally handles results 1 and 2. Any other result
		// leaves that row's text unchanged.
		if (contactTaskInfo.checked) {
			if (contactTaskInfo.result == 0) {
				// Operation type 1 uses the single added-count wording. Other types use the
				// restore wording; for SMS that is the added count only, or a no-change message
				// when it is zero.
				if (runningKeeper.getOperationType() == 1) {
					newContact.setText(getResources().getString(R.string.new_contact_in_sdcard)+ contactTaskInfo.countOfAdd);
				}else{
					initContactFinishedMessage(contactTaskInfo.countOfAdd, contactTaskInfo.countOfUpdate);
				}
			}else if(contactTaskInfo.result == 7){
				newContact.setText(R.string.file_not_exist);
			}else if(contactTaskInfo.result == 110){
				newContact.setText(getResources().getString(R.string.contact_text)+ getResources().getString(R.string.no_data_exist));
			}
		}
        if (smsTaskInfo.checked) {
            if (smsTaskInfo.result == 0) {
                if (runningKeeper.getOperationType() == 1) {
                    newSMS.setText(getResources().getString(R.string.new_sms_in_sdcard)+ smsTaskInfo.countOfAdd);
                }else{
                	if(smsTaskInfo.countOfAdd == 0){
                		newSMS.setText(R.string.no_change_sms);
                	}else{
                		newSMS.setText(getResources().getString(R.string.new_sms_in_phone)+ smsTaskInfo.countOfAdd);
                	}
                }
            }else if(smsTaskInfo.result == 7){
                newSMS.setText(R.string.file_not_exist);
            }else if(smsTaskInfo.result == 110){
                newSMS.setText(getResources().getString(R.string.sms_text)+ getResources().getString(R.string.no_data_exist));
            }
        }
        if (calllogTaskInfo.checked) {
            if (calllogTaskInfo.result == 0) {
                if (runningKeeper.getOperationType() == 1) {
                    newDial.setText(getResources().getString(R.string.new_calllog_in_sdcard)+ calllogTaskInfo.countOfAdd);
                }else{
                   // Call-log restore text joins the label, the added count and the updated count,
                   // separated by a comma.
                   newDial.setText(getResources().getString(R.string.calllog_text)
                		   + getResources().getString(R.string.new_in_phone)+calllogTaskInfo.countOfAdd+","
                		   + getResources().getString(R.string.changed_in_phone)+calllogTaskInfo.countOfUpdate);
                }
            }else if(calllogTaskInfo.result == 2){
            	 newDial.setText(R.string.unknown_exception);
            }else if(calllogTaskInfo.result == 7){
                newDial.setText(R.string.file_not_exist);
            }else if(calllogTaskInfo.result == 1){
                newDial.setText(R.string.photo_finish_dialog_cancel);
            }else if(calllogTaskInfo.result == 110){
                newDial.setText(getResources().getString(R.string.calllog_text)+ getResources().getString(R.string.no_data_exist));
            }
        }
    }
    
    private void initFinishedTitle(int operationType){
    	// Type 1 gets the backup finish title; every other type gets the restore report title.
    	if(operationType == 1){
    		finishedTitle.setText(R.string.photo_finish_title);
    	} else {
    		finishedTitle.setText(R.string.restroe_report);
    	}
    }
    
    private void initFinshBar(){
    	showTopBarLeftButton();
    	// Rows are shown only for checked tasks and only when nothing was cancelled.
    	if(!runningKeeper.hasCancelledTask()){
            if (runningKeeper.isTaskChecked(0)) {
                onekeyFinishedView.visibleContactRow();
            }
            if (runningKeeper.isTaskChecked(2)) {
                onekeyFinishedView.visibleDialRow();
            }
            if (runningKeeper.isTaskChecked(1)) {
                onekeyFinishedView.visibleSMSRow();
            }
        }
    }
    
    /**
     * Picks among four texts. With 0 added and 0 updated it shows the no-change message. With 3
     * added and 2 updated it shows both counts, comma-separated. With 0 added and 2 updated it
     * shows only the updated part. With 3 added and 0 updated it shows only the added part.
     */
    private void initContactFinishedMessage(int countOfAdd, int countOfUpdate){
    	if(countOfAdd == 0 && countOfUpdate == 0){
    		newContact.setText(R.string.no_change_in_contact);
    	} else if( countOfAdd != 0 && countOfUpdate != 0 ){
    		newContact.setText(getResources().getString(R.string.new_contact_in_phone)
    				+ getResources().getString(R.string.new_in_phone)+countOfAdd+","
    				+ getResources().getString(R.string.changed_in_phone)+countOfUpdate);
    	} else {
    		if(countOfAdd == 0 && countOfUpdate != 0){
    			newContact.setText(getResources().getString(R.string.new_contact_in_phone)
    					+ getResources().getString(R.string.changed_in_phone)+countOfUpdate);
    		} else {
    			newContact.setText(getResources().getString(R.string.new_contact_in_phone)
    					+ getResources().getString(R.string.new_in_phone)+countOfAdd);
    		}
    	}
    }
  
    private void initSMSFinishedMessage(int countOfAdd, int countOfUpdate){
    	// Same four-way choice as initContactFinishedMessage, applied to the SMS line; the
    	// both-non-zero case is tested first.
    	if( countOfAdd != 0 && countOfUpdate != 0 ){
    		newSMS.setText(getResources().getString(R.string.new_sms_in_phone)
    				+ getResources().getString(R.string.new_in_phone)+countOfAdd+","
    				+ getResources().getString(R.string.changed_in_phone)+countOfUpdate);
    	} else {
    		if(countOfAdd == 0 && countOfUpdate == 0){
    			newSMS.setText(R.string.no_change_in_sms);
    		} else {
    			if(countOfAdd == 0 && countOfUpdate != 0){
    				newSMS.setText(getResources().getString(R.string.new_sms_in_phone)
    						+ getResources().getString(R.string.changed_in_phone)+countOfUpdate);
    			} else {
    				newSMS.setText(getResources().getString(R.string.new_sms_in_phone)
    						+ getResources().getString(R.string.new_in_phone)+countOfAdd);
    			}
    		}
    	}
    }
    
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loading dialog stays up after cancel. resetUIAfterFinish hides it once the
            // manager reaches step 3 on the top instance.
            showLoadingDialog(R.string.cancel_dialog_text);
            runningKeeper.cancel();
            onekeyProgressView.invisibleAll();
            onekeyFinishedView.invisibleAll();
            if(onekeyFinishedView != null){
            	onekeyFinishedView.invisibleAll();
            }
            // Closes the drawer's progress panel and restores the top-bar buttons, keeping the
            // right button hidden.
            popupSlidingDrawer.closeProgress();
            _mainTopBar.showButtons();
            _mainTopBar.unvisibilityRightButton();
            _mainTopBar.visibileBgSmooth();
        }
    };

    private Handler updateVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 runs the automatic version update again and passes this handler back to it.
            // What 2 shows the network dialog. Other codes are ignored.
            switch (msg.what) {
            case 1:
                VersionUpdateUtil.autoUpdateVersion(NewOneKeyActivity.this, updateVersionHandler);
                break;
            case 2:
                Utility.getNetDialog(NewOneKeyActivity.this).show();
                break;
            default:
                break;
            }
        }
    };

    public void changeProgress(int taskNum , int progres){

        // Index 0 drives the contact bar, 1 the SMS bar and 2 the call-log bar; any other index is
        // ignored.
        switch (taskNum) {
        case 0:
            onekeyProgressView.setContactProgressing(progres);
            break;
        case 1:
            onekeyProgressView.setSMSProgressing(progres);
            break;
        case 2:
            onekeyProgressView.setDialProgressing(progres);
            break;
        }
    }
    
    public void showProgress(){
    	 // The top-bar background is hidden before the drawer switches to its progress panel and
    	 // slides out. showFinishDialog follows the same order for the finished panel.
    	 _mainTopBar.unvisibilityBgSmooth();
         popupSlidingDrawer.progress();
         popupSlidingDrawer.show();
    }
    
    public void showFinishDialog(){
    	 _mainTopBar.unvisibilityBgSmooth();
         popupSlidingDrawer.finished();
         popupSlidingDrawer.show();
    }
    
    public void invisibleSlideView(){
    	onekeyProgressView.invisibleAll();
    	onekeyFinishedView.invisibleAll();
    }
    
    /**
     * One listener per task, tagged with its task index; it forwards callbacks to the shared
     * manager rather than touching views directly.
     */
    public class TaskProgressListener implements ProgressListener{
        private int taskId;
        public TaskProgressListener(int taskId){
            this.taskId=taskId;
        }
        @Override
        public void onProgress(int status, int[] progressFactor, Bundle progressBundle) {
            // Only the first progress factor is forwarded, as that task's progress value.
            runningKeeper.setTaskProgress(taskId, progressFactor[0]);
        }
        @Override
        public void onTransferProgress(int status, int[] file_transfer_progress, Bundle bundle) {
        }
        @Override
        public void onFinish(Bundle finishBundle) {
            // Passes the finish bundle to the manager under this task's index.
            runningKeeper.taskFinish(taskId,finishBundle);
        }
    }
}
