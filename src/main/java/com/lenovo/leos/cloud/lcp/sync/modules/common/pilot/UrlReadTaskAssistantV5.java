/*
 * Tells the multi-threaded reader how to fetch one URL in byte chunks. Each chunk gets an
 * interceptor that writes its range header, all requests roll over the same single URL, and
 * responses are accepted without checks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class UrlReadTaskAssistantV5 implements TaskAssistant {

	protected String url;
	
	protected boolean standardRange;
	
	/**
	 * Defaults to the X-Lenovows-Range header rather than the standard Range header.
	 */
	public UrlReadTaskAssistantV5(String url){
		this(url, false);
	}
	
	public UrlReadTaskAssistantV5(String url, boolean standardRange){
		this.url = url;
		this.standardRange = standardRange;
	}
	
	@Override
	public HttpRequestMachine.RequestIntercepter requestIntercepter(long start, long length) {
		// Range ends are inclusive, so start 0 and length 1024 give 0-1023; a length of 0 gives an
		// end one below start.
		return new UrlRequestIntercepter(start, start+length-1, standardRange);
	}

	@Override
	public URIRoller requestURIRoller() {
		return new URIRoller.DefaultURIRoller(url);
	}

	@Override
	public void verifyResponse(Object response) throws IOException {
		//NONE
	}

	public static class UrlRequestIntercepter implements HttpRequestMachine.RequestIntercepter{
		private long rangeStart;
		
		private long rangeEnd;
		
		private boolean useStandardRange;
		
		public UrlRequestIntercepter(long rangeStart, long rangeEnd, boolean useStandardRange){
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
			this.useStandardRange = useStandardRange;
		}
		
		@Override
		public boolean beforeRequest(HttpRequestBase httpRequest,
				Exception requestError) {
			
			String rangeStr = rangeStart + "-" + rangeEnd;
			// Standard mode sends Range: bytes=0-1023, while the other mode sends
			// X-Lenovows-Range: 0-1023 with no unit prefix.
			if(useStandardRange){
				httpRequest.setHeader("Range", "bytes="+rangeStr);
			}else{
				httpRequest.setHeader("X-Lenovows-Range", rangeStr);
			}
			return false;
		}

		@Override
		public void afterRequest(HttpRequestBase httpRequest, 
				HttpResponse httpResponse) {
		}
		
	}
}
