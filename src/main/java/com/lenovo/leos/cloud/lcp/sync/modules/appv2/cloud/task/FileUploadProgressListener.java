package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

/**
 * 上传一个应用文件时的进度：count 是这一段已写出的字节数。
 */
public interface FileUploadProgressListener {

    void onUpload(AppInfo appInfo, long count, boolean finished);
}
