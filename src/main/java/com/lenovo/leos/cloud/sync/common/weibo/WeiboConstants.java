/*
 * Weibo API error codes matched against HttpResult.errorCode, and the task id sent when reporting
 * the follow task complete.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public class WeiboConstants {
	public class ErrorCode{
		public static final int ALREADY_FOLLOWED=20506;
		public static final int ACCORDING_ERROR=20508;
		public static final int AUTH_FAILD=21301;
		/*
		 * 过期的
		 */
		public static final int EXPIRED_TOKEN=21327;
		/*
		 * 请求重复
		 */
		public static final int REPEAT_CONTENT=20019;
		/*
		 * 微博内容重复
		 */
		public static final int SAME_CONTENT=20017;
	}
	/**
	 * Task ids posted as task_id by HttpRequest.requestFinishedTask.
	 */
	public class TaskCode {
		public static final int ATTENTION_WEIBO_SINA=5;
	}
}
