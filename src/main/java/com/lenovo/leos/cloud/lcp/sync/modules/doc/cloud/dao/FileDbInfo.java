package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao;

/**
 * 本地文档数据库中的一条记录：文件路径和类型。
 */
public class FileDbInfo {
    private long id;
    private String path;
    private String type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
