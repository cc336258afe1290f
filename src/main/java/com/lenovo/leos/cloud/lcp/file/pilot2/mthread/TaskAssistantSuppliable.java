package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

/**
 * 由输出管道自己提供下载所用的 TaskAssistant。
 */
public interface TaskAssistantSuppliable {

    TaskAssistant getTaskAssistant();
}
