/*
 * Unchecked wrapper around a cause, so callers need not declare or catch it.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class BadEncodingException extends RuntimeException {
	private static final long serialVersionUID = 1376674666574466441L;

	public BadEncodingException(Throwable cause) {
		super(cause);
	}
}
