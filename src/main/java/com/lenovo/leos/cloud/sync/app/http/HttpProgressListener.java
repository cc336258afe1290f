/*
 * Callback that reports request progress as total and downloaded amounts.
 */
package com.lenovo.leos.cloud.sync.app.http;

public interface HttpProgressListener {

	/**
	 * 请求进度回调。
	 */
	void onProgress(int total, int downloaded);
	
}
