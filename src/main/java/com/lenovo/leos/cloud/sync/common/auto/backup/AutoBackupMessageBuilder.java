/*
 * Records when the last automatic contact, SMS or call-log backup finished, based on result
 * bundles from backup tasks. For contacts it builds a summary text of cloud and phone add, update
 * and delete counts. The length of that text decides whether the contact timestamp is saved.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public class AutoBackupMessageBuilder {
	
	/**
	 * A section is added only when a bundle's "result" is 0 and its three counts sum above zero.
	 * The cloud section always comes before the phone section.
	 */
	public static void buildContactTaskMessage (Context context,Bundle contactData, Bundle phoneData) {
		
		int contactResult = contactData.getInt("result");
		int phoneResult = phoneData.getInt("result");
		StringBuilder resultMsg = new StringBuilder();
		
		if (contactResult == 0) {
			int [] contactdata = {
				contactData.getInt("countOfAdd"),
				contactData.getInt("countOfDel"),
				contactData.getInt("countOfUpdate"),               						
			};
			// For example, countOfAdd 2, countOfDel 0 and countOfUpdate 1 give a total of 3. That
			// appends the cloud header, then insert 2, then update 1. The appends run in insert,
			// update, delete order, not in array order.
			int contactTotal = contactdata[0] + contactdata[1] + contactdata[2];
			if(contactTotal > 0) {
			    if (contactTotal > 0) {
			    	resultMsg.append(context.getString(R.string.tip_contact_cloud));
			    }
			    if (contactdata[0] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_insert_first_msg));
			    	resultMsg.append(contactdata[0]);
			    }
			    if (contactdata[2] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_update_first_msg));
			    	resultMsg.append(contactdata[2]);
			    }
			    if (contactdata[1] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_delete_first_msg));
			    	resultMsg.append(contactdata[1]);
			    }
			}	
		}
		
		if (phoneResult == 0) {
			int [] contactdata = {
				phoneData.getInt("countOfAdd"),
				phoneData.getInt("countOfDel"),
				phoneData.getInt("countOfUpdate"),               						
			};
			int contactTotal = contactdata[0] + contactdata[1] + contactdata[2];
			if(contactTotal > 0) {
				// The semicolon goes in only when the cloud section already wrote text, so the
				// phone section never starts with a separator.
				if(resultMsg.length() > 1) resultMsg.append(";");
			    if (contactTotal > 0) {
			    	resultMsg.append(context.getString(R.string.tip_contact_phone));
			    }
			    if (contactdata[0] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_insert_first_msg));
			    	resultMsg.append(contactdata[0]);
			    }
			    if (contactdata[2] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_update_first_msg));
			    	resultMsg.append(contactdata[2]);
			    }
			    if (contactdata[1] > 0) {
			    	resultMsg.append(context.getString(R.string.tip_delete_first_msg));
			    	resultMsg.append(contactdata[1]);
			    }
			}	
		}
		// The builder stays empty when both results are nonzero or all counts are zero, and then
		// the previous timestamp is kept.
		if (resultMsg.length() > 1) {
			SyncSwitcherManager.saveLong("LAST_CONTACT_AUTO_BACKUP_TIME",
					System.currentTimeMillis());
		}
	}
	
	public static void buildNormalTaskMessage (Context context,Bundle data) {
		
		// A "taskModIntKey" of 1 saves the SMS time and 2 saves the call-log time; any other type,
		// or a nonzero result, saves nothing.
		int type = data.getInt("taskModIntKey");
		int result = data.getInt("result");
		
		if(result == 0) {
		    if (type == 1) {
		    	SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME",
		    			System.currentTimeMillis());
		    }
		    else if(type == 2) {
		    	SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME",
		    			System.currentTimeMillis());
		    }
		}
	}
}
