/*
 * Second restore-guide screen that both reminder notifications open. The user toggles between
 * old-phone and cloud restore, then Next opens ShowCodeActivity or V5SplashActivity and finishes.
 * selectedItem holds the choice, and both the highlight and the Next action read it. A
 * notification launch is tracked once in onCreate, and page events use the name secondResume.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;

public class StartSelectActivity extends ZuiGuideBaseActivity implements View.OnClickListener {
	public static final String EXTRA_KEY_OPEN_FROM = "open_from";
	// from come from
	public static final int OPEN_FROM_DELAY_NOTIFY = 1;
	public static final int OPEN_FROM_SECOND_NOTIFY = 2;
	public static final int OPEN_FROM_SHOWCODE = 3;
	// select item
	private static final int SELECT_OLD = 0;
	private static final int SELECT_NET = 1;
	private boolean uiInited;
	private int openFrom = OPEN_FROM_DELAY_NOTIFY;
	/**
	 * Starts as SELECT_OLD, and only clicks call updateSelectUI, so Next without a prior click
	 * takes the old-phone path.
	 */
	private int selectedItem = SELECT_OLD;
	/**
	 * Filled once in initUI; updateSelectUI relies on them, which holds because the click
	 * listeners are set in that same step.
	 */
	private ImageView ivOld;
	private TextView tvOld;
	private ImageView ivNet;
	private TextView tvNet;

	@Override
	protected String getPageName() {
		return "secondResume";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuiguide_startselect);
		Intent intent = getIntent();
		if (intent!=null) {
			openFrom = intent.getIntExtra(EXTRA_KEY_OPEN_FROM, OPEN_FROM_DELAY_NOTIFY);
		}
		// Tracked in onCreate rather than onResume, so opening from a notification counts once,
		// not on every return to the screen.
		trackClickNotify();
	}

	private void trackClickNotify() {
		// Only notification launches are reported; origin OPEN_FROM_SHOWCODE (3) sends nothing.
		if (openFrom==OPEN_FROM_SECOND_NOTIFY || openFrom==OPEN_FROM_DELAY_NOTIFY) {
			TrackParamMap params = new TrackParamMap();
			// Maps origin 2 to secondResume and origin 1 to resumeLater, matching the tags used
			// when each notification was posted.
			params.putExtra("nc", openFrom==OPEN_FROM_SECOND_NOTIFY ? "secondResume" : "resumeLater");
			trackService.trackEvent("N", "cN", params);
		}
	}

	@Override
	protected void initUI() {
		if (!uiInited) {
			uiInited = true;
			ivOld = (ImageView) findViewById(R.id.btn_from_old_iv);
			tvOld = (TextView) findViewById(R.id.btn_from_old_tv);
			ivNet = (ImageView) findViewById(R.id.btn_from_net_iv);
			tvNet = (TextView) findViewById(R.id.btn_from_net_tv);
			findViewById(R.id.left_image_btn).setOnClickListener(this);
			findViewById(R.id.btn_from_old).setOnClickListener(this);
			findViewById(R.id.btn_from_net).setOnClickListener(this);
			findViewById(R.id.btn_next).setOnClickListener(this);
			trackLoginStatus();
		}
	}

	/**
	 * Repaints both options on each call so exactly one is highlighted; an unknown value is still
	 * stored, but the colors stay unchanged.
	 */
	private void updateSelectUI(int select) {
		selectedItem = select;
		switch (selectedItem) {
		case SELECT_OLD:
			tvOld.setTextColor(getResources().getColor(R.color.zuiguide_startselect_item_title_sel));
			ivOld.setImageResource(R.drawable.zuiguide_startdialog_phone_sel);
			tvNet.setTextColor(getResources().getColor(R.color.zuiguide_startselect_item_title));
			ivNet.setImageResource(R.drawable.zuiguide_startdialog_net);
			break;
		case SELECT_NET:
			tvOld.setTextColor(getResources().getColor(R.color.zuiguide_startselect_item_title));
			ivOld.setImageResource(R.drawable.zuiguide_startdialog_phone);
			tvNet.setTextColor(getResources().getColor(R.color.zuiguide_startselect_item_title_sel));
			ivNet.setImageResource(R.drawable.zuiguide_startdialog_net_sel);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dismisses the reminder notification once this screen is in front.
		NotificationUtil.cancelZuiGuideNotification(this);
		initUI();
		trackService.trackPageResume(getPageName(), getTrackParamMap());
	}

	@Override
	protected void onPause() {
		if (uiInited) {
			trackService.trackPagePause(getPageName());
		}
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id==R.id.left_image_btn) {
			// The back arrow just closes the screen, with no tracking and no next screen.
			finish();
		} else if (id==R.id.btn_from_old) {
			updateSelectUI(SELECT_OLD);
		} else if (id==R.id.btn_from_net) {
			updateSelectUI(SELECT_NET);
		} else if (id==R.id.btn_next) {
			trackClickNext();
			if (selectedItem == SELECT_OLD) {
				Intent intent = new Intent(StartSelectActivity.this, ShowCodeActivity.class);
				intent.putExtra("comefrom", 1);
				startActivity(intent);
			} else {
				Intent intent = new Intent(StartSelectActivity.this, V5SplashActivity.class);
				startActivity(intent);
			}
			// Finishes after either target starts, so pressing back on the next screen does not
			// return here.
			finish();
		}
	}
	
	// 埋点：点击下一步
	private void trackClickNext() {
		TrackParamMap params = getTrackParamMap();
		// resumeType is 1 for old phone and 2 for cloud, one more than the matching SELECT_
		// constant.
		params.putExtra("resumeType", String.valueOf(selectedItem==SELECT_OLD ? 1 : 2));
		trackService.trackEvent("C", "next", params);
	}
	
	@Override
	protected TrackParamMap getTrackParamMap() {
		TrackParamMap params = new TrackParamMap();
		params.putExtra("pc", getPageName());
		// origin is the launch number, e.g. "1" when opened from the delayed reminder or when no
		// extra was given.
		params.putExtra("origin", String.valueOf(openFrom));
		return params;
	}
}
