/*
 * Shares a text message by SMS through an explicit ACTION_SEND plain-text intent. The filter list
 * covers the stock messaging package and "com.lenovo.ideafriend". preShare picks whichever of the
 * two has an entry, and doShare then starts the intent that preShare built.
 */
package com.lenovo.leos.cloud.sync.share.sms;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.share.base.ShareBase;

public class SmsShare  extends ShareBase {
		
	private String body ;
	private Intent intent;
	/**
	 * Used both as a filter and as the lookup key, so the two uses stay in step.
	 */
	private static final String LENOVO_SMS_INTENT = "com.lenovo.ideafriend";
	public SmsShare(Context context) {
		super(context);
		super.addFilter("com.android.mms");
		super.addFilter(LENOVO_SMS_INTENT);
	}

	public SmsShare(Context context, String body) {
		super(context);
		super.addFilter("com.android.mms");
		super.addFilter(LENOVO_SMS_INTENT);
		this.body = body;
	}

	@Override
	public void preShare() {
		getShareTargets();
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.share_dft_title));
		// A null or empty body becomes the default content string, so the one-argument constructor
		// still sends text.
		if (null == body || "".equals(body)) {
			body = context.getString(R.string.share_dft_content);
		}
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//compatible lenovo ideafriend
		ResolveInfo ri = (ResolveInfo) relation.get("com.android.mms");
		// Prefers the stock messaging app and uses the ideafriend entry only when
		// "com.android.mms" has no entry.
		if(ri == null) {
			ri = (ResolveInfo) relation.get(LENOVO_SMS_INTENT);
		}
		intent.setComponent(new ComponentName(ri.activityInfo.packageName,
				ri.activityInfo.name));
	}

	@Override
	public void doShare() {
		context.startActivity(intent);
	}
}
