/*
 * Declares how a calendar server reply to a backup or a restore request is turned into a
 * TaskResult while progress is reported. Implementations may throw any exception, so callers must
 * catch broadly.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.BaseCalendarProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

public interface SyncResponseHandler {
	/**
	 * 处理备份响应
	 * 
	 * @param response
	 *            备份响应
	 * @param progressListener
	 *            进度监听
	 */
	TaskResult handleBackupResponse(BaseCalendarProtocol response, StepProgressListener progressListener)
			throws Exception;

	/**
	 * 处理还原响应
	 * 
	 * @param response
	 *            还原响应
	 * @param progressListener
	 *            进度监听
	 */
	TaskResult handleRestoreResponse(BaseCalendarProtocol response, StepProgressListener progressListener)
			throws Exception;
}
