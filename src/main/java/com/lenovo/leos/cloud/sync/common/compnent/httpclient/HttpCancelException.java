/*
 * IOException signalling a user-cancelled request; the no-argument constructor sets the message
 * "User cancel", and CODE offers a result code.
 */
package com.lenovo.leos.cloud.sync.common.compnent.httpclient;

import java.io.IOException;

public class HttpCancelException extends IOException{
	
	public static final int CODE = -200;

	private static final long serialVersionUID = -8655599437717429347L;
	
	public HttpCancelException(){
		super("User cancel");
	}
	
	public HttpCancelException(String message){
		super(message);
	}

}
