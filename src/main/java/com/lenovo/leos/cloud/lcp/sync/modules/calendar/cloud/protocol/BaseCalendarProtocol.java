package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import java.io.UnsupportedEncodingException;

/**
 * 日历协议报文的基类：报文内容是 getProtocolRoot() 给出的 JSON，按 UTF-8 发送。
 */
public abstract class BaseCalendarProtocol implements CalendarProtocol {

    protected abstract Object getProtocolRoot();

    @Override
    public String toString() {
        Object root = getProtocolRoot();
        return root == null ? "" : root.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        try {
            return val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return val.getBytes();
        }
    }
}
