/*
 * Base class for share targets that pick installed apps by package name and send them a text
 * intent. Subclasses register package names with addFilter in their constructors. getShareTargets
 * then asks PackageManager for the default ACTION_SEND text/plain activities and records each
 * match in relation, keyed by package name. The subclass's preShare reads relation to address its
 * intent. executeShare runs preShare and then doShare, and logs any exception instead of throwing
 * it.
 */
package com.lenovo.leos.cloud.sync.settings.share.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ShareBase {
	public Context context;
	/**
	 * Maps each filter package name to the ResolveInfo last matched for it. getShareTargets fills
	 * it and subclasses read it.
	 */
	public Map<String, Object> relation;
	private List<String> filterList;
	private List<View> viewList;
	private List<Object> shareIntentList;
	public static final String SHARE_CONTENT_URL = "http://t.cn/zls0jkO";
	public static final String SHARE_URL = "http://t.cn/zlgbPjS";
	public static final String SHARE_SUBJECT = "安全备份分享";
	public static final String SMS_INTENT = "com.android.mms";
	public static final String SINA_WEIBO_INTENT = "com.sina.weibo";
	public static final String WEIXIN_INTENT = "com.tencent.mm";
	public static final String QZONE_INTENT = "com.qzone";
	public static final int TIMELINE_SUPPORTED_VERSION = 553779201;

	public ShareBase(Context context) {
		super();
		this.relation = new HashMap<String, Object>();
		this.context = context;
	}

	/**
	 * The list is created on first use, and duplicates are kept.
	 */
	public void addFilter(String filter) {
		if (filterList == null) {
			filterList = new ArrayList<String>();
		}
		filterList.add(filter);
	}

	public void addView(View view) {
		if (viewList == null) {
			viewList = new ArrayList<View>();
		}
		viewList.add(view);
	}

	public void addShareIntentList(Intent shareIntent) {
		if (shareIntentList == null) {
			shareIntentList = new ArrayList<Object>();
		}
		shareIntentList.add(shareIntent);
	}

	public void delFilter(String filter) {
		if (filterList == null) {
			return;
		}
		if (!filterList.contains(filter)) {
			return;
		}
		filterList.remove(filter);
	}

	/**
	 * Filter i is paired with the i-th intent given to addShareIntentList, so both lists must be
	 * filled in the same order. A filter with no entry in relation leaves its intent's component
	 * unset.
	 */
	public void executeFilter() {
		Intent intent;
		for (int i = 0; i < filterList.size(); i++) {
			ResolveInfo resolveInfo = (ResolveInfo) relation.get(filterList.get(i));
			if (resolveInfo != null) {
				intent = (Intent) shareIntentList.get(i);
				intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			}
		}
	}

	/**
	 * If preShare throws, doShare is skipped. Either failure is only logged.
	 */
	public void executeShare() {
		try {
			preShare();
			doShare();
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	public List<ResolveInfo> getShareTargets() {
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		List<ResolveInfo> l = new ArrayList<ResolveInfo>();
		// A package with several matching activities is put into relation once per activity, and
		// the last one wins. All of them stay in the returned list.
		for (ResolveInfo resolve : appList) {
			for (int i = 0; i < filterList.size(); i++) {
				if (filterList.get(i).equals(resolve.activityInfo.applicationInfo.packageName)) {
					relation.put(filterList.get(i), resolve);
					l.add(resolve);
				}
			}
		}
		return l;
	}

	public abstract void preShare();

	public abstract void doShare();
}
