/*
 * Shared string and int constants for result values, data-type identifiers and JSON field names,
 * plus helpers that turn a byte count into rounded kilobytes and build a traffic message.
 */
package com.lenovo.leos.cloud.sync.common.constants;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;

public class SyncConstants {
	
	public static final String DATA = "data";
	public static final String RESULT = "result";
    public static final String SUCCESS="SUCCESS";
    public static final String FAIL="FAIL";
    public static final String CANCEL="CANCEL";
    public static final String CLOSE = "CLOSE";
    
    public static final String CHANGE = "CHANGE";
    
    public static final String SMS_IDENTIFY = "SMS_IDENTIFY";
    public static final String DOC_SETTING_INTERNAL = "DOC_SETTING_INTERNAL";//文档设置是否开启
    public static final String DOC_SETTING_EXTERNAL = "DOC_SETTING_EXTERNAL";//文档是否备份扩展卡
    public static final String CALLLOG_IDENTIFY = "CALLLOG_IDENTIFY";
    public static final String CONTACT_IDENTIFY = "CONTACT_IDENTIFY";
    
	/**
	 * Divides by 1024.0 so rounding is half-up on the exact ratio: 1536 bytes gives 1.5, which
	 * rounds to 2, while 511 gives 0.
	 */
	public static long calculateFlow(long len) {
        return Math.round(len / 1024.0);
    }
    
    /**
     * Same rounding with a KB suffix, so 2048 becomes "2KB".
     */
    public static String calculateFlowStr(long len) {
        return Math.round(len / 1024.0) + "KB";
    }

    /**
     * The traffic note of a finished backup ("BACKUP_OPERATION") or restore: the bytes really
     * sent (realFlux) of the flux the data stands for; empty below 1 KB.
     */
    public static String appendRealFluxMessage(Context context, String operation, long flux, long realFlux) {
        // Any other value, null included, selects type 2; calling equals on the literal keeps a
        // null operation from throwing.
        int operationType = "BACKUP_OPERATION".equals(operation) ? 1 : 2;
        return new TaskMessageBuilder(context, operationType).buildFlowMessage(flux, realFlux);
    }
    
    /**
     * The strings, not the constant names, are the keys, so editing the text changes which field
     * is addressed.
     */
    public static final String JSON_KEY_PAGE_NAME = "pageName";
	public static final String JSON_KEY_EVENT_TYPE = "eventType";
    public static final String JSON_KEY_RESULT_CODE = "resultCode";
    public static final String JSON_KEY_RESULT_INFO = "resultInfo";
    public static final String JSON_KEY_AVAILABLE_CLOUD_SPACE = "availableCloudSpace";
    public static final String JSON_KEY_NEED_SPACE = "needSpace";
    
    /**
     * Event type codes 1 to 4; each must stay distinct for a comparison against them to pick one
     * type.
     */
    public static final int JSON_VALUE_TYPE_BACKUP = 1;
    public static final int JSON_VALUE_TYPE_RESET = 2;
    public static final int JSON_VALUE_TYPE_RESTORE = 3;
    public static final int JSON_VALUE_TYPE_PLAY_VIDEO_TIME_OUT = 4;
    
    
 }
