package com.lenovo.leos.cloud.lcp.file.impl;

/**
 * 文件服务接口的返回结果，0 表示成功。
 */
public interface FileResult {

    int getResult();
}
