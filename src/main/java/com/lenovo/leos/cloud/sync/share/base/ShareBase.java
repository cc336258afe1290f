/*
 * Serves as the base for share channels: executeShare runs the subclass's preShare and then
 * doShare, and logs any exception instead of passing it to the caller. It also keeps three
 * parallel lists of package-name filters, views and intents, which stay aligned by the order they
 * are added in. getShareTargets finds text/plain ACTION_SEND activities whose package is in the
 * filter list and records each one in relation under that package. executeFilter then points the
 * intent at each index to the activity resolved for the filter at the same index.
 */
package com.lenovo.leos.cloud.sync.share.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ShareBase {

    /**
     * Filled by getShareTargets and read by executeFilter, so getShareTargets must run first for
     * any component to be set.
     */
    public Map<String, Object> relation = new HashMap<String, Object>();
    private List<String> filterList;
    private List<View> viewList;
    private List<Object> shareIntentList;
    public Context context;

    public static final String WEIXIN_INTENT = "com.tencent.mm";
    public static final String QZONE_INTENT = "com.qzone";
    public static final String SINA_WEIBO_INTENT = "com.sina.weibo";
    public static final String SMS_INTENT = "com.android.mms";

    public static final String SHARE_SUBJECT = "安全备份分享";
    public static final String SHARE_URL = "http://t.cn/zlgbPjS";
    public static final String SHARE_CONTENT_URL = "http://t.cn/zls0jkO";

    /**
     * Minimum value from the Weixin API's getWXAppSupportAPI at which ShareActivity picks the
     * timeline share.
     */
    public static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    public ShareBase(Context context) {
        this.context = context;
    }

    public abstract void doShare();

    public abstract void preShare();

    public void addFilter(String qq) {
        if (null == filterList)
            filterList = new ArrayList<String>();
        filterList.add(qq);
    }

    public void addView(View view) {
        if (null == viewList)
            viewList = new ArrayList<View>();
        viewList.add(view);
    }

    public void addShareIntentList(Intent intent) {
        if (null == shareIntentList)
            shareIntentList = new ArrayList<Object>();
        shareIntentList.add(intent);
    }

    /**
     * Removes the first matching entry only, so a filter added twice leaves one copy behind.
     */
    public void delFilter(String target) {
        if (null != filterList && filterList.contains(target))
            filterList.remove(target);
    }

    public void executeFilter() {
        // Needs at least one addFilter call, plus one intent and one view added for each filter,
        // since entry i of every list is read together.
        for (int index = 0; index < filterList.size(); index++) {
            ResolveInfo r = (ResolveInfo) relation.get(filterList.get(index));
            if (null != r) {
                Intent i = (Intent) shareIntentList.get(index);
                i.setComponent(new ComponentName(r.activityInfo.packageName, r.activityInfo.name));
                if (viewList.get(index).getVisibility() != View.GONE) {
                }
            }
        }
    }

    public void executeShare() {
        try {
            // If preShare throws, doShare is skipped and the exception is only logged.
            preShare();
            doShare();
        } catch (Exception e) {
            e.printStackTrace();
            ReaperUtil.traceThrowableLog(e);
        }
    }

    public List<ResolveInfo> getShareTargets() {
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        // Used only to query which activities handle shared plain text; it is never sent.
        Intent fakeIntent = new Intent(Intent.ACTION_SEND, null);
        fakeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        fakeIntent.setType("text/plain");
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit send intent could reach.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(fakeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo r : resInfoList) {
            for (int index = 0; index < filterList.size(); index++) {
                // A package with several matching activities adds each one to the list, while
                // relation keeps only the last one found.
                if (filterList.get(index).equals(r.activityInfo.applicationInfo.packageName)) {
                    relation.put(filterList.get(index), r);
                    list.add(r);
                }
            }
        }
        return list;
    }
}
