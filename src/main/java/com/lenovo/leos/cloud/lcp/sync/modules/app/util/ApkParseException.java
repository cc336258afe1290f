/*
 * Business error for APK parsing failures; the constructor copies only the wrapped exception's
 * stack trace onto this one.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.util;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;

public class ApkParseException extends BusinessException{
	
	private static final long serialVersionUID = 7760474449287113421L;

	public ApkParseException(Exception e) {
		super();
		super.setStackTrace(e.getStackTrace());
	}
}
