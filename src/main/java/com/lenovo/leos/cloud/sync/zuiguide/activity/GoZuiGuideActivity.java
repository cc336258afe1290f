/*
 * Routes a launch by its open_type extra: 1 posts the restore-guide notification, 2 opens the
 * start dialog, and any other value does nothing. The activity finishes itself in every case and
 * sets no layout, so it only dispatches and never shows its own screen.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;

public class GoZuiGuideActivity extends Activity {

	private static final String TAG = "GoZuiGuideActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int openType = getIntent().getIntExtra("open_type", 0);
		LogUtil.d(TAG, "openType:" + openType);

		switch (openType) {
		case 1:
			showNotification();
			break;
		case 2:
			showStartDialog();
			break;
		default:
			break;
		}
		// Reached after every branch, including an unknown open_type such as 0.
		finish();
	}

	private void showNotification() {
		String title = getString(R.string.zuiguide_startdialog_noti_title);
		String desc = getString(R.string.zuiguide_startdialog_noti_desc);
		Bundle bundle = new Bundle();
		// Tags the notification so StartSelectActivity reports its origin as the second
		// notification (2).
		bundle.putInt(StartSelectActivity.EXTRA_KEY_OPEN_FROM, StartSelectActivity.OPEN_FROM_SECOND_NOTIFY);
        NotificationUtil.showZuiGuideNotification(ContextUtil.getContext(), StartSelectActivity.class, 
        		title, title, desc, getString(R.string.zuiguide_startdialog_noti_btn), bundle);

        //收集用户启动统计
        RestoreStatusHelper.trackShowNotify("secondResume", null);
	}

	private void showStartDialog() {
		Intent intent = new Intent(this, StartDialogActivity.class);
		// Marks the dialog as the second showing, which StartDialogActivity sends as origin "2" in
		// its tracking.
		intent.putExtra(StartDialogActivity.EXTRA_KEY_OPEN_FROM, StartDialogActivity.OPEN_FROM_SECOND);
		startActivity(intent);
	}
}
