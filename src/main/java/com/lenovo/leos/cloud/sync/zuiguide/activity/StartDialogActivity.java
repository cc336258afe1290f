/*
 * Shows the first restore prompt with four buttons: restore from an old phone, restore from the
 * cloud, remind later, or close. Every click finishes the activity. The first three buttons clear
 * needSecondNotify, so onStop calls handleRestoreInterrupted only after Close or when the user
 * leaves the dialog another way. Page resume and pause, and each click, are tracked under the page
 * name firstResume, with openFrom as the origin.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;

public class StartDialogActivity extends ZuiGuideBaseActivity implements View.OnClickListener {
	private static final String TAG = "StartDialogActivity";
	private static final boolean DEBUG = false;
	public static final String EXTRA_KEY_OPEN_FROM = "open_from";
	// from come from
	public static final int OPEN_FROM_DESKTOP_ICON = 1;
	public static final int OPEN_FROM_SECOND = 2;
	public static final int OPEN_FROM_SHOWCODE = 3;
	public static final int OPEN_FROM_FINISHBINDING = 4;
	public static final int OPEN_FROM_BGJOBSERVICE_CONNECT = 5;
	/**
	 * Set by initUI so listeners and the login-status event are set up only once, and so onPause
	 * reports a pause only after a resume has been reported.
	 */
	private boolean uiInited;
	/**
	 * Stays the desktop-icon value unless the intent carries an open_from extra, and is reported
	 * as the origin tracking value.
	 */
	private int openFrom = OPEN_FROM_DESKTOP_ICON;
	/**
	 * Cleared when a restore path or the delay option is chosen and checked in onStop; Close
	 * leaves it true.
	 */
	private boolean needSecondNotify = true;

	@Override
	protected String getPageName() {
		return "firstResume";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuiguide_startdialog);
		// onCreate already runs on the main thread, so the job is scheduled right away, not
		// deferred.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BgJobServiceHelper.scheduleJob(getApplicationContext());
			}
		});
		Intent intent = getIntent();
		if (intent!=null) {
			openFrom = intent.getIntExtra(EXTRA_KEY_OPEN_FROM, OPEN_FROM_DESKTOP_ICON);
		}
		LogUtil.d(TAG, "openFrom:"+openFrom);
	}

	@Override
	protected void initUI() {
		if (!uiInited) {
			uiInited = true;
			this.findViewById(R.id.view_dialog).setVisibility(View.VISIBLE);
			this.findViewById(R.id.btn_from_old).setOnClickListener(this);
			this.findViewById(R.id.btn_from_net).setOnClickListener(this);
			this.findViewById(R.id.btn_delay).setOnClickListener(this);
			this.findViewById(R.id.btn_close).setOnClickListener(this);
			trackLoginStatus();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismisses any pending restore-guide notification now that the dialog is showing.
		NotificationUtil.cancelZuiGuideNotification(this);
		trackService.trackPageResume(getPageName(), getTrackParamMap());
		initUI();
	}

	@Override
	protected void setBarColor() {
	}

	@Override
	protected void onPause() {
		if (uiInited) {
			trackService.trackPagePause(getPageName());
		}
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (needSecondNotify) {
			RestoreStatusHelper.handleRestoreInterrupted(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so back never closes the dialog; other keys get the default
		// handling.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id==R.id.btn_from_old) {
			trackClickFromOld();
			needSecondNotify = false;
			Intent intent = new Intent(this, ShowCodeActivity.class);
			// comefrom 0 marks the code screen as opened from this dialog, while
			// StartSelectActivity passes 1.
			intent.putExtra("comefrom", 0);
			startActivity(intent);
		} else if (id==R.id.btn_from_net) {
			trackClickFromNet();
			needSecondNotify = false;
			startActivity(new Intent(this, V5SplashActivity.class));
		} else if (id==R.id.btn_delay) {
			trackClickDelay();
			needSecondNotify = false;

			// 稍后再弹
			String title = getString(R.string.zuiguide_startdialog_noti_title);
			String desc = getString(R.string.zuiguide_startdialog_noti_desc);
			Bundle bundle = new Bundle();
			// The reminder reopens the flow in StartSelectActivity with origin 1, which that
			// screen tracks as resumeLater.
			bundle.putInt(StartSelectActivity.EXTRA_KEY_OPEN_FROM, StartSelectActivity.OPEN_FROM_DELAY_NOTIFY);
	        NotificationUtil.showZuiGuideNotification(this, StartSelectActivity.class, 
	        		title, title, desc, getString(R.string.zuiguide_startdialog_noti_btn), bundle);
	        
	        //收集用户启动统计
	        RestoreStatusHelper.trackShowNotify("resumeLater", null);
		} else if (id==R.id.btn_close) {
			trackClickClose();
		}
		// Runs for every click, including ids not matched above, so the dialog never stays open
		// after a tap.
		finish();
	}

	// 埋点：点击从旧手机恢复
	private void trackClickFromOld() {
		trackService.trackEvent("C", "resumeFromOldPhone", getTrackParamMap());
	}

	// 埋点：点击从云端恢复
	private void trackClickFromNet() {
		trackService.trackEvent("C", "resumeFromCloud", getTrackParamMap());
	}
	
	// 埋点：点击稍后恢复
	private void trackClickDelay() {
		trackService.trackEvent("C", "resumeLater", getTrackParamMap());
	}
	
	// 埋点：点击关闭
	private void trackClickClose() {
		trackService.trackEvent("C", "close", getTrackParamMap());
	}

	@Override
	protected TrackParamMap getTrackParamMap() {
		TrackParamMap params = new TrackParamMap();
		params.putExtra("pc", getPageName());
		// openFrom is sent as its number, e.g. "2" when GoZuiGuideActivity was launched with
		// open_type 2.
		params.putExtra("origin", String.valueOf(openFrom));
		return params;
	}
}
