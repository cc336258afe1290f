/*
 * Business exception for Wi-Fi configuration failures that carries a numeric result code with its
 * message or cause, set through setResultCode after the superclass constructor runs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

public class WifiConfEx extends BusinessException {

    public WifiConfEx(int resultCode, String detailMessage) {
        super(detailMessage);
        setResultCode(resultCode);
    }

    public WifiConfEx(int resultCode, Exception superE) {
        super(superE);
        setResultCode(resultCode);
    }

    public WifiConfEx(int resultCode, String detailMessage, Exception cause) {
        super(detailMessage, cause);
        setResultCode(resultCode);
    }

}
