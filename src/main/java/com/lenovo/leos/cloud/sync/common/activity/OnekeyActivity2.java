/*
 * Runs the one-key backup or restore screen: two buttons choose the operation, a selector dialog
 * chooses which data types to include, and progress and finish dialogs report the run. Task state
 * lives in a static OnekeyTaskRunningKeeper that outlives any one instance; each instance
 * registers itself with the keeper in onCreate, and in onResume re-shows the progress or finish
 * dialog for the keeper's current step. Per-task progress listeners feed progress and completion
 * into the keeper. Dialogs are dismissed in onPause and refilled from keeper state each time they
 * are shown, so the keeper, not the dialogs, holds the run's state.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.OnekeyTaskRunningKeeper;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeyProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.OnekeySelectorDialog;

public class OnekeyActivity2 extends AbstractSyncActivity {

    public static final String TAG = "test-onekey";
    
    /**
     * String forms of the task ids, passed to the progress dialog to mark which row a value
     * belongs to; for example task 1 maps to "1".
     */
    public static final String TASK_TYPE_CONTACT = String.valueOf(0);
    public static final String TASK_TYPE_SMS = String.valueOf(1);
    public static final String TASK_TYPE_CALLLOG = String.valueOf(2);
    public static final String TASK_TYPE_APP = String.valueOf(3);
    
    
    /* (non-Javadoc)
     * @see com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity#initMainTopBarTitle()
     */
    @Override
    protected void initMainTopBarTitle(){
        _mainTopBar.setTitle(R.string.one_key_title);
    }
    
    /* (non-Javadoc)
	 * @see com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity#refreshCloudData()
	 */
	@Override
	protected void refreshCloudData() {
	    // Any statistic missing from statisticsData is shown as an empty label.
	    String accountName = statisticsData.get("USERNAME");
	    if(accountName == null){
	        accountName = "";
	    }
	    showAccountName(accountName);
	    
	    String contactLocal = statisticsData.get("CONTACTS_LOCAL");
	    String contactRemote = statisticsData.get("CONTACTS_REMOTE");
	    String calllogLocal = statisticsData.get("CALLLOG_LOCAL");
	    String calllogRemote = statisticsData.get("CALLLOG_REMOTE");
	    String smsLocal = statisticsData.get("SMS_LOCAL");
	    String smsRemote = statisticsData.get("SMS_REMOTE");
		
		contactLocalNumberLabel.setText(contactLocal == null ? "" : contactLocal);
		contactCloudNumberLabel.setText(contactRemote == null ? "" : contactRemote);
		calllogLocalNumberLabel.setText(calllogLocal == null ? "" : calllogLocal);
		calllogCloudNumberLabel.setText(calllogRemote == null ? "" : calllogRemote);
		smsLocalNumberLabel.setText(smsLocal == null ? "" : smsLocal);
		smsCloudNumberLabel.setText(smsRemote == null ? "" : smsRemote);
	}

	/* (non-Javadoc)
	 * @see com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity#setCustomContentView()
	 */
	@Override
	protected void setCustomContentView() {
		setContentView(R.layout.main_pager);
	}
	
	/* (non-Javadoc)
	 * @see com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity#initLeftForMainTopBar()
	 */
	@Override
	protected void initLeftForMainTopBar(){
		 // The left top-bar button only closes this screen; it does not touch the keeper's task
		 // state.
		 _mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
                    @Override
                    public void onClick(View clickTarget) {
                    	finish();
                    }
           }, R.string.top_bar_left_button);
	}
	
	/* (non-Javadoc)
	 * @see com.lenovo.leos.cloud.sync.common.activity.AbstractSyncActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below need this layout in place, and initOnekeyTask must run here so
        // the dialogs exist before onResume shows them from the keeper.
        setContentView(R.layout.main_onekey_layout);
        initMainTopBar();
        showTopBarLeftButton();
        hiddenTopBarRightButton();//hide more
        
        initSyncButton();
        initStatisticsData();
        initLinkDisplay();
        
        initOnekeyTask();
    }
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialogs are dropped on pause and rebuilt from the keeper in onResume, so a paused
		// activity keeps no dialog windows showing.
		dimissDialogs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// step 1: task running, step 3: task finished
		switch(runningKeeper.getStep()){
			case 1:
				showProgressDialog();
				break;
			case 3:
				showFinishDialog();
				break;
		}
	}
    
    /**
     * Either dialog may be null if initOnekeyTask never ran; any exception from dismissing is
     * ignored.
     */
    private void dimissDialogs(){
        try {
            if (finishDialog != null)
                finishDialog.dismiss();
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {

        }
    }

    protected void initStatisticsData(){
        contactLocalNumberLabel = (TextView) findViewById(R.id.contactLocalNumber);
        contactCloudNumberLabel = (TextView) findViewById(R.id.contactCloudNumber);
        calllogLocalNumberLabel = (TextView) findViewById(R.id.calllogLocalNumber);
        calllogCloudNumberLabel = (TextView) findViewById(R.id.calllogCloudNumber);
        smsLocalNumberLabel = (TextView) findViewById(R.id.smsLocalNumber);
        smsCloudNumberLabel = (TextView) findViewById(R.id.smsCloudNumber);
    }
    
	protected void initLinkDisplay(){
		 findViewById(R.id.settingAccount).setOnClickListener(new SettingAccountClickListener());
	}
    
    /**
     * Both buttons post to one handler, which tells them apart by msg.what carrying the button's
     * view id.
     */
    protected void initSyncButton(){
        SyncButton backupBtn = fillSyncButton(this, R.id.backupOnekeyBtn, new SyncButton.Field(R.drawable.item_onekey_backup,R.string.backup_onekey,R.string.backup_onekey_desc));        
        backupBtn.setSyncButtonHandler(syncSelectHandler);
        SyncButton restoreBtn = fillSyncButton(this, R.id.restoreOnekeyBtn, new SyncButton.Field(R.drawable.item_onekey_regain,R.string.regain_onekey,R.string.regain_onekey_desc));
        restoreBtn.setSyncButtonHandler(syncSelectHandler);
    }
    
    /**
     * Id for the managed selector dialog, built once in onCreateDialog and refreshed in
     * onPrepareDialog on each showDialog call.
     */
    private final static int DIALOG_TASK_SELECT = 100;
    private OnekeySelectorDialog selectDialog = null;
    private FinishDialog finishDialog = null;
    private OnekeyProgressDialog progressDialog = null;
    /**
     * The operation type is recorded even when the timer blocks the run, so the keeper holds the
     * last chosen type while the toast reports a task already running.
     */
    private Handler syncSelectHandler = new Handler() {
        public void handleMessage(Message msg) {
            // operation type 1: backup, 2: restore
            if (msg.what == R.id.backupOnekeyBtn) {
                runningKeeper.setOperationType(1);
            } else if (msg.what == R.id.restoreOnekeyBtn) {
                runningKeeper.setOperationType(2);
            }
            if(OperationEnableTimer.isEnable()){
            	showSelectDialog();
            } else {
            	Toast.makeText(OnekeyActivity2.this, getString(R.string.task_state_runing_message), Toast.LENGTH_SHORT).show();
            }
        };
    };
    
    /**
     * On confirmation with a network connection it stores the checked types, locks further
     * operations through OperationEnableTimer and calls execute; without a connection the selector
     * just closes and nothing starts.
     */
    private OnekeySelectorDialog.OnCheckClickListener selectListener = new OnekeySelectorDialog.OnCheckClickListener() {
        
        @Override
        public void onCheckClick(boolean[]hasCheckeds) {
            hideSelectDialog();
            if(Utility.isNetworkConnected(OnekeyActivity2.this)){
                showLoadingDialog(R.string.loading_dialog_text);
                runningKeeper.setChecked(hasCheckeds);
                OperationEnableTimer.disableOperation();
                execute();
            }
            
        }
    };

    public void showSelectDialog(){
    	try {
	    	if(selectDialog != null){
	    		// Keeps an already built selector in step with the keeper before showDialog reuses
	    		// it.
	    		runningKeeper.initSelectDialog(selectDialog);
	    	}
	    	showDialog(DIALOG_TASK_SELECT);
    	} catch(Exception e){}
    }
    public void hideSelectDialog(){
        try {
            // Activity.dismissDialog throws IllegalArgumentException if this id was never shown
            // through showDialog, which the catch absorbs.
            dismissDialog(DIALOG_TASK_SELECT);
        } catch (Exception e) {

        }
    }
    public void showProgressDialog(){
            try {
            // Loads the keeper's current progress into the dialog before showing it; a null dialog
            // throws and is ignored.
            runningKeeper.initProgressDialog(progressDialog);
            progressDialog.show();
            } catch(Exception e){}
    }
    public void hideProgressDialog(){
        try {
            progressDialog.dismiss();
        } catch (Exception e) {

        }
    }
    public void showFinishDialog(){
            try {
            // Loads the keeper's results into the dialog before showing it, with the same silent
            // handling of a null dialog.
            runningKeeper.initFinishDialog(finishDialog);
            finishDialog.show();
            } catch(Exception e){}
    }
    public void hideFinishDialog(){
        try {
            finishDialog.dismiss();
        } catch (Exception e) {

        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // Only the selector is built here; every other id goes to the base class.
        if(id == DIALOG_TASK_SELECT){
            selectDialog = createSelectorDialog();
            dialog = selectDialog;
        } else {
            dialog = super.onCreateDialog(id, args);
        }
        
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    	if(id == DIALOG_TASK_SELECT){
    		OnekeySelectorDialog selectDialog = (OnekeySelectorDialog)dialog;
    		// Runs before each showing, so the checkboxes match the selection stored in the
    		// keeper.
    		runningKeeper.initSelectDialog(selectDialog);
    	} else {
    		super.onPrepareDialog(id, dialog, args);
    	}
    }
    
    /**
     * Routes a progress value to the dialog row for a task id; ids outside 0 to 2 are ignored, and
     * a null progressDialog makes this throw.
     */
    public void changeProgress(int taskId, int progres){
        Log.d(TAG, "progress taskId:"+taskId+", progress:"+progres);
        // task id 0: contacts, 1: sms, 2: call log
        switch(taskId) {
            case 0 : {
                progressDialog.changeProgress(progres, new String[]{TASK_TYPE_CONTACT});
            }
            break;
            case 1 : {
                progressDialog.changeProgress(progres, new String[]{TASK_TYPE_SMS});
            }
            break;
            case 2 : {
                progressDialog.changeProgress(progres, new String[]{TASK_TYPE_CALLLOG});
            }
            break;
        }
    }
    
    /**
     * Bound to one task id; only the first element of each progress array is forwarded, so an
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    public class TaskProgressListener implements ProgressListener{
        private int taskId;
        public TaskProgressListener(int taskId) {
            this.taskId = taskId;
        }
        
        @Override
        public void onTransferProgress(int operType, int[] progress, Bundle data) {
        }
     
        @Override
        public void onProgress(int operType, int[] progress, Bundle data) {
            runningKeeper.setTaskProgress(taskId, progress[0]);
        }
        @Override
        public void onFinish(Bundle data) {
            // After the keeper records completion, contact statistics are reloaded so the shown
            // counts follow the finished task.
            runningKeeper.taskFinish(taskId, data);
            StatisticsInfoDataSource.getInstance(OnekeyActivity2.this).reloadContactData();
        }
    }
    
    /**
     * Static, so one keeper is shared by every instance of this activity and survives rotation or
     * re-entry; setActivity points it at the newest instance.
     */
    private static OnekeyTaskRunningKeeper runningKeeper = new OnekeyTaskRunningKeeper();
    
    private void initOnekeyTask(){
        runningKeeper.setActivity(this);
        finishDialog = createFinishDialog();
        progressDialog = createProgressDialog();
    }
    
    @Override
    protected void startTask(String accessToken, String deviceId){
    	 // Only shows the progress dialog; the keeper supplies its content.
    	 showProgressDialog();
    }
    
    private OnekeySelectorDialog createSelectorDialog(){
        OnekeySelectorDialog dialog = new OnekeySelectorDialog(this);
        dialog.setOnButtonClickListener(selectListener);
        runningKeeper.initSelectDialog(dialog);
        return dialog;
    }
    
    private OnekeyProgressDialog createProgressDialog(){
        OnekeyProgressDialog dialog = new OnekeyProgressDialog(this);
        dialog.setOnCancelYesClickListener(cancelListener);
        runningKeeper.initProgressDialog(dialog);
        return dialog;
    }
        
    private FinishDialog createFinishDialog(){
        FinishDialog dialog = new FinishDialog(this);
        dialog.setButtonClickListener(resultDialogClick);
        dialog.setOnCancelListener(resultDialogCancelListener);
        runningKeeper.initFinishDialog(dialog);
        return dialog;
    }
       
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A cancelling indicator replaces the progress dialog before the keeper is asked to
            // cancel.
            showLoadingDialog(R.string.cancel_dialog_text);
            hideProgressDialog();
            runningKeeper.cancel();
        }
    };

    private DialogInterface.OnClickListener resultDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichBtn) {
            // The button and the cancel listener below both reset the keeper before hiding the
            // dialog, so clicking and backing out end the same way.
            runningKeeper.reset();
            hideFinishDialog();
        };
    };
    
    private DialogInterface.OnCancelListener resultDialogCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            runningKeeper.reset();
            hideFinishDialog();
        };
    };
    
    /**
     * 设置跟随账号
     */
    @Override
    protected void showAccountName(String accountName) {
        // The label is looked up on each call and handed to the two-argument overload, which fills
        // it.
        TextView followerAccountText = (TextView)findViewById(R.id.settingAccountText);
        showAccountName(followerAccountText,accountName);
    }
    
}
