/*
 * Shares text by sending an ACTION_SEND intent to the activity matched for the package named by
 * SINA_WEIBO_INTENT. preShare looks up the target through getShareTargets and builds the intent,
 * and doShare launches it. The two steps share the intent field, so preShare must run first, as
 * executeShare ensures.
 */
package com.lenovo.leos.cloud.sync.settings.share.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.sync.R;

public class WeiboShare extends ShareBase {
	private Intent intent;
	private String body;

	public WeiboShare(Context context) {
		super(context);
		super.addFilter(SINA_WEIBO_INTENT);
	}

	public WeiboShare(Context context, String body) {
		super(context);
		super.addFilter(SINA_WEIBO_INTENT);
		this.body = body;
	}

	@Override
	public void preShare() {
		getShareTargets();
		intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_dft_title));
		// A null or empty body falls back to the default share text resource and is kept for later
		// calls.
		if (body == null || "".equals(body)) {
			body = context.getString(R.string.share_dft_content);
		}
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// relation holds this key only after getShareTargets has matched the package.
		ResolveInfo weibo = (ResolveInfo) relation.get(SINA_WEIBO_INTENT);
		intent.setComponent(new ComponentName(weibo.activityInfo.packageName, weibo.activityInfo.name));
	}

	@Override
	public void doShare() {
		context.startActivity(intent);
	}

}
