/*
 * Page that backs up the selected apps to the cloud through the backup task holder, using that
 * holder's app context. executeOperation enters the operating state and starts the backup with
 * this fragment as listener. Item start and end events refresh the list, and transfer progress
 * moves one row's bar. onFinish returns the page to normal. When any app was added, it reloads
 * statistics and shows a summary dialog whose confirm button reports a state change.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.constants.SyncConstants;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;

import java.util.List;

/**
 * 未备份页面.
 * 
 */
public class UnBackupListFragment extends BaseFragment implements ProgressListener {

	public UnBackupListFragment() {
        // Marks this page as a backup page; the regain pages keep the flag false.
        isBackup = true;
    }

	@Override
	protected int getGroupId() {
		// Passed to setCurrentGroup when the page is entered.
		return 1;
	}

	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder
				.getBackupTaskHolder();
	}
	
	@Override
    protected AppContext getAppContext() {
        return getHolder().getAppContext();
    }

	@Override
	protected void setBlankTips(TextView textView) {
		textView.setText(R.string.app_not_unbackup_message);// 没有未备份应用

	}

	@Override
	protected void executeOperation(List<ListItem> selected) {
		// The operating state is entered before the task starts, and the list is refreshed after
		// the start call.
		intoOperatingState();
		holder.startBackupTask(getActivity(), selected, this);
		update();
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();
		getAppContext().setCurrentGroup(
				1);

		TaskStatus status = holder.getCurrentStatus();
		// task still running: restore the operating state
		if (status.taskStatus == 1 && mCurrentState != 2)
			intoOperatingState();

	}

	@Override
	public void onProgress(int status, int[] progressFactor, Bundle bundle) {
		if (bundle != null) {
			String itemStatus = bundle
					.getString("item_status");

			if ("start".equals(itemStatus)) {
				update();
				updateButtonText();
			}

			// Unlike the delete pages, an end event refreshes the list here only when the page is
			// hidden; a visible page leaves the refresh to its state listener.
			if ("end".equals(itemStatus)) {
				if (!isVisible()) {
					update();
					updateButtonText(); 
				} else if (mStateListener !=null) {
					mStateListener.onFragmentUpdate();
				}
			}
		}
	}

	@Override
	public void onTransferProgress(int status, int[] progressFactor,
			Bundle bundle) {
		// item_id picks the row, and progressFactor[0] is shown out of a maximum of 100.
		String pn = bundle.getString("item_id");
		ListItemLayout.findAndUpdateProgress(mListView, pn,
				progressFactor[0], 100);
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

	void showFinishCloadDialog(int totalCount, int successFlow, int totalFlow,
			DialogInterface.OnClickListener dialogListener) {
		FinishDialog finishi = new FinishDialog(getActivity());
		// The message is the count line, a blank line, then a flow line. Example: successFlow 0
		// appends the no-flow message, while successFlow 2048 with totalFlow 4096 appends the flux
		// text built from both values for the backup operation.
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.app_cloud_backup_message,
				totalCount));
		sb.append("\n\n");
		if (successFlow == 0)
			sb.append(getString(R.string.app_cloud_no_flow_backup_message));
		else
			sb.append(SyncConstants.appendRealFluxMessage(getActivity(),
					"BACKUP_OPERATION", totalFlow, successFlow));
		finishi.setMessage(sb.toString());
		finishi.setTitle(R.string.app_cloud_backup_title);

		finishi.setPositiveButton(R.string.exit_dialog_confirm, dialogListener);
		finishi.show();
	}

	@Override
	protected void processLastBundle(Bundle bundle) {
		onFinish(bundle);
	}

	@Override
	public void onFinish(Bundle bundle) {
		if (bundle != null && getActivity() != null) {
			setTaskRunning(false);
			long totalFlow = bundle.getLong("flow");
			long flowOfAdd = bundle.getLong("realFlow");
			int countOfAdd = bundle.getInt("countOfAdd");
			int result = bundle.getInt("result");
			if (result != 1) 
				trackUserActionFinish();
			update();
			// The list is refreshed first, then the page returns to normal state, which shows the
			// cancel layout again if the holder still reports a running task.
			intoNormalState();
			// After a network or auth error finish, the operation layout is forced back in place
			// of the cancel layout.
			if (onNetwordOrAuthErrorFinish(bundle)) {
				mCancelLayout.setVisibility(View.GONE);
				mOperationLayout.setVisibility(View.VISIBLE);
			}
			// Example: countOfAdd 3 reloads app statistics and reports state 10 only when the
			// dialog is confirmed; countOfAdd 0 with result 1 reports it at once; countOfAdd 0
			// with any other result reports nothing.
			if (countOfAdd > 0) {
				StatisticsInfoDataSource.getInstance(getActivity()).reloadAppData();
				
				// The long flow values are narrowed to int for the dialog, so values above
				// Integer.MAX_VALUE wrap.
				showFinishCloadDialog(countOfAdd, (int) flowOfAdd,
						(int) totalFlow, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int i) {
								if (mStateListener!=null)
								    mStateListener.onStateChanged(10);
								dialogInterface.dismiss();
							}
						});
			} else if (1 == result) {
				if (mStateListener!=null)
				    mStateListener.onStateChanged(10);
			}
		}
	}

}
