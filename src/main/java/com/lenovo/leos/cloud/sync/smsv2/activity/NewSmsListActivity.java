/*
 * Shows newly found local SMS messages in a list, switching between loading, empty and list
 * layouts. initData shows the loading layout and fetches the choose result on a background thread,
 * then sends message 0 to mHandler. mHandler is created with the no-argument Handler constructor
 * while the activity is built, so it handles the message on the main thread. There it builds the
 * adapter, attaches a scroll listener that drives paging, and picks a layout. The adapter reports
 * later changes through dataUpdatedCallback, which moves back onto the UI thread before it touches
 * the list.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsManage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsLoader;
import com.lenovo.leos.cloud.sync.smsv2.view.DataUpdatedCallback;
import com.lenovo.leos.cloud.sync.smsv2.view.NewSmsListAdapter;

public class NewSmsListActivity extends BaseActivity{
	
	private View blankLayout;
	private TextView blankText;
	private View loadLayout;
	protected ListView listView;
	protected NewSmsListAdapter listAdapter;
	private SmsManage smsService;
	private SmsChooseResult smsChooseResult;

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_new_sms_list);
		
		// initView must run before initData, because showLoadLayout in initData uses the views
		// that initView looks up.
		initView();
		initData();
	}
	
	protected void initView(){
		setTitle(R.string.new_sms_list_title);
		
		listView = (ListView)findViewById(R.id.smslist);
		listView.setVisibility(View.GONE);
		
		blankLayout = findViewById(R.id.v4_blank_layout);
		blankText = (TextView)findViewById(R.id.v4_blank_tip_view);
		blankLayout.setVisibility(View.GONE);
		
		loadLayout = findViewById(R.id.v4_loading_layout);
		loadLayout.setVisibility(View.GONE);
		
	}
	/**
	 * Chooses the layout from the adapter's row count, so listAdapter must already exist; it is
	 * only called after mHandler has created it.
	 */
	protected void updateView(){
		if ( listAdapter.getCount() == 0 ) {
			showEmptyBlankLayout();
		}else {
			showListLayout();
		}
	}
	
	public void initData(){
		showLoadLayout();
		smsService = new SmsBackupManageImpl();
		
		ThreadUtil.runOnNewThread(new Runnable() {
			public void run() {
				// This runs off the main thread, so it only stores the result; all view work waits
				// for the handler message.
				smsChooseResult = SmsLoader.getInstance().getNewLocalSmsChooseResult();
				mHandler.sendEmptyMessage(0);
			}
		});
	}
	protected void showEmptyBlankLayout(){
		loadLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		blankText.setText(R.string.no_sms_to_backup);
		blankLayout.setVisibility(View.VISIBLE);
	}
	protected void showLoadLayout(){
		listView.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.VISIBLE);
	}
	protected void showListLayout(){
		blankLayout.setVisibility(View.GONE);
		loadLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// With no result or a zero size, no adapter is created and listAdapter stays null,
			// which is why dataUpdatedCallback checks for null.
			if (smsChooseResult == null || smsChooseResult.getAllSmsListSize() <= 0 ) {
				showEmptyBlankLayout();
				return;
			}
			listAdapter = new NewSmsListAdapter(NewSmsListActivity.this,0L,dataUpdatedCallback,smsService);
			// The adapter gets the loader's new local list together with the total size from the
			// choose result.
			listAdapter.initData(SmsLoader.getInstance().getNewLocalSmsList(),smsChooseResult.getAllSmsListSize());
			listView.setAdapter(listAdapter);
			
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {}
				
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Near the end of the list, for example total 100, first 90 and visible 8 (2
					// left, fewer than 3), the adapter is asked for more data.
					if ((totalItemCount - firstVisibleItem - visibleItemCount) < 3)
						listAdapter.updateDataIfPossible();
					else {
						// Far from the end, for example total 3000 with the first visible row at
						// 500 (below 1000), the adapter's cached data is recovered instead.
						if (firstVisibleItem < totalItemCount - 2000)
							listAdapter.recoverCacheData();
					}
					
				}
			});
			
			// The layout is chosen before the rows are refreshed, so an empty adapter shows the
			// blank tip rather than an empty list.
			updateView();
			listAdapter.notifyDataSetChanged();
		}
		
	};
	
	protected DataUpdatedCallback dataUpdatedCallback = new DataUpdatedCallback() {
		
		public void dataUpdated(final int result) {
			ThreadUtil.runOnUiThread(new Runnable() {
				public void run() {
					if (null == listAdapter) {return;}
					// Only a result of 0 rechecks the count and may switch layouts; any other
					// result just refreshes the rows.
					if (result == 0) {
						updateView();
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			
		}
		public void dataBegin() {}
		public void onCountChanged(int newCount) {}
	};
}
