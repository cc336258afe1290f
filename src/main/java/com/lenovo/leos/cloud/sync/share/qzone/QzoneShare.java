/*
 * Shares a text message through the activity stored under the "com.qzone" key. preShare builds an
 * explicit ACTION_SEND plain-text intent with a default subject and the body, and doShare starts
 * that intent. preShare must run first, because doShare only launches the intent that preShare
 * built.
 */
package com.lenovo.leos.cloud.sync.share.qzone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.share.base.ShareBase;

public class QzoneShare extends ShareBase {

	private String body;
	private Intent intent;
	public QzoneShare(Context context) {
		super(context);
		super.addFilter("com.qzone");
	}
	
	public QzoneShare(Context context, String body) {
		super(context);
		super.addFilter("com.qzone");
		this.body = body;
	}

	@Override
	public void preShare() {
		getShareTargets();
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, 
				context.getString(R.string.share_dft_title));
		// A null or empty body falls back to the default content string, so the one-argument
		// constructor still sends text.
		if(null == body || "".equals(body)) {
			body = context.getString(R.string.share_dft_content);
		}
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The lookup key must be the same string passed to addFilter in the constructors.
		ResolveInfo ri = (ResolveInfo) relation.get("com.qzone");
		intent.setComponent(new ComponentName(
				ri.activityInfo.packageName, ri.activityInfo.name));
	}

	@Override
	public void doShare() {
		context.startActivity(intent);
	}
}
