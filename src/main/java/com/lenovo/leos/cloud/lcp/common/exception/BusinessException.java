package com.lenovo.leos.cloud.lcp.common.exception;

import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCode;

/**
 * A failure of the business protocol (the server answered, but not as asked). It carries the
 * result code reported to the task's listener; without one it is RESULT_ERROR_BIZ.
 */
public class BusinessException extends Exception {
    private static final long serialVersionUID = 1L;

    private int resultCode = ResultCode.RESULT_ERROR_BIZ;

    public BusinessException() {
        super();
    }

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessException(String message, int resultCode) {
        super(message);
        this.resultCode = resultCode;
    }

    public BusinessException(int resultCode) {
        super("result code " + resultCode);
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
