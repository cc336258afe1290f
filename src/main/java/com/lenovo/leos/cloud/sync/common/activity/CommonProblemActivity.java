/*
 * Shows a FAQ screen as an expandable list, built on AbstractSyncActivity. Every sync-related hook
 * is overridden with an empty body, so only the layout, the top bar and the list adapter take
 * effect.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.settings.view.FaqListAdapter;

public class CommonProblemActivity extends AbstractSyncActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_common_problem_layout);
		initMainTopBar();
		ExpandableListView mListView = (ExpandableListView) findViewById(R.id.faq_list);
		// The adapter gets the list itself as well as the context.
		mListView.setAdapter(new FaqListAdapter(this, mListView));
		// Setting the indicator to null removes the default expand arrow from each group.
		mListView.setGroupIndicator(null);
	}
	
	@Override
	protected void initMainTopBarTitle() {
		super.initMainTopBarTitle();
		// Runs after super, so this title replaces whatever the base class set.
		_mainTopBar.setTitle(R.string.problem_title);
		_mainTopBar.visibilityLeftButton();
	}
	
	@Override
	protected void initLeftForMainTopBar() {
		super.initLeftForMainTopBar();
		_mainTopBar.setOnClickLeftListener(false,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CommonProblemActivity.this.finish();
					}
				}, R.string.top_bar_left_button);
	}

	/**
	 * This screen has no sync work, so these hooks are left empty.
	 */
	@Override
	protected void initSyncButton() {
		
	}

	@Override
	protected void startTask(String realm, String lpsust) {
		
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
