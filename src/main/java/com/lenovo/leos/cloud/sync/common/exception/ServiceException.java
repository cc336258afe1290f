/*
 * Extends Exception directly rather than IOException, so IOException handlers do not catch it; it
 * takes a message or a cause.
 */
package com.lenovo.leos.cloud.sync.common.exception;

public class ServiceException extends Exception{
	private static final long serialVersionUID = 6711140409718099400L;

	public ServiceException(){
		super();
	}
	
	public ServiceException(String detailMessage){
		super(detailMessage);
	}
	
	public ServiceException(Throwable throwable){
		super(throwable);
	}
}
