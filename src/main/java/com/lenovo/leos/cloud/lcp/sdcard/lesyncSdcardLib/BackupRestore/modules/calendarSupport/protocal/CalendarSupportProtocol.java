/*
 * Shared base for the calendar backup and restore messages: it holds the JSON key names they use
 * and sends the subclass's toString output as UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

public class CalendarSupportProtocol implements Protocol {
	
	protected static final String KEY_DATA = "data";
	
	protected static final String LOCAL_NUMBER = "local_number";
	protected static final String LOCAL_TIME = "local_time";
	protected static final String LOCAL_CATOGARY = "local_catogary";
	
	@Override
	public byte[] toBytes() {
		// Relies on each subclass overriding toString to return its JSON text.
		String body = toString();
		try {
			return body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
}
