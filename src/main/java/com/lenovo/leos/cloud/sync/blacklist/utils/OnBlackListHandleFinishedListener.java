/*
 * Callback that BlackListHandleUtil invokes on the UI thread with each operation's response.
 */
package com.lenovo.leos.cloud.sync.blacklist.utils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsBlackListResponse;

/**
 * BlackListHandleUtil 相关操作完成的接口方法
 */
public interface OnBlackListHandleFinishedListener {
	void onFinished(SmsBlackListResponse response);
}
