package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;

import java.io.IOException;

/**
 * 上传数据的输入管道：按偏移读取数据，并保存上传的里程表以便断点续传。
 */
public interface InputPipe {

    /**
     * 从管道的 offset 处读取最多 length 个字节到 buff 的开头，返回实际读取的字节数，末尾返回 -1。
     */
    int read(byte[] buff, long offset, int length) throws IOException;

    long contentLength();

    String contentType();

    WriteOdometer loadOdometer();

    void removeOdometer();

    void persistOdometer(WriteOdometer uploadOdometer);

    /**
     * 同一段数据能否再读一次（重试时重发）。
     */
    boolean isRepeatable();
}
