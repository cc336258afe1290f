package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;

import java.util.List;

/**
 * 用户选择的文档：所选的文档、所属分类（DocCacheManager.IMPORTANT_DOC 或 OTHER_DOC）、个数，
 * 以及是否选了整个分类。
 */
public class DocChooseResult {
    private final boolean chooseAll;
    private final List<DocumentEntity> docs;
    private final String docType;
    private final int count;

    public DocChooseResult(boolean chooseAll, List<DocumentEntity> docs, String docType, int count) {
        this.chooseAll = chooseAll;
        this.docs = docs;
        this.docType = docType;
        this.count = count;
    }

    public boolean isChooseAll() {
        return chooseAll;
    }

    public List<DocumentEntity> getDocs() {
        return docs;
    }

    public String getDocType() {
        return docType;
    }

    public int getCount() {
        return count;
    }
}
