package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * The server refused the device (its number range is not allowed).
 */
public class PowerLevelException extends BusinessException {
    private static final long serialVersionUID = 1L;

    public PowerLevelException() {
        super("power level refused");
    }
}
