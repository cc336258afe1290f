/*
 * Shows the account's blacklist, fetched through BlackListHandleUtil, and lets the user open a
 * dialog to add entries. initView binds an adapter to the blackList field and starts the fetch
 * with code 4. The finish listener hands the response data to the adapter and switches between the
 * list, an empty placeholder and a network-error tab. The error tab offers network settings or a
 * retry, and a RESULT_OK result for request code 22 triggers another fetch. On destroy, local SMS
 * and call log counts are reloaded in StatisticsInfoDataSource.
 */
package com.lenovo.leos.cloud.sync.blacklist.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.blacklist.utils.BlackListHandleUtil;
import com.lenovo.leos.cloud.sync.blacklist.utils.OnBlackListHandleFinishedListener;
import com.lenovo.leos.cloud.sync.blacklist.view.AddBlacklistDialog;
import com.lenovo.leos.cloud.sync.blacklist.view.BlacklistAdapter;
import com.lenovo.leos.cloud.sync.common.activity.SingleTaskActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;

import java.util.ArrayList;
import java.util.List;

public class BlackListActivity extends SingleTaskActivity {

	private Button comfirmButton;

	private AddBlacklistDialog addBlacklistDialog;

	private ListView blackListView;

	/**
	 * Shared with the adapter and passed to each handler; it is cleared before every fetch.
	 */
	private List<String> blackList = new ArrayList<String>();

	private View netWorkError;

	private LinearLayout buttomLayout;

	private View noBlacklistView;

	private BlacklistAdapter blacklistAdapter;
	
	private BlackListHandleUtil blackListHandleUtil;
	
	/**
	 * Only results that come back under this request code cause a reload in onActivityResult.
	 */
	public static final int REQUEST_ADD_BLACKLIST=22;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Numbered timestamps under the TYPE_QUERY tag trace how long each stage of loading takes.
		Log.d("TYPE_QUERY", "TYPE_QUERY,1:"+System.currentTimeMillis());
		setContentView(R.layout.blacklist_layout);

		initMainTopBar();
		Log.d("TYPE_QUERY", "TYPE_QUERY,2:"+System.currentTimeMillis());

		initView();
		Log.d("TYPE_QUERY", "TYPE_QUERY,3:"+System.currentTimeMillis());
		
		System.out.println("oncreate" + "----------BlackListActivity");
		Log.d("TYPE_QUERY", "TYPE_QUERY,4:"+System.currentTimeMillis());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void getBlackList(){
		Log.d("TYPE_QUERY", "TYPE_QUERY,9:"+System.currentTimeMillis());
        blackList.clear();
		// A new handler is built for every fetch; code 4 appears only here, while the add screens
		// use 3.
		blackListHandleUtil = new BlackListHandleUtil(this, blackList, 4, onBlackListHandleFinishedListener);
		Log.d("TYPE_QUERY", "TYPE_QUERY,10:"+System.currentTimeMillis());
		blackListHandleUtil.execute();
		Log.d("TYPE_QUERY", "TYPE_QUERY,11:"+System.currentTimeMillis());
	}

