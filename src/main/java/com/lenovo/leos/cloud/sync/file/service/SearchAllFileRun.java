/*
 * Runnable that performs an incremental document scan: SearchSDCard reports found entities to
 * selfListener, which skips paths already in the database cache, saves new ones through
 * FileDbManager with their type, and forwards them to the UI listener. The count starts at the
 * cache size and grows by one per new file, so the total stored at the end covers both.
 */
package com.lenovo.leos.cloud.sync.file.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.file.dao.FileDbInfo;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.manager.FileDbManager;
import com.lenovo.leos.cloud.sync.file.util.FileSearcher;
import com.lenovo.leos.cloud.sync.file.util.FileUtil;
import com.lenovo.leos.cloud.sync.file.util.SearchSDCard;

import java.io.File;
import java.util.Set;

public class SearchAllFileRun implements Runnable {
    private Context context;
    private OnSearchFileListener uiListener;
    private Set<String> dbCacheResult;
    private int docCount;
    
    private OnSearchFileListener selfListener = new OnSearchFileListener() {
        @Override
        public boolean onSearchProgress(DocumentEntity entity) {
            //搜索的时候采用增量方式搜索，只处理数据库中没有的文件
            String name = entity.getName();
            // Directory plus name is the same form saved below, so later scans match what this one
            // stores.
            String docFilePath = entity.getPath() + File.separator + name;
            if (dbCacheResult != null && dbCacheResult.contains(docFilePath)) {
                return false;
            }
            docCount++;
            //保存到本地的数据库中
            FileDbInfo dbInfo = new FileDbInfo();
            dbInfo.setPath(docFilePath);
            dbInfo.setType(DocumentTypeEnum.getName(FileSearcher.findType(name)).toString());// 保存文件格式
            FileDbManager.save(context, dbInfo);
            if (uiListener != null) {
                return uiListener.onSearchProgress(entity);
            }
            return false;
        }

        // E.g. a cache of 10 paths plus 3 new files stores "13" before the UI listener is told.
        @Override
        public void onFinish() {
            //保存docCount
            FileUtil.changeStatistics2DocCount(context, String.valueOf(docCount));
            if (uiListener != null) {
                uiListener.onFinish();
            }
        }
    };

    public SearchAllFileRun(Context context, OnSearchFileListener uiListener, Set<String> dbCacheResult) {
        this.context = context;
        this.uiListener = uiListener;
        this.dbCacheResult = dbCacheResult;
        // A null cache means nothing is skipped and the count starts at zero.
        if(dbCacheResult!=null){
            this.docCount = dbCacheResult.size();
        }
    }

    @Override
    public void run() {
        // onFinish runs only if the scan returns normally; an exception is printed and both finish
        // callbacks are skipped.
        try {
            SearchSDCard.getInstance().searchAll(selfListener);
            selfListener.onFinish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
