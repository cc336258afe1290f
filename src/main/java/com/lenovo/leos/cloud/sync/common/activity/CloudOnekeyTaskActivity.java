/*
 * Abstract base for a one-key cloud backup or restore screen. On creation it sets the layout, lets
 * the subclass prepare image tasks, fixes the operation type and builds the top bar, then wires
 * the views and checks server reachability off the main thread. It then either lets the subclass
 * fill the list or shows an error panel with network-settings and refresh links. A bottom-button
 * click checks login, maps checked rows to task module ids and starts them through
 * TaskHoldersManager. It then opens TaskStatusListActivity and closes itself, reporting outcome
 * codes 0, 15, 5 or 4 through reaperRecordClickEvent.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.OnekeyExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;

import java.util.ArrayList;
import java.util.List;

public abstract class CloudOnekeyTaskActivity extends BaseActivity implements OnekeyExpandableListAdapter.OnekeyDataLoader, View.OnClickListener {
	public static final String IS_START_BY_ACTION = "isStartByAction";

	protected View errorLayout;
	protected RelativeLayout progressLoadingLayout;
	
	protected ExpandableListView onekeyList;
	/**
	 * Cached from getOperationType during creation; in startTask the value 1 selects the backup
	 * path and any other value selects restore.
	 */
	private int operationType;
	protected boolean isStartByAction = false;
	protected OnekeyExpandableListAdapter onekeyAdapter;
	protected ImageQueryTask imageQueryTask;
	protected ImageLoadTask imageLoadTask;
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// Order matters: operationType must be set before any task can start, and initView must
		// run before display, because display toggles views that initView looks up.
		setContentView(R.layout.v4_onekey_layout);
		initImageTask();
		operationType = getOperationType();
		initTopBar();
		initView();
		display();
	}
	
	protected abstract int getOperationType();
	protected abstract void fillListData();
	protected abstract void initTopBar();
	protected abstract void initImageTask();
	protected abstract CharSequence getBottomButtonText();
	/**
	 * Receives the selected module ids and a result code: 15 when a module is already running, 0
	 * when tasks start, 5 when the server is unreachable during login, 4 when login fails.
	 */
	protected abstract void reaperRecordClickEvent(Integer[] hasCheckeds,int result);
	
	protected void initView() {
		// Passing this as the listener routes bottom-button clicks to onClick and then
		// doStartTask.
		initBottomBtn(getBottomButtonText(), this);
		progressLoadingLayout = (RelativeLayout)findViewById(R.id.app_loading_tab);
		errorLayout = findViewById(R.id.network_group_error_tab);
		onekeyList = (ExpandableListView) findViewById(R.id.app_list);
		TextView set = (TextView)this.findViewById(R.id.network_set);
		set.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetworksUtil.opentNetworkSettingActivity(CloudOnekeyTaskActivity.this);
			}
		});
		
		TextView refresh = (TextView)this.findViewById(R.id.network_refresh);
		refresh.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Refresh reruns the reachability check and, on success, the list fill.
				display();
			}
		});
	}
	
	private void display() {
		showLoadingView();
		new AsyncTask<Void, Void, Boolean>(){
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				try {
					// Any exception leaves result false, so it is handled the same as an
					// unreachable server.
					result = NetWorkUtil.isServerReachable();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute runs on the UI thread, so both branches may touch views.
				if(result) {
					fillListData();
				} else {
					showErrorView();
				}
			}
		}.execute();
	}
	
	protected void startTask(Integer[] selectItem) {
		// A running module aborts the whole start before anything launches, but modules earlier in
		// the array have already been cleared and had choosers set. For example, with {11, 4} and
		// 4 running, 11 is cleared and then code 15 is reported.
		for(int taskMod : selectItem) {
			if (TaskHoldersManager.isTaskRunning(taskMod)) {
				ToastUtil.showMessage(this, getString(R.string.onekey_running_msg));
				reaperRecordClickEvent(selectItem, 15);
				return;
			}
			TaskHoldersManager.clearTask(taskMod);
			// 4: media task, 3: app task
			if (4 == taskMod) {
				ChooserUtils.setChoosers(onekeyAdapter.getChoosers());
				if (operationType == 1) {
					ChoiceImageProvider.getInstance(0,true).startLoad();
				} else {
					ChoiceImageProvider.getInstance(1,true).startLoad();
				}
			}
			if (3 == taskMod) {
				AppChooserUtils.setAppList(onekeyAdapter.getSelectedApp());
			}
		}
		// Reached only when no selected module was running, so code 0 is reported once for the
		// whole selection.
		reaperRecordClickEvent(selectItem, 0);
		if (operationType == 1) {
			TaskHoldersManager.startOnekeyBackup(selectItem);
		} else {
			TaskHoldersManager.startOnekeyRestore(selectItem);
		}
		// Hands off to the status list and finishes, so back navigation does not return here.
		startActivityBytask();
	}

	protected void startActivityBytask() {
		startActivity(new Intent(this, TaskStatusListActivity.class));
		finish();
	}
	
	private boolean[] getAdapterChecked() {
		final boolean[] hasCheckeds = onekeyAdapter.getHasChecked();
		return hasCheckeds;
	}
	
	// Maps the checked list rows to task modules: contact, sms, call log, media, app
	private Integer[] getAdapterSelectItems(final boolean[] hasCheckeds) {
		// Checked indexes map as 0→11, 1→1, 2→2, 3→4 and 4→3, keeping index order; the array needs
		// at least five entries. For example, {true, false, false, true, true} gives [11, 4, 3].
		List<Integer> items = new ArrayList<Integer>();
		if (hasCheckeds[0 ]) {
			items.add(11);
		}
		if (hasCheckeds[1 ]) {
			items.add(1);
		}
		if (hasCheckeds[2]) {
			items.add(2);
		}
		if (hasCheckeds[3 ]) {
			items.add(4);
		}
		if (hasCheckeds[4]) {
			items.add(3);
		}
		return items.toArray(new Integer[0]);
	}
	
	protected void doStartTask() {
		final boolean hasCheckeds[] = getAdapterChecked();
		// The selection is computed once before the login check, so every callback reports the
		// same ids.
		final Integer[] selectItem = getAdapterSelectItems(hasCheckeds);
		final LoginAuthenticator loginAuthenticator = new LoginAuthenticator(this);
		loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback(){
			@Override
			public void onSuccess(String lpsust, String realmId) {
				// Even after a successful login, nothing starts unless the adapter reports a
				// selection; operations are disabled before the tasks launch.
				if(onekeyAdapter.isItemSelected()){
					OperationEnableTimer.disableOperation();
					startTask(selectItem);
				}else{
					ToastUtil.showMessage(CloudOnekeyTaskActivity.this, getString(R.string.muti_choose_tip),Toast.LENGTH_LONG);
				}
			}
			@Override
			public void onServerUnReachable() {
				reaperRecordClickEvent(selectItem, 5);
			}
			@Override
			public void onFail(int errCode, String errMsg) {
				reaperRecordClickEvent(selectItem, 4);
				// By default a login failure closes the screen, and subclasses can override
				// doLoginFail.
				doLoginFail();
			}
		});
	}
	
	protected void doLoginFail(){
		finish();
	}

	@Override
	public void onClick(View v) {
		doStartTask();
	}
	
	/**
	 * The list, loading and error panels are shown one at a time, and the bottom bar appears only
	 * alongside the list.
	 */
	protected void showListView() {
		onekeyList.setVisibility(View.VISIBLE);
		showBottomLayout(true);
		progressLoadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}
	protected void showLoadingView() {
		onekeyList.setVisibility(View.GONE);
		showBottomLayout(false);
		errorLayout.setVisibility(View.GONE);
		progressLoadingLayout.setVisibility(View.VISIBLE);
	}
	
	protected void showErrorView() {
		onekeyList.setVisibility(View.GONE);
		showBottomLayout(false);
		errorLayout.setVisibility(View.VISIBLE);
		progressLoadingLayout.setVisibility(View.GONE);
	}
	
	protected void trackClickEvent(final String name,final int result){
		// A null or empty event name is ignored rather than sent to the tracker.
		if (!TextUtils.isEmpty(name)){
			LcpConfigHub.init().getTrackService().trackClickEvent(name, result);
		}
	}
	
}
