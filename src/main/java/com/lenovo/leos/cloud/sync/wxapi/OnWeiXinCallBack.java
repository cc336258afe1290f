/*
 * Callback that hands an integer sync result to whoever implements it.
 */
package com.lenovo.leos.cloud.sync.wxapi;

public interface OnWeiXinCallBack {
    public void onLeosCloudSyncResult(int result);

}
