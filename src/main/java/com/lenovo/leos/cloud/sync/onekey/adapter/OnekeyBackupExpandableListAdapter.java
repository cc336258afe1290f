/*
 * Backup-side adapter for the one-key expandable list: it narrows the default preselection by what
 * the app may read on the device, and refreshes the local counts shown per group. The superclass
 * receives false as its mode flag and holds the shared fields written here (hasCheckeds, the count
 * strings, appList, mContext). updateNumber fills those count strings on a worker thread, then
 * posts notifyDataSetChanged to the UI thread so the rows redraw with the new values.
 */
package com.lenovo.leos.cloud.sync.onekey.adapter;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

public class OnekeyBackupExpandableListAdapter extends OnekeyExpandableListAdapter {

    public OnekeyBackupExpandableListAdapter(Context context, ImageLoadTask imageLoader, OnekeyDataLoader onekeyDataLoader) {
        super(context, imageLoader, onekeyDataLoader , false);
        // hasCheckeds already exists here; index 1 (SMS) and index 2 (call log) are each unchecked
        // when that device data can't be read.
        if(!PermissionHelper.isSmsCanRead(context)){
        	hasCheckeds[1] = false;
        }
        // Contact (index 0) is unchecked unconditionally, whatever initCheckeds returned for it.
        hasCheckeds[0] = false;
        if(!PermissionHelper.isCalllogCanRead(context)){
        	hasCheckeds[2] = false;
        }
    }

    @Override
    public boolean[] initCheckeds() {
        // Contact, SMS and call log backup are preselected unless their task is already running
        boolean hasCheckeds[] = new boolean[] {
                !TaskHoldersManager.isTaskRunning(11),
                !TaskHoldersManager.isTaskRunning(1),
                !TaskHoldersManager.isTaskRunning(2),
                false ,
                false};

        return hasCheckeds;
    }

    @Override
    public void updateNumber() {
        new Thread(new Runnable() {
            public void run() {
            	calllogNumber = CalllogUtil.doQueryLocalCalllogNumber(mContext);
				smsNumber = SmsUtil.doQueryLocalSmsNumber();
				// A "-1" SMS count is shown as an empty string rather than as a number.
				if("-1".equals(smsNumber)){
					smsNumber = "";
				}
				contactNumber = ContactUtil
						.doQueryLocalContactNumber(mContext);
				boolean contactCanRead = PermissionHelper
						.isContactCanRead(mContext);
				// A zero contact count without read permission is blanked, so an unreadable
				// contact store shows no count instead of 0.
				if ("0".equals(contactNumber) && !contactCanRead) {
					contactNumber = "";
				}
				// appNumber is the size of the loaded app list, or "0" while appList is null.
				if (appList != null) {
					appNumber = String.valueOf(appList.size());
					if ("0".equals(appNumber)) {
						appNumber = "0";
					}
				} else {
					appNumber = "0";
				}
                // The refresh is posted to the UI thread because this code runs on the worker
                // thread.
                ThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }
}
