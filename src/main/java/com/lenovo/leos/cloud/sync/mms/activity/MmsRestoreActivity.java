/*
 * Loads a list of MMS entries off the UI thread, lets the user tick entries, and hands the
 * selection to TaskHoldersManager for restoring. ininAllData builds and hides the views, then
 * starts PageTask. Its background step stores an outcome in httpResult, and onPostExecute reads
 * that value to show the list, the blank panel or the network error panel. The adapter reports the
 * ticked count through countChangedListener, which stores it in mmsCount. Both buttons decide
 * their action from that count, so their labels and behaviour change with it.
 */
package com.lenovo.leos.cloud.sync.mms.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.manager.MmsPhoneList;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.MmsUtil;
import com.lenovo.leos.cloud.sync.mms.view.MmsListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MmsRestoreActivity extends SingleTaskActivity implements  View.OnClickListener {
	private ListView listView;
	MmsListAdapter adapter;
	private RelativeLayout blankLayout;
	public PageTask pageTask;
	private RelativeLayout progressLayout;
	//请求结果：0 成功，2 其他错误，3 网络错误，4 授权失败
	private int httpResult;
	/**
	 * Stays zero until the adapter reports a count, so before any selection the restore button
	 * closes the screen.
	 */
	private int mmsCount;
	private Button restoreButton;
	private Button cancelButton;
	private TextView blankText;
	private MainTopBar mainTopBar;
	private ImageView smsBg;
	List<RequestMmsEntity>  requestMmsEntities= new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setActivityName("mmsRestoreSelect");
		ininAllData();
	}

	/**
	 * Also rerun by the refresh link on the error panel: it inflates the layout again, looks up
	 * every view again and starts a new PageTask.
	 */
	private void ininAllData() {
		setContentView(R.layout.mms_list);
		progressLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		listView = (ListView) findViewById(R.id.mmslist);
		listView.setVisibility(View.GONE);
		initBlank();
		initMaintopBar();
		initButton();
		findViewById(R.id.app_group_error_tab).setVisibility(View.GONE);
		// A failure to start the task is only printed, leaving the loading panel visible.
		try {
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reattaches progressListeners to a task still held by TaskHoldersManager. Status 1 also
		// reopens the progress dialog, and any other status attaches nothing.
		if(TaskHoldersManager.getCurrent() != null){
			TaskStatus status = TaskHoldersManager.getCurrent().getCurrentStatus();
			if(status.taskStatus == 2){
				TaskHoldersManager.getCurrent().registerListener(
						progressListeners);
			}else if(status.taskStatus == 1){
				showProgressDialog();
				TaskHoldersManager.getCurrent().registerListener(
						progressListeners);
			}
		}
	}
	private void initBlank() {
		blankLayout = (RelativeLayout) findViewById(R.id.app_blank_tab);
		blankLayout.setVisibility(View.GONE);
		blankText = (TextView) findViewById(R.id.blank_info);
		smsBg = (ImageView) findViewById(R.id.blank_bg);
		smsBg.setImageResource(R.drawable.no_mms_bg);
	}

	private void initData() throws Exception {
		progressLayout.setVisibility(View.VISIBLE);
		pageTask = new PageTask(this);
		pageTask.execute();
	}

	private void initMaintopBar() {
		mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		mainTopBar.initInflater();
		mainTopBar.setTitle(R.string.choice_mms_to_restore);
		mainTopBar.setOnClickLeftListener(true,
				new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						ReaperUtil.trackUserAction("mmsRestoreReturn",
								"mmsRestoreSelect");
						TaskHoldersManager.clearCurrentTask();
						finish();
					}
				}, R.string.top_bar_left_button);
	}

	/**
	 * With count 3, the restore button reads the restore label followed by "(3)" and the other
	 * button offers select-none. With count 0, the restore button reads cancel and the other
	 * offers select-all.
	 */
	private MmsBackupActivity.OnMmsCountChangedListener countChangedListener = new MmsBackupActivity.OnMmsCountChangedListener() {

		@Override
		public void onCountChanged(int count) {
			mmsCount = count;
			if(count!=0){
				restoreButton.setText(getResources().getString(
				R.string.action_recovery) +"("+ count + ")");
				cancelButton.setText(R.string.select_none);
			}else{
				restoreButton.setText(R.string.cancel);
				cancelButton.setText(R.string.app_selectall_button_text);
			}

		}
	};

	private void initButton(){
		restoreButton = (Button) findViewById(R.id.backupButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		restoreButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void restore() {
		//设置开始恢复的通道、方式
		taskTypeValue =  2;
		taskModuleValue =  6;
		TaskHoldersManager.init(2, 6);
		// Passes the adapter's current selection, so this must run before the selection is cleared
		// in doRestoreActive.
		TaskHoldersManager.start(getApplicationContext(), progressListeners, adapter.getSelectEntities());
		showProgressDialog();
	}

	@Override
	public void onClick(View v) {
		if(v.equals(restoreButton)){
			doRestoreActive();
		}else if(v.equals(cancelButton)){
			doCancelActive();
		}
	}

	private void doRestoreActive() {
		// adapter stays null when loading failed or returned no entries, so the button then
		// behaves like the top bar's back action.
		if (mmsCount == 0 || adapter == null) {
			ReaperUtil.trackUserAction("mmsRestoreReturn",
					"mmsRestoreSelect");
			TaskHoldersManager.clearCurrentTask();
			finish();
			return;
		}else{
			//恢复按钮上有数字标示，并且listview中存在选中项，就开始恢复流程
			restore();
			//清空所有选中项
			selectAdapterByStatus(false);
		}
	}

	/**
	 * Acts as a toggle: any selection is cleared, and an empty selection becomes select-all.
	 */
	private void doCancelActive() {
		if(mmsCount != 0){
			selectAdapterByStatus(false);
		} else {
			selectAdapterByStatus(true);
		}
	}

	private void selectAdapterByStatus(boolean selectAll){
		if(adapter != null){
			adapter.selectByStatus(selectAll);
		}
	}

	public class PageTask extends
			AsyncTask<String, Integer, List<RequestMmsEntity>> {
		private Context context;

		public PageTask(Context ct) {
			this.context = ct;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected List<RequestMmsEntity> doInBackground(
				String... params) {
			MmsPhoneList mmsPhoneList = new MmsPhoneList(
					context);
			// Preset to the network-error code, so an unreachable server leaves a null list that
			// is reported as a network error.
			httpResult = 3;
			List<RequestMmsEntity> mmsEntities = null;
			// The specific catches come before the general one, so an authorization failure maps
			// to 4 and an IOException maps to 3 before the final catch takes everything else as 2.
			try {
					if (Utility.isServerReachable(context)) {
						mmsEntities = mmsPhoneList.getPhoneList();
						// If caching throws, httpResult never becomes 0, so onPostExecute ignores
						// the fetched list.
						MmsUtil.cacheAddressToPhoneName(context, mmsEntities);
						httpResult = 0;
				}
			} catch (STAuthorizationException ae) {
				httpResult = 4;
			} catch (IOException e1) {
				httpResult = 3;
			} catch (Exception e) {
				httpResult = 2;
			}
			return mmsEntities;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(List<RequestMmsEntity> dates) {
			progressLayout.setVisibility(View.GONE);
			if (httpResult == 0) {
				listView.setVisibility(View.VISIBLE);
				// A successful but null or empty result shows the blank panel with its default
				// text, and no adapter is created.
				if( null != dates && dates.size() > 0 )
				{
					adapter =  new MmsListAdapter(
							getApplicationContext(), dates,countChangedListener);
					listView.setAdapter(adapter);
				}else{
					listView.setVisibility(View.GONE);
					blankLayout.setVisibility(View.VISIBLE);
				}
			}else if(httpResult == 4){
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
				blankText.setText(R.string.photo_authorization_failure);
			} else if(httpResult == 3){
				// Network errors get the dedicated error panel with retry and settings links
				// instead of the blank panel.
				findViewById(R.id.app_group_error_tab).setVisibility(
						View.VISIBLE);
				TextView refresh = (TextView) findViewById(R.id.app_list_refresh);
				refresh.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View clicked) {
						ininAllData();
					}
				});
				TextView settings = (TextView) findViewById(R.id.app_list_set);
				settings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clicked) {
						Networks.opentNetworkSettingActivity(MmsRestoreActivity.this);
					}
				});
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.INVISIBLE);
				
			}
			else if(httpResult == 2){
				listView.setVisibility(View.GONE);
				blankLayout.setVisibility(View.VISIBLE);
				blankText.setText(R.string.photo_network_failure);
			}
			super.onPostExecute(dates);
		}
	}

	/**
	 * SingleTaskActivity hooks overridden with empty bodies, so these base-class steps do nothing
	 * on this screen.
	 */
	@Override
	protected void refreshCloudData() {
		
	}

	@Override
	protected void setCustomContentView() {
	
	}

	@Override
	protected void initStatisticsData() {
		
	}

	@Override
	protected void initSyncButton() {
	}

	@Override
	protected void showAccountName(String account) {
		
	}
}
