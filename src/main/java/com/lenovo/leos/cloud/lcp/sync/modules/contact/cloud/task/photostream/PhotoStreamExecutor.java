/*
 * Base for photo transfer tasks that run one HTTP exchange against the contact server. execute
 * builds a URI from the server address, the subclass's business path and the configured LenovoId,
 * lets the subclass send the request, and passes a 200 response to processResponse. A 401 becomes
 * HttpStatus401Exception, and any other status becomes BusinessException after the body is logged.
 * Registering as the request interceptor keeps the live request so cancel can abort it, and
 * subclasses report photos through the visitPhoto overloads, which forward bytes to the
 * PhotoVisitor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

public abstract class PhotoStreamExecutor implements HttpRequestMachine.RequestIntercepter {
	private static final String TAG = "PhotoStreamExecutor";
	protected static final int RETRY_TIMES = 3;
	protected static final int NET_BUFFER_SIZE = 4096;

	protected HttpRequestMachine httpMachine;

	// 是否已经结束
	protected volatile boolean isFinish = true;

	// 是否已经取消
	protected boolean isCanceled = false;

	// 当前的httpclient请求
	private HttpRequestBase request;

	protected long flux;
	private PhotoVisitor visitor = null;

	/**
	 * Captured at construction; the V2 downloader uses it to commit contact operations.
	 */
	protected Context context = ContextUtil.getContext();

	public PhotoStreamExecutor() {
		httpMachine = new HttpRequestMachine();
		// Lets beforeRequest record each outgoing request so cancel can abort it.
		httpMachine.setRequestIntercepter(this);
	}

	public void prepare() {
		// Must run before execute is started on another thread; otherwise isFinish keeps its
		// initial true and pollers stop waiting at once.
		isFinish = false;
	}

	public boolean isFinish() {
		return isFinish;
	}
	
	public boolean isCanceled(){
		return isCanceled;
	}

	public void execute() throws BusinessException {
		long t0 = System.currentTimeMillis();
		HttpResponse response = null;
		int statusCode = 0;

		try {
			LcpConfigHub config = LcpConfigHub.init();
			LenovoId product = config.getLenovoId();
			BizURIRoller bizURI = new BizURIRoller(LDSUtil.getContactServer(), getBizUrl(), product,
					"contact.cloud.lps.lenovo.com");

			response = executeHttpMaker(bizURI);
			// A null response, which a subclass may return, skips status handling without raising
			// an error.
			if (response != null) {
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					processResponse(response);
				} else {

					if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
						throw new HttpStatus401Exception();
					} else {
						LogUtil.d("NetTaskExecutor", "" + EntityUtils.toString(response.getEntity()));
					}
					throw new BusinessException();
				}
			}
		} catch (IOException e) {
			throw new BusinessException(e);
		} finally {
			// A 200 response is not recycled here because processResponse consumes its entity, and
			// the downloader closes that stream itself.
			if (statusCode != HttpStatus.SC_OK) {
				try {
					HttpRequestMachine.recycleHttpResponse(response);
				} catch (IOException e) {
					LogUtil.e("NetTaskExecutor", "Unexcepted IOException when recyle httpResponse", e);
				}
			}

			// Set in finally so isFinish becomes true even when the request fails.
			isFinish = true;
		}
		LogUtil.d("DEBUG_TAG", "uploadTask.execute:" + (System.currentTimeMillis() - t0));
	}

	protected abstract String getBizUrl();

	protected abstract HttpResponse executeHttpMaker(BizURIRoller bizUri) throws IOException;

	protected void processResponse(HttpResponse response) throws IOException, BusinessException {
		// for override
	}

	/**
	 * cancel current thread
	 */
	public void cancel() {
		try {
			isCanceled = true;
			if (request != null) {
				request.abort();
			}
		} catch (Exception e) {
			LogUtil.e(TAG, "cancel Exception", e);
		}

	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception e) {
		this.request = request;
		return false;
	}

	public void setVisitor(PhotoVisitor visitor) {
		this.visitor = visitor;
	}

	public void visitPhoto(String sid, InputStream is, int length) throws IOException {
		// Reads exactly length bytes from the shared stream so the next photo starts right after;
		// setVisitor must have been called first.
		visitor.onVisit(sid, IOUtil.readBytes(is, length, false));
	}

	public void visitPhoto(String sid, InputStream is) throws IOException {
		visitor.onVisit(sid, IOUtil.readBytes(is));
	}

	public void visitPhoto(String sid, byte[] data) throws IOException, BusinessException {
		visitor.onVisit(sid, data);
	}

	@Override
	public void afterRequest(HttpRequestBase httpRequestBase, HttpResponse response) {

	}

	public static interface PhotoVisitor {
		public void onVisit(String sid, byte[] imageData);
	}

}
