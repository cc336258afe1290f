/*
 * Declares a single untyped, variable-argument callback with no return value.
 */
package com.lenovo.leos.cloud.sync.common.webview;

public interface ICallback {
    public void run(Object...args);
}
