/*
 * Turns a contact sync result code into user-facing text. A code of 0 gives the contact sync
 * message, and any other code is mapped to an error tip by getErrorTipMessage.
 */
package com.lenovo.leos.cloud.sync.contact.task.builder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class ContactSyncMessageBuilder {

	private Context mContext;
	
	public ContactSyncMessageBuilder(Context context) {
		mContext = context;
	}
	
	public String getResultMessage(int result) {
		if(result == 0) {
			return mContext.getString(R.string.sync_contact_msg);
		} else {
			return getErrorTipMessage(result);
		}
	}
	
	protected String getErrorTipMessage(int result) {
		String msg = "";
		int resId = R.string.net_not_connect;
		Context context = mContext;
		try {
			// Codes 1, 100 and 110 give the cancel text. Codes -2 and 2 give slow network, 699
			// gives no connection, 4 gives an authorization error and 6 gives a system error. Any
			// other code yields an empty string.
			switch (result) {
			case 1:
			case 100:
			case 110:
				msg = context.getString(R.string.cancel);
				return msg;
			case -2:
			case 2:
				resId = R.string.network_slow_message;
				break;
			case 699:
				resId = R.string.net_not_connect;
				break;
			case 4:
				resId = R.string.dialog_authorization_error_message;
				break;
			case 6:
				resId = R.string.tip_common_system_error;
				break; 
			default :
				msg = "";
				return msg;
			}
			msg = context.getString(resId);
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only if a resource lookup throws; in that case the no-connection text is
		// returned.
		return context.getString(R.string.net_not_connect);
	}
	
}
