/*
 * Unchecked exception carrying a numeric result code and a message, both fixed at construction;
 * MMSBackup throws it with code 9 when an entity fails validation.
 */
package com.lenovo.leos.cloud.sync.mms.exception;

public class ValidateErrorException extends RuntimeException {

    private static final long serialVersionUID = -1816073676349552292L;

    private int result;
    
    private String errorMsg;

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
