/*
 * Shares text through the activity of the package named by SMS_INTENT, or, when that package has
 * no match, through LENOVO_SMS_INTENT. preShare looks up both packages via getShareTargets and
 * builds the addressed ACTION_SEND intent. doShare launches it, so the two steps must run in that
 * order, as executeShare runs them.
 */
package com.lenovo.leos.cloud.sync.settings.share.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.R;

public class SmsShare extends ShareBase {
	private static final String LENOVO_SMS_INTENT = "com.lenovo.ideafriend";
	private Intent intent;
	private String body;

	public SmsShare(Context context) {
		super(context);
		super.addFilter(SMS_INTENT);
		super.addFilter(LENOVO_SMS_INTENT);
	}

	public SmsShare(Context context, String body) {
		super(context);
		super.addFilter(SMS_INTENT);
		super.addFilter(LENOVO_SMS_INTENT);
		this.body = body;
	}

	@Override
	public void preShare() {
		getShareTargets();
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_dft_title));
		// A null or empty body is replaced by the default share text, and the field keeps it for
		// later calls.
		if (body == null || "".equals(body)) {
			body = context.getString(R.string.share_dft_content);
		}
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// SMS_INTENT takes priority. The second filter is read only when the first one had no
		// match.
		ResolveInfo sms = (ResolveInfo) relation.get(SMS_INTENT);
		if (sms == null) {
			sms = (ResolveInfo) relation.get(LENOVO_SMS_INTENT);
		}
		intent.setComponent(new ComponentName(sms.activityInfo.packageName, sms.activityInfo.name));
	}

	@Override
	public void doShare() {
		context.startActivity(intent);
	}

}
