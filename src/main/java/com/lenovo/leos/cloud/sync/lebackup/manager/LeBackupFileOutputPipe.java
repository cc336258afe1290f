/*
 * Wraps a file output pipe so that downloads fetch from one fixed URL: the pilot download
 * machinery asks the pipe for a task assistant, which supplies that URL and one request
 * intercepter per byte range. The intercepter adds range and authorization headers for partial
 * ranges, while a request covering the whole file goes out with no extra headers.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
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

public class LeBackupFileOutputPipe extends FileOutputPipe implements TaskAssistantSuppliable {
	
	private String downloadUrl;
	private long fileLength;
	
	public LeBackupFileOutputPipe(String downloadUrl, long fileLength, String path, BreakpointSupport<Serializable> breakpointSupport, ProgressListener progressListener) {
		super(downloadUrl, fileLength, path, breakpointSupport, progressListener);
		this.downloadUrl = downloadUrl;
		this.fileLength = fileLength;
	}

	@Override
	public TaskAssistant getTaskAssistant() {
		// Returns a fresh assistant on each call, built from the URL and length saved at
		// construction.
		return new AppDownloadUrlReadTaskAssistant(downloadUrl, fileLength);
	}

	private static class AppDownloadUrlReadTaskAssistant implements TaskAssistant {

		private String url;
		private long fileLength;
		
		public AppDownloadUrlReadTaskAssistant(String url, long fileLength) {
			this.url = url;
			this.fileLength = fileLength;
		}
		
		/**
		 * Accepts every response without checking it.
		 */
		@Override
		public void verifyResponse(Object response) throws IOException {
		}

		@Override
		public URIRoller requestURIRoller() {
			return new URIRoller.DefaultURIRoller(url);
		}

		@Override
		public HttpRequestMachine.RequestIntercepter requestIntercepter(long offset, long length) {
			// 整个文件一次下载时不带Range头
			if (offset == 0 && length == this.fileLength) {
				// The -1 start makes beforeRequest skip every header.
				return new AppDownloadRequestIntercepter(-1, -1);
			}
			// The range end is inclusive: offset 1000 and length 500 give 1000-1499.
			return new AppDownloadRequestIntercepter(offset, offset + length -1);
		}
		
	}
	
	public static class AppDownloadRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
		private long rangeStart;
		private long rangeEnd;
		
		public AppDownloadRequestIntercepter(long rangeStart, long rangeEnd) {
			this.rangeStart = rangeStart;
			this.rangeEnd = rangeEnd;
		}


		@Override
		public void afterRequest(HttpRequestBase request, HttpResponse response) {
		}

		@Override
		public boolean beforeRequest(HttpRequestBase request,
				Exception redoRequestForException) {
			// Authorization headers are set only together with the range, so a whole-file request
			// carries none; the token is read anew on each request.
			if (rangeStart >= 0) {
				String range = rangeStart + "-" + rangeEnd;
				request.setHeader("Range", "bytes=" + range);
				request.setHeader("X-Lenovows-Range", range);
                LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
                String authHeader="LenovoAuth LPSUST=\"" + lenovoId.getSt("contact.cloud.lps.lenovo.com")+"\"";

                request.setHeader("Authorization", authHeader);
                request.setHeader("X-Lenovows-Authorization",authHeader);
			}
			return false;
		}
	}
}
