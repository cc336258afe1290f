/*
 * Wraps one byte range of an InputPipe, given by offset and length, as an HTTP request entity.
 * Content, length, repeatability, streaming and writing all delegate to an InputPipeWriteToSupport
 * built over that range. WriteTask uses it to send one upload segment.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * 封装带有进度信息的HttpEntity。
 * 
 */
public class InputPipeEntity extends AbstractHttpEntity {

    // 添加binary的支持
    private InputPipeWriteToSupport writeToSupport;

    public InputPipeEntity(InputPipe inputPipe, long offset, long length) {
        writeToSupport = new InputPipeWriteToSupport(inputPipe, offset, length);
    }

    @Override
    public InputStream getContent() throws IOException {
        return writeToSupport.getContent();
    }

    @Override
    public long getContentLength() {
        return writeToSupport.getContentLength();
    }

    @Override
    public boolean isRepeatable() {
        return writeToSupport.isRepeatable();
    }

    @Override
    public boolean isStreaming() {
        return writeToSupport.isStreaming();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        writeToSupport.writeTo(out);
    }
}
