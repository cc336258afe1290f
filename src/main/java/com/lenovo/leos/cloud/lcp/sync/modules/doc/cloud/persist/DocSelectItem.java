/*
 * An ActiveAndroid table row that holds one document the user picked in the document chooser, with
 * one column per DocumentEntity property plus the category it was saved under.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.persist;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

/**
 * 保存在文档选择器中的实体
 */
@Table(name = "doc_select_item")
public class DocSelectItem extends DBModel<DocSelectItem> {
    @Column(name = "path")
    public String path;
    @Column(name = "url")
    public String url;
    @Column(name = "name")
    public String name;
    @Column(name = "size")
    public long size;
    /**
     * Holds the first name of the entity's DocumentTypeEnum, which item2Entity maps back to the
     * enum.
     */
    @Column(name = "type")
    public String type;
    @Column(name = "fileNameExtension")
    public String fileNameExtension;

    @Column(name = "doc_id")
    public long docId;

    @Column(name = "lastModif")
    public long lastModif;

    /**
     * Holds the category key, IMPORTANT_DOC or OTHER_DOC, that DocSelectItemDao.queryAllBy filters
     * on.
     */
    @Column(name = "doc_type")
    public String docType;

    /**
     * Copies all nine columns into a fresh object, so any column added later must also be copied
     * here.
     */
    @Override
    public DocSelectItem clone() {
        DocSelectItem r = new DocSelectItem();
        r.docId = this.docId;
        r.fileNameExtension = this.fileNameExtension;
        r.lastModif = this.lastModif;
        r.name = this.name;
        r.path = this.path;
        r.size = this.size;
        r.type = this.type;
        r.url = this.url;
        r.docType = this.docType;
        return r;
    }
}
