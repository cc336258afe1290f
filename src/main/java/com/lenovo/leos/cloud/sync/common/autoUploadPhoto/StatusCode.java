/*
 * Integer result codes and matching text for the upload code: 0 means success, -1 a general
 * failure, and 100 to 110 name specific causes. UploadApi.doUpload returns INVALID_PARAM,
 * NoNetWork or whatever HttpHelper.postImage yields.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

public class StatusCode {

    public static final String CHARACTER_ENCODING = "utf-8";

    public static final int SUCCESS = 0;
    public static final int FAILED = -1;

    public static final int INVALID_PARAM = 100;
    public static final int OPERATION_CANCELLED = 101;
    public static final int TARGET_CHANGED = 102;
    public static final int NO_ENOUGH_SPACE = 103;
    public static final int TARGET_NOT_FOUND = 104;
    public static final int TARGET_EXISTED = 105;
    public static final int NOT_SUPPORTED = 106;
    public static final int ACCESS_VIOLATION = 107;
    public static final int UNAUTHORIZED = 108;
    public static final int FORBIDDEN = 109;
    /**
     * Returned by doUpload when HttpHelper reports the network state NOTHING, before any URL or
     * ticket is fetched.
     */
    public static final int NoNetWork = 110;

    public static final String INVALID_PARAM_DESC = "Invalid Argument";
    public static final String UNAUTHORIZED_DESC = "Unauthorized";
    public static final String FORBIDDEN_DESC = "Forbidden";
    public static final String NoNetWork_DESC="NoNetWork";
    public static final String JSON_CONTENT_TYPE = "text/html; charset=utf-8";
}
