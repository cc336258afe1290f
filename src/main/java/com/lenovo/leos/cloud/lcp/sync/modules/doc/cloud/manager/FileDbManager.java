/*
 * A static facade over the FileInfoDao instance for the given context that saves file records,
 * reads stored paths, counts log rows and deletes every row.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao.FileDbInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.dao.FileInfoDao;

import java.util.Set;

public final class FileDbManager {
    private FileDbManager() {
    }

    public static void save(Context context, FileDbInfo fileDbInfo) {
        FileInfoDao.getInstance(context).addFileInfo(fileDbInfo);
    }

    public static Set<String> getAll(Context context) {
        return FileInfoDao.getInstance(context).getAll(null);
    }

    public static int getLogCount(Context context) {
        return FileInfoDao.getInstance(context).getLogCount();
    }
    /**
     * Returns the row count that the DAO reports for the delete.
     */
    public static int deleteAll(Context context) {
        return FileInfoDao.getInstance(context).deleteAll();
    }
}
