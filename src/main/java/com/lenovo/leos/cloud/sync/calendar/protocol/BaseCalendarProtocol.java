/*
 * Base for the calendar protocol messages: each subclass supplies a JSON root, and toString and
 * toBytes serialize it as text or UTF-8 bytes, giving an empty string when the root is null.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import java.io.UnsupportedEncodingException;

public abstract class BaseCalendarProtocol implements CalendarProtocol {

    @Override
    public String toString() {
        return getProtocolRoot()== null ? "":getProtocolRoot().toString();
    }
    
	public byte[] toBytes(){
		String val = toString();
		byte[] bytes;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}
		return bytes;
	}

	protected abstract Object getProtocolRoot();

	
}
