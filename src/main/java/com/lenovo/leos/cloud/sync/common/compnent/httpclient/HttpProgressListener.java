/*
 * Callback interface receiving transfer progress as two int values, length and count.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

public interface HttpProgressListener {
    public void onTransferProgress(int length, int count);
}
