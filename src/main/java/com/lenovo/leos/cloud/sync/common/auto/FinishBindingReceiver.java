/*
 * Handles a broadcast by holding a background-task count around its work, and on a Moto preload
 * build with the persisted new-user flag set, clears that flag and posts a two-button guide
 * notification; on Lollipop and later it then schedules the background job.
 * showNewUserNotificationIfNeed offers the same one-shot notification path to other callers, and
 * also allows ZUI preload builds that are not pads. In both paths the flag is cleared before the
 * notification is built, so each time the flag is set it produces at most one notification.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.lenovo.leos.cloud.biz.trans.ShowCodeActivity;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.ZuiGuideNotifyHelperActivity;

public class FinishBindingReceiver extends BroadcastReceiver {

    private static final String TAG = "FinishBindingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The increment is matched by a decrement on the null-intent return and in the finally
        // block, so the count stays balanced even if a step throws.
        ApplicationUtil.increaseBackgroundTask();
        if(intent==null){
            ApplicationUtil.decreaseBackgroundTask(context);
            return;
        }
        try {
            LogUtil.d(TAG, "got:" + intent.getAction());

            if(BuildInfo.isMotoPreload() && SettingTools.readBoolean("zuiguide_needshow_transfer_noti", false)) {
                // The flag is cleared first so a later broadcast, or a call to
                // showNewUserNotificationIfNeed, does not post the notification again.
                SettingTools.saveBoolean("zuiguide_needshow_transfer_noti", false);
                LogUtil.d(TAG, "send new user notify");
                showNewUserNotification(context);
            }
            //Job service
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                BgJobServiceHelper.scheduleJob(context);
            }
        } finally {
            ApplicationUtil.decreaseBackgroundTask(context);
        }
    }

    public static void showNewUserNotificationIfNeed(Context context){
        if(BuildInfo.isMotoPreload()
                || (BuildInfo.isZuiPreload() && !context.getResources().getBoolean(R.bool.is_pad))){
            boolean isNewUser = SettingTools.readBoolean("zuiguide_needshow_transfer_noti", false);
            if(isNewUser){
                SettingTools.saveBoolean("zuiguide_needshow_transfer_noti", false);
                LogUtil.d(TAG, "send new user notify");
                showNewUserNotification(context);
            }
        }
    }

    /**
     * Builds both texts and both button labels from resources. One bundle goes to both the main
     * target and the second-button target, and 3001 is both the notification id and the bundle's
     * KEY_NOTIFY_ID value.
     */
    private static void showNewUserNotification(Context context){
        String title = context.getString(R.string.guide_noti_newuser_title);
        String content = context.getString(R.string.guide_noti_newuser_content);
        Bundle bundle = new Bundle();
        bundle.putInt("comefrom",4);
        bundle.putInt("KEY_NOTIFY_ID",3001);
        NotificationUtil.showZuiGuideNotificationV52(context, 3001, 2,
                title,
                content,
                ShowCodeActivity.class, bundle,
                context.getString(R.string.guide_noti_newuser_btn),
                context.getString(R.string.v52_notify_restore_data_later),
                ZuiGuideNotifyHelperActivity.class, bundle);
    }
}
