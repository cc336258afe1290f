/*
 * Reads every document through DocumentServiceImp and regroups the per-type result into two
 * buckets, keyed by the IMPORTANT_DOC and OTHER_DOC strings. getAllFile runs the search and passes
 * the map to getCategoryResult, which asks FileUtil.isDefCategory whether each type goes in the
 * important bucket. getDbAllFileV2 separately returns the set of paths from the service's
 * searchAllV2 query. The single shared instance holds no state.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service.DocumentServiceImp;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DocCacheManager {

    //重要文件
    public static final String IMPORTANT_DOC = "IMPORTANT_DOCUMENT";
    //其他文件
    public static final String OTHER_DOC = "OTHER_DOCUMENT";

    private static DocCacheManager self;

    private DocCacheManager() {

    }

    /**
     * The instance is created lazily under the class lock, so concurrent first calls still
     * construct only one.
     */
    public static DocCacheManager getInstance() {
        synchronized (DocCacheManager.class) {
            if (self == null) {
                self = new DocCacheManager();
            }
        }
        return self;
    }


    /**
     * 获取所有文档，并按重要文档和其他文档分类
     */
    public Map<String, List<DocumentEntity>> getAllFile(Context context) {
        DocumentServiceImp docImpl = new DocumentServiceImp();
        Map<DocumentTypeEnum, List<DocumentEntity>> searchAll = docImpl.searchAll();

        // A failed search is passed on as null, not as an empty map, so callers must check for it.
        if (searchAll == null) {
            return null;
        }

        //接着根据格式分类
        return getCategoryResult(context, searchAll);
    }

    /**
     * Both keys are always present, even when searchAll is empty, and each type's whole list is
     * appended to one bucket. For example, with a map of A to 2 docs and B to 3 docs, where only A
     * passes isDefCategory, the result maps IMPORTANT_DOC to 2 docs and OTHER_DOC to 3 docs.
     */
    public Map<String, List<DocumentEntity>> getCategoryResult(Context context, Map<DocumentTypeEnum, List<DocumentEntity>> searchAll) {
        Map<String, List<DocumentEntity>> categoryResult = new HashMap<String, List<DocumentEntity>>();

        categoryResult.put(IMPORTANT_DOC, new ArrayList<DocumentEntity>());
        categoryResult.put(OTHER_DOC, new ArrayList<DocumentEntity>());
        for (Map.Entry<DocumentTypeEnum, List<DocumentEntity>> entry : searchAll.entrySet()) {

            List<DocumentEntity> categoryDocs = null;
            boolean isImportantFile = FileUtil.isDefCategory(entry.getKey());
            if (isImportantFile) {
                categoryDocs = categoryResult.get(IMPORTANT_DOC);
            } else {
                categoryDocs = categoryResult.get(OTHER_DOC);
            }

            List<DocumentEntity> docs = entry.getValue();

            // Each value list in searchAll must be non-null, because calling size or addAll on
            // null throws.
            int size = docs.size();
            categoryDocs.addAll(docs);
        }

        return categoryResult;
    }

    /**
     * 从数据库中查询所有文档
     */
    public Set<String> getDbAllFileV2(Context context) {
        DocumentServiceImp service = new DocumentServiceImp();
        // The service's set is returned as is, without copying or filtering.
        Set<String> pathSet = service.searchAllV2(context);
        return pathSet;
    }
}
