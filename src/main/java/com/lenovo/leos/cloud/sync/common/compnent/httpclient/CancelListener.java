/*
 * Callback interface whose single boolean query reports whether cancellation has been requested.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

public interface CancelListener {
    public boolean isCanneled();
}
