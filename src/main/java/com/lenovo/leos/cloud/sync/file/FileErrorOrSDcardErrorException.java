/*
 * Unchecked exception that keeps a numeric result code and an error message in its own fields;
 * super() gets no message, so getMessage() returns null.
 */
package com.lenovo.leos.cloud.sync.file;

public class FileErrorOrSDcardErrorException extends RuntimeException {

	private static final long serialVersionUID = 6397715407957598584L;
	private int result ;
	private String errorMsg ;
	
	
	public FileErrorOrSDcardErrorException(int result , String errorMsg) {
		super();
		this.result = result;
		this.errorMsg = errorMsg;
	}
	
	public int getResult() {
		return result;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
}
