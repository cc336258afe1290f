/*
 * Supplies what each range request needs: an interceptor for a given start offset and length, a
 * URI roller for the target, and a response check.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

import java.io.IOException;

import org.json.JSONException;

public interface TaskAssistant {
	
	HttpRequestMachine.RequestIntercepter requestIntercepter(long dataIndex,long readLength);
	
	URIRoller requestURIRoller();

	void verifyResponse(Object response) throws IOException, BusinessException, JSONException;
	
}
