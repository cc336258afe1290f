/*
 * A thin wrapper over CustomDBHelper for the doc_select_item table, matching single rows by their
 * path, name and url together and listing rows by the doc_type column.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.List;

public class DocSelectItemDao {

    private CustomDBHelper<DocSelectItem> customDBHelper;

    public DocSelectItemDao(Context context){
        customDBHelper = new CustomDBHelper<>(DocSelectItem.class);
    }

    /**
     * Uses the same three columns as delete, so both find the same row.
     */
    public DocSelectItem querySingleBy(DocSelectItem item){
        String where = "path = ? AND name = ? AND url = ?";
        return customDBHelper.querySingleBy(where, new Object[]{item.path,item.name,item.url},false);
    }

    /**
     * Writes are synchronized only on this DAO instance.
     */
    public synchronized void delete(DocSelectItem item){
        String where = "path = ? AND name = ? AND url = ?";
        customDBHelper.deleteBy(where, new Object[]{item.path, item.name, item.url});
    }

    public synchronized void insert(DocSelectItem item){
        if(item != null){
            customDBHelper.save(item);
        }
    }

    public synchronized void insert(List<DocSelectItem> list){
        if(list !=null && list.size()>0) {
            customDBHelper.save(list);
        }
    }

    public List<DocSelectItem> queryAllBy(String type){
        // Returns only the rows whose doc_type matches, such as IMPORTANT_DOC.
        List<DocSelectItem> dbs = customDBHelper.queryBy("doc_type = ?", new Object[]{type});
        return dbs;
    }

    public List<DocSelectItem> queryAll(){
        return customDBHelper.queryAll();
    }

    public synchronized void deleteAll(){
        customDBHelper.deleteAll();
    }
}
