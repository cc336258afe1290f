package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.service.OnSearchFileListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 在目录树中查找文档，按类型归入结果。只收 1 字节到 100MB 的文件，目录最多往下 12 层。
 */
public final class FileSearcher {
    static final int MAX_DEPTH = 12;
    static final long MAX_SIZE = 100L * 1024 * 1024;

    private FileSearcher() {
    }

    /**
     * 递归查找 dir 下的文档；dir 本身是第 level 层。
     */
    public static void findFiles(File dir, Map<DocumentTypeEnum, List<DocumentEntity>> resultMap,
                                 OnSearchFileListener listener, int level) {
        if (dir == null || !dir.isDirectory() || level > MAX_DEPTH) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                findFiles(child, resultMap, listener, level + 1);
            } else if (child.length() > 0 && child.length() <= MAX_SIZE) {
                addMatchType(child, resultMap, listener);
            }
        }
    }

    /**
     * 扩展名是已知文档类型时，把文件加入该类型的列表。
     */
    public static void addMatchType(File file, Map<DocumentTypeEnum, List<DocumentEntity>> resultMap,
                                    OnSearchFileListener listener) {
        DocumentTypeEnum type = DocumentTypeEnum.getName(extensionOf(file.getName()));
        if (type == null) {
            return;
        }
        DocumentEntity entity = new DocumentEntity();
        entity.setName(file.getName());
        File parent = file.getAbsoluteFile().getParentFile();
        entity.setPath(parent == null ? "" : parent.getAbsolutePath());
        entity.setSize(file.length());
        entity.setLastModif(file.lastModified());
        entity.setType(type);
        if (listener != null) {
            listener.onSearchProgress(entity);
        }
        List<DocumentEntity> list = resultMap.get(type);
        if (list == null) {
            list = new ArrayList<DocumentEntity>();
            resultMap.put(type, list);
        }
        list.add(entity);
    }

    static String extensionOf(String name) {
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(index + 1) : null;
    }
}
