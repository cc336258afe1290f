/*
 * Stores CalllogStateModel rows through a CustomDBHelper bound to that class. Every method catches
 * any exception and logs it: counts then return 0, queries return an empty list, and writes are
 * dropped. Where fragments get a "1=1" prefix, so a null or empty condition matches every row. The
 * list insert and deleteBy are synchronized on the instance; the other methods are not.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.CalllogStateModel;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.ArrayList;
import java.util.List;

public class CalllogStateDaoImpl implements CalllogStateDao{
    
    private CustomDBHelper<CalllogStateModel> customDBHelper = new CustomDBHelper<CalllogStateModel>(CalllogStateModel.class);
    
    /**
     * Examples: null gives "1=1", and "type=1" gives "1=1 and type=1". The fragment is joined as
     * raw text and no bind arguments are passed.
     */
    private String buildQueryWhere(String where) {
        return TextUtils.isEmpty(where) ? "1=1" : "1=1 and " + where;
    }

    @Override
    public int getBackupCount(String where) {
        try {
            String selectionFull = buildQueryWhere(where);
            // The count is found by loading every matching row and taking the list size.
            return customDBHelper.queryBy(selectionFull, new Object[0]).size();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return 0;
    }

    @Override
    public void insert(CalllogStateModel doc) {
        if (doc != null) {
            try {
                // Deleting first keeps at most one row per uid on this path. The list insert saves
                // its rows as given, without this step.
                deleteByCalllogUid(doc.calllogUid);
                customDBHelper.save(doc);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    @Override
    public synchronized void insert(List<CalllogStateModel> doc) {
        try {
            customDBHelper.save(doc);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void deleteAll() {
        try {
            customDBHelper.deleteAll();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void deleteByCalllogUid(String uid) {
        try {
            customDBHelper.deleteBy("calllog_uid = ?", new Object[]{uid});
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public List<String> queryBy(String where) {
        List<String> uidList = new ArrayList<String>();
        try {
            String selectionFull = buildQueryWhere(where);
            List<CalllogStateModel> list = customDBHelper.queryBy(selectionFull, new Object[0]);
            // Guards against a null result from the helper.
            if(list != null) {
                for (CalllogStateModel item : list) {
                    // Skips null and empty uids, so the returned list holds only non-empty ones.
                    if (!TextUtils.isEmpty(item.calllogUid)) {
                        uidList.add(item.calllogUid);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return uidList;
    }

    @Override
    public synchronized void deleteBy(String where) {
        try {
            String selectionFull = buildQueryWhere(where);
            customDBHelper.deleteBy(selectionFull, new Object[0]);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        
    }
    
}
