/*
 * Reports used and total storage to tracing at most once per calendar day, and only while a
 * network is available. The same-day check and the saving of the time run under one lock, so
 * concurrent calls on the same day produce only one report. start runs the work on a LeRunnable or
 * on the caller's thread.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;

import com.lenovo.base.lib.device.storage.StorageEx;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.Calendar;

public class StatusReportHelper {

    private static final String settingKey = "last_report_drivesize_time";

    public static void start(final Context context, boolean async){
        if(async){
            new LeRunnable(() -> reportDriveSize(context), "reportDriveSize").start(1);
        } else {
            reportDriveSize(context);
        }
    }

    private static void reportDriveSize(Context context){
        if (!NetworksUtil.isNetworkAvailable(context)){
            return;
        }
        synchronized (settingKey) {
            long current = System.currentTimeMillis();
            long lastTime = SettingTools.readLong(settingKey, 0);
            boolean inTheSameDay = false;
            // A stored 0 means nothing has been reported yet, so the first call with a network
            // reports.
            if(lastTime > 0){
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(lastTime);
                int lastYear = last.get(Calendar.YEAR);
                int lastDayOfYear = last.get(Calendar.DAY_OF_YEAR);

                Calendar curr = Calendar.getInstance();
                curr.setTimeInMillis(current);
                int currYear = curr.get(Calendar.YEAR);
                int currDayOfYear = curr.get(Calendar.DAY_OF_YEAR);
                // Day-of-year repeats every year, so the year must match too. Both values use the
                // default time zone.
                if((lastYear == currYear)&&(lastDayOfYear == currDayOfYear)){
                    inTheSameDay = true;
                }
            }
            // report at most once per day
            if(inTheSameDay){
                return;
            }
            // The time is saved before the sizes are read, so a later exception still counts this
            // day as reported.
            SettingTools.saveLong(settingKey, current);
        }
        StorageEx.SpaceResult result = StorageEx.getTotalSpaceInfo();
        long used = result.totalSpace - result.freeSpace;
        long capacity = result.totalSpace;

        // For example, 64,000 total and 24,000 free gives "40000;64000".
        String driveSize = used + ";" + capacity;
        V5TraceEx.INSTANCE.traceDriveSize(driveSize);
    }


}
