/*
 * Tells the user about a self-upgrade, either as a system notification while the app is in the
 * background or as an in-app dialog started from a live activity. The two notify methods stop
 * early when CommonUtils.isNeedJumpToCloudService returns true. Otherwise they post a notification
 * only when the app is not in the foreground and Tool.isAppCanRun allows it. In that case the
 * SelfUpgradeInfo travels in a Bundle that NotificationUtil receives, with V5SplashActivity as the
 * target class. The two prompt methods instead start an intent limited to this package, carrying a
 * dialog type code and the attached info.
 */
package com.lenovo.leos.cloud.sync.common.upgrade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.util.Tool;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;

/**
 * 新版本通知
 * <p/>
 */
public class SelfUpdateNotifier {
    /**
     * Combined with setPackage below, so only components in this app's own package can receive the
     * dialog intent.
     */
    static final private String ACTION_SHOW_SELFUPDATE_DIALOG = "com.lenovo.leos.cloud.sync.SELF_UPDATE_DIALOG";
    /**
     * Type codes stored under KEY_SHOW_SELFUPDATE_DIALOG; this class sends only MSG (1) for a new
     * version and INSTALL (2) for a downloaded one.
     */
    public static final int SHOW_SELFUPDATE_DIALOG_UNKNOWN = 0;
    public static final int SHOW_SELFUPDATE_DIALOG_MSG = 1;
    public static final int SHOW_SELFUPDATE_DIALOG_INSTALL = 2;
    public static final int SHOW_SELFUPDATE_DIALOG_DOWNLOAD = 3;

    public static final String KEY_SHOW_SELFUPDATE_DIALOG = "type";

    private static final String TAG = "SelfUpdateNotifier";

    /**
     * 新版本已经下载通知
     */
    static void notifyNewVerDownloadedOnBg(SelfUpgradeInfo info) {
        // When this check is true, no notification is posted at all; only a debug line is logged.
        if (CommonUtils.isNeedJumpToCloudService(TheApp.getApp())){
            LogHelper.d(TAG,"notifyNewVerDownloadedOnBg-CloudService-versionCode >= 9950000");
            return ;
        }
        // In the foreground case this method posts nothing; the dialog path goes through the
        // prompt methods instead.
        if (!TheApp.isRunningForeground()) {
            Context context = ContextUtil.getContext();
            if (Tool.isAppCanRun(context, context.getPackageName())){
                // The title is formatted with the app name; unlike notifyNewVersionComing, the
                // content string here takes no version argument.
                String title = context.getResources().getString(R.string.su_notify_title, ApkEx.getAppName());

                String content = context.getResources().getString(R.string.su_notify_install_content);
                String btnText = context.getResources().getString(R.string.su_notify_btn);

                Bundle bundle = new Bundle();
                // The info is stored under SelfUpgradeInfo's own key, so the receiving screen can
                // recover it from the bundle with the same key.
                info.attach(bundle);

                NotificationUtil.showUpgradeNotification(ContextUtil.getContext(),
                        V5SplashActivity.class, title, content, btnText,
                        bundle);
            }
        }
    }

    /**
     * 新版本通知
     */
    static void notifyNewVersionComing(SelfUpgradeInfo info) {
        if (CommonUtils.isNeedJumpToCloudService(TheApp.getApp())){
            LogHelper.d(TAG,"notifyNewVersionComing-CloudService-versionCode >= 9950000");
            return ;
        }
        if (!TheApp.isRunningForeground()) {
            Context context = ContextUtil.getContext();
            if (Tool.isAppCanRun(context, context.getPackageName())){
                String title = context.getResources().getString(R.string.su_notify_title, ApkEx.getAppName());
                // The content inserts the version name from the info, so the text names the
                // release being offered.
                String content = context.getResources().getString(R.string.su_notify_download_content, info.getAppVersionName());
                String btnText = context.getResources().getString(R.string.su_notify_btn);

                Bundle bundle = new Bundle();
                info.attach(bundle);

                NotificationUtil.showUpgradeNotification(ContextUtil.getContext(),
                        V5SplashActivity.class, title, content, btnText,
                        bundle);
            }
        }
    }

    /**
     * Needs a live Activity because startActivity is called on it directly; the dialog type is
     * MSG.
     */
    static void promptNewVersionComing(Activity activity, SelfUpgradeInfo info) {
        Intent intent = new Intent(ACTION_SHOW_SELFUPDATE_DIALOG);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(KEY_SHOW_SELFUPDATE_DIALOG, SHOW_SELFUPDATE_DIALOG_MSG);
        // The "pageReport" extra is present only for activities that implement ISupportPageReport,
        // so the receiver must cope with its absence.
        if (activity instanceof ISupportPageReport) {
            intent.putExtra("pageReport", ((ISupportPageReport) activity).pageNameReport());
        }
        info.attach(intent);
        activity.startActivity(intent);
    }

    /**
     * Same flow as promptNewVersionComing, but with type INSTALL to offer installing the
     * downloaded package.
     */
    static void promptNewVerDownloaded(Activity activity, SelfUpgradeInfo info) {
        Intent intent = new Intent(ACTION_SHOW_SELFUPDATE_DIALOG);
        intent.setPackage(activity.getPackageName());
        intent.putExtra(KEY_SHOW_SELFUPDATE_DIALOG, SHOW_SELFUPDATE_DIALOG_INSTALL);
        if (activity instanceof ISupportPageReport) {
            intent.putExtra("pageReport", ((ISupportPageReport) activity).pageNameReport());
        }
        info.attach(intent);
        activity.startActivity(intent);
    }

}
