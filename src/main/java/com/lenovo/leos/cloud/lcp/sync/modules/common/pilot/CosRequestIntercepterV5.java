/*
 * Request interceptor that changes nothing: beforeRequest returns false and afterRequest is empty.
 * It is used for the init request and as the base of the part-write interceptor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

class CosRequestIntercepterV5 implements HttpRequestMachine.RequestIntercepter {

	public CosRequestIntercepterV5() {
	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
			return false;
	}

	@Override
	public void afterRequest(HttpRequestBase request, HttpResponse httpResponse) {
	}
}
