package com.lenovo.leos.cloud.sync.contact.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.view.v4.SyncTipWindow;
import com.lenovo.leos.cloud.sync.contact.util.AutoMergeHistoryUtil;

/**
 * Dialog-style screen shown after contact merging. Its text, buttons and click targets all depend
 * on EXTRA_MERGE_TYPE.
 */
public class ContactMergeTipActivity extends SyncReaperActivity implements
		View.OnClickListener {
	
	public static final String EXTRA_MERGE_TYPE="extra_merge_type";

	private int mCurType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.devDebug("feier","ContactMergeTipActivity oncrete");
		// The default 0 matches no type: the message stays empty, and any button click just closes
		// the screen.
		mCurType = getIntent().getIntExtra(EXTRA_MERGE_TYPE, 0);
		setContentView(R.layout.v4_sync_tip_window);
		initType();
	}
	
	@Override
	public boolean needPwdProtect() {
		return false;
	}

	@Override
	public void onDestroy() {
	    LogUtil.devDebug("feier","ContactMergeTipActivity destory");
		// Balances the background task counter for this screen.
		ApplicationUtil.decreaseBackgroundTask(this);
		super.onDestroy();
	}

	private void initType() {
		TextView title = (TextView) findViewById(R.id.dialog_title);
		TextView messageTv = (TextView) findViewById(R.id.dialog_msg);
		Button btnNeg = (Button) findViewById(R.id.btn_negative);
		Button btnPos = (Button) findViewById(R.id.btn_positive);
		View line = findViewById(R.id.btn_weight);

		btnNeg.setOnClickListener(this);
		btnPos.setOnClickListener(this);

		title.setText(R.string.dialog_coutesy_reminder);

		String message = "";
		switch (mCurType) {
		case SyncTipWindow.AUTO_NEED_MANUAL:
			message = getString(R.string.sync_tip_window_auto_need_manual,
					AutoMergeHistoryUtil.autoMergeCount);
			btnNeg.setText(R.string.sync_tip_window_btn_deep);
			btnPos.setText(R.string.sync_tip_window_btn_detail);
			break;
		case SyncTipWindow.AUTO_SIM_MERGE:
			message = getString(R.string.sync_tip_window_auto_sim_merge,
					AutoMergeHistoryUtil.autoMergeCount);
			btnNeg.setText(R.string.sync_tip_window_btn_where);
			btnPos.setText(R.string.sync_tip_window_btn_detail);
			break;
		case SyncTipWindow.AUTO_ALL_COMPLETE:
			message = getString(R.string.sync_tip_window_auto_all_complete,
					AutoMergeHistoryUtil.autoMergeCount);
			btnNeg.setText(R.string.sync_tip_window_btn_detail);
			// Single-button types hide the positive button and its separator. onClick then ignores
			// which button was pressed for these types.
			btnPos.setVisibility(View.GONE);
			line.setVisibility(View.GONE);

			break;
		case SyncTipWindow.NO_AUTO_NEED_MANUAL:
			message = getString(R.string.sync_tip_window_no_auto_need_manual);
			btnNeg.setText(R.string.sync_tip_window_btn_deep);
			btnPos.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			break;
		case SyncTipWindow.NO_AUTO_SIM_MERGE:
			message = getString(R.string.sync_tip_window_no_auto_sim_merge);
			btnNeg.setText(R.string.sync_tip_window_btn_where);
			btnPos.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			break;
		}

		messageTv.setText(message);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (mCurType) {
		case SyncTipWindow.AUTO_NEED_MANUAL:
			if (v.getId() == R.id.btn_negative) {
				intent = new Intent(this, CombineSelectActivity2.class);
				// The same extra is set in the NO_AUTO_NEED_MANUAL branch; keep both in step.
				intent.putExtra("extra_is_from_merge_tip", true);
				trackClick("V2_AUTOMERGETIP_CLICK_DEEPCLEAN","AutoMergeAndNeedManul");
			} else if (v.getId() == R.id.btn_positive) {
				intent = new Intent(this, ContactMergeDetailActivity.class);
				trackClick("V2_AUTOMERGETIP_CLICK_MERGEDETAIL","AutoMergeAndNeedManul");
			}
			break;
		case SyncTipWindow.AUTO_SIM_MERGE:
			if (v.getId() == R.id.btn_negative) {
				intent = new Intent(this, KeepCleanTipActivity.class);
				trackClick("V2_AUTOMERGETIP_CLICK_DUPLICATEFROMWHERE","AutoMergeAndDuplicateTip");
			} else if (v.getId() == R.id.btn_positive) {
				intent = new Intent(this, ContactMergeDetailActivity.class);
				trackClick("V2_AUTOMERGETIP_CLICK_MERGEDETAIL","AutoMergeAndDuplicateTip");
			}
			break;
		case SyncTipWindow.AUTO_ALL_COMPLETE:
			intent = new Intent(this, ContactMergeDetailActivity.class);
			trackClick("V2_AUTOMERGETIP_CLICK_MERGEDETAIL","AutoMergeComplete");
			break;
		case SyncTipWindow.NO_AUTO_NEED_MANUAL:
			intent = new Intent(this, CombineSelectActivity2.class);
			intent.putExtra("extra_is_from_merge_tip", true);
			trackClick("V2_AUTOMERGETIP_CLICK_DEEPCLEAN","NeedManul");
			break;
		case SyncTipWindow.NO_AUTO_SIM_MERGE:
			intent = new Intent(this, KeepCleanTipActivity.class);
			trackClick("V2_AUTOMERGETIP_CLICK_DUPLICATEFROMWHERE","DuplicateTip");
			break;
		}
		// The counter rises only when a screen is actually started. ContactMergeDetailActivity
		// lowers it again in onDestroy.
		if(null!=intent){
			ApplicationUtil.increaseBackgroundTask();
			startActivity(intent);
		}
		// Any click closes the dialog, even when no screen was started.
		finish();
	}
	
	
	@Override
	protected void onHomePress() {
		super.onHomePress();
		finish();
	}

	@Override
	protected void onHomeLongPress() {
		super.onHomeLongPress();
		finish();
	}
	
	@Override
    public void onBackPressed() {
	    super.onBackPressed();
	    finish();
    }

}
