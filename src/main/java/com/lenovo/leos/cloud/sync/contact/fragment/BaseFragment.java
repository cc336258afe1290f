/*
 * Base fragment for the contact pages. Attaching stores the host activity as mContext and as the
 * state-change listener, then runs the initListeners hook. onPageEntered matches the empty or
 * normal state to the adapter's item count through hooks that subclasses override.
 * showResultDialog builds a result message for the task's operation type and passes it on only for
 * a successful task. onActivityCreated calls initPageData.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.contact.activity.OnStateChangeListener;
import com.lenovo.leos.cloud.sync.contact.task.builder.RecycleBinTaskMessageBuilder;

public class BaseFragment extends Fragment {
	protected OnStateChangeListener stateChangeListener;

	protected Activity mContext;
	
	/**
	 * Values held in mCurrentState; onPageEntered switches only between VIEW_EMPTY and
	 * VIEW_NORMAL, so VIEW_OPERATING is left unchanged there.
	 */
	protected static final int VIEW_EMPTY = 0;
	protected static final int VIEW_NORMAL = 1;
	protected static final int VIEW_OPERATING = 2;
	
	protected int mCurrentState; 
	
	protected BaseAdapter adapter;
	
	static final int DIALOG_LOADING = 1;
	
	static final int DIALOG_LOADING_LOGIN = 111;
	protected DialogInterface.OnCancelListener progressCancelListener;
	protected DialogInterface.OnClickListener networkErrDialogClick;
	protected DialogInterface.OnCancelListener resultDialogCancelListener;
	protected DialogInterface.OnClickListener resultDialogClick;
	protected DialogInterface.OnClickListener successDialogClickListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The cast throws ClassCastException if the host activity does not implement
		// OnStateChangeListener.
		stateChangeListener = (OnStateChangeListener) activity;
        
		// Runs after mContext is set, so listeners built by subclasses can use it.
		initListeners();
	}
	
	protected void initListeners() {}
				
	public void onPageEntered() {
		// Runs before the adapter count is read, so a synchronous refresh by a subclass is
		// counted.
		updateIfNeed();
		// Without an adapter the state stays as it is. For example, VIEW_NORMAL with 0 items moves
		// to empty, and VIEW_EMPTY with 3 items moves to normal.
		if (adapter != null) {
			int count = adapter.getCount();
			if (mCurrentState == VIEW_NORMAL && count == 0) {
				intoEmptyState();
			}
			if (mCurrentState == VIEW_EMPTY && count > 0) {
				intoNormalState();
			}
		}
	}
	
	protected void updateIfNeed() {
	}

	
	protected void intoNormalState() {
	}

	
	protected void intoEmptyState() {
	}

	public void initPageData() {
	}
	
	public boolean onBackPressed() {
		return true;
	}
			
	public void showProgressDialog() {
		DialogUtil.showProgressBarDialog(
				mContext,
				getString(R.string.operater_contact_progress_dialog_title),
				getString(R.string.dialog_loading_desc), null, null, null,
				null, false, 0);
	}
	
	public void hideProgressDialog() {
		DialogUtil.dismissDialog();
	}
	
	protected void showSuccessDialog(String message) {
	}
	
	
	protected void showResultDialog(TaskInfo taskInfo,Bundle bb) {
		RecycleBinTaskMessageBuilder messageBuilder = new RecycleBinTaskMessageBuilder(
				taskInfo.operationType);
		String resultMessage = messageBuilder.buildResultMessage(taskInfo,bb);
		createResultDialog(taskInfo,resultMessage);
	}
	
	private void createResultDialog(TaskInfo taskInfo, String resultMessage) {
		// Only a result of 0 reaches showSuccessDialog. Any other result shows nothing here.
		if (taskInfo.result == 0) {
			showSuccessDialog(resultMessage);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPageData();
		LogUtil.d("####", "fragment onActivityCreated");
	}
}
