/*
 * Uploads an input pipe in parts through the shared MultiTaskExecutor using two threads.
 * getOdometer resumes the pipe's saved WriteOdometer, or creates one aimed at a fresh UUID upload
 * URL and saves it, so a retried upload reuses the same server target. For each chunk the executor
 * asks AppWriteTaskAssitant for a WriteObjectRequestIntercepter. That interceptor stamps the
 * range, part number, commit flag and authorization on the request, and only the commit request
 * also carries the app headers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class AppUploadOperator {
    static final int THEAD_COUNT = 2;
    /**
     * PART_SEGMENT_LENGTH (2621440) is exactly half of PART_LENGTH (5242880).
     */
    static final long PART_SEGMENT_LENGTH = 2621440L;
    static final long PART_LENGTH = 5242880;
    private final Map<String, String> headers;
    private MultiTaskExecutor multiTaskExecutor = MultiTaskExecutor.getInstance();

    public static AppUploadOperator getInstance(Map<String, String> headers) {
        return new AppUploadOperator(headers);
    }



    private AppUploadOperator(Map<String, String> headers) {
        this.headers = headers;
    }

    public List<ThreadTask> writeObject(InputPipe sourceInputPipe) {
        long length = sourceInputPipe.contentLength();
        // A zero or negative length is rejected before any odometer is created or saved.
        if (length <= 0) {
            throw new IllegalArgumentException("Pipeline length() must >0 ");
        }

        WriteOdometer writeOdometer = getOdometer(sourceInputPipe, length);
        AppWriteTaskAssitant assitant = new AppWriteTaskAssitant(writeOdometer);
        return multiTaskExecutor.writeObject(sourceInputPipe, assitant, writeOdometer);
    }

    private WriteOdometer getOdometer(InputPipe sourceInputPipe, long length) {
        // 读取已保存的分段上传记录，没有则新建并保存
        WriteOdometer writeOdometer = sourceInputPipe.loadOdometer();
        if (writeOdometer == null) {
            URIRoller requestURIRoller =
                    AppUtil.getAppURIRoller("v4/block/upload/"
                            +  UUID.randomUUID().toString());
            writeOdometer = WriteOdometer.newInstance(requestURIRoller, THEAD_COUNT, length,PART_LENGTH, PART_SEGMENT_LENGTH);
            // The odometer is saved immediately so a later retry's loadOdometer finds it even if
            // this attempt fails early.
            sourceInputPipe.persistOdometer(writeOdometer);
        }

        return writeOdometer;
    }

    private class AppWriteTaskAssitant implements TaskAssistant {
        private WriteOdometer uploadOdometer;

        public AppWriteTaskAssitant(WriteOdometer uploadOdometer) {
            super();
            this.uploadOdometer = uploadOdometer;
        }

        @Override
        public void verifyResponse(Object responseVerifier) throws IOException {

        }

        @Override
        public HttpRequestMachine.RequestIntercepter requestIntercepter(
                long offset, long size) {
            // The odometer maps the chunk's byte offset to its part number, and only the last
            // offset is flagged as the commit.
            int partNumber = uploadOdometer.partNumber(offset);
            boolean isCommit = uploadOdometer.isLastOffset(offset);
            // 创建请求拦截器
            WriteObjectRequestIntercepter requestIntercepter =
                    new WriteObjectRequestIntercepter(partNumber, offset, size);
            requestIntercepter.setHeaders(headers);

            requestIntercepter.setCommit(isCommit);
            return requestIntercepter;
        }

        @Override
        public URIRoller requestURIRoller() {
            return (URIRoller) uploadOdometer.getTarget();
        }

    }

    /**
     * 写入时的请求拦截器
     */
    public static class WriteObjectRequestIntercepter implements HttpRequestMachine.RequestIntercepter {
        private long partNumber;
        private long rangeStart;
        private long rangeEnd;

        private boolean commit = false;
        private String contentType;
        private Map<String, String> headers;

        public WriteObjectRequestIntercepter(long partNumber, long rangeStart, long size) {
            this.partNumber = partNumber;
            this.rangeStart = rangeStart;
            // The end is inclusive: rangeStart 0 with size 5242880 gives the range 0-5242879.
            this.rangeEnd = rangeStart + size - 1;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setCommit(boolean commit) {
            this.commit = commit;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }


        @Override
        @SuppressWarnings("all")
        public boolean beforeRequest(HttpRequestBase request, Exception e) {
            // requestIntercepter above never calls setContentType, so on that path this branch is
            // skipped.
            if (!TextUtils.isEmpty(contentType)) {
                request.setHeader("Content-Type", contentType);
            }
            // 设置RANGE：原始文件块片的区间范围
            request.setHeader("X-Lenovows-Range",
                    rangeStart + "-" + rangeEnd);
            // X-Lenovows-Part-Number分片块号
            request.setHeader("X-Lenovows-Part-Number",
                    String.valueOf(partNumber));
            // X-Lenovows-Commit是否为最后一段
            request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
            // 设置授权
            String authorString =
                    "LenovoAuth LPSUST=\""
                            + LcpConfigHub.init().getLenovoId().getSt(
                            "contact.cloud.lps.lenovo.com") + "\"";
             request.setHeader("X-Lenovows-Authorization", authorString);
            LogUtil.d("header",request.getFirstHeader("X-Lenovows-Range")+";"
                    +request.getFirstHeader("X-Lenovows-Part-Number") +";"
                    +request.getFirstHeader("X-Lenovows-Commit"));
            // App headers go only on the commit request, and addHeader appends them next to the
            // ones set above rather than replacing them.
            if (commit) {
                if (this.headers != null && !this.headers.isEmpty()) {
                    // 最后一段时附加应用信息headers
                    for (Map.Entry<String, String> header : this.headers.entrySet()) {
                        request.addHeader(header.getKey(), header.getValue());
                    }
                }
            }

            return false;
        }

        @Override
        public void afterRequest(HttpRequestBase request, HttpResponse client) {
        }
    }

}
