/*
 * No-op implementation of HttpRequestMachine.RequestIntercepter: nothing is done after a response,
 * and beforeRequest returns false for every request and exception.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.interceptor;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class DefaultInterceptor implements HttpRequestMachine.RequestIntercepter {

	@Override
	public void afterRequest(HttpRequestBase request, HttpResponse response) {

	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception e) {
		return false;
	}
}
