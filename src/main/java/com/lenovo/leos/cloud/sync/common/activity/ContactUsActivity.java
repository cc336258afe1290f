/*
 * Static contact screen. It sets its layout, then sets up a top bar with a title and a back button
 * that closes the activity.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;

public class ContactUsActivity extends SyncReaperActivity {
	private static final String TAG = "ContactUsActivity";
	
protected MainTopBar _mainTopBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initMainTopBar, which looks up the top bar in it.
		setContentView(R.layout.contact_us_layout);
		initMainTopBar();
	}
	
	protected void initMainTopBar() {
		_mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
		// This screen uses the no-argument initInflater, unlike BaseBoxActivity, which passes a
		// layout.
		_mainTopBar.initInflater();
		_mainTopBar.setTitle(R.string.setting_connect);
		_mainTopBar.setOnClickLeftListener(true,
				new View.OnClickListener() {
					public void onClick(View clickTarget) {
						finish();
					}
				}, R.string.top_bar_left_button);
	}
}
