/*
 * Declares how a checksum sync request is produced while progress is reported to a listener. The
 * two-argument form takes an existing request object to fill. Both forms may throw JSONException
 * while building the JSON.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;

import org.json.JSONException;

public interface ChecksumBuilder {

	/**
	 * 生成对应的Checksum同步请求JSON对象
	 * @param progressListener
	 *            进度监听
	 */
	EventChecksumRequest buildChecksumRequest(StepProgressListener progressListener) throws JSONException;

	/**
	 * 生成对应的Checksum同步请求JSON对象
	 * 
	 * @param progressListener
	 *            进度监听
	 * @param checksumRequest
	 *            请求对象
	 */
	EventChecksumRequest buildChecksumRequest(StepProgressListener progressListener,
			EventChecksumRequest checksumRequest) throws JSONException;


}
