/*
 * Page that deletes the selected apps through the delete task holder. It uses the same
 * confirm-then-run flow as the app-and-data deletion page, but passes no mode argument.
 * batchDelete stores the selection and shows a confirmation dialog whose dismiss listener
 * re-enables the operation. Confirming starts the task with this fragment as its ProgressListener.
 * Progress callbacks refresh the list and single rows, and onFinish toasts the task's message and
 * brings back the operation layout.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;

import java.util.List;

public class DelAppFragment extends BaseRaginFragment implements
		ProgressListener {

	private Dialog confirmDialog;
	/**
	 * Stored in batchDelete for the click listener, which reads it only after confirmation.
	 */
	private List<ListItem> selected;
	DialogInterface.OnClickListener dialogsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				showLoadingDialog(R.string.deleting_cloud_data);
				// This is the three-argument form: unlike the app-and-data page, no mode string is
				// passed.
				holder.startRestoreTask(getActivity(), selected,
						DelAppFragment.this);
				intoOperatingState();
				mCancelLayout.setVisibility(View.GONE);
				update();
				break;
			default:
				break;
			}
			// Dismissing triggers the OnDismissListener set in batchDelete, which re-enables the
			// operation.
			confirmDialog.dismiss();
		}
	};

	@Override
	protected int getGroupId() {
		// Passed to setCurrentGroup in onPageEntered.
		return 4;
	}

	@Override
	protected void setBlankTips(TextView textView) {
		textView.setText(R.string.no_app_to_operate);// 没有可删除应用

	}

	@Override
	protected int getOperationText() {
		return R.string.del_app_button_text;
	}

	@Override
	protected boolean prepareOperation(List<ListItem> list) {
		// Always allows the operation; unlike the app-and-data page, it does not touch the
		// operation button here.
		return true;
	}

	@Override
	public void onPageEntered() {
		super.onPageEntered();
		getAppContext().setCurrentGroup(4);
		TaskStatus status = holder.getCurrentStatus();
		// task still running: restore the operating state
		if (status.taskStatus == 1 && mCurrentState != 2)
			intoOperatingState();
	}

	@Override
    protected AppTaskHolder getHolder() {
        return AppTaskHolder.getDeleteTaskHolder();
    }

	@Override
	protected void executeOperation(List<ListItem> selected) {
		batchDelete(selected);
	}

	protected void batchDelete(List<ListItem> selected) {
		this.selected = selected;
		confirmDialog = Dialogs.createDeleteConfirmDialog(mContext,
				dialogsListener, R.string.action_operate,
				R.string.operate_batch_delete_message);
		// A dismiss listener fires however the dialog closes, including through the positive
		// button, so the operation is re-enabled in each case.
		confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {
				setOperationEnabled(true);
			}
		});
		confirmDialog.show();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// While the holder still reports a running task, the cancel layout is shown instead of the
		// operation layout.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgress(int status, int[] progressFactor, Bundle bundle) {
		if (bundle != null) {
			String itemStatus = bundle.getString("item_status");
			if ("start".equals(itemStatus)) {
				update();
				updateButtonText();

			}

			// An ended item notifies a visible page's state listener first, then refreshes the
			// list and button text either way.
			if ("end".equals(itemStatus)) {
				if (isVisible() && mStateListener !=null)
					mStateListener.onFragmentUpdate(); 
				
				update();
				updateButtonText();

			}
		}
	}
	
	@Override
	protected void processLastBundle(Bundle bundle) {
		onFinish(bundle);
	}

	@Override
	public void onTransferProgress(int resultCode, int[] factor, Bundle bundle) {
		// item_id names the row to update, and factor[0] is shown as a value out of 100.
		String pn = bundle.getString("item_id");
		ListItemLayout.findAndUpdateProgress(mListView, pn, factor[0], 100);
	}

	@Override
	public void onFinish(Bundle bundle) {
		// Hidden first, so the loading dialog closes even when the bundle is null or the activity
		// is detached.
		hideLoadingDialog();
		if (bundle != null && getActivity() != null) {
			int countOfAdd = bundle.getInt("countOfAdd");
			int result = bundle.getInt("result");
			if (result != 1)
				trackUserActionFinish();

			setTaskRunning(false);
			
			// The toast always shows the task's own message, whatever the count.
			String message = bundle.getString("message");
			Toasts.toast(getActivity(), message);

			// Posted to the UI thread, where both layouts are reset only if they exist, before the
			// state listener is told.
			ThreadUtil.runOnUiThread(new Runnable() {

				public void run() {
					if (mCancelLayout != null && mOperationLayout != null) {
						mCancelLayout.setVisibility(View.GONE);
						mOperationLayout.setVisibility(View.VISIBLE);
					}
					mStateListener.onFragmentUpdate();
				}
			});
		}

	}
}
