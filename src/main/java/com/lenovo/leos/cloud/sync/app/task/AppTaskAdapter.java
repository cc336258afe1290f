/*
 * Common base for SD-card app tasks: it keeps the app list and start time, maps progress states to
 * user-facing text and percentages, and sends an analytics event when a task ends. Subclasses set
 * startTime and call setProgressStatus as they move through phases; reaperRecord reads startTime
 * and the inherited result to report outcome and duration.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.util.List;

public abstract class AppTaskAdapter extends TaskAdapter {
    public static final String DFT_EXPORT_FORMAT = ".zip";
    public static final String MODE_NAME = "APP-";

    public final static int STATUS_ONGOING_BACKUP_DOING = 1005;
    

    protected long startTime;
    protected List<AppInfo> appInfos;

    private static final String TAG = "AppSDcardTask";

    public AppTaskAdapter(Context context, List<AppInfo> appInfos) {
        super(context);
        this.appInfos = appInfos;
    }

    @Override
    public String getStatusDiscription(int status) {
        String statusDesc = "";
        Resources res = context.getResources();
        // Status 1 and 1005 share the same "backing up" text; every other status gives an empty
        // string.
        switch (status) {
            case 1:
            case STATUS_ONGOING_BACKUP_DOING:
                statusDesc = res.getString(R.string.progress_sms_backup_doing);
                break;
            default:
                statusDesc = "";
        }
        return statusDesc;
    }

    /**
     * notifySubProgress runs before progressStatus changes, so it reports for the old status. For
     * example, moving from 1 to 1005 first sends 0%, and moving to 10000 also sends 100% after the
     * switch.
     */
    protected void setProgressStatus(int status) {
        Log.d(TAG, "change progress status : " + status);
        notifySubProgress(1f);
        progressStatus = status;
        if (status == 10000) {
            notifySubProgress(1f);
        }
    }

    /**
     * subProgress is ignored; only status 1 (0%) and 10000 (100%) produce a progress call.
     */
    protected void notifySubProgress(float subProgress) {
        switch (progressStatus) {
            case 1:
                notifyProgress(0);
                break;
            case 10000:
                notifyProgress(100);
                break;
            default:
                break;
        }
    }

    /**
     * Needs appInfos to be non-null. Elapsed time is cast to int milliseconds, so it wraps after
     * about 24.8 days.
     */
    protected void reaperRecord(String sub) {
        String userName = Utility.getUserName(context);
        ReaperUtil.setParam(1, "userName", userName);
        ReaperUtil.setParam(2, "appNum", String.valueOf(appInfos.size()));
        ReaperUtil.trackEvent("PCMSDcardApp", sub, String.valueOf(result), (int) (System.currentTimeMillis() - startTime));
    }

}
