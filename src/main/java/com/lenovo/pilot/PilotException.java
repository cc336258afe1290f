package com.lenovo.pilot;

/**
 * A failed object-storage call. The storage client reports HTTP failures as an IOException whose
 * message is the status code ("-1" when no response came); that number is the error code here,
 * 0 when the message is no number.
 */
public class PilotException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errCode;

    public PilotException(String message) {
        super(message);
        this.errCode = parseCode(message);
    }

    public PilotException(String message, Throwable cause) {
        super(message, cause);
        this.errCode = parseCode(message);
    }

    public int getErrCode() {
        return errCode;
    }

    static int parseCode(String message) {
        if (message == null) {
            return 0;
        }
        try {
            return Integer.parseInt(message.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
