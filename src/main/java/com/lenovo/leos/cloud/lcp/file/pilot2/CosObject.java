package com.lenovo.leos.cloud.lcp.file.pilot2;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 对象存储中的一个对象：创建时服务器给出的位置和分片上传 id，以及上传完成时要回调给业务服务器的数据。
 * 作为上传里程表的目标保存下来，以便断点续传时继续写同一个对象。
 */
public class CosObject implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 服务器保留未写完对象的时长；超过后续传要新建对象。
     */
    static final long EXPIRE_MILLIS = 24L * 60 * 60 * 1000;

    private String location;
    private String uploadId;
    private String appServerCallbackData;
    private long createTime;
    private boolean written;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * 分片写入的位置。
     */
    public String getPartWriteLocation() {
        return location;
    }

    /**
     * 回调数据，编码成查询串（key=value&...，按 key 排序）。
     */
    public String getAppServerCallbackData() {
        return appServerCallbackData;
    }

    public void setAppServerCallbackData(Map<String, String> data) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        this.appServerCallbackData = sb.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() - createTime > EXPIRE_MILLIS;
    }

    public boolean isWritten() {
        return written;
    }

    void setWritten(boolean written) {
        this.written = written;
    }
}
