/*
 * Sets the headers for one part of a multipart upload: range, part number, upload id, content type
 * and a commit flag. The last part also switches the storage callback on and sends a part count. A
 * new hook is built for each part, and the optional fields are set before the request runs.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.apache.http.client.methods.HttpRequestBase;

class CosRequestIntercepterForWrite extends CosRequestIntercepter {
    private String contentType;
    private boolean commit = false;
    private long partNumber;
    private long rangeStart;
    private long rangeEnd;
    private String uploadId;

    public CosRequestIntercepterForWrite(Connector connector,
                                         long partNumber,
                                         long rangeStart,
                                         long rangeEnd) {
        super(connector);
        this.partNumber = partNumber;
        this.rangeStart = rangeStart;
        // The third constructor argument is used as a byte length, so the stored end is inclusive:
        // start 0 with length 100 gives the range 0-99.
        this.rangeEnd = rangeStart + rangeEnd - 1;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    @Override
    public boolean beforeRequest(HttpRequestBase request, Exception lastException) {
        // When the base hook returns true, that value is returned at once and none of the part
        // headers are set.
        if (super.beforeRequest(request, lastException)) {
            return true;
        }

        if (!TextUtils.isEmpty(contentType)) {
            request.setHeader("Content-Type", contentType);
        }
        if (!TextUtils.isEmpty(uploadId)) {
            request.setHeader("X-Lenovows-UploadId", uploadId);
        }
        request.setHeader("X-Lenovows-Range", rangeStart + "-" + rangeEnd);
        request.setHeader("X-Lenovows-Part-Number", String.valueOf(partNumber));
        request.setHeader("X-Lenovows-Commit", String.valueOf(commit));
        LogUtil.d("header",request.getFirstHeader("X-Lenovows-Range")+";"+request.getFirstHeader("X-Lenovows-Part-Number")+";"+request.getFirstHeader("X-Lenovows-Commit"));
        if (commit) {
            // 最后一片：开启回调并告知分片总数
            request.setHeader("X-Lenovows-OSS-Callback-Enabled", "true");
            // Part-Count reuses this part's own number as the total, which holds when the last
            // part's number equals the number of parts.
            request.setHeader("X-Lenovows-Part-Count", String.valueOf(partNumber));
        }
        return false;
    }
}
