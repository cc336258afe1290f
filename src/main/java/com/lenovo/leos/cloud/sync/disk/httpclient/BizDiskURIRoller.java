/*
 * Builds request URIs for the disk service on top of the parent roller's base addresses, and
 * attaches a session cookie to each request. rollHttpRequest first rewrites the URI through roll.
 * It then sets the cookie from YPSession, asking for a fresh session when the triggering exception
 * is a 401.
 */
package com.lenovo.leos.cloud.sync.disk.httpclient;

import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus401Exception;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;

public class BizDiskURIRoller extends URIRoller.DefaultURIRoller {
	
	private static final long serialVersionUID = 1L;
	
	private String bizUrl;
	private boolean ssl;
	
	@Override
	public String toString() {
		String out = "bizUrl:" + bizUrl;
		out += ", ssl:" +ssl;
		return out;  
	}
	
	public BizDiskURIRoller(String[] uris, String bizUrl) {
		super(uris);
		this.bizUrl = bizUrl;
	}
	
	@Override
	public synchronized void rollHttpRequest(HttpRequestBase req, Exception e) {
		if(req != null) {
			req.setURI(roll(e));
			wrapReqAuthorization(req, e);
		}
	}
	
	@Override
	public URI roll(Exception e) {
		URI pyURI = super.roll(e);
		if(pyURI == null) 
			return null;
		String val = pyURI.toString();
		if(ssl)
			val = val.replace("http:", "https:");
		val = val + bizUrl;
		if(val.indexOf('?') == -1) {
			val += "?";
		} else {
			val += "&";
		}
		// timestamp parameter so that responses are not served from a cache
		val += "__r_t__="+System.currentTimeMillis();
		return URI.create(val);
	}
	
	public synchronized void setSsl(boolean isSsl) {
		this.ssl = isSsl;
	}
	
	private void wrapReqAuthorization(HttpRequestBase req, Exception ex) {
		boolean flush = ex instanceof HttpStatus401Exception;
		String sessionId = YPSession.single().getSession(flush);
		req.setHeader("Cookie", "X-LENOVO-SESS-ID="+sessionId);
	}

}
