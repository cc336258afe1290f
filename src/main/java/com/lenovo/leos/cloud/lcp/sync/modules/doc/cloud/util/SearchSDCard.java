package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 在所有存储卡上查找文档；还原的文档放在存储根目录下的 Document/ 中。
 */
public final class SearchSDCard {
    private static volatile SearchSDCard instance;

    private final String rootPath;

    private SearchSDCard() {
        rootPath = ExternalStorage.getStorageRootPath() + "/Document/";
    }

    public static SearchSDCard getInstance() {
        if (instance == null) {
            synchronized (SearchSDCard.class) {
                if (instance == null) {
                    instance = new SearchSDCard();
                }
            }
        }
        return instance;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * 查找每个存储卡上的文档；找不到存储卡时查主外部存储（已挂载时）。
     */
    public Map<DocumentTypeEnum, List<DocumentEntity>> searchAll() {
        Map<DocumentTypeEnum, List<DocumentEntity>> result = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
        List<ExternalStorage.StorageInfo> storages = new ExternalStorage.FstabReader().getStorages();
        if (storages.isEmpty()) {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                FileSearcher.findFiles(Environment.getExternalStorageDirectory(), result, null, 1);
            }
            return result;
        }
        for (ExternalStorage.StorageInfo storage : storages) {
            File root = new File(storage.rootPath);
            if (root.canRead()) {
                FileSearcher.findFiles(root, result, null, 1);
            }
        }
        return result;
    }
}
