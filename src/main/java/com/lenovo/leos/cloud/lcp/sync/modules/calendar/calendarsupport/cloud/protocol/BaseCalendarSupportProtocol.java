/*
 * Builds a calendar-support protocol's text from the root object a subclass supplies, or empty
 * text when that root is null, and encodes that text as UTF-8 bytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import java.io.UnsupportedEncodingException;

public abstract class BaseCalendarSupportProtocol implements CalendarSupportProtocol {

    protected abstract Object getProtocolRoot();

    @Override
    public String toString() {
        return getProtocolRoot() == null ? "" : getProtocolRoot().toString();
    }

    @Override
    public byte[] toBytes() {

        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Reached only if UTF-8 is reported unsupported; falls back to the platform default
            // charset.
            bytes = val.getBytes();
        }

        return bytes;
    }
}
