/*
 * Shared constants for the replacement request and response. The four task-mode ints are stored in
 * Replacement.taskMode, and the string keys name fields in the JSON body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.replacement.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

/**
 * 类ReplacementProtocol.java的实现描述：replacement协议
 */
public interface ReplacementProtocol extends Protocol {
    /**
     * Each mode pairs with one category key: CONTACT↔KEY_CONTACT, SMS↔KEY_SMS,
     * CALLLOG↔KEY_CALLLOG, APP↔KEY_APP. The request's optKey and the response's getTaskMod
     * translate between them, so a new mode needs an entry in both.
     */
    public final static int TASK_MOD_INT_CONTACT = 0x0;

    public final static int TASK_MOD_INT_SMS = 0x1;

    public final static int TASK_MOD_INT_CALLLOG = 0x2;

    public final static int TASK_MOD_INT_APP = 0x3;

    public static final String KEY_DATA = "data";

    public static final String KEY_MD5 = "md5";

    /**
     * Key of the field that carries the base64 content next to KEY_MD5.
     */
    public static final String KEY_VALYE = "value";

    public static final String KEY_TRANSFERID = "transferid";

    public static final String KEY_DEVICEID = "deviceid";

    public static final String KEY_CVER = "cver";

    public static final String KEY_CONTACT = "contacts";

    public static final String KEY_SMS = "sms";

    public static final String KEY_CALLLOG = "callrecords";

    public static final String KEY_APP = "applist";

    public static final String KEY_ERROR = "error";

    public static final String KEY_RESULT = "result";
}
