/*
 * Downloads an app file over HTTP into a local output file by extending FileOutputPipe and
 * supplying a TaskAssistant that shapes each request. getTaskAssistant builds a read assistant
 * from the stored URL and length. That assistant returns a roller over the single URL, and for
 * each task's offset pair an interceptor that sets a byte Range header unless the task covers the
 * whole file.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.BreakpointSupport;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistantSuppliable;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class AppDownloadFileOutputPipe extends FileOutputPipe  implements TaskAssistantSuppliable{
	private String downloadUrl; 
	private long fileLength;
	
	public AppDownloadFileOutputPipe(String downloadUrl, long fileLength, String outputFilePath,BreakpointSupport<Serializable> taskRecover, ProgressListener progressListener){
		super(downloadUrl, fileLength, outputFilePath, taskRecover, progressListener);
		this.downloadUrl = downloadUrl;
		this.fileLength = fileLength;
	}
	
	@Override
	public TaskAssistant getTaskAssistant() {
		// Each call builds a new assistant from the URL and length captured in the constructor.
		return new AppDownloadUrlReadTaskAssistant(downloadUrl, fileLength);
	}
	
	public static class AppDownloadRequestIntercepter implements HttpRequestMachine.RequestIntercepter{
		private long rangeStart;
		private long rangeEnd ;
		
		public AppDownloadRequestIntercepter(long rangeStart,long rangeEnd){
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}

		@Override
		public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
			// The (-1, -1) pair makes a negative start, so no Range header is sent and the server
			// returns the full body.
			if(rangeStart >=0){
				String range = rangeStart+"-"+rangeEnd;
				request.setHeader("Range", "bytes="+range);
			}
			return false;
		}

		@Override
		public void afterRequest(HttpRequestBase request, HttpResponse lastResponse) {
			//do nothing
		}
	}
	
	private static class AppDownloadUrlReadTaskAssistant implements TaskAssistant{
		private String url;
		private long fileLength;
		
		public AppDownloadUrlReadTaskAssistant(String url,long fileLength) {
			this.url = url;
			this.fileLength = fileLength;
		}

		@Override
		public void verifyResponse(Object responseObject) throws IOException {
			
		}

		@Override
		public HttpRequestMachine.RequestIntercepter requestIntercepter(long taskStartOffset, long taskEndOffset) {
			// A task starting at 0 whose end offset equals the file length covers the whole file,
			// so it gets the no-range interceptor.
			if(taskStartOffset == 0 && taskEndOffset==fileLength){
				return new AppDownloadRequestIntercepter(-1,-1);
			}
			// The end offset is added to the start to get an inclusive last byte. For example,
			// start 100 and end 50 produce the header bytes=100-149.
			return new AppDownloadRequestIntercepter(taskStartOffset, taskEndOffset+taskStartOffset-1);
		}

		@Override
		public URIRoller requestURIRoller() {
			return new URIRoller.DefaultURIRoller(url);
		}
	}
}
