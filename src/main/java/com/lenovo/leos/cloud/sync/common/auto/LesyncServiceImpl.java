/*
 * Counts how the current user's raw contacts differ from what has been backed up and returns the
 * counts in a ContactDiffInfo. getContactDiff takes a class-wide lock and resets the counters. It
 * then passes this object as the visitor to the DAO's traverseContact and copies the counters that
 * onVisit built up into the result. The counters are instance fields reset on every query, and the
 * lock is on the class, so queries from any instance run one at a time.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.sync.contact.dao.impl.RawConatactDaoImpl;
import com.lenovo.leos.cloud.sync.contact.dao.po.Data;
import com.lenovo.leos.cloud.sync.contact.dao.po.RawContact;

import java.util.List;

public class LesyncServiceImpl implements RawContactDao.ContactVisitor { 
    
    private boolean neverBackup = true;
    private int total;
    private int added;
    private int updated;
    private int deleted;
    private ContactDiffInfo diffInfo;
    private Context mContext;
    
    public LesyncServiceImpl(Context context){
        mContext = context.getApplicationContext();
    }
  
    public ContactDiffInfo getContactDiff(){
        synchronized (LesyncServiceImpl.class) {
            return doContactDiffQuery(mContext);
        }
    }
    ContactDiffInfo doContactDiffQuery(Context context) {
        String currentUser = Utility.getUserName(context);
        RawConatactDaoImpl dao = new RawConatactDaoImpl(context, currentUser);
        // Resetting before the traversal keeps a second query on the same instance from adding
        // onto the first one's counts.
        init();
        dao.traverseContact(this, null, null);
        diffInfo.setNeverBackup(neverBackup);
        diffInfo.setChangeCount(updated);
        diffInfo.setDelCount(deleted);
        diffInfo.setNewCount(added);
        return diffInfo;
    }
    private void init(){
        diffInfo = new ContactDiffInfo();
        neverBackup = true;
        total = 0;
        added = 0;
        updated = 0;
        deleted = 0;
    }

    @Override
    public boolean onVisit(RawContact c, List<Data> datas, int cur, int total) {
        if(this.total != total){
            this.total = total;
            
        }
        // A contact with an empty sourceid and deleted set to 1 matches neither branch and is not
        // counted. One with a sourceid, dirty 1 and deleted 1 counts as deleted.
        if(TextUtils.isEmpty(c.sourceid)){
            if(c.deleted == 0){//一条备份都木有，且没有被删除的数据，则视为new
                added ++;
            }
        }else{
            // Any contact with a sourceid clears neverBackup, even when it is not dirty.
            neverBackup = false;
            if(c.dirty != 0){//b备份过了，且有修改的数据，则视为update
                if(c.deleted == 0){
                    updated ++;
                }else{
                    deleted ++;
                }
            }
        }
        // Returns true for every contact visited.
        return true;
    }

}
