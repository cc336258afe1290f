package com.lenovo.leos.cloud.sync.common.task;

/**
 * 任务接口
 */
public interface Task {

	/**
	 * 返回值：没有选中任何需要执行的项目
	 */
	public static final int RESULT_OK_NO_OPERATE = 100;
	/**
	 * 返回值：成功执行但是没有取到服务器数据项目
	 */
	public static final int RESULT_OK_NO_DATA = 110;
	
	/**
	 * Negative codes are a separate group from the positive ones. -3 is not the same code as
	 * RESULT_EXCEPTION_NETWORK (3).
	 */
	public static final int RESULT_BIZ_ERROR = -2;
	
	public static final int RESULT_NETWORK_ERROR = -3;
	/**
	 * 返回值：成功
	 */
	public static final int RESULT_OK = 0;
	/**
	 * 返回值：用户中途取消
	 */
	public static final int RESULT_CANCEL = 1;
	/**
	 * 返回值：程序异常
	 */
	public static final int RESULT_EXCEPTION = 2;
	/**
	 * 返回值：网络异常
	 */
	public static final int RESULT_EXCEPTION_NETWORK = 3;
	/**
	 * 返回值：授权失败异常
	 */
	public static final int RESULT_EXCEPTION_AUTHORIZATION = 4;
	/**
	 * 返回值：返回码异常
	 */
	public static final int RESULT_RESPONSECODE_ERROR = 5;
	/**
	 * 返回值：解析请求的IP失败异常
	 */
	public static final int RESULT_EXCEPTION_UNKNOWN_HOST = 6;
	/**
	 * 返回值：解析文件异常
	 */
	public static final int RESULT_EXCEPTION_FILE_IMPORT = 7;
	/**
	 * 返回值：写入文件异常
	 */
	public static final int RESULT_EXCEPTION_FILE_EXPORT = 8;
	/**
	 * 9 continues the 1..8 exception run. The 500..505 group below is for space, service, limit
	 * and file-state errors.
	 */
	public static final int RESULT_DOC_FILE_NOT_FOUND = 9;
	
	/**
	 * 返回值：avalible space is not enough
	 */
	public static final int RESULT_ERROR_NO_SPACE = 501;
	/**
	 * 返回值：服务端错误
	 */
	public static final int RESULT_ERROR_SERVICE = 500;
	/**
	 * 返回值：备份文件超限
	 */
	public static final int RESULT_ERROR_EXCEED = 502;
	/**
	 * 返回值：无sd卡
	 */
	public static final int RESULT_ERROR_NO_SDCARD = 503;
	/**
	 * 返回值：备份格式不对
	 */
	public static final int RESULT_ERROR_FORMAT =504;
	/**
	 * 返回值：备份文件不存在
	 */
	public static final int RESULT_ERROR_NOT_FOUND =505;
	
	/**
	 * -1 lies outside both the success values (0, 100, 110) and the error groups. Keep any new
	 * code distinct, since results are compared by value.
	 */
	public static final int RESULT_NA = -1;
	
	/**
	 * Key names are fixed strings shared by whoever builds and reads the result map, so renaming
	 * one breaks the readers.
	 */
	public static final String KEY_RESULT_RESTORED_TIME = "restoredTime";
	/**
	 * 客户端结果Map Key: result, int, @Task
	 */
	public static final String KEY_RESULT = "result";
	/**
	 * 客户端结果Map Key: errorMsg, String, 错误信息
	 */
	public static final String KEY_RESULT_ERROR_MESSAGE = "errorMsg";
	/**
	 * 客户端结果Map Key: message, String, 提示信息
	 */
	public static final String KEY_RESULT_MESSAGE = "message";
	/**
	 * 客户端结果Map Key: flow, int(Byte), 消耗流量
	 */
	public static final String KEY_RESULT_FLOW="flow";
	/**
	 * 客户端结果Map Key: realFlow, int(Byte), 消耗流量
	 */
	public static final String KEY_RESULT_REAL_FLOW = "realFlow";
	/**
	 * 客户端结果Map Key: timeCost, Long(ms), 消耗时间
	 */
	public static final String KEY_RESULT_TIME_COST="timeCost";
	/**
	 * 客户端结果Map Key: countOfTotal, int, 全部项目数
	 */
	public static final String KEY_RESULT_TOTAL_COUNT = "countOfTotal";
	/**
	 * 客户端结果Map Key: countOfDel, int, 删除的项目数
	 */
	public static final String KEY_RESULT_DELETE_COUNT = "countOfDel";
	/**
	 * 客户端结果Map Key: countOfAdd, int, 新增的项目数
	 */
	public static final String KEY_RESULT_ADD_COUNT = "countOfAdd";
	/**
	 * 客户端结果Map Key: countOfUpdate, int, 更新的项目数
	 */
	public static final String KEY_RESULT_UPDATE_COUNT = "countOfUpdate";
	/**
	 * 客户端结果Map Key: countOfCloudMerge, int, 两边同时修改从云端合并的项目数
	 */
	public static final String KEY_RESULT_CLOUD_MERGE_COUNT = "countOfCloudMerge";
	/**
	 * 客户端结果Map Key: countOfLocalMerge, int, 两边同时修改从本地合并的项目数
	 */
	public static final String KEY_RESULT_LOCAL_MERGE_COUNT = "countOfLocalMerge";
	/**
	 * 客户端结果Map Key: failedCount, int, 失败的项目数
	 */
	public static final String KEY_RESULT_FAILED_COUNT = "failedCount";
	
	public void cancel();
	
	public boolean isCancelled();
	
	/**
	 * Returns an int result code, like getResult().
	 */
	public int start();
	
	public int getResult();
}
