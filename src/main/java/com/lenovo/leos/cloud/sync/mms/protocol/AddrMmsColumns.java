/*
 * Column-name constants for MMS address rows, used as query and content-value keys; ID repeats the
 * "_id" value that BaseColumns already supplies.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import android.provider.BaseColumns;

/***
 * android.provider.Telephony.AddrMmsColumns
 * 
 *
 */
public interface AddrMmsColumns extends BaseColumns {
	public static final String ID = "_id";
	public static final String MESSAGE_ID = "msg_id";

	public static final String CONTACT_ID = "contact_id";
	public static final String ADDRESS = "address";
	public static final String TYPE = "type";

	public static final String CHARSET = "charset";
}
