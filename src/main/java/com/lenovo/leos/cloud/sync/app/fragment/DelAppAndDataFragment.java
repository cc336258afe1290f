/*
 * Page that deletes the selected apps and their data through the delete task holder, reusing the
 * install handling of its regain base. executeOperation stores the selection and shows a
 * confirmation dialog. Confirming starts the task with the "APP_DATA_BACKUP_MOD" argument and
 * switches into the operating state. The task then reports back through the ProgressListener
 * methods: item start and end refresh the list, transfer progress updates one row, and onFinish
 * toasts a summary and restores the operation layout.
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
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;

import java.util.List;

public class DelAppAndDataFragment extends BaseRaginFragment implements ProgressListener {
	/**
	 * Kept so the click listener can dismiss the dialog built in batchDelete.
	 */
	private Dialog confirmDialog;
	/**
	 * Set by batchDelete before the dialog shows, because the click listener runs later and reads
	 * it only then.
	 */
	private List<ListItem> selected;
	DialogInterface.OnClickListener dialogsListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// The loading dialog stays up until onFinish hides it.
				showLoadingDialog(R.string.deleting_cloud_data);
				holder.startRestoreTask(getActivity(), selected,
						DelAppAndDataFragment.this, "APP_DATA_BACKUP_MOD");
				intoOperatingState();
				// Hidden after entering the operating state, so the cancel controls are not shown
				// when the deletion starts.
				mCancelLayout.setVisibility(View.GONE);
				update();
				break;
			default:
				break;
			}
			// This runs for every button, so the dialog closes and the operation button is
			// re-enabled whether or not the task was started.
			confirmDialog.dismiss();
			setOperationEnabled(true);
		}
	};

	@Override
	protected int getGroupId() {
		// Passed to setCurrentGroup when the page is entered.
		return 6;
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
	public void onPageEntered() {
		super.onPageEntered();
		getAppContext().setCurrentGroup(
				6);

		TaskStatus status = holder.getCurrentStatus();
		// task still running: restore the operating state
		if (status.taskStatus == 1 && mCurrentState != 2)
			intoOperatingState();

	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
    protected AppTaskHolder getHolder() {
        // Overrides the base regain holder, and through the base getAppContext it also switches
        // the app context to the delete holder's.
        return AppTaskHolder.getDeleteTaskHolder();
    }

	@Override
	protected boolean prepareOperation(List<ListItem> list) {
		// Always returns true, after re-enabling the operation button.
		setOperationEnabled(true);
		return true;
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
		confirmDialog.show();
	}

	@Override
	public void intoNormalState() {
		super.intoNormalState();
		// When the holder still reports a running task after the base reset, the cancel layout
		// replaces the operation layout.
		if (holder.getCurrentStatus().taskStatus == 1) {
			mCancelLayout.setVisibility(View.VISIBLE);
			mOperationLayout.setVisibility(View.GONE);
		}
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

			// On end, a visible page also tells its state listener; the list and button text are
			// refreshed either way.
			if ("end".equals(itemStatus)) {
				if (isVisible() && mStateListener !=null)
					mStateListener.onFragmentUpdate(); 
				
				update();
				updateButtonText();
			}
		}
	}

	@Override
	protected void trackUserActionCancel() {
		// Each tracking hook sends a fixed event name with the same second argument.
		ReaperUtil.trackUserAction("appDataRestoreCancel", "appRestoreSelect");
	}

	@Override
	protected void trackUserActionStart() {
		ReaperUtil.trackUserAction("appDataRestoreStart", "appRestoreSelect");
	}

	@Override
	protected void trackUserActionReturn() {
		ReaperUtil.trackUserAction("appDataRestoreReturn", "appRestoreSelect");
	}

	@Override
	protected void trackUserActionFinish() {
		ReaperUtil.trackUserAction("appRestoreFinish", "appRestoreSelect");
	}

	@Override
	protected void processLastBundle(Bundle lastReply) {
		onFinish(lastReply);
	}

	@Override
	public void onTransferProgress(int status, int[] progressFactor,
			Bundle bundle) {
		// item_id is used as the package name to find the row, and progressFactor[0] is drawn
		// against a maximum of 100; bundle must not be null here.
		String pn = bundle.getString("item_id");
		ListItemLayout.findAndUpdateProgress(mListView, pn,
				progressFactor[0], 100);
	}

	@Override
	public void onFinish(Bundle lastReply) {
		// Hidden before the null checks, so it closes even when no result bundle arrives or the
		// activity is gone.
		hideLoadingDialog();
		if (lastReply != null && getActivity() != null) {
			int countOfAdd = lastReply.getInt("countOfAdd");
			int failedCount = lastReply.getInt("failedCount");
			int result = lastReply.getInt("result");
			// trackUserActionFinish is called only when result is not 1.
			if (result != 1)
				trackUserActionFinish();

			setTaskRunning(false);
			String message = null;
			// Example: with countOfAdd 0, the message is the success string followed directly by
			// the app and app-data module names, with no separator added; any other count uses the
			// task's own message.
			if (countOfAdd == 0) {
				// 如果没有成功的，显示全部成功
				message = mContext.getString(R.string.app_delete_success);
				message += mContext.getString(R.string.onekey_module_app);
				message += mContext
						.getString(R.string.onekey_module_app_data);
			} else {
				message = lastReply.getString("message");
			}
			Toasts.toast(getActivity(), message);

			// Layout changes and the listener call are posted to the UI thread, and the layouts
			// are reset only if both exist.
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
