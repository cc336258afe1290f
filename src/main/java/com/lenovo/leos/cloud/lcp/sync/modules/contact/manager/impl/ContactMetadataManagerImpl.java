/*
 * Process-wide cache of the local contact change summary: which server ids are unchanged, changed
 * or deleted, and which local contacts are new. A query traverses the raw contacts and compares
 * stored versions; for a version change it compares a fresh checksum against the stored one before
 * calling the contact changed. Reads return the cached summary until resetLastestLocalChange marks
 * it dirty. The query and read methods are synchronized on the instance, while reset only writes a
 * volatile flag, so a reset can mark a running query stale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContactMetadataManagerImpl implements
		ContactMetadataManager {

	/**
	 * Lazily created single instance, guarded by the class lock in getInstance.
	 */
	private static ContactMetadataManagerImpl manager;
	/**
	 * Last computed summary, returned directly while isChangeDirty is false.
	 */
	private LocalChange lastestLocalChange;
	/**
	 * Set when the latest query threw; it stops the retry loop in getLastestLocalChange.
	 */
	private boolean lastQueryFailed;
	/**
	 * Starts true so the first read runs a query; it is volatile because reset writes it without
	 * the instance lock.
	 */
	volatile boolean isChangeDirty = true;
	
	private ContactMetadataManagerImpl(){}
	
	public static ContactMetadataManagerImpl getInstance(){
		synchronized (ContactMetadataManagerImpl.class){
			if(manager==null){
				manager = new ContactMetadataManagerImpl();
			}
			return manager;
		}
	}
	
	@Override
	public void resetLastestLocalChange() {
	    LogUtil.d("resetLastestLocalChange time:"+System.currentTimeMillis() );
		isChangeDirty = true;
	}

	@Override
	public synchronized LocalChange getLastestLocalChange() {
		// Runs the same lookup with a null task, which is passed on to the checksum builder when
		// one is needed.
		return getLastestLocalChange(null);
	}
	
	@Override
	public synchronized LocalChange getLastestLocalChange(Task task) {
		LogUtil.d("get time:"+System.currentTimeMillis()+", lastestLocalChange:"+lastestLocalChange+", isChangeDirty"+isChangeDirty );
		if(lastestLocalChange!=null && !isChangeDirty){
			return lastestLocalChange;
		}
		queryLocalChangeByVersion(task);
		// A query clears the flag when it starts, so a reset arriving mid-query sets it again and
		// forces another pass; this repeats until one query finishes with no reset in between, or a query fails.
		while(!lastQueryFailed && (lastestLocalChange==null || isChangeDirty)){
		    queryLocalChangeByVersion(task);
		}
		return lastestLocalChange;
	}

	@Override
	public synchronized LocalChange queryLocalChangeByVersion(Task task) {
	    
		long start = System.currentTimeMillis();

		LogUtil.d("query time:"+System.currentTimeMillis()+", lastestLocalChange:"+lastestLocalChange+", isChangeDirty"+isChangeDirty );
		lastestLocalChange = null;
		isChangeDirty = false;
		// Cleared so that an earlier failure does not stop the retry loop for this query.
		lastQueryFailed = false;
		final LocalChange info = new LocalChange();
		
		try {
		    final String currentUser = LSFUtil.getUserName();
		    
		    RawContactDao dao = BizFactory.newRawContactDao();
		    
		    // Saved cid-to-sid map for this user. Visited cids are removed, so entries left after
		    // the traversal are saved contacts that are no longer present, and they become
		    // deletions.
		    final Map<Integer, String> clonedSaveCid2SidMap = PrivateContactData.getClonedContactData(currentUser).keyMap();
		    
		    final List<Integer> tmpDiffList = new ArrayList<Integer>();
		    
		    // Only rows matching deleted = 0 are requested, and each visit returns true, so the
		    // traversal covers every such row.
		    dao.traverseRawContacts(new RawContactDao.RawContactVisitor() {
                
                @Override
                public boolean onVisit(RawContact obj, int currentCount, int totalCount) {
                    // A contact with no server id has never been synced; it counts as an addition
                    // when it is not deleted.
                    if (TextUtils.isEmpty(obj.sourceid)) {
                        
                        if(obj.deleted == 0)
                            info.caddList.add(obj.cid);
                        
                        return true;
                    }
                    
                    Integer version = PrivateContactData.getRawContactVersion(obj.cid, currentUser);
                    clonedSaveCid2SidMap.remove(obj.cid);
                    
                    // A missing, zero or equal stored version counts as unchanged; a differing
                    // version only marks a candidate, which is confirmed by checksum below.
                    if (version == null || version == 0 || obj.version == version) {
                        // not changed
                        info.sidList.add(Long.parseLong(obj.sourceid));
                        
                    } else {
                        
                        // changed
                        if (obj.deleted == 0) {// not deleted
                            tmpDiffList.add(obj.cid);
                            
                        } else {// deleted
                            
                            info.delList.add(Long.parseLong(obj.sourceid));
                            
                        }
                        
                    }
                    
                    return true;
                }
                
            },"deleted = 0",null);

		    
		    if(tmpDiffList.size()>0){
		        // Builds a comma list of cids, then deletes the trailing comma; for example, [12,
		        // 15] gives 12,15, which becomes 12,15.
		        StringBuilder cidStrBuilder = new StringBuilder();
                for (Integer cid : tmpDiffList) {
                    cidStrBuilder.append(cid).append(",");
                }
                cidStrBuilder.deleteCharAt(cidStrBuilder.length() - 1);
                ContactChangeVerifyChecksumBuilder builder = new ContactChangeVerifyChecksumBuilder(task);
                Set<Map.Entry<Integer, CheckSumVO>> rawContactCheckSum = builder.buidChecksum(cidStrBuilder.toString()).allContactChecksumObjectMap.entrySet();
                
                Map<Integer, CheckSumVO> currentRawContactChecksumMap = PrivateContactData.getContactChecksumMap(currentUser);
                
                for(Map.Entry<Integer, CheckSumVO> entry:rawContactCheckSum){
                	Integer cid = entry.getKey();
                	CheckSumVO checksumVO = entry.getValue();
                	String sid = checksumVO.sid;
                	
                    // A contact with no stored checksum, or with one equal to the fresh checksum,
                    // is treated as unchanged despite its version change.
                    if(currentRawContactChecksumMap.get(cid) == null || checksumVO.equals(currentRawContactChecksumMap.get(cid))){
                        info.sidList.add(Long.parseLong(sid));
                        
                    } else {
                        info.diffList.add(Long.parseLong(sid));
                    }
                }
		    }
		    
		    // Each sid left in the cloned map is reported as deleted. Here and above, a
		    // non-numeric sid makes Long.parseLong throw, which sends the query to the failure
		    // path.
		    for(String sid:clonedSaveCid2SidMap.values()){
                info.delList.add(Long.parseLong(sid));
            }
		    
		} catch (Exception e) {
		    // On failure the partly filled result is still returned to this caller, but it is
		    // marked dirty so later callers query again.
		    LogUtil.e(e);
		    lastQueryFailed = true;
		    isChangeDirty = true;
		}finally{
            LogUtil.d("DEBUG_TAG","queryLocalChangeByVersion :" + (System.currentTimeMillis() - start) + ",change:" + info);
		}
		
		LogUtil.d("queryLocalChangeByVersion time:"+System.currentTimeMillis()+", lastestLocalChange:"+lastestLocalChange+", isChangeDirty"+isChangeDirty );
		lastestLocalChange = info;
		return info;
	}
}
