/*
 * Limits a reminder to once per day: check returns true only when more than a day has passed since
 * the time last stored, and stores the current time on every call.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;

public class RemindCheck {
    public static final String NAME = "REMIND_TIME";
    public static final long offset = 60*60*24*1000;

    public static void saveRemindTime(Context ctx) {
        long nowTime = System.currentTimeMillis();
        SettingTools.saveLong(ctx, NAME, nowTime);
    }

    public static long readRemindTime(Context ctx) {
        return SettingTools.readLong(ctx, NAME, 0);
    }

    public static boolean check(Context ctx) {
        long remindTime = readRemindTime(ctx);
        long nowTime = System.currentTimeMillis();
        saveRemindTime(ctx);
        // With nothing stored the default 0 makes the first call true. offset is 86,400,000 ms,
        // one day.
        return nowTime - remindTime > offset;
    }
}
