/*
 * Holds the outcome of a server reply as a success flag and an error code string, and names the
 * error code strings that replies may carry. parse is the only place that fills both fields from
 * JSON text. Other code can also set them through the setters. Callers compare getErrCode()
 * against the constants below to pick a case.
 */
package com.syteza.filemanager.sync.inter;

import org.json.JSONException;
import org.json.JSONObject;

public class LcgFarBool {
    /**
     * JSON key holding the boolean outcome; parse reads it into success.
     */
    public final static String KEY = "result";

    public final static String SUCCESS = "SUCCESS";
    /**
     * JSON key whose string value parse stores as errCode.
     */
    public final static String KEY_ERROR_CODE = "errcode";
    public static final String URL_EXPIRED = "URL_EXPIRED";
    public static final String NAME_CONFLICT = "NAME_CONFLICT";
    public static final String CALLBACK_ERROR = "CALLBACK_ERROR";
    public static final String OSS_STORE_ERROR = "OSS_STORE_ERROR";
    public static final String FILE_CRC_NEED = "FILE_CRC_NEED";
    public static final String FILE_MD5_NEED = "FILE_MD5_NEED";
    public static final String USERSPACE_NOT_ENOUGH = "USERSPACE_NOT_ENOUGH";
    public static final String FILE_NOT_UPLOADING_URL = "FILE_NOT_UPLOADING_URL";
    public static final String FILE_DOWNLOAD_IO = "FILE_DOWNLOAD_IO";
    public static final String FILE_DOWNLOAD_FAILED = "FILE_DOWNLOAD_FAILED";
    public static final String FILE_CHECKSUM_ERROR = "FILE_CHECKSUM_ERROR";
    public static final String FILE_UPLOADING_IO = "FILE_UPLOADING_IO";
    public static final String FILE_SKIP = "FILE_SKIP";
    public static final String FILE_RESPONSE_JSON_EX = "FILE_RESPONSE_JSON_EX";
    public static final String FILE_NOT_EXIST = "FILE_NOT_EXIST";
    public static final String FILE_NOT_EXIST_OR_IS_DIRECTORY = "FILE_NOT_EXIST_OR_IS_DIRECTORY";
    public static final String REQUEST_PARAM_ERROR = "REQUEST_PARAM_ERROR";
    public static final String SERVER_INNER_ERROR = "SERVER_INNER_ERROR";
    public static final String SIGNATURE_INVALID = "SIGNATURE_INVALID";
    public static final String NAME_INVALID = "NAME_INVALID";
    public static final String FILE_HASH_NEED = "FILE_HASH_NEED";
    /**
     * Stays false unless parse finds a true value under KEY or setSuccess is called.
     */
    private boolean success;
    /**
     * Null on a fresh instance; after a successful parse it is never null, because optString gives
     * an empty string for a missing key.
     */
    private String errCode;

    public LcgFarBool() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public void setErrCode(final String errCode) {
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }

    /**
     * Never throws on bad JSON text: the JSONException is printed and a default instance is
     * returned, with success false and errCode null. For {"result":true}, success becomes true and
     * errCode becomes "", because the key is missing. For
     * {"result":false,"errcode":"NAME_CONFLICT"}, the caller gets success false and errCode
     * matching NAME_CONFLICT.
     */
    public static LcgFarBool parse(final String json) {
        LcgFarBool response = new LcgFarBool();
        try {
            JSONObject jo = new JSONObject(json);
            // optBoolean gives false when the key is missing, so a reply without "result" counts
            // as a failure.
            response.success = jo.optBoolean(KEY);
            response.errCode = jo.optString(KEY_ERROR_CODE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
