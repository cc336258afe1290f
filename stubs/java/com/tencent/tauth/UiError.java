/* Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. */
package com.tencent.tauth;

/** Why a request handed to QQ failed. */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "UiError " + errorCode + ": " + errorMessage;
    }
}
