/*
 * Adds per-part headers to one write request: the byte Range, the part number and the commit flag.
 * When commit is true it also sends a part count equal to this request's own part number.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.apache.http.client.methods.HttpRequestBase;

class CosRequestIntercepterForWriteV5 extends CosRequestIntercepterV5{

	private long rangeStart;
	private long rangeEnd;
	
	private long partNumber;
	private String contentType;
	private boolean commit = false;
	
	public CosRequestIntercepterForWriteV5(long partNumber, long rangeStart, long rangeLength) {
		this.partNumber = partNumber;
		this.rangeStart = rangeStart;
		// The range end is inclusive: start 0 with length 1048576 gives "bytes=0-1048575".
		this.rangeEnd = rangeStart + rangeLength - 1;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	public void setCommit(boolean commit){
		this.commit = commit;
	}

	@Override
	public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
		// If the base interceptor returns true, that result is passed on and no part headers are
		// added.
		if(super.beforeRequest(request, lastException)){
			return true;
		}
		if(!TextUtils.isEmpty(contentType)){
			request.setHeader("Content-Type", contentType);
		}
		request.setHeader("Range", "bytes=" + rangeStart + "-" + rangeEnd);
		request.setHeader("X-Lenovows-Part-Number", String.valueOf(partNumber));
		request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
		LogUtil.d("header", request.getFirstHeader("Range") + 
				";" + request.getFirstHeader("X-Lenovows-Part-Number") +";" + request.getFirstHeader("X-Lenovows-Commit") );
		//X-Lenovows-Part-Count when commit = true
		if(commit){
			// Sending this part's number as the count treats the committing part's number as the
			// total number of parts.
			request.setHeader("X-Lenovows-Part-Count", String.valueOf(partNumber));
		}
		return false;
	}

}
