/*
 * Keeps upload records in two tables: a wait queue for pending uploads and a finish list for
 * completed ones, each read and written through its own DiskUploadItemDao. SyncItem objects go in
 * through syncItem2Upload and come back through upload2FileSyncItem. On insert, the database id is
 * written back into SyncItem.id, and the later state updates and deletes find their rows by that
 * id. Finished rows are split by state -100: getSuccessList selects that state and getFailedList
 * selects every other.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.task.session.SessionHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DiskUploadItemDBUtil {
	/**
	 * Backed by the DiskUploadFinishItem table.
	 */
	private DiskUploadItemDao mFinishDao;
	/**
	 * Backed by the DiskUploadWaitItem table.
	 */
	private DiskUploadItemDao mWaitDao;

	private static class SingletonHolder {
		private static final DiskUploadItemDBUtil INSTANCE = new DiskUploadItemDBUtil();
	}

	public static final DiskUploadItemDBUtil getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private DiskUploadItemDBUtil(){
		Context ctx = ContextUtil.getContext() ;
		mFinishDao = new DiskUploadItemDao(ctx, true) ;
		mWaitDao = new DiskUploadItemDao(ctx, false) ;
	}

	/**
	 * Returns null rather than an empty list when the queue has no rows.
	 */
	public List<SyncItem> getUploadList() {
		List<DiskUploadItem> items = mWaitDao.queryAll() ;
		if(items == null || items.size() == 0){
			return null ;
		}
		List<SyncItem> list = new ArrayList<SyncItem>();
		for (int i = 0; i < items.size(); i++) {
			SyncItem item = upload2FileSyncItem(items.get(i), false) ;
			// Queued rows are reloaded as existing entries, so isNewFile is cleared on each one.
			item.isNewFile = false ;
			list.add(item);
		}
		return list;
	}

	public List<SyncItem> getFailedList() {
		// Takes every finished row whose state is not -100, the value getSuccessList and
		// deleteSuccess select.
		List<DiskUploadItem> items = mFinishDao.queryAllNotBy(-100) ;
		if(items == null || items.size() == 0){
			return null ;
		}
		List<SyncItem> list = new ArrayList<SyncItem>();
		for (int i = 0; i < items.size(); i++) {
			list.add(upload2FileSyncItem(items.get(i), true));
		}
		return list;
	}

	public List<SyncItem> getSuccessList() {
		List<DiskUploadItem> items = mFinishDao.queryAllBy(-100) ;
		if(items == null || items.size() == 0){
			return null ;
		}
		// addFirst reverses the query order, so rows A, B, C come back as C, B, A.
		LinkedList<SyncItem> list = new LinkedList<SyncItem>();
		for (int i = 0; i < items.size(); i++) {
			list.addFirst(upload2FileSyncItem(items.get(i), true));
		}
		
		return new ArrayList<SyncItem>(list);
	}
	
	public void insertUploadList(List<SyncItem> items) {
		if (items == null || items.size() <= 0) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			// The returned row id is stored on the caller's SyncItem, because delUploadItem and
			// updateUploaddItemSate later address the row by that id.
			items.get(i).id = mWaitDao.insert(syncItem2Upload(items.get(i), false));
		}
	}

	public void insertFinish(SyncItem item) {
		if (item == null)
			return;
		DiskUploadItem upItem = syncItem2Upload(item, true); 
		// Sets the id from the finish table, so delFinishItem can later find this row.
		item.id =  mFinishDao.insert(upItem);
	}

	public void delUploadItem(SyncItem item) {
		if (item == null)
			return;
		
		mWaitDao.delete(item.id) ;
	}
	
	/**
	 * 更新上传状态
	 * @param item
	 */
	public void updateUploaddItemSate(SyncItem item){
		// Relies on item.id having been set by insertUploadList.
		mWaitDao.updateState(item.id, item.state) ;
	}
	
	public void delFinishItem(SyncItem item) {
		if (item == null)
			return;
		mFinishDao.delete(item.id) ;
	}

	/**
	 * 清除正在上传列表
	 */
	public void cleanUploadItems() {
		mWaitDao.deleteAll();
	}

	/**
	 * 删除成功上传列表
	 */
	public void deleteSuccess() {
		mFinishDao.deleteSuccess();
	}

	/**
	 * 清除本地数据
	 */
	public void cleanAllItems(){
		mWaitDao.deleteAll() ;
		mFinishDao.deleteAll() ;
	}

	/**
	 * Copies name, path, size, type, state and desDir into a new row of the table selected by
	 * finish; the id is not copied, so the result is an unsaved row.
	 */
	private DiskUploadItem syncItem2Upload(SyncItem syncItem, boolean finish) {
		DiskUploadItem item ;
		if(finish){
			item = new DiskUploadFinishItem() ;
		}else{
			item = new DiskUploadWaitItem() ;
		}
		item.name = syncItem.name;
		item.path = syncItem.path;
		item.size = syncItem.size;
		item.type = syncItem.type;
		item.state = syncItem.state;
		item.desDir = syncItem.desDir;
		return item;
	}

	private SyncItem upload2FileSyncItem(DiskUploadItem item, boolean isFinish) {
		SyncItem sy = new SyncItem();
		sy.name = item.name;
		sy.path = item.path;
		sy.size = item.size;
		sy.desDir = item.desDir;
		sy.state = item.state;
		sy.type = item.type;
		// Progress comes from the stored session value, not from the row, and must be read before
		// updateProgressPercent so that the percent matches it.
		sy.progress = SessionHelper.readUploadSyncItemProgress(sy);
		sy.updateProgressPercent();
		sy.id = item.getId();
		sy.isFinish = isFinish;
		return sy;
	}
}
