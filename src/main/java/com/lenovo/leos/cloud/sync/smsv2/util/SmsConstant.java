/*
 * Holds SMS paging sizes and choose-mode values: zero and minus one mark modes, while positive
 * values are time spans in milliseconds.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

/**
 * 短信常量
 */
public class SmsConstant {

    /**
     * 备份或者恢复，每次分页查询的最大数据量
     */
    public static final int OFFSET_INCREASE = 200;
    
    /**
     * 短信选择备份中，选择包含关键字短信备份
     */
    public static final long SMS_CHOOSE_MODE_KEYWORD = -1;
    
    /**
     * 短信选择备份中，选择全部短信备份
     */
    public static final long SMS_CHOOSE_MODE_ALL = 0;
    
    public static final long SMS_CHOOSE_MODE_ONE_WEEK = 1 * 7 * 24 * 3600 * 1000l; //一周
    
    public static final long SMS_CHOOSE_MODE_TWO_WEEK = 2 * 7 * 24 * 3600 * 1000l; //两周
    
    /**
     * Equals 2,419,200,000 ms, which is beyond int range, so the trailing long literal keeps the
     * product from overflowing.
     */
    public static final long SMS_CHOOSE_MODE_ONE_MONTH = 4 * 7 * 24 * 3600 * 1000l;  //四周
    
    /**
     * 短信查询，预加载缓存限制（条）
     */
    public static final int SMS_LIST_CACHE_LIMIT = OFFSET_INCREASE*10;
    
}
