package com.lenovo.leos.cloud.sync.common.auto;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.StringEx;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashMap;
import java.util.Map;

public class NotifyHelperActivity extends Activity {

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int evt = 0;
		try {
			Intent intent = getIntent();
			// If the intent has no extras, getExtras returns null and the exception jumps straight
			// to the log and finish, so the notification is not cancelled.
			evt = intent.getExtras().getInt("evt");
			String id = intent.getExtras().getString("id");
			// privacy re-notify event
			if(evt == 106){
				SettingTools.saveBoolean("do_click_privacy_notify", true);
			}
			String targetUrl = intent.getExtras().getString("targetUrl");
			int requestCode = intent.getExtras().getInt("requestCode");
			String lable = "NotifyHelperActivity";
			LogHelper.d(lable, "Notify-" + "NotifyHelperActivity-,evt="+evt+",requestCode="+ requestCode + ",targetUrl= " + targetUrl);
			Map<String, String> args = new HashMap<String, String>();
			args.put("id", id);
			// The info value joins the event and the URL with a semicolon, so evt 3 with no URL
			// gives "3;null".
			args.put("info", evt + ";" + targetUrl);
			V5TraceEx.INSTANCE.submit("C", "__NOTI__", args);
			V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_notification);
			if (!StringEx.isEmptyOrNull(targetUrl)) {
				boolean NotifyNeedBackToMain = targetUrl.startsWith("lesync://ptn/");
				LogHelper.d(lable, "Notify-" + "NotifyHelperActivity-,NotifyNeedBackToMain=" + NotifyNeedBackToMain);
				if (NotifyNeedBackToMain) {
					Intent intent2launch = new Intent();
					intent2launch.setPackage(getPackageName());
					intent2launch.setData(Uri.parse(targetUrl));
					intent2launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2launch.putExtra("NotifyNeedBackToMain", true);
					intent2launch.putExtra("isFromNotification", true);
					startActivity(intent2launch);
					V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_notification);
				}else {
					IntentUtil.onClickGoTarget(this, targetUrl);
				}
			}
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// requestCode is used as the notification id, and the cancel still runs when the
			// target URL was empty.
			notificationManager.cancel(requestCode);
		} catch (Exception e) {
			LogUtil.e("NotifyHelperActivity", "NotifyHelperActivity.onCreate:", e);
		} finally {
			finish();
		}
	}
}
