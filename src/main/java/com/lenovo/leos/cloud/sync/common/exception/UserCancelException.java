/*
 * Checked, so methods that throw it must declare it; it can carry a message, a cause, or neither.
 */
package com.lenovo.leos.cloud.sync.common.exception;

/**
 * 用户取消(如用户在进度条画面点击【取消】等等)異常类
 *
 */

public class UserCancelException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserCancelException() {
	}

	public UserCancelException(String message) {
		super(message);
	}

	public UserCancelException(Throwable cause) {
		super(cause);
	}

}