	private void initView() {
		comfirmButton = (Button) findViewById(R.id.comfirm_button);
		comfirmButton.setOnClickListener(comfirmListener);

		// Built once and reused on each click of the confirm button.
		addBlacklistDialog = new AddBlacklistDialog(this, 0);

		blackListView = (ListView) findViewById(R.id.blacklist);
		blacklistAdapter = new BlacklistAdapter(this, blackList);
		blackListView.setAdapter(blacklistAdapter);
		

		netWorkError = findViewById(R.id.app_group_error_tab);

		buttomLayout = (LinearLayout) findViewById(R.id.operation_layout);

		noBlacklistView = findViewById(R.id.no_blacklist_blank);
		Log.d("TYPE_QUERY", "TYPE_QUERY,5:"+System.currentTimeMillis());
		// One listener serves both links on the error tab: the settings id opens network settings,
		// and any other view, here the refresh link, retries the fetch.
		OnClickListener networdButtonListenner = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.app_list_set) {
					Networks
							.opentNetworkSettingActivity(BlackListActivity.this);
				} else {
					getBlackList();
				}
				Log.d("TYPE_QUERY", "TYPE_QUERY,6:"+System.currentTimeMillis());
			}
		};
		Log.d("TYPE_QUERY", "TYPE_QUERY,7:"+System.currentTimeMillis());
		((TextView) findViewById(R.id.app_list_set))
				.setOnClickListener(networdButtonListenner);
		((TextView) findViewById(R.id.app_list_refresh))
				.setOnClickListener(networdButtonListenner);
		// The first fetch starts only after every view the finish listener toggles has been
		// assigned.
		getBlackList();
		Log.d("TYPE_QUERY", "TYPE_QUERY,8:"+System.currentTimeMillis());
	}

	private OnClickListener comfirmListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			addBlacklistDialog.show();
		}
	};

	public void isNetWorkAvaliable(boolean is) {
		if (is) {
			blackListView.setVisibility(View.VISIBLE);
			netWorkError.setVisibility(View.GONE);
			buttomLayout.setVisibility(View.VISIBLE);
		} else {
			blackListView.setVisibility(View.GONE);
			netWorkError.setVisibility(View.VISIBLE);
			buttomLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Swaps the list with the empty placeholder; it leaves the error tab and the bottom layout
	 * alone.
	 */
	public void hasBlackList(boolean is) {
		if (is) {
			blackListView.setVisibility(View.VISIBLE);
			noBlacklistView.setVisibility(View.GONE);
		} else {
			blackListView.setVisibility(View.GONE);
			noBlacklistView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void initSyncButton() {

	}

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void refreshCloudData() {

	}

	@Override
	protected void showAccountName(String userName) {

	}

	@Override
	protected void setCustomContentView() {

	}

	@Override
	protected void initMainTopBar() {
		super.initMainTopBar();
	}

	@Override
	protected void initMainTopBarTitle() {
		// _mainTopBar comes from the base class; these three hooks set its title, its back button
		// and a hidden right button.
		_mainTopBar.setTitle(R.string.set_backup_blacklist);
	}

	@Override
	protected void initLeftForMainTopBar() {
		_mainTopBar.setOnClickLeftListener(true, new OnClickListener() {

			@Override
			public void onClick(View clickTarget) {
				finish();
			}
		}, R.string.top_bar_left_button);
	}

	@Override
	protected void initRightForMainTopBar() {
		_mainTopBar.unvisibilityRightButton();
	}

	private OnBlackListHandleFinishedListener onBlackListHandleFinishedListener = new OnBlackListHandleFinishedListener() {
		@Override
		public void onFinished(SmsBlackListResponse response) {
            System.out.println("onfinished" + "-------BlackListActivity" +SystemClock.currentThreadTimeMillis());
			// A null response and a non-zero result both end in the error tab, which also hides
			// the list and the bottom layout.
			if (response != null) {
				if (response.getResult() == 0) {
					// The adapter is given the response's full list and redrawn; an empty list
					// switches to the placeholder.
					blacklistAdapter.setBlacklist(response.getAllData());
					blacklistAdapter.notifyDataSetChanged();
					if(response.getAllData().size()<=0){
						hasBlackList(false);
					}else{
						hasBlackList(true);
					}
					// Called after hasBlackList, so blackListView ends up visible here whatever
					// hasBlackList set, while noBlacklistView keeps its value.
					isNetWorkAvaliable(true);
				} else {
					isNetWorkAvaliable(false);
				}
			} else {
				isNetWorkAvaliable(false);
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks are needed: a cancelled add, or a result for any other request code, leaves
		// the list as it is.
		if(resultCode==RESULT_OK&&requestCode==REQUEST_ADD_BLACKLIST){
			getBlackList();
		}
	}
	 @Override
		protected void onDestroy() {
			super.onDestroy();
			// Leaving the screen reloads the local SMS and call log counts on the instance
			// returned by getInstance.
			StatisticsInfoDataSource.getInstance(this).loadLocalSmsNumber();
			StatisticsInfoDataSource.getInstance(this).loadLocalCalllogNumber();
		}
}
