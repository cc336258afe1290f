/*
 * Runs one authenticated HTTP call to the contact server and hands a successful response to a
 * subclass. The subclass supplies the business URL, the actual request in executeHttpMaker, and
 * optionally processResponse. The constructor registers the instance as the request intercepter,
 * so beforeRequest records each outgoing request and cancel can abort it. Photo bytes taken from
 * responses go through visitPhoto to the PhotoVisitor set with setVisitor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public abstract class PhotoStreamExecutor implements HttpRequestMachine.RequestIntercepter {
	private static final String TAG = "PhotoStreamExecutor";

	protected static final int NET_BUFFER_SIZE = 4 * 1024;
	//失败后重试次数
	protected static final int RETRY_TIMES = 3;

	protected Context context;
	protected HttpRequestMachine httpMachine;
	protected boolean isCanceled;
	private HttpRequestBase request;
	private PhotoVisitor visitor = null;

	public PhotoStreamExecutor(Context context) {
		this.context = context;
		this.httpMachine = new HttpRequestMachine();
		this.httpMachine.setRequestIntercepter(this);
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	/**
	 * Status 200 goes to processResponse and 401 becomes HttpStatus401Exception. Any other status
	 * logs the body and throws a plain BusinessException, and I/O errors are wrapped in
	 * BusinessException.
	 */
	public void execute() throws BusinessException {
		BizURIRoller photoServer = new BizURIRoller(LDSUtil
				.getContactServer(context), this.getBizUrl(), LSFUtil
				.getServiceTicket(context, "contact.cloud.service.example"));
		HttpResponse response = null;
		// Stays 0 when executeHttpMaker throws or returns null, so the finally block then passes
		// the response, possibly null, to recycleHttpResponse.
		int respCode = 0;
		try {
			
			response = executeHttpMaker(photoServer);
			if (response != null) {
				StatusLine status = response.getStatusLine();
				respCode = status.getStatusCode();
				if (respCode != HttpStatus.SC_OK) {
					if (respCode == HttpStatus.SC_UNAUTHORIZED) {
						throw new HttpStatus401Exception();
					} else {
						String html = EntityUtils.toString(response.getEntity());
						Log.d("NetTaskExecutor", html + "");
						throw new BusinessException();
					}
				} else {
					processResponse(response);
	
				}
			}
		} catch (IOException e) {
			throw new BusinessException(e);
		} finally {
			// the response is only released here when it was not handed to processResponse
			if (respCode != HttpStatus.SC_OK) {
				try {
					HttpRequestMachine.recycleHttpResponse(response);
				} catch (IOException e) {
					Log.e("NetTaskExecutor", "Unexcepted IOException when recyle httpResponse", e);
				}
			}
		}

	}

	protected abstract HttpResponse executeHttpMaker(BizURIRoller uriRoller) throws IOException;
	
	protected void processResponse(HttpResponse response) throws IOException, BusinessException {}
	
	protected abstract String getBizUrl();
	
	/**
	 * Sets the flag first, then aborts only the request last seen by beforeRequest; any exception
	 * from abort is logged rather than thrown.
	 */
	public void cancel() {
		try {
			isCanceled = true;
			if(request!=null) request.abort();
		} catch (Exception e) {
			Log.e(TAG, "cancel Exception", e);
		}
	}

	@Override
	public boolean beforeRequest(HttpRequestBase request,
			Exception retryReasonException) {
		// keep the running request so that cancel() can abort it
		this.request = request;
		return false;
	}

	@Override
	public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
		
	}
	
	public void setVisitor(PhotoVisitor visitor) {
		this.visitor = visitor;
	}
	
	/**
	 * setVisitor must have been called first, since visitor starts as null. The three overloads
	 * differ only in how the bytes are obtained: by reading a given length, by reading the whole
	 * stream, or as passed in.
	 */
	public void visitPhoto(String name, InputStream input, int contentLength) throws IOException {
		visitor.onVisit(name, IOUtil.readBytes(input, contentLength));
	}

	public void visitPhoto(String name, InputStream input) throws IOException {
		visitor.onVisit(name, IOUtil.readBytes(input));
	}
	
	public void visitPhoto(String name, byte[] bytesArray) throws IOException {
		visitor.onVisit(name, bytesArray);
	}
	
	public interface PhotoVisitor {
		public void onVisit(String name, byte[] bytesArray);
	}
	
	
}
