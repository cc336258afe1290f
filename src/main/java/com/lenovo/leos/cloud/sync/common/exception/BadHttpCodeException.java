/*
 * Checked exception with an optional message; the no-argument form leaves the message null.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class BadHttpCodeException extends Exception{
    public BadHttpCodeException() {
        
    }
	private static final long serialVersionUID = 1L;
	public BadHttpCodeException(String string) {
		super(string);
	}
}
