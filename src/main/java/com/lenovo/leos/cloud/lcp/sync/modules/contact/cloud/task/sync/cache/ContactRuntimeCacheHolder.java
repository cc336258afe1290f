/*
 * Keeps one process-wide in-memory cache of visible raw contacts, their photo and group data rows,
 * and all contact groups, filled on a background thread. tryRereshContactCache fills it in two
 * passes, contacts then groups, and marks it valid by storing the contact count; a contactNumber
 * of -1 means invalid. clearCache empties the collections and raises a cancel flag that the
 * running traversals poll, and both sides share cacheLock so a clear never interleaves with the
 * adding of one contact.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.cache;

import android.annotation.SuppressLint;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.GroupDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.GroupDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ContactRuntimeCacheHolder {
	/**
	 * A refresh stops once 3001 contacts are cached and then leaves the cache invalid, so at most
	 * 3000 contacts ever end up in a valid cache.
	 */
	private static final int CONTACT_MAX_CACHE_SIZE = 3001;
	
	private static ContactRuntimeCacheHolder instance = new ContactRuntimeCacheHolder();

	private int contactNumber = -1;

	/**
	 * Keyed by contact cid; the getters hand out these live collections, which clearCache empties
	 * in place and a refresh replaces.
	 */
	private Map<Integer, RawContact> visilableRawcontacts;

	private List<Data> contactPhotoDatas;
	
	private List<Data> contactGroupDatas;
	
	private Map<Integer,Group> allGroups;	
	
	/**
	 * volatile so the group visitor, which reads it without a lock, sees a cancel made on another
	 * thread.
	 */
	private volatile boolean bCanceled=false;
	
	private final Object cacheLock = new Object();
	
	private ContactRuntimeCacheHolder() {
	}

	public static ContactRuntimeCacheHolder getInstance() {
		return instance;
	}
	
	public int getContactNumber() {
		return contactNumber;
	}

	public Map<Integer, RawContact> getVisilableRawcontacts() {
		return visilableRawcontacts;
	}
	
	public Map<Integer,Group> getAllGroups(){
		return allGroups;
	}
	
	public List<Data> getContactGroupDatas(){
		return contactGroupDatas;
	}

	public List<Data> getContactPhotoDatas() {
		return contactPhotoDatas;
	}

	public boolean isCacheValid(){
		return contactNumber!=-1;
	}
	
	public void clearCache(){
		// Does not take the refresh's monitor, so it can run during a refresh. The flag makes both visitors stop at
		// their next callback and keeps that run from marking the cache valid.
		synchronized(cacheLock){
			bCanceled=true;
			contactNumber=-1;
			if(contactPhotoDatas!=null){
				contactPhotoDatas.clear();
			}
			if(contactGroupDatas!=null){
				contactGroupDatas.clear();
			}
			if(visilableRawcontacts!=null){
				visilableRawcontacts.clear();
			}
		}
	}
	
	Runnable refreshRunnable=new Runnable(){
		@Override
		public void run(){
			tryRereshContactCache();
		}
	};
		
	/**
	 * Starts a new thread on each call while the cache is invalid; concurrent refreshes queue on
	 * the method's monitor, and each later one rechecks validity and returns at once if an earlier
	 * one succeeded.
	 */
	public void refreshLocalContact(){
		if(!isCacheValid()){
			new Thread(refreshRunnable).start();
		}				
	}
	
	public synchronized void tryRereshContactCache(){
		long start=System.currentTimeMillis();
		LogUtil.d("DEBUG_TAG", "###########refreshLocalContact cache invoke");
		if (!isCacheValid()) {
			// Resetting the flag means a clearCache made before this point does not stop this run;
			// only one made during the run does.
			bCanceled=false;
			contactNumber = -1;
			contactPhotoDatas = new ArrayList<Data>();
			contactGroupDatas= new ArrayList<Data>();
			visilableRawcontacts = new HashMap<Integer, RawContact>();
			RawContactDao contactDao = BizFactory.newRawContactDao();
			contactDao
					.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
				@Override
				public boolean onVisit(RawContact contact, List<Data> datas, int cur, int total) {
					// The datas list is copied before being kept, so the cache does not hold the
					// list object the DAO passed in.
					contact.dataFields = new ArrayList<Data>(datas);
					synchronized(cacheLock){
					visilableRawcontacts.put(contact.cid,
							contact);
					for (Data data : contact.dataFields) {
						Field f = Field.newInstance(data);
						if (f != null) {
							if ("IMAGE".equals(f.mimetype)) {
								contactPhotoDatas.add(data);

							} else if ("GROUP".equals(f.mimetype)) {
								contactGroupDatas.add(data);
							}
						}
					}
					// Returning false stops the traversal; the 3001st contact makes the size equal
					// CONTACT_MAX_CACHE_SIZE, which ends it.
					return ((!bCanceled)&&(visilableRawcontacts.size()<CONTACT_MAX_CACHE_SIZE));
					}
				}
			});
			// Same test as the visitor's. Example: 2500 visible contacts give size 2500, groups
			// load and contactNumber becomes 2500; 3001 or more give size 3001 and the else
			// branch, leaving contactNumber at -1.
			if ((!bCanceled)&&(visilableRawcontacts.size()<CONTACT_MAX_CACHE_SIZE)) {
				// allGroups is replaced only here, so after a cancelled or oversized contact pass
				// it keeps whatever the last group pass left.
				allGroups = new HashMap<Integer,Group>(); 
				GroupDao groupDao = new GroupDaoImpl(LSFUtil.getUserName());
				groupDao.traverseAllGroup(new GroupDao.GroupVisitor(){
					@Override
					public boolean onVisit(Group group, int cur, int total) {
						allGroups.put(group.cid,group);
						return (!bCanceled);
					}
					
				});
				synchronized(cacheLock){
					// A cancel during the group pass leaves contactNumber at -1, so isCacheValid
					// stays false.
					if(!bCanceled){
						contactNumber = visilableRawcontacts.size();
						LogUtil.d("DEBUG_TAG", "###########refreshLocalContact cost:"+(System.currentTimeMillis()-start));
					}
				}
			}else{
				// Only the contact map is emptied; the photo and group data lists keep the rows
				// gathered before the stop.
				visilableRawcontacts.clear();
			}
		}
	}	
}
