/*
 * Adds nested group and photo results and cloud and local merge counts to the generic task result,
 * and is Serializable as a whole.
 */
package com.lenovo.leos.cloud.sync.contact.task.vo;

import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;

import java.io.Serializable;

/**
 * 联系人任务结果对象
 *
 */
public class ContactTaskResult extends TaskResult implements Serializable {
	private static final long serialVersionUID = 5378992171168388441L;
	

	/**
	 * 分组任务结果
	 */
	public TaskResult groupReuslt;
	
	/**
	 * 云端合并数据个数
	 */
	public int cloudMergeCount;
	
	/**
	 * 照片的任务结果
	 */
	public TaskResult photoReuslt;
	
	
	/**
	 * 本地合并数据个数
	 */
	public int localMergeCount;
	
}
