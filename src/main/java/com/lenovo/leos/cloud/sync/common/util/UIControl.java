package com.lenovo.leos.cloud.sync.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.sync.smsv2.activity.CheckCloudSmsActivity;

/**
 * Opens the screens a finished task offers next ("view in the cloud", "view on the phone").
 */
public final class UIControl {

    private static final String TAG = "UIControl";

    private UIControl() {
    }

    public static final class Sms {

        private Sms() {
        }

        /** The messages kept in the cloud. */
        public static void startViewCloudSmsActivity(Activity activity) {
            activity.startActivity(new Intent(activity, CheckCloudSmsActivity.class));
        }

        /** The phone's messaging app, in a task of its own. */
        public static void startViewLocalSmsActivity() {
            Context context = ApplicationUtil.getAppContext();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setType("vnd.android-dir/mms-sms");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no messaging app", e);
            }
        }
    }
}
