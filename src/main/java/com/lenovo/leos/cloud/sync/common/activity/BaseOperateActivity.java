/*
 * Base screen that shows a list of apps being operated on, with a single button. The first press
 * starts the operation; a second press cancels it and closes the screen. onCreateBody loads the
 * fixed layout and reads the auto extra, subclasses fill apps and call fillData, and onResume
 * presses the button itself once when auto was set. stopTask flags the run as canceled before
 * cancelling the task, so isCanceled reports it even when no task exists.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.common.view.OperateAppListAdapter;

import java.util.ArrayList;

public abstract class BaseOperateActivity extends IOSActivity {

	protected ListView mList;
	protected AsyncTaskExecuter task;
	private TextView tips;
	private Button button;
	private boolean auto;//界面显示后自动开始操作
	protected ArrayList<AppInfo> apps;
	/**
	 * Flips on each button press: false means the next press starts the operation, true means it
	 * cancels and finishes.
	 */
	private boolean started = false;
	private boolean canceled = false;

	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void onBackPressed() {
		//禁用回退键功能。
	}

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.app_operate_layout);
		mList = (ListView) getBodyView().findViewById(R.id.app_operate_list);
		button = (Button) findViewById(R.id.app_operate_btn_cancel);
		button.setOnClickListener(this);
		tips = (TextView) findViewById(R.id.app_operate_tips_text1);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		auto = intent.getBooleanExtra("auto", false);
		initViewFromIntent(intent);
	}

	protected abstract void initViewFromIntent(Intent intent);

	protected void updateTips(long totalSize) {
		tips.setText(getString(R.string.app_operate_flow_text,
				Devices.toLargeUnit(totalSize)));
	}
	
	protected abstract int getStatusArray();

	/**
	 * apps must be set before this call, since the adapter is built from it and the subclass's
	 * status array.
	 */
	protected void fillData() {
		OperateAppListAdapter adapter = new OperateAppListAdapter(this,
				R.layout.app_operate_list_item, getStatusArray(), apps);
		mList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == button.getId()) {
			Button b = (Button) v;
			if (!started) {
				setButtonCancelText(b);
				onButtonClick(b);
			} else {
				stopTask();
				finish();
			}
			started = !started;
		} else {
			super.onClick(v);
		}
	}

	protected abstract void onButtonClick(Button b);

	protected void setButtonCancelText(Button b) {
		b.setText(R.string.app_operate_btn_text_cancel);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(auto){
			button.performClick();
			// Cleared after the first automatic press so later resumes do not press the button
			// again.
			auto = false;
		}
	}

	protected void stopTask() {
		try {
			canceled = true;
			if (task != null)
				task.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
