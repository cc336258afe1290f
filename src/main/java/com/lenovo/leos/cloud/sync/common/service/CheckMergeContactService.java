/*
 * A started service that, for ACTION_CHECK_MERGE, looks for contact groups that could be merged.
 * It runs the query on a new thread. If at least one group is found, it stores the current time as
 * "contact_call_check_merge_last_time", which CallReceiver compares against its seven-day limit.
 * It then opens LeDialogActivity from the UI thread. When no group is found, no time is stored, so
 * a later check is not held back.
 */
package com.lenovo.leos.cloud.sync.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.service.impl.MergeContactDaoImpl;
import com.lenovo.leos.cloud.sync.common.activity.v4.LeDialogActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.util.List;

public class CheckMergeContactService extends Service {

	public static final String ACTION_CHECK_MERGE = "action_check_merge";
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {

        try {
            super.onStart(intent, startId);

            // A null intent or a null action ends the request quietly; the finally block still
            // stops it.
            if (intent == null) {
                return;
            }

            // 获取该service的action
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(ACTION_CHECK_MERGE)) {
            	checkNeedMerge();
            }

        } finally {
        	// This runs on every path out of onStart. Because the query runs on its own thread,
        	// the service stops this start request without waiting for that thread.
        	stopSelf(startId);
        }
    }
    
    private void checkNeedMerge(){
    	ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				 MergeContactDaoImpl mergeContactDaoImpl = new MergeContactDaoImpl(ApplicationUtil
		                 .getAppContext());
				 List<List<ContactSimpleInfo>> datas = mergeContactDaoImpl.getThirdMergeContactsBySimple();
				 // The time is saved only when the query returns at least one group, not when it
				 // returns null or an empty list.
				 if(datas!= null && datas.size()>0){
					 SettingTools.saveLong("contact_call_check_merge_last_time", System.currentTimeMillis());
					 if(ApplicationUtil.getAppContext()!= null){
						 ThreadUtil.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								 Intent intent = new Intent(ApplicationUtil.getAppContext(), LeDialogActivity.class);
								 // A service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
								 // required to start an activity from it.
								 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								 startActivity(intent);
								
							}
						});
					 }
				 }
				
			}
		});
    }
	
}
