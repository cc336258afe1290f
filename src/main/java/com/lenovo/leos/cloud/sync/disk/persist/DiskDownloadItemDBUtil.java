/*
 * Connects SyncItem objects with two persisted download tables, a wait dao for queued downloads
 * and a finish dao for completed ones. Reads turn stored rows into SyncItems through
 * download2FileSyncItem, which also restores progress from SessionHelper. Writes turn SyncItems
 * into DiskDownloadWaitItem or DiskDownloadFinishItem through syncItem2Download. The id assigned
 * on insert is written back on the SyncItem, and the later deletes and state updates use it. State
 * -100 separates successful finished rows from all other finished rows. One instance is built
 * lazily with the application context.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DiskDownloadItemDBUtil {
	
	private DiskDownloadItemDao mFinishDao;
	private DiskDownloadItemDao mWaitDao;
	
	private static class SingletonHolder{
		private static final DiskDownloadItemDBUtil INSTANCE = new DiskDownloadItemDBUtil();  
	}
	
	public static final DiskDownloadItemDBUtil getInstance() {  
        return SingletonHolder.INSTANCE;  
    }
	
	/**
	 * The boolean picks the table: true binds the finish item class, false the wait item class.
	 */
	private DiskDownloadItemDBUtil(){
		Context context = ContextUtil.getContext();
		mFinishDao = new DiskDownloadItemDao(context, true);
		mWaitDao = new DiskDownloadItemDao(context, false);
	}
	
	public List<SyncItem> getDownloadList(){
		List<DiskDownloadItem> waitTempList = mWaitDao.queryAll();
		// An empty table gives null rather than an empty list, so callers must check for null.
		if(waitTempList == null || waitTempList.size() == 0){
			return null;
		}
		List<SyncItem> syncQueue = new ArrayList<SyncItem>();
		for(int i = 0; i < waitTempList.size(); i++){
			SyncItem templeFileSyncItem =  download2FileSyncItem(waitTempList.get(i),false);
			syncQueue.add(templeFileSyncItem);
		}
		return syncQueue;
	}
	
	public List<SyncItem> getFailedList() {
		// Here "failed" means every finished row whose state is anything but -100.
		List<DiskDownloadItem> finishTempList = mFinishDao.queryAllNotBy(-100);
		if(finishTempList == null || finishTempList.size() == 0){
			return  null;
		}
		List<SyncItem> finishedQueue = new ArrayList<SyncItem>();
		for(int i = 0; i < finishTempList.size(); i++){
			SyncItem tempFinishSyncItem = download2FileSyncItem(finishTempList.get(i),true);
			finishedQueue.add(tempFinishSyncItem);
		}
		return finishedQueue;
	}
	
	public List<SyncItem> getSuccessList() {
		List<DiskDownloadItem> finishTempList = mFinishDao.queryAllBy(-100);
		if(finishTempList == null || finishTempList.size() == 0){
			return  null;
		}
		// addFirst reverses the order the dao returns, so rows A, B, C come back as C, B, A; the
		// result is then copied into an ArrayList.
		List<SyncItem> finishedQueue = new LinkedList<SyncItem>();
		for(int i = 0; i < finishTempList.size(); i++){
			SyncItem tempFinishSyncItem = download2FileSyncItem(finishTempList.get(i),true);
			((LinkedList<SyncItem>)finishedQueue).addFirst(tempFinishSyncItem);
		}
		return new ArrayList<SyncItem>(finishedQueue);
	}
	
	public void insertDownloadList( List<SyncItem> items) {
		if (items == null || items.size() <= 0) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			SyncItem tempSyncItem = items.get(i);
			DiskDownloadItem download = syncItem2Download(tempSyncItem, false);
			long insertId = mWaitDao.insert(download);
			// The stored id is kept on the item because delDownloadItem and updateDownloadItemSate
			// find the row by it.
			tempSyncItem.id = insertId;
		}
	}
	
	public void insertFinish( SyncItem item) {
		if (item == null) {
			return;
		}
        // Passing true converts the item into a DiskDownloadFinishItem, and the id returned by the
        // insert is written back on the item.
        DiskDownloadItem order = syncItem2Download(item, true);
        long insertId = mWaitDao.insert(order);
        item.id = insertId;
		return;
	}
	
	public void delDownloadItem(SyncItem item) {
		if (item == null) {
			return;
		}
		// Deletes by database id, so the item must carry the id set when it was inserted or
		// loaded.
		mWaitDao.delete(item.id);
	}
	
	public void updateDownloadItemSate(SyncItem item){
		mWaitDao.updateState(item.id,item.state);
	}
	
	public void delFinishItem( SyncItem item) {
		if (item == null) {
			return;
		}
		mFinishDao.delete(item.id);
	}
	
	public void cleanDownloadItems() {
		mWaitDao.deleteAll();
	}
	
	public void deleteFinishItem() {
		// Removes only the non-success finished rows, one delete per row; rows with state -100
		// stay until deleteSuccess is called.
		List<SyncItem> lastList = getFailedList();
		if (lastList != null){
			for(SyncItem item: lastList){
				delFinishItem(item);
			}
		}
	}
	
	public void deleteSuccess() {
		mFinishDao.deleteSuccess();
	}
	
	public void cleanAllItems() {
		mWaitDao.deleteAll();
		mFinishDao.deleteAll();
	}
	
	
	private DiskDownloadItem syncItem2Download(SyncItem item, boolean isFinish) {
		DiskDownloadItem orderItem = null;
		if(isFinish){
			orderItem = new DiskDownloadFinishItem();
		}else{
			orderItem = new DiskDownloadWaitItem();
		}
		orderItem.name = item.name;
		orderItem.path = item.path;
		orderItem.size = item.size;
		orderItem.type = item.type;
		orderItem.state = item.state;
		orderItem.desDir = item.desDir;
		return orderItem;
	}
	
	private SyncItem download2FileSyncItem(DiskDownloadItem item, boolean isFinish) {
		SyncItem finishItem = new SyncItem();
		finishItem.name = item.name;
		finishItem.path = item.path;
		finishItem.size = item.size;
		finishItem.state = item.state;
		finishItem.type = item.type;

        // Progress has to be restored before updateProgressPercent runs below, because the
        // percentage is computed from progress and size.
        finishItem.progress = SessionHelper.readDownloadSyncItemProgress(finishItem);
		finishItem.id = item.getId();
		finishItem.desDir = item.desDir;
		finishItem.isFinish = isFinish;
        finishItem.updateProgressPercent();
		return finishItem;
	}
}
