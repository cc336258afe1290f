/*
 * Integer result codes for UI tracking; as interface fields they are implicitly final constants
 * even without the keyword.
 */
package com.lenovo.leos.cloud.sync.common.constants;

public interface UITrackCode {
	public static int RESULT_OK = 0;
	public static int RESULT_CANCEL = 1;
	public static int RESULT_CLICK_CLOSE = 2;
	public static int RESULT_GESTURE_CANCEL = 3;
	public static int RESULT_ERROR_AUTHORIZATION = 4;//账号验证失败
	public static int RESULT_ERROR_NETWORK = 5;//连接服务器失败（网络异常）
	public static int RESULT_ERROR_TASK_START_FAILED = 15;//	操作失败
	public static int RESULT_TASK_OK_NO_DATA = 110;//	正常（数据为空）
}
