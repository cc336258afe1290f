/*
 * Dispatches a ShareData to one target chosen by a SHARE_* id. WeChat, Weibo and QQ go through
 * their IShareAPI backends, while SMS and copy-link are handled here. handleActivityCreate must
 * run first, because it stores the Activity and builds all three backends that the other share
 * methods, apart from shareToLink, depend on. lastShareAPI records which backend ran most
 * recently, so handleActivityResult can forward results to QQ only when QQ was the last one used.
 */
package com.lenovo.leos.cloud.sync.common.openapi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.qq.QQShareAPI;
import com.lenovo.leos.cloud.sync.common.openapi.wechat.WechatShareAPI;
import com.lenovo.leos.cloud.sync.common.openapi.weibo.WeiboShareAPI;

public final class ShareHelper {
	public static final int SHARE_SNS_WEIBO = 0;
	public static final int SHARE_SNS_WEIXIN = 1;
	public static final int SHARE_SNS_SMS = 2;
	public static final int SHARE_LINK = 3;
	public static final int SHARE_SNS_QQ = 4;

	private WeiboShareAPI weiboShareAPI;
	private WechatShareAPI wechatShareAPI;
	private QQShareAPI qqShareAPI;
	private IShareAPI lastShareAPI;
	private Activity activity;
	
	public void shareToWeibo(ShareData shareData) {
		lastShareAPI = weiboShareAPI;
		weiboShareAPI.shareContent(shareData);
	}

	public void shareToWechat(ShareData shareData) {
		lastShareAPI = wechatShareAPI;
		wechatShareAPI.shareContent(shareData);
	}

	public void shareToQQ(ShareData shareData) {
		lastShareAPI = qqShareAPI;
		qqShareAPI.shareContent(shareData);
	}

	public void shareToSMS(ShareData shareData) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The body is the title, a colon, then the URL: title "Report" and url "u" give
		// "Report:u". A null field appears as the text "null".
		intent.putExtra("sms_body", shareData.title + ":" + shareData.webPageUrl);
		intent.setType("vnd.android-dir/mms-sms");
		activity.startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void shareToLink(ShareData shareData) {
		ClipboardManager clipboard = (ClipboardManager) ContextUtil.getContext().getSystemService(Activity.CLIPBOARD_SERVICE);
		// ClipData needs API 11, so older devices use the text-only clipboard setter. Either way a
		// long toast confirms the copy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ClipData clipData = ClipData.newPlainText(ContextUtil
					.getContext().getString(R.string.disk_file_share_link_clipboard_description), shareData.webPageUrl);
			clipboard.setPrimaryClip(clipData);
		} else {
			clipboard.setText(shareData.webPageUrl);
		}
		Toast.makeText(ContextUtil.getContext(),
				R.string.disk_file_share_link_success, Toast.LENGTH_LONG).show();
	}

	/**
	 * An id that matches no SHARE_* constant falls out of the switch, and nothing is shared.
	 */
	public void share(ShareData shareData, int targetId) {
		switch (targetId) {
		case SHARE_SNS_WEIXIN:
			shareToWechat(shareData);
			return;
		case SHARE_SNS_WEIBO:
			shareToWeibo(shareData);
			return;
		case SHARE_SNS_SMS:
			shareToSMS(shareData);
			return;
		case SHARE_SNS_QQ:
			shareToQQ(shareData);
			return;
    	case SHARE_LINK:
    		shareToLink(shareData);
    		return;
		}
	}

	public void handleActivityCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		
		weiboShareAPI = new WeiboShareAPI(activity);			
		wechatShareAPI = new WechatShareAPI(activity);
		qqShareAPI = new QQShareAPI(activity);
	}

	public void handleNewIntent(Intent intent) {
	}

	/**
	 * Only QQ needs activity results, and they are dropped unless QQ was the most recent backend.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (qqShareAPI != null && lastShareAPI == qqShareAPI)
			qqShareAPI.handleActivityResult(requestCode, resultCode, data);
	}
}
