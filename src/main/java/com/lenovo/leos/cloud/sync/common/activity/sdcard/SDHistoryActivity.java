/*
 * Lists the SD card backups found by SDCardBackupUtil and lets the user open one for restore or
 * delete it. Each onResume shows the loading view and rescans. The scan callback posts to the UI
 * thread, builds the adapter and takes its data list, and the click handlers index that list by
 * row position. A tap opens the restore confirmation screen with the chosen backup and operation
 * type 2. A long press opens a confirm dialog; confirming stores the item in waitForDeleteObject
 * and runs BackupHistoryDeleteTask, which deletes its files off the UI thread and then removes the
 * row.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.RestoreConfirmActivity;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SDcardRetoreListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SDHistoryActivity extends BaseActivity{
    private TextView titleText;
    private ListView versionList;
    private RelativeLayout noBackupLayout;
    private SDcardRetoreListAdapter adapter;
    /**
     * Replaced by the adapter's own list once a scan finds backups, so row positions and list
     * indexes refer to the same entries.
     */
    private List<FileReadFinishMessage> dataList = new ArrayList<FileReadFinishMessage>();
    /**
     * Row of the last accepted long press; the dialog's positive button reads it to pick the item
     * to delete.
     */
    private int listPosition;
    private RelativeLayout progressLoadingLayout;
	/**
	 * Backup entry chosen for deletion, set just before BackupHistoryDeleteTask starts and read by
	 * deleteHistory on the worker thread.
	 */
	Object waitForDeleteObject = null;
	
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_sdcard_restore_history);
        initTopBar();
        versionList = (ListView) findViewById(R.id.version_list);
        versionList.setOnItemClickListener(listener);
        versionList.setOnItemLongClickListener(longClickListener);
        noBackupLayout = (RelativeLayout) findViewById(R.id.blank_tab);
        ((TextView)findViewById(R.id.blank_info)).setText(R.string.no_backup_file);
        titleText = (TextView) findViewById(R.id.backup_title_bar);
        progressLoadingLayout = (RelativeLayout)findViewById(R.id.app_loading_tab);
    }

    private void initTopBar() {
        setTitle(R.string.sdcard_restore);
        
    }
    
    @Override
    protected void onResume() {
        // Shows only the loading view while the scan runs, so an old list or the empty view does
        // not show during a rescan.
        progressLoadingLayout.setVisibility(View.VISIBLE);
        noBackupLayout.setVisibility(View.GONE);
        versionList.setVisibility(View.GONE);
        // Rescanning on every resume refreshes the list after a restore screen closes or files
        // change.
        initVersions();
        super.onResume();
    }
    
    private void initVersions() {

        try {
            SDCardBackupUtil.scanAndGetImportFile(new FileReadFinishMessage.FileVisitor(){
                
                public boolean onfinish(final List<FileReadFinishMessage> messages){
                    
                    // View changes are posted to the main thread because Android views may only be
                    // touched there.
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-empty result builds a new adapter over the messages; an empty
                            // one shows the no-backup view and the backup_first title instead.
                            if (messages.size() != 0) {
                                dataList.clear();
                                progressLoadingLayout.setVisibility(View.GONE);
                                versionList.setVisibility(View.VISIBLE);
                                titleText.setText(R.string.select_version);
                                adapter = new SDcardRetoreListAdapter(messages, SDHistoryActivity.this, versionList, noBackupLayout, titleText);
                                versionList.setAdapter(adapter);
                                dataList = adapter.getDataList();
                                noBackupLayout.setVisibility(View.GONE);
                            } else {
                                progressLoadingLayout.setVisibility(View.GONE);
                                versionList.setVisibility(View.GONE);
                                noBackupLayout.setVisibility(View.VISIBLE);
                                titleText.setText(R.string.backup_first);
                            }
                        }
                    });
                    return false;
                 }
            });
        } catch (Exception e) {
            progressLoadingLayout.setVisibility(View.GONE);
            versionList.setVisibility(View.GONE);
            noBackupLayout.setVisibility(View.VISIBLE);   
            titleText.setText(R.string.backup_first);
            e.printStackTrace();
        }
    }
    
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {

            // The click counts only while OperationEnableTimer.isEnable() holds, and
            // disableOperation(200L) is called after starting the screen.
            if(OperationEnableTimer.isEnable()){
                Intent intent = getStartedIntent();
                FileReadFinishMessage data = dataList.get(position);

                // With the call log module disabled, a backup that would restore only call logs is
                // refused with a toast. Counts of "5","0","0","0" (call log, app, contact, SMS)
                // stop here, while "5","0","3","0" goes on. MMS and calendar counts are not
                // checked.
                if (!Config.isCalllogEnabled()) {
                    int calllogCount = getCountFromSdData(data.getCalllogCount());
                    int appCount = getCountFromSdData(data.getAppCount());
                    int contactCount = getCountFromSdData(data.getContactCount());
                    int smsCount = getCountFromSdData(data.getSMSCount());
                    if (calllogCount > 0 && appCount == 0 && contactCount == 0 && smsCount == 0) {
                        ToastUtil.showMessage(SDHistoryActivity.this, getString(R.string.no_calllog_moduel));
                        return;
                    }
                }
                intent.putExtra("itemMessage", data);
                intent.putExtra("operationType", 2);
                // Goes through the protected hooks, so a subclass can swap the target screen or
                // how it is launched.
                doStartActivity(intent);
                
                OperationEnableTimer.disableOperation(200L);
            }
           
        }
    };
    
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The long press is stored in listPosition only when the operation timer allows it.
            if(OperationEnableTimer.isEnable()){
            	listPosition = position;
            	DialogUtil.showTipDialog(SDHistoryActivity.this, getString(R.string.delete_note), getString(R.string.comfirm_delete_item), getString(R.string.exit_dialog_confirm),
                        getString(R.string.exit_dialog_cancel), true, onDialogClickedListener);
            	OperationEnableTimer.disableOperation(200L);
            }

            
            // Returning true consumes the long press, so Android does not also fire the item click
            // for the same touch.
            return true;
        }
    };
    
    protected Intent getStartedIntent() {
        return new Intent(this, RestoreConfirmActivity.class);
    }
    
    protected void doStartActivity(Intent intent) {
        startActivity(intent);
    }
    
    /**
     * Turns a count string into an int and falls back to 0 for anything Integer.parseInt rejects,
     * null included. For example "12" gives 12 and "abc" gives 0.
     */
    private int getCountFromSdData(String data) {
        int i = 0;
        try {
            i = Integer.parseInt(data);
        } catch (Exception e) {
            //nothing
        }
        return i;
    }
    
	/*delete local backup files */
	private void deleteHistory() {
		// Each non-null file name of the entry is deleted. Calendar, MMS and app backups go
		// through deleteAppFile, which removes the containing folder. SMS, call log and contact
		// files are deleted directly. Success is judged only by whether the path still exists
		// afterwards, not by the delete calls' return values.
		if (waitForDeleteObject != null) {
			String smsFilename = ((FileReadFinishMessage) waitForDeleteObject).getSMSFileName();
			String diallogFilename = ((FileReadFinishMessage) waitForDeleteObject).getCalllogFileName();
			String contactFilename = ((FileReadFinishMessage) waitForDeleteObject).getContactFileName();
			String appFilename = ((FileReadFinishMessage) waitForDeleteObject).getAppFileName();
			String calenderFilename = ((FileReadFinishMessage) waitForDeleteObject).getCalendarFileName();
			String mmsFilenmae = ((FileReadFinishMessage) waitForDeleteObject).getMmsFileName();
			int deleteFailNum = 0;
			if (calenderFilename != null) {
				deleteAppFile(calenderFilename);
				if (FileUtil.fileIsExists(calenderFilename))
					deleteFailNum++;
			}
			if (mmsFilenmae != null) {
				deleteAppFile(mmsFilenmae);
				if (FileUtil.fileIsExists(mmsFilenmae))
					deleteFailNum++;
			}
			if (smsFilename != null) {
				FileUtil.deleteFile(smsFilename);
				if (FileUtil.fileIsExists(smsFilename))
					deleteFailNum++;
			}
			if (diallogFilename != null) {
				FileUtil.deleteFile(diallogFilename);
				if (FileUtil.fileIsExists(diallogFilename))
					deleteFailNum++;
			}
			if (contactFilename != null) {
				FileUtil.deleteFile(contactFilename);
				if (FileUtil.fileIsExists(contactFilename))
					deleteFailNum++;
			}
			if (appFilename != null) {
				deleteAppFile(appFilename);
				if (FileUtil.fileIsExists(appFilename))
					deleteFailNum++;
			}

			// If any path survives, for example one of three, then deleteFailNum is 1: a failure
			// toast is shown and the list is left unchanged.
			if (deleteFailNum > 0) {
				ToastUtil.showMessage(ApplicationUtil.getAppContext(), R.string.batch_deleted_fail_again);
			} else {
				// Copied into a final local for the Runnable. The row is found by object identity
				// with indexOf, not by listPosition, so the entry is found at whatever index it
				// now has.
				final Object deleted = waitForDeleteObject;
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						int index = dataList.indexOf(deleted);
						if (index >= 0) {
							adapter.removeItem(index);
						}
						// Once the last row is gone, the adapter switches to its empty view.
						if(dataList.size()==0){
							adapter.showNoDataView();
							adapter.notifyDataSetChanged();
						}
					}
				});
				ToastUtil.showMessage(ApplicationUtil.getAppContext(), R.string.batch_deleted_success);
			}
		}
	}
    
	/**
	 * If the name points to an existing file, its parent folder is deleted instead. For example,
	 * ".../app/x.apk" removes ".../app". Otherwise the path itself is passed to
	 * FileUtil.deleteFile.
	 */
	private boolean deleteAppFile(String appFilnameString) {
		String deletePath = appFilnameString;

		File appFile = new File(appFilnameString);
		if (appFile.isFile()) {
			deletePath = appFile.getParent();
		}

		return FileUtil.deleteFile(deletePath);
	}
	
	/**
	 * Runs deleteHistory on a background thread between a progress dialog shown in onPreExecute
	 * and dismissed in onPostExecute.
	 */
	class BackupHistoryDeleteTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			// Closes the confirm dialog before the progress dialog replaces it.
			DialogUtil.dismissDialog();
			DialogUtil.showProgressDialog(SDHistoryActivity.this, null, getString(R.string.delete_backup_history), null, null, true);
		
		}

		@Override
		protected Void doInBackground(Object... params) {
			deleteHistory();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			DialogUtil.dismissDialog();
			
		}

	}
    
	private DialogInterface.OnClickListener onDialogClickedListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Positive captures the long-pressed entry before starting the task; negative only
			// closes the dialog.
			if (which == DialogInterface.BUTTON_POSITIVE) {

				/*delete local backup folder.*/
				waitForDeleteObject = dataList.get(listPosition);
				
				new BackupHistoryDeleteTask().execute();
			}else if(which == DialogInterface.BUTTON_NEGATIVE){
				DialogUtil.dismissDialog();
			}
		}

	};

}
