/*
 * Shared SMS constants: choose modes, where the positive values are time spans in milliseconds,
 * plus a read-status value, list cache sizes and result keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

public final class SmsConstant {
    private SmsConstant() {}
    
    public static final long SMS_CHOOSE_MODE_KEYWORD = -1L;
    public static final long SMS_CHOOSE_MODE_ALL = 0L;
    /**
     * 7 × 24 × 3600 × 1000 = 604800000 is one week; the next two values are 14 and 28 days.
     */
    public static final long SMS_CHOOSE_MODE_ONE_WEEK = 604800000L;
    public static final long SMS_CHOOSE_MODE_TWO_WEEK = 1209600000L;
    public static final long SMS_CHOOSE_MODE_ONE_MONTH = 2419200000L;
    
    public static final int SMS_READED_STATUS = 1;
    // 缓存的短信列表限制大小
    public static final int SMS_LIST_CACHE_LIMIT = 2000;
    public final static int OFFSET_INCREASE = 200;
    
    public static final String RESULT = "result";
    public static final String DATA = "data";
    
}
