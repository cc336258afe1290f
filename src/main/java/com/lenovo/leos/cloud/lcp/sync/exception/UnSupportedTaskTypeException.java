/*
 * Checked exception raised when a task ID has no matching task or count; the no-argument form
 * carries a fixed message.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class UnSupportedTaskTypeException extends Exception {

	private static final long serialVersionUID = 6851425072758502809L;

	public UnSupportedTaskTypeException() {
		super("unsupported task type");
	}

	public UnSupportedTaskTypeException(String detail) {
		super(detail);
	}
}
