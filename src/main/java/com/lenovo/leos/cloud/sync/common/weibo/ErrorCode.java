/*
 * Plain holder for an error's numeric code, message and description.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

public class ErrorCode {
	public int code;
	public String message;
	public String description;
}
