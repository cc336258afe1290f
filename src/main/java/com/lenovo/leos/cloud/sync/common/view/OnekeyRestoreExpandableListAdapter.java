/*
 * Specialises the shared one-key expandable list for restore. It changes the default group checks
 * when the app cannot write SMS, and keeps a running total of the selected apps' size in MB,
 * showing a disk-full warning when that total comes within 100 of the free space. It fetches cloud
 * item counts off the UI thread for the group headers. It also supplies the restore wording for
 * low storage and hides each album's backed-up marker.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

public class OnekeyRestoreExpandableListAdapter extends OnekeyExpandableListAdapter {

    protected Handler iconHandler;

    public OnekeyRestoreExpandableListAdapter(final Context context,
                                              ImageLoadTask imageLoadTask, OnekeyDataLoader dataLoader) {
        super(context, imageLoadTask, dataLoader, true);

        // Replaces the array the base constructor built, so it must run after super; with SMS
        // write permission the base default stays.
        if(!DefaultSMSUtil.hasWriteSMSPermission()){
            // No SMS write permission: use a different default selection
            hasCheckeds = new boolean[] { true, false, true, false, false};
        }

    }


    /**
     * Applies to every app at once; with a null or empty appList nothing changes, selectedAppSize
     * included.
     */
    public void selectChange(boolean flag) {
        if (appList != null && appList.size() != 0) {
            for (AppInfo appInfo : appList) {
                appInfo.setSelected(flag);
            }
            if(flag){
                // The total is recomputed from the list rather than added to, so repeating
                // select-all does not count any app twice.
                selectedAppSize = getAllAppSize();
            }else{
                selectedAppSize = 0L;
            }

            // Checks the size of the selection, and only when selecting. The margin of 100 is in
            // the units used for sdcardAvailable; with 500 available, the warning starts at 400.
            if(flag && selectedAppSize>=sdcardAvailable-100){
                ToastUtil.showMessage(mContext, R.string.app_restore_diskfull_msg);
            }
        }
    }

    protected void setSelectedAppSize(AppInfo item, boolean check){
        // Keeps the total in step with single toggles: with 120.5 selected, checking a 30 MB app
        // gives 150.5 and unchecking it gives 90.5.
        selectedAppSize = check?selectedAppSize+item.getMBSize():selectedAppSize-item.getMBSize();

        if(check && selectedAppSize>=sdcardAvailable-100){
            ToastUtil.showMessage(mContext, R.string.app_restore_diskfull_msg);
        }
    }

    /**
     * Sums getMBSize over every app; an empty list gives 0.
     */
    private double getAllAppSize(){
        double appSize = 0L;
        for(AppInfo appInfo: appList){
            appSize += appInfo.getMBSize();
        }
        return appSize;
    }

    /**
     * The three counts are fetched on a new thread, and the adapter is refreshed on the UI thread
     * only after all three are stored.
     */
    protected void updateNumber(){
        Thread thread = new Thread(new Runnable() {
            public void run() {
                contactNumber = getNumber(String.valueOf(ContactUtil.doQueryCloudContactNumber()));
                smsNumber = getNumber(String.valueOf(SmsUtil.doQuerySmsCloudCount()));
                calllogNumber = getNumber(String.valueOf(CalllogUtils.doQueryCloudCalllogNumber()));
                ThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        OnekeyRestoreExpandableListAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            private String getNumber(String number) {
                // Turns a missing or -1 count into "0" for display, e.g. "-1" gives "0" while "37"
                // stays "37".
                if(number == null || "-1".equals(number) || "".equals(number)) {
                    return "0";
                } else {
                    return number;
                }
            }
        });
        thread.start();
    }

    @Override
    protected int getSdcardFullString() {
        // Gives the base class the restore wording for its low-storage message.
        return R.string.sdcard_not_enough_space_restore;
    }

    @Override
    protected void updateBackupedTag(PhotoChildHoder holder, Album album) {
        // Albums in the restore list always have their backed-up marker hidden.
        holder.albumBackuped.setVisibility(View.GONE);
    }
}
