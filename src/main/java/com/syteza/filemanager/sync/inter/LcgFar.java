/*
 * Extends the success flag and error code from LcgFarBool with an HTTP status code, a message and
 * an extra JSON string. The message and JSON setters are protected, so only subclasses or code in
 * this package can fill them.
 */
package com.syteza.filemanager.sync.inter;

public abstract class LcgFar extends LcgFarBool {
    /**
     * Repeats the parent's KEY_ERROR_CODE value, so both names read the same JSON key.
     */
    public static final String KEY_ERROR_CODE = "errcode";
    public static final String KEY_ERROR_MSG = "errmsg";
    private int httpCode;
    private String msg;
    private String exJson;

    public LcgFar() {
        super();
    }

    public void setHttpCode(final int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    protected void setMsg(final String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    protected void setExJson(final String exJson) {
        this.exJson = exJson;
    }

    public String getExJson() {
        return exJson;
    }
}
