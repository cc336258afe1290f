/*
 * Outcome of a Weibo call as built by HttpResultBuilder: status flag, error fields or raw JSON.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public class HttpResult{

	public static final int FAIL=0;
	
	public static final int SUCCESS=1;

	/**
	 * 0:失败
	 * 1:成功
	 */
	public int result;
	
	public int errorCode;
	
	public String errorMessage;
	
	public String jsonData;
}
