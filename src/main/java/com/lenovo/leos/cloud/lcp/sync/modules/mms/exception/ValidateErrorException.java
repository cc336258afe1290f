/*
 * An unchecked exception that carries an integer result code and a message text, so code can throw
 * it without declaring it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.exception;

public class ValidateErrorException extends RuntimeException {

    private static final long serialVersionUID = -1816073676349552292L;

    private int result;

    private String errorMsg;

    /**
     * The text is stored only in errorMsg and not passed to RuntimeException, so read it through
     * getErrorMsg.
     */
    public ValidateErrorException(int result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public int getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
