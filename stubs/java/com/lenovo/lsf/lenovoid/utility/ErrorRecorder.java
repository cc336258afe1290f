/* Stand-in for the account SDK's sign-in service (not served by any registry): remembers the last error of a sign-in or ST request. */
package com.lenovo.lsf.lenovoid.utility;

public class ErrorRecorder {
    private static final ErrorRecorder INSTANCE = new ErrorRecorder();
    private String lastErrorCode;
    private String lastErrorMessage;

    public static ErrorRecorder getInstance() {
        return INSTANCE;
    }

    public synchronized void record(String code, String message) {
        lastErrorCode = code;
        lastErrorMessage = message;
    }

    public synchronized String getLastErrorCode() {
        return lastErrorCode;
    }

    public synchronized String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
