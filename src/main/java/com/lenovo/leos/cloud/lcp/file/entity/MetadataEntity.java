/*
 * Represents an upload that carries only metadata: it has no file or name, reports length 0, and
 * getData always returns 0 without touching the buffer.
 */
package com.lenovo.leos.cloud.lcp.file.entity;

import java.io.File;

/**
 * This kind of Entity only contains metadata, no content.
 *
 * @param <T>
 */
public class MetadataEntity<T extends MetaInfo> implements Entity<T> {
    private T metaInfo;
    private String contentType;

    public MetadataEntity(T metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public long length() {
        return 0;
    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public T getMetaInfo() {
        return metaInfo;
    }

    @Override
    public void setMetaInfo(T metaInfo) {
        this.metaInfo = metaInfo;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public File getFile() {
        return null;
    }

    @Override
    public synchronized int getData(byte[] bucket, long offset) {
        // Returns 0 rather than -1, so EntityInputPipe counts no bytes yet still reports progress
        // for the call.
        return 0;
    }
}
