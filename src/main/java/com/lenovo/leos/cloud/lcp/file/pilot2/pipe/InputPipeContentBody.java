/*
 * Wraps an InputPipe as a multipart body part that streams the whole pipe, from offset 0 for
 * contentLength bytes, through InputPipeWriteToSupport with binary transfer encoding. Filename and
 * charset are optional and stay null when the shorter constructors are used.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * 接受进度的ContentBody。
 * 
 */
public class InputPipeContentBody extends AbstractContentBody {

    // 数据的长度
    private long contentLength;

    // 上传的文件名称
    private String filename;

    // 字符集
    private String charset;

    // 添加binary的支持
    private InputPipeWriteToSupport writeToSupport;

    /**
     * 构造函数
     * 
     * @param inputPipe
     */
    public InputPipeContentBody(InputPipe inputPipe) {
        super(inputPipe.contentType());
        // The length is read once, and it also fixes the range that writeTo streams, so later
        // changes to the pipe's length are not seen.
        this.contentLength = inputPipe.contentLength();
        this.writeToSupport = new InputPipeWriteToSupport(inputPipe, 0, contentLength);
    }

    /**
     * 构造函数
     * 
     * @param inputPipe
     * @param filename
     */
    public InputPipeContentBody(InputPipe inputPipe, String filename) {
        this(inputPipe);
        this.filename = filename;
    }

    /**
     * 构造函数
     * 
     * @param inputPipe
     * @param filename
     * @param charset
     */
    public InputPipeContentBody(InputPipe inputPipe, String filename, String charset) {
        this(inputPipe, filename);
        this.charset = charset;
    }

    @Override
    public String getFilename() {
        return this.filename;
    }

    @Override
    public void writeTo(OutputStream os) throws IOException {
        writeToSupport.writeTo(os);
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }
}
