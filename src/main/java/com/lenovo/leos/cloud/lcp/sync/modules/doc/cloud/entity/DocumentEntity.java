package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.protocol.FileProtocol;

import org.json.JSONObject;

/**
 * 一个文档：本地文件（所在目录、名称、大小、修改时间、类型）或云端文档（另有 id 和下载地址）。
 * 名称、目录和大小都相同的两个文档视为同一个。
 */
public class DocumentEntity {
    private long id;
    private String name;
    private String path;
    private Long size = 0L;
    private Long lastModif = 0L;
    private DocumentTypeEnum type;
    private String url;

    /**
     * 由云端文档列表中的一项生成（键见 FileProtocol）；类型按扩展名识别。
     */
    public static DocumentEntity buildJson2DocumentEntity(JSONObject json) {
        DocumentEntity entity = new DocumentEntity();
        entity.setId(json.optLong(FileProtocol.KEY_ID));
        entity.setName(json.optString(FileProtocol.KEY_NAME));
        entity.setPath(json.optString(FileProtocol.KEY_PATH, json.optString(FileProtocol.KEY_FOLDER)));
        entity.setUrl(json.optString(FileProtocol.KEY_URL));
        entity.setSize(json.optLong(FileProtocol.KEY_SIZE));
        entity.setLastModif(json.optLong(FileProtocol.KEY_LASTMODIF));
        String type = json.optString(FileProtocol.KEY_TYPE);
        DocumentTypeEnum typeEnum = DocumentTypeEnum.getName(type);
        if (typeEnum == null) {
            typeEnum = DocumentTypeEnum.getName(entity.getFileNameExtension());
        }
        entity.setType(typeEnum);
        return entity;
    }

    /**
     * 名称中最后一个点之后的部分；没有扩展名时为 null。
     */
    public String getFileNameExtension() {
        if (name == null) {
            return null;
        }
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(index + 1) : null;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Long getLastModif() {
        return lastModif;
    }

    public void setLastModif(Long lastModif) {
        this.lastModif = lastModif;
    }

    public DocumentTypeEnum getType() {
        return type;
    }

    public void setType(DocumentTypeEnum type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentEntity)) {
            return false;
        }
        DocumentEntity other = (DocumentEntity) o;
        return same(name, other.name) && same(path, other.path) && same(size, other.size);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h = name == null ? 0 : name.hashCode();
        h = 31 * h + (path == null ? 0 : path.hashCode());
        return 31 * h + (size == null ? 0 : size.hashCode());
    }
}
