/*
 * Turns one input pipe into a resumable multi-part upload. writeObject loads or creates a
 * WriteOdometer that fixes the target URL and split sizes, then hands the input to
 * MultiTaskExecutor together with a task assistant. For each byte range the assistant builds a
 * WriteObjectRequestIntercepter that adds range, part-number, commit and authorization headers,
 * and on the last range also the caller's file headers.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class LeBackupUploadOperator {
    
	// 分片长度5M
	static final long PART_LENGTH = 5 * 1024 * 1024;
	/**
	 * 2,621,440 bytes, half of PART_LENGTH; it is passed to the odometer as the segment length,
	 * with THEAD_COUNT as the thread count.
	 */
	static final long PART_SEGMENT_LENGTH = 2 * 1024 * 1024 + 512 * 1024;
	static final int THEAD_COUNT = 2;
	private MultiTaskExecutor multiTaskExecutor = MultiTaskExecutor.getInstance();
    private final Map<String, String> headers;
    
	public static LeBackupUploadOperator getInstance(Map<String, String> headerss) {
        return new LeBackupUploadOperator(headerss);
    }

    private LeBackupUploadOperator(Map<String, String> headerss){
        headers = headerss;
    }
    
    public List<ThreadTask> writeObject(String host ,InputPipe input){
       long inputLength = input.contentLength();
        // Zero or negative length is rejected before any odometer is loaded or created.
        if (inputLength <= 0 ) {
            throw new IllegalArgumentException("Pipeline length() must >0 ");
        }
        WriteOdometer odometer = getOdometer(host, input, inputLength);
        LeBackupWriteTaskAssitant leAssitant = new LeBackupWriteTaskAssitant(odometer);
        return multiTaskExecutor.writeObject(input,leAssitant,odometer);
    }
    
    /**
     * 读取已保存的上传进度，没有进度时新建上传地址并保存进度。
     * 1.无进度文件(第一次上传)
     * 2.有进度文件(断点续传)
     */
    private WriteOdometer getOdometer(String host ,InputPipe input,long inputLength){
        // A saved odometer comes from an earlier attempt on this input; reusing it keeps the same
        // upload URL and split so the transfer resumes.
        WriteOdometer odometer = input.loadOdometer();
        if(odometer == null){
            // A random UUID in the path gives every fresh upload its own target URL on the given
            // host.
            odometer=WriteOdometer.newInstance(new URIRoller.DefaultURIRoller(
                    getUrl(host,"/zuibakapi/v1/config/upload/" + UUID.randomUUID().toString())),
                    THEAD_COUNT,inputLength,PART_LENGTH,PART_SEGMENT_LENGTH);
            // Persisted before any part is sent, so a later attempt with the same input finds it.
            input.persistOdometer(odometer);
        }
        return odometer;
    }
    
	/**
	 * Returns a single-element array, because uploads use the one given host.
	 */
	private static String[] getUrl(String host,String path) {
		List<String> urls = new ArrayList<String>();
		urls.add(host+path);
		return urls.toArray(new String[0]);
	}
    
    /**
     * Holds the headers for one part request; the stored range is inclusive at both ends.
     */
    public static class WriteObjectRequestIntercepter implements HttpRequestMachine.RequestIntercepter{

		private Map<String, String> headers;
    	
        private long partNumber;
        private long rangeStart;
        private long rangeEnd;
        private boolean commit=false;
        private String contentType;

        public WriteObjectRequestIntercepter(long partNumber,long offset,long len){
            this.partNumber=partNumber;
            this.rangeStart=offset;
            // Example: offset 5,242,880 and len 5,242,880 give a range end of 10,485,759.
            this.rangeEnd=offset+len - 1;
        }
        
        public void setContentType(String contentType){
            this.contentType=contentType;
        }

        public void setCommit(boolean commit){
            this.commit=commit;
        }
        
        public void setHeaders(Map<String, String> headers) {
			this.headers = headers;
		}

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse response) {
        }

        @Override
        public boolean beforeRequest(HttpRequestBase request,
                Exception redoRequestForException) {
            
            if(!TextUtils.isEmpty(contentType)){
                request.setHeader("Content-Type", contentType);
            }

            // These three headers go on every part, and the log line below echoes them.
            request.setHeader("X-Lenovows-Range", rangeStart + "-" + rangeEnd);
            request.setHeader("X-Lenovows-Part-Number" , String.valueOf(partNumber));
            request.setHeader("X-Lenovows-Commit" , String.valueOf(commit));
            LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
            String authHeader = "LenovoAuth LPSUST=\"" + lenovoId.getSt("contact.cloud.lps.lenovo.com")+"\"";
            
            request.setHeader("Authorization", authHeader);
            request.setHeader("X-Lenovows-Authorization",authHeader);
            LogUtil.d("header", request.getFirstHeader("X-Lenovows-Range")+";"+
                    request.getFirstHeader("X-Lenovows-Part-Number")+";"+
                    request.getFirstHeader("X-Lenovows-Commit"));
            
            // 最后一片提交时附带文件信息头
            if(commit&&headers!=null&&!headers.isEmpty()){
            	// Caller headers are applied last, so a same-named entry replaces a header set
            	// above.
            	for (Map.Entry<String, String> headerEntry : headers.entrySet()) {
            		request.setHeader(headerEntry.getKey(), headerEntry.getValue());
				}
            }
            
            return false;
        }
        
    }

    /**
     * An inner, non-static class, so it can read the operator's headers map.
     */
    private class LeBackupWriteTaskAssitant implements TaskAssistant{

        private WriteOdometer uploadOdometer;
        
        public LeBackupWriteTaskAssitant(WriteOdometer uploadOdometer){
            this.uploadOdometer=uploadOdometer;
        }

        @Override
        public void verifyResponse(Object response) throws IOException {
            // do nothing
        }

        @Override
        public URIRoller requestURIRoller() {
            // The target is the DefaultURIRoller built in getOdometer, or the one held by a
            // restored odometer.
            return (URIRoller)uploadOdometer.getTarget();
        }

        /**
         * Any byte length is ok
         */
        @Override
        public HttpRequestMachine.RequestIntercepter requestIntercepter(long offset, long dataLength) {
            
            // Part number and commit flag both come from the odometer, so the part layout matches
            // the saved progress; only the range at the last offset commits.
            int partNumber = uploadOdometer.partNumber(offset);
            boolean isLastOffset = uploadOdometer.isLastOffset(offset);
            
            WriteObjectRequestIntercepter headerHandler =new WriteObjectRequestIntercepter(partNumber,offset,dataLength);
            headerHandler.setHeaders(headers);
            headerHandler.setCommit(isLastOffset);
            return headerHandler;
        }
        
    }
}
