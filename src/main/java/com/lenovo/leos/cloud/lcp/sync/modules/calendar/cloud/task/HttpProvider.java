/*
 * Declares the HTTP calls a calendar step needs: gets returning bytes, text or the raw
 * HttpResponse, and posts taking bytes with a gzip flag or a multipart entity. It adds a
 * progress-status setter to the inherited StepProgressListener callbacks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

public interface HttpProvider extends StepProgressListener{
	public byte[] getB(URIRoller aim,boolean post) throws IOException;
	
	
	public String get(URIRoller aim,boolean post) throws IOException;
	
	public HttpResponse getForHttpResponse(URIRoller aim) throws IOException;
	
	public String post(URIRoller aim,byte[] data,boolean gzip) throws IOException;
	public void setProgressStatus(int progressStatus);
	
	public String post(URIRoller aim,MultipartEntity me) throws IOException;
}
