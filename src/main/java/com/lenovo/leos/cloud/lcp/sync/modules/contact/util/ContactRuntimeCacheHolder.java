/*
 * A single process-wide holder that snapshots the visible raw contacts, their photo and group data
 * rows, and all groups. The snapshot is built on a background job and thrown away by clearCache.
 * The build is synchronized on the instance. clearCache sets a volatile cancel flag before it
 * takes the lock, so a running build stops at its next visitor callback. contactNumber stays -1
 * until both traversals finish, and it is set only when no more than 3000 contacts were seen.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.util;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactRuntimeCacheHolder {
    private static ContactRuntimeCacheHolder instance = new ContactRuntimeCacheHolder();
    //缓存的联系人个数,-1表示无缓存
    private int contactNumber = -1;
    private List<Data> contactGroupDatas;
    private List<Data> contactPhotoDatas;
    private Map<Integer,Group> allGroups;
    /**
     * Keyed by the raw contact's cid, so a repeated cid replaces the earlier entry.
     */
    private Map<Integer, RawContact> visilableRawcontacts;

    /**
     * Volatile because clearCache writes it outside the lock while the build's visitor callbacks
     * read it.
     */
    private volatile boolean bCanceled = false;
    /**
     * A traversal that reaches 3001 contacts is abandoned, so a valid cache holds at most 3000.
     */
    private static final int CONTACT_MAX_CACHE_SIZE = 3001;
    
    private ContactRuntimeCacheHolder() {
       
    }
    public static ContactRuntimeCacheHolder getInstance() {
        return instance;
    }

    public int getContactNumber() {
        return contactNumber;
    }
    /**
     * These getters are unsynchronized and return the live collections, which clearCache empties
     * in place.
     */
    public Map<Integer, RawContact> getVisilableRawcontacts() {
        return visilableRawcontacts;
    }
    public Map<Integer, Group> getAllGroups() {
        return allGroups;
    }
    public List<Data> getContactGroupDatas() {
        return contactGroupDatas;
    }
    public List<Data> getContactPhotoDatas() {
        return contactPhotoDatas;
    }
    public boolean isCacheValid() {
        return contactNumber != -1;
    }
    public void clearCache() {
        // Set before taking the lock. A running build holds the lock, sees the flag and stops
        // early, instead of making clearCache wait for the whole traversal.
        this.bCanceled = true;
        synchronized (this) {
            this.contactNumber = -1;
            if (null != contactPhotoDatas)
                contactPhotoDatas.clear();
            if (null != contactGroupDatas)
                contactGroupDatas.clear();
            if (null != visilableRawcontacts)
                visilableRawcontacts.clear();
        }

    }
    Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            tryRereshContactCache();
        }
    };
    /**
     * This quick check avoids starting a job when the cache is already valid.
     * tryRereshContactCache checks again under the lock, because several jobs may have been
     * queued.
     */
    public void refreshLocalContact() {
        if (isCacheValid()) {
            return;
        }
        
        LeRunnable runnable = new LeRunnable(refreshRunnable,"refreshLocalContact");
        runnable.start(1);

    }

    public synchronized void tryRereshContactCache(){
        long start = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG","###########refreshLocalContact cache invoke");
        if (isCacheValid()) {
            return;
        }
        // Resets the cancel flag, so a clearCache that finished before this build began does not
        // stop it.
        this.bCanceled = false;
        this.contactNumber = -1;
        // Fresh collections are created for each build, so lists handed out earlier are not
        // refilled.
        contactPhotoDatas = new ArrayList<Data>();
        contactGroupDatas = new ArrayList<Data>();
        visilableRawcontacts = new HashMap<Integer,RawContact>();
        RawContactDao rcd = BizFactory.newRawContactDao();
        rcd.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {

            @Override
            public boolean onVisit(RawContact rc, List<Data> datas, int all, int index) {
                rc.dataFields = new ArrayList<Data>(datas);
                visilableRawcontacts.put(rc.cid, rc);
                for (Data data : rc.dataFields) {
                    Field f = Field.newInstance(data);
                    // Rows that Field.newInstance cannot map stay in dataFields but are not sorted
                    // into the photo or group lists.
                    if (f != null) {
                        if ("IMAGE".equals(f.mimetype)) {
                            contactPhotoDatas.add(data);
                        } else if ("GROUP".equals(f.mimetype)) {
                            contactGroupDatas.add(data);
                        }
                    }
                }
                // Returning false stops the traversal on cancel, or once the map reaches the cap.
                return !bCanceled && visilableRawcontacts.size() < CONTACT_MAX_CACHE_SIZE;
            }
        });
        
        // On cancel or overflow, only the contact map is emptied. contactNumber stays -1, so the
        // cache still reports itself invalid.
        if (bCanceled || visilableRawcontacts.size() >= CONTACT_MAX_CACHE_SIZE) {
            visilableRawcontacts.clear();
            return;
        }
        
        // Groups are loaded only after the contact traversal has succeeded.
        allGroups = new HashMap<Integer,Group>();
        GroupDao gd = new GroupDaoImpl(LSFUtil.getUserName());
        gd.traverseAllGroup(new GroupDao.GroupVisitor() {
            @Override
            public boolean onVisit(Group group, int all, int index) {
                allGroups.put(group.cid, group);
                return !bCanceled;
            }
        });
        if (bCanceled) {
            return;
        }
        // Setting the count last marks the cache valid only once contacts and groups are both
        // complete.
        contactNumber = visilableRawcontacts.size();
        long end = System.currentTimeMillis();
        LogUtil.d("DEBUG_TAG","###########refreshLocalContact cost:" + (end-start));
    }

}
