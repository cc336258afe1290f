package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;

import java.net.URLEncoder;

public final class IntentUtil {
	private static final String TAG = "IntentUtil";

	public static final String UriSchemeHost = "lesync://ptn/";
	public static final String WEB_URL_KEY = "web.do?targetUrl=";

	public static Intent getIntent(Context context, String uri) {
		Intent intent = null;
		if (StringUtils.isEmptyOrNull(uri)) {
			return intent;
		}

		intent = new Intent();
		if (isHttpUri(uri) || uri.startsWith("file://")) {
			uri = UriSchemeHost + WEB_URL_KEY + URLEncoder.encode(uri);
		}
		intent.setData(Uri.parse(uri));
		// No action is set, so resolution rests on the data URI alone. An unresolvable URI yields
		// null rather than an intent that would fail to start.
		boolean canRun = context.getPackageManager().resolveActivity(intent, 0) == null ? false : true;
		if (!canRun) {
			intent = null;
		}
		return intent;
	}

	public static Intent getIntentByName(String packageName, String className) {
		if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
			return null;
		}
		Intent intent = new Intent();
		intent.setClassName(packageName, className);
		return intent;
	}

	public static Intent getIntent(String uri) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(uri));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		return intent;
	}

	/**
	 * Returns null only when both inputs are empty. A missing action defaults to ACTION_VIEW.
	 */
	public static Intent getIntent(String action, String uri) {
		if (TextUtils.isEmpty(action) && TextUtils.isEmpty(uri)) {
			return null;
		}
		Intent intent = new Intent();
		if (TextUtils.isEmpty(action)) {
			intent.setAction(Intent.ACTION_VIEW);
		} else {
			intent.setAction(action);
		}
		if (!TextUtils.isEmpty(uri)) {
			intent.setData(Uri.parse(uri));
		}
		return intent;
	}

	public static void checkHttpIntent(String url, Intent intent) {
		// Non-http(s) URLs leave the intent untouched.
		if (!isHttpUri(url))
			return;
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
	}

	public static boolean isHttpUri(String uri) {
		return (!StringUtils.isEmptyOrNull(uri)) && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public static boolean isInternalUri(String uri) {
		return (!StringUtils.isEmptyOrNull(uri)) && uri.startsWith(UriSchemeHost);
	}

	public static boolean isLestoreUri(String uri) {
		return (!StringUtils.isEmptyOrNull(uri)) && uri.startsWith("leapp://ptn/");
	}

	public static void onClickGoTarget(Context context, String uri) {
		onClickGoTarget(context, uri, null);
	}
	
	public static void onClickGoTargetWithPayCallback(Context context, String uri, boolean showToast, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("SHOW_TOAST", showToast);
		onClickGoTargetInner(context, uri, bundle, requestCode);
	}

	public static void onClickGoTarget(Context context, String uri, Bundle bundle) {
		onClickGoTargetInner(context, uri, bundle, 0);
	}

	private static void onClickGoTargetInner(Context context, String uri, Bundle bundle, int requestCode) {
		try {
			Intent intent = getIntent(context, uri);
			if (intent == null) {
				showUnknownUriMsg(context, uri);
				LogUtil.d(TAG, "Fail onClickGoTarget: " + uri);
				return;
			}

			Uri data = intent.getData();
			// After wrapping, a web address begins with the internal scheme, so it is pinned to
			// this app's package.
			String url = (data == null || TextUtils.isEmpty(data.toString())) ? uri : data.toString();
			if (url.startsWith(IntentUtil.UriSchemeHost)) {
				intent.setPackage(context.getPackageName());
			}
			
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			// setFlags replaces any existing flags. A new task is required when starting from a
			// non-Activity context; internal URIs opened from an Activity stay in the current
			// task.
			if (!(context instanceof Activity) || !isInternalUri(url)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// onClickGoTarget passes 0, so only the pay-callback path with a positive code and an
			// Activity context waits for a result.
			if (requestCode>0 && context instanceof Activity) {
				((Activity)context).startActivityForResult(intent, requestCode);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception e) {
			showUnknownUriMsg(context, uri);
			LogUtil.w(e);
		}
	}

	public static void showUnknownUriMsg(Context context, String uri) {
		// The original uri is tested here, so a wrapped web link that fails still gets the
		// app-not-installed message.
		if (IntentUtil.isInternalUri(uri)) {
			ToastUtil.showMessage(context, R.string.toast_unrecognized_uri_need_upgrade);
		} else {
			ToastUtil.showMessage(context, R.string.toast_target_app_not_installed);
		}
	}

	public static void startMain(Context context) {
		// The new-task flag is needed when the context is not an Activity.
		Intent intent = new Intent(context, Config.sMAIN_ACTIVITY);
		if (!(context instanceof Activity)) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
