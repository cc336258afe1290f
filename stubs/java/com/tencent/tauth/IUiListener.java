/* Stand-in for the QQ open SDK (com.tencent.tauth), which no registry serves. */
package com.tencent.tauth;

/** Told how a request handed to QQ ended. */
public interface IUiListener {
    void onComplete(Object result);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
