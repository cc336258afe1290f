/*
 * Base for exceptions that carry an HTTP status code next to an optional message. Subclasses pass
 * their code up, and the ranged ones validate it after this constructor returns. The protected
 * constants give the subclasses named codes. The code stays mutable through setStatusCode.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatusXXXException extends HttpException {

	private static final long serialVersionUID = 1L;
	
	protected static final int HTTP_STATUS_400 = 400;
	protected static final int HTTP_STATUS_401 = 401;
	protected static final int HTTP_STATUS_403 = 403;
	protected static final int HTTP_STATUS_404 = 404;
	protected static final int HTTP_STATUS_405 = 405;
	protected static final int HTTP_STATUS_500 = 500;
	protected static final int HTTP_STATUS_600 = 600;

	/**
	 * The code is never checked here; only the 40X and 50X subclasses enforce ranges, and
	 * setStatusCode can later bypass them.
	 */
	private int statusCode;
	
	/**
	 * Leaves the message null, because the implicit super() reaches the no-argument IOException
	 * constructor.
	 */
	public HttpStatusXXXException(int code) {
		this.statusCode = code;
	}
	
	public HttpStatusXXXException(String detailMessage, int code) {
        super(detailMessage);
        this.statusCode = code;
    }

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
