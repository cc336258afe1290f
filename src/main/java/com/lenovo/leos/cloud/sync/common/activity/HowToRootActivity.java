/*
 * Static help screen built on SingleTaskActivity. It sets its layout and customizes the top bar
 * title and buttons. The sync, statistics and account hooks stay empty.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;

public class HowToRootActivity extends SingleTaskActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.how_to_root_layout);
		initMainTopBar();
	}
	
	@Override
	protected void initLeftForMainTopBar(){
		// Neither top-bar override calls super, unlike CommonProblemActivity. The left button
		// finishes the activity, and the right button is hidden.
		_mainTopBar.setOnClickLeftListener(true,
				new View.OnClickListener() {
					@Override
					public void onClick(View clickTarget) {
						finish();
					}
				}, R.string.top_bar_left_button);
		_mainTopBar.unvisibilityRightButton();
	}
	
	@Override
	protected void initMainTopBarTitle() {
		// Only the title is set here. The left button is handled in initLeftForMainTopBar.
		_mainTopBar.setTitle(R.string.konw_about_root);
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
}
