/*
 * Drives the app-data backup page, group 3 of the backup task holder. It starts the backup task
 * with itself as progress listener, refreshes the list as items start and end, and on finish shows
 * a summary dialog before reporting state 10. Root access and free storage decide whether the list
 * or a blank page with a tip is shown.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;

import java.util.List;

public class AppDataBackupFragment extends BaseFragment implements ProgressListener {
	/**
	 * Evaluates to 2912; the icon handler ignores every message whose what differs from it.
	 */
	public static final int UPDATE_DATA_SIZE = 1024 + 1888;
	
	@Override
	protected int getGroupId() {
		return 3;
	}

	@Override
	protected AppTaskHolder getHolder() {
    	return AppTaskHolder.getBackupTaskHolder();
	}
	
	@Override
	protected AppContext getAppContext() {
		return getHolder().getAppContext();
	}

	@Override
	protected Handler getIconUpdateHandler() {
		return new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if(msg.what == UPDATE_DATA_SIZE){
            		// For this message code obj must be a ListItem, or the cast throws.
            		ListItem acm = (ListItem) msg.obj;
    				ListItemLayout.findAndUpdate(mListView, acm);
            	}
            }
        };
	}
	@Override
	protected void executeOperation(List<ListItem> list) {
		super.executeOperation(list);

		// The page enters operating state before the task starts and is refreshed after it, with
		// this fragment passed as the listener for the task's callbacks.
		intoOperatingState();
		getHolder().startBackupTask(getActivity(), list, this,"APP_DATA_BACKUP_MOD");
		update();
	}
	
	@Override
	public void onPageEntered() {
		super.onPageEntered();
		// Keeps the current group in step with getGroupId, which also returns 3.
		getAppContext().setCurrentGroup(3);
		TaskStatus status = holder.getCurrentStatus();
		// Status 1 is the same value for which intoNormalState keeps the cancel layout shown;
		// state 2 is left untouched.
		if(status.taskStatus == 1 && mCurrentState != 2){
			intoOperatingState();
		}
	}
	@Override
	protected void processLastBundle(Bundle b) {
		onFinish(b);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		BackupUtils backupUtility = new BackupUtils(mContext);
		backupUtility.deleteDataFile(null);
        // isRooted may run id through su and wait for it on its first call; the su result is then
        // cached for the process.
        if(RootUtils.isRooted()){
            checkIfBusyboxExists();
        }
	}

    @Override
    protected void setBlankTips(TextView blanckText) {
        if (!RootUtils.isRooted()){
            blanckText.setText(R.string.no_root_right);
        } else {
            blanckText.setText(R.string.app_not_unbackup_message);
        }
    }
	
	@Override
	public void onProgress(int status, int[] factor, Bundle extra) {
		
		if(extra != null){
			String s = extra.getString("item_status");
			if("start".equals(s)){
				update();
				updateButtonText();
			}
			if("end".equals(s)){
				// When hidden the page refreshes itself; when visible it hands the update to
				// mStateListener, and nothing happens if that is null.
				if(!isVisible()){
					update();
					updateButtonText();
				}else if(mStateListener != null){
					mStateListener.onFragmentUpdate();
				}
			}
		}
	}

	@Override
	public void onTransferProgress(int status, int[] factor, Bundle extra) {
		String pn = extra.getString("item_id");
		// factor[0] is shown as progress out of a maximum of 100 for the item named by item_id.
		ListItemLayout.findAndUpdateProgress(mListView, pn, factor[0], 100);
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		if(holder.getCurrentStatus().taskStatus == 1){
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
        long lavailableSize = ExternalStorage.getAvailableSize();
        // The root check comes first, so when no root shell is usable the root tip and learn-more
        // link show even with enough space; 1024 * 1024 is 1048576, so 524288 available fails the
        // space check.
        if (!RootUtils.isRooted()){
            mListContainer.setVisibility(View.GONE);
            mBlankLayout.setVisibility(View.VISIBLE);
            learnMore.setVisibility(View.VISIBLE);
        } else if (lavailableSize < 1024 * 1024) {
			//空间小于1M不能备份
			mListContainer.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			blanckText.setText(R.string.no_sdcard);
		}
	}
	
	
	void showFinishCloadDialog(int count, int realFlux, int flux, DialogInterface.OnClickListener listener){
		FinishDialog finishDialog = new FinishDialog(getActivity());
		
		StringBuilder message = new StringBuilder();
		message.append(getString(R.string.app_data_cloud_backup_message, count));
		message.append("\n\n");
		// A real flux of 0 picks the fixed no-flow text; otherwise SyncConstants builds the line
		// from both flux values.
		if(realFlux == 0){
			message.append(getString(R.string.app_cloud_no_flow_backup_message));
		}else{
			String m = SyncConstants.appendRealFluxMessage(getActivity(),  "BACKUP_OPERATION", flux, realFlux);
			message.append(m);
		}
		
		finishDialog.setMessage(message.toString());
		finishDialog.setTitle(R.string.app_cloud_backup_title);
		finishDialog.setPositiveButton(R.string.exit_dialog_confirm,listener);
		finishDialog.show();
	}
	
	
	@Override
	protected void trackUserActionCancel(){
		ReaperUtil.trackUserAction("appDataBackupCancel", "appBackupSelect");
	}
	@Override
	protected void trackUserActionStart(){
		ReaperUtil.trackUserAction("appDataBackupStart", "appBackupSelect");
	}
	@Override
	protected void trackUserActionReturn(){
		ReaperUtil.trackUserAction("appDataBackupReturn", "appBackupSelect");
	}
	@Override
	protected void trackUserActionFinish(){
		ReaperUtil.trackUserAction("appBackupFinish", "appBackupSelect");
	}
	@Override
	public void onFinish(Bundle b){
		// Nothing is done for a missing bundle or a fragment no longer attached to an activity;
		// absent keys read as 0.
		if(b == null || this.getActivity() == null)
			return;
		setTaskRunning(false);
		long flow = b.getLong("flow");
		long realFlow = b.getLong("realFlow");
		int successCount = b.getInt("countOfAdd");
		int resultCode = b.getInt("result");
		// The finish event is tracked for every result code except 1.
		if(resultCode != 1){
			trackUserActionFinish();
		}
		update();
		intoNormalState();
		// Runs after intoNormalState, so the operation layout it restores overrides the cancel
		// layout shown there.
		if(onNetwordOrAuthErrorFinish(b)){
			mCancelLayout.setVisibility(View.GONE);
			mOperationLayout.setVisibility(View.VISIBLE);
		}
		// With at least one item backed up, state 10 waits until the dialog's button is pressed;
		// with none it is reported at once.
		if (successCount > 0) {
			StatisticsInfoDataSource.getInstance(getActivity()).reloadAppData();
			showFinishCloadDialog(successCount, (int)realFlow, (int)flow, new DialogInterface.OnClickListener() {
		                
				   @Override
				   public void onClick(DialogInterface dialog, int which) {
					   if (mStateListener != null) {
							mStateListener.onStateChanged(10);
						}
						
			            dialog.dismiss();
			        }
			});
		} else {
			if (mStateListener != null) {
				mStateListener.onStateChanged(10);
			}
		}
	}
}
