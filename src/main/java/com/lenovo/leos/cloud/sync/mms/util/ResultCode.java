/*
 * Integer outcome codes for MMS tasks: 0 is success, positive values name cancellation or failure
 * kinds, and negative values mark business, not-started and network errors.
 */
package com.lenovo.leos.cloud.sync.mms.util;

public interface ResultCode {

	int RESULT_OK = 0;

	int RESULT_CANCEL = 1;

	int RESULT_EXCEPTION = 2;

	int RESULT_EXCEPTION_NETWORK = 3;

	int RESULT_EXCEPTION_AUTHORIZATION = 4;
	int RESULT_RESPONSECODE_ERROR = 5;
	int RESULT_EXCEPTION_UNKNOWN_HOST = 6;
	int RESULT_EXCEPTION_FILE_IMPORT = 7;
	int RESULT_EXCEPTION_FILE_EXPORT = 8;
	int RESULT_EMPTY_PARAMETER = 9;

	// 业务错误码
	int RESULT_BIZ_ERROR = -2;
	// 未开始执行tasks
	int RESULT_NA = -1;

	int RESULT_NETWORK_ERROR = -3;

}
