/*
 * Shows a list of installed apps that accept a plain-text ACTION_SEND and whose package name
 * matches one of four known targets. getShareInfoList queries the PackageManager and turns each
 * match into a ShareInfo with a label, icon and index, then sorts the list by index. A tap records
 * the user action, starts ShareActivity with the target's index, label and package, and closes the
 * dialog.
 */
package com.lenovo.leos.cloud.sync.share.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.share.activity.ShareActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareDialog extends Dialog {
	/**
	 * These values pick the action in the click handler and also set the list order, because the
	 * comparator sorts in ascending order: Sina first, SMS last.
	 */
	public static final int SHARE_SINA_INDEX = 1;
	public static final int SHARE_QZONE_INDEX = 2;
	public static final int SHARE_WEIXIN_INDEX = 3;
	public static final int SHARE_SMS_INDEX = 4;

	public ShareDialog(final Context context) {
		super(context, R.style.lenovo_sync_share_dialog_theme);
		setContentView(R.layout.lenovo_sync_share_list_dialog);
		ListView listView = (ListView) findViewById(R.id.lenovo_sync_share_list);
		final List<ShareInfo> shareTargets = getShareInfoList(context);
		ShareAppListAdapter shareAdapter = new ShareAppListAdapter(context,
				shareTargets);
		listView.setAdapter(shareAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from the same sorted list that was handed to the adapter.
				ShareInfo info = shareTargets.get(position);
				switch (info.index) {
				case SHARE_SINA_INDEX:
					ReaperUtil.trackUserAction("setShareWeibo","setShare");
					shareSinaWeiboAction(info);
					break;
				case SHARE_WEIXIN_INDEX:
					ReaperUtil.trackUserAction("setShareWeixin","setShare");
					shareWeixinAction(info);
					break;
				case SHARE_SMS_INDEX:
					ReaperUtil.trackUserAction("setShareSms","setShare");
					shareSMSAction(info);
					break;
				case SHARE_QZONE_INDEX:
					ReaperUtil.trackUserAction("setShareQzone","setShare");
					shareQQZoneAction(info);
					break;
				default:
					break;
				}
				dismiss();
			}
		});
	}
	
	/**
	 * All four actions build the same ShareActivity intent; only the tracking call made before
	 * each one differs.
	 */
	protected void shareSMSAction(ShareInfo info) {
		Intent intent = buildActivityIntent(info);
		getContext().startActivity(intent);
	}
	protected void shareWeixinAction(ShareInfo info) {
		Intent intent = buildActivityIntent(info);
		getContext().startActivity(intent);
	}
	protected void shareQQZoneAction(ShareInfo info) {
		Intent intent = buildActivityIntent(info);
		getContext().startActivity(intent);
	}
	protected void shareSinaWeiboAction(ShareInfo info) {
		Intent intent = buildActivityIntent(info);
		getContext().startActivity(intent);
	}
	
	/**
	 * Sends the target's index, label and package name as extras on an explicit ShareActivity
	 * intent; activityName and the icon are not passed.
	 */
	protected Intent buildActivityIntent(ShareInfo info) {
		Intent intent = new Intent(getContext(), ShareActivity.class);
		intent.putExtra("share_mod_index", info.index);
		intent.putExtra("share_mod_label", info.label);
		intent.putExtra("share_package_name", info.packageName);
		return intent;
	}
	/**
	 * Asks the PackageManager for every activity that accepts ACTION_SEND of text/plain in the
	 * default category; flags 0 adds no extra filtering.
	 */
	public static List<ResolveInfo> getShareTargets(Context context) {
		List<ResolveInfo> shareList = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(android.content.Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		return context.getPackageManager().queryIntentActivities(intent, 0);
	}

	public static List<ShareInfo> getShareInfoList(Context context) {
		List<ShareInfo> shares = new ArrayList<ShareInfo>();
		List<ResolveInfo> resolves = getShareTargets(context);
		for (ResolveInfo r : resolves) {
			// Skips entries without activity info or a package name, since every match test below
			// reads the package name.
			if (null == r.activityInfo || null == r.activityInfo.packageName) {
				continue;
			}
			ShareInfo share = null;
			// The four checks are separate substring tests, not else-if, so a package that matches
			// several ends up with the last matching index. For example, a name containing both
			// "sina" and "android.mms" becomes an SMS row.
			if (r.activityInfo.packageName.indexOf("sina") != -1) {
				share = buildBaseShareInfo(r, context);
				share.index = SHARE_SINA_INDEX;
				share.label = getStringResource(context,
						R.string.share_label_sina);
			}
			if (r.activityInfo.packageName.indexOf("com.qzone") != -1) {
				share = buildBaseShareInfo(r, context);
				share.index = SHARE_QZONE_INDEX;
				share.label = getStringResource(context,
						R.string.share_label_qqzone);
			}
			if (r.activityInfo.packageName.indexOf("tencent.mm") != -1) {
				share = buildBaseShareInfo(r, context);
				share.index = SHARE_WEIXIN_INDEX;
				share.label = getStringResource(context,
						R.string.share_label_weixin);
			}
			// The stock messaging and ideafriend packages both map to the SMS index, so each can
			// appear as its own SMS row.
			if (r.activityInfo.packageName.indexOf("android.mms") != -1 || r.activityInfo.packageName.indexOf("com.lenovo.ideafriend") != -1) {
				share = buildBaseShareInfo(r, context);
				share.index = SHARE_SMS_INDEX;
				share.label = getStringResource(context,
						R.string.share_label_sms);
			}
			if(null != share) {
				shares.add(share);
			}
		}
		// Sorting by index fixes the display order whatever order the PackageManager returned.
		// Rows with equal index keep their relative order because Collections.sort is stable.
		Collections.sort(shares, new ShareInfo.ShareInfoComparator());
		return shares;
	}

	public static String getStringResource(Context context, int resource) {
		return context.getResources().getString(resource);
	}

	public static ShareInfo buildBaseShareInfo(ResolveInfo r, Context context) {
		ShareInfo share = new ShareInfo();
		share.activityName = r.activityInfo.name;
		share.packageName = r.activityInfo.packageName;
		share.iconDrable = getSharedDrable(context, r.activityInfo);
		return share;
	}

	/**
	 * Loads the activity's icon from the target package's own resources through a package context.
	 * If that package cannot be found, the app's about_icon is used instead.
	 */
	public static Drawable getSharedDrable(Context hostContext,
			ActivityInfo activityInfo) {
		Drawable drawable = null;
		try {
			Context sharedContext = hostContext.createPackageContext(
					activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
			drawable = sharedContext.getResources().getDrawable(
					activityInfo.getIconResource());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			drawable = hostContext.getResources().getDrawable(R.drawable.about_icon);
		}
		return drawable;
	}
}
