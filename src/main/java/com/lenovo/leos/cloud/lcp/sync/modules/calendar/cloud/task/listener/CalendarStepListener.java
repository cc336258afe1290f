package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;

/**
 * 日程备份和还原进度监听
 * 
 * 
 */
public interface CalendarStepListener extends StepProgressListener {
	/**
	 * 开始任务
	 */
	int STATUS_START = 1;
	
	/**
	 * 执行中的subtask
	 */
	int STATUS_SUBTASK_ONGOING = 1000;
	
	/**
	 * 日程support进度
	 */
	int ONGOING_SUBTASK_CALENDAR_SUPPORT = STATUS_SUBTASK_ONGOING+1;
	
	/**
	 * 日程Calendar进度
	 */
	int ONGOING_SUBTASK_CALENDAR = STATUS_SUBTASK_ONGOING+2;
	
	/**
	 * 日程事件MainEvent备份进度
	 */
	int ONGOING_SUBTASK_EVENT = STATUS_SUBTASK_ONGOING+3;
	
	/**
	 * 日程事件SubEvent备份进度
	 */
	int ONGOING_SUBTASK_SUBEVENT = STATUS_SUBTASK_ONGOING+4;
	
	/**
	 * 任务执行中
	 */
	int STATUS_ONGOING = 2000;

	/**
	 * 备份前校验本地数据
	 */
	int ONGOING_CHECKSUM_PRE = ONGOING_SUBTASK_CALENDAR_SUPPORT + 1000;

	/**
	 * 备份获取云端校验数据并比较
	 */
	int ONGOING_CHECKSUM_NET = ONGOING_CHECKSUM_PRE + 1;

	/**
	 * 备份前读取本地数据
	 */
	int ONGOING_BACKUP_PRE = ONGOING_CHECKSUM_NET + 1;

	/**
	 * 备份请求云端 
	 */
	int ONGOING_BACKUP_NET = ONGOING_BACKUP_PRE + 1;

	/**
	 * 备份后处理
	 */
	int ONGOING_BACKUP_AFT = ONGOING_BACKUP_NET + 1;

	/**
	 * 还原前校验
	 */
	int ONGOING_RESTORE_PRE = ONGOING_BACKUP_AFT + 1;

	/**
	 * 还原请求云端
	 */
	int ONGOING_RESTORE_NET = ONGOING_RESTORE_PRE + 1;

	/**
	 * 还原后处理
	 */
	int ONGOING_RESTORE_AFT = ONGOING_RESTORE_NET + 1;
	
	/**
	 * 任务结束
	 */
	int STATUS_END = 10000;
}
