package com.lenovo.leos.cloud.lcp.file.entity;

/**
 * A meta data object of a <code>Entity</code>
 */
public interface MetaInfo {
    /**
     * Set a property
     *
     * @param key
     * @param value
     */
    void set(String key, Object value);
}
