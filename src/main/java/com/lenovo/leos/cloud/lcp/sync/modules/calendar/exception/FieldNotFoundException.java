package com.lenovo.leos.cloud.lcp.sync.modules.calendar.exception;

/**
 * 写入日历提供者前，记录缺少提供者必需的字段。
 */
public class FieldNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public FieldNotFoundException(String message) {
        super(message);
    }
}
