/*
 * Wraps an Apache HttpClient response so that it also remembers the request that produced it.
 * Every HttpResponse method except getEntity passes straight through to the wrapped response, so
 * headers, status, locale and params read or written here are those of the delegate. getEntity
 * instead hands back an LCPHttpEntity built from this wrapper, and LCPInputStream later calls
 * getHttpRequest on the same wrapper to check whether the request was aborted after a read fails.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;

public class LCPHttpResponse implements HttpResponse {
    /**
     * The real response; the constructor refuses null, so every delegating method can call it
     * without a check.
     */
    private HttpResponse delegateResponse = null;
    /**
     * May be null, since the constructor does not check it; LCPInputStream then skips its abort
     * handling and rethrows the original read error.
     */
    private HttpRequestBase httpRequest=null;

    /**
     * Both references are kept as given, so later changes made on the delegate, such as a new
     * entity or status, show up through this wrapper.
     */
    public LCPHttpResponse(HttpResponse delegate, HttpRequestBase httpRequest) {
        if (delegate == null) {
            throw new IllegalArgumentException("Parameter 'HttpResponse delegate' can not be null");
        }
        this.httpRequest=httpRequest;
        this.delegateResponse = delegate;
    }

    public void addHeader(Header header) {
        delegateResponse.addHeader(header);
    }

    public void addHeader(String s, String s1) {
        delegateResponse.addHeader(s, s1);
    }

    public boolean containsHeader(String s) {
        return delegateResponse.containsHeader(s);
    }

    public Header[] getAllHeaders() {
        return delegateResponse.getAllHeaders();
    }

    public Header getFirstHeader(String s) {
        return delegateResponse.getFirstHeader(s);
    }

    public Header[] getHeaders(String s) {
        return delegateResponse.getHeaders(s);
    }

    public Header getLastHeader(String s) {
        return delegateResponse.getLastHeader(s);
    }

    public HttpParams getParams() {
        return delegateResponse.getParams();
    }

    public ProtocolVersion getProtocolVersion() {
        return delegateResponse.getProtocolVersion();
    }

    public HeaderIterator headerIterator() {
        return delegateResponse.headerIterator();
    }

    public HeaderIterator headerIterator(String s) {
        return delegateResponse.headerIterator(s);
    }

    public void removeHeader(Header header) {
        delegateResponse.removeHeader(header);
    }

    public void removeHeaders(String s) {
        delegateResponse.removeHeaders(s);
    }

    public void setHeader(Header header) {
        delegateResponse.setHeader(header);
    }

    public void setHeader(String s, String s1) {
        delegateResponse.setHeader(s, s1);
    }

    public void setHeaders(Header[] headers) {
        delegateResponse.setHeaders(headers);
    }

    public void setParams(HttpParams httpParams) {
        delegateResponse.setParams(httpParams);
    }

    public HttpEntity getEntity() {
        // Each call builds a new LCPHttpEntity around the delegate's current entity, if any, and nothing
        // is cached. This is how body streams find this response and, through it, the request.
        HttpEntity entity = delegateResponse.getEntity();
        // A response with no body yields null rather than a wrapper, so callers still need the
        // same null check as with a plain HttpResponse.
        if (entity == null) {
            return null;
        }
        return new LCPHttpEntity(this,entity);
    }

    public Locale getLocale() {
        return delegateResponse.getLocale();
    }

    public StatusLine getStatusLine() {
        return delegateResponse.getStatusLine();
    }

    /**
     * The new entity is stored on the delegate unwrapped; wrapping happens only when getEntity is
     * next called.
     */
    public void setEntity(HttpEntity httpEntity) {
        delegateResponse.setEntity(httpEntity);
    }

    public void setLocale(Locale locale) {
        delegateResponse.setLocale(locale);
    }

    public void setReasonPhrase(String s) {
        delegateResponse.setReasonPhrase(s);
    }

    public void setStatusCode(int i) {
        delegateResponse.setStatusCode(i);
    }

    public void setStatusLine(StatusLine statusLine) {
        delegateResponse.setStatusLine(statusLine);
    }

    public void setStatusLine(ProtocolVersion protocolVersion, int i) {
        delegateResponse.setStatusLine(protocolVersion, i);
    }

    public void setStatusLine(ProtocolVersion protocolVersion, int i, String s) {
        delegateResponse.setStatusLine(protocolVersion, i, s);
    }
    

    /**
     * Returns the request given to the constructor, which may be null.
     */
    public HttpRequestBase getHttpRequest(){
    	return this.httpRequest;
    }
}
