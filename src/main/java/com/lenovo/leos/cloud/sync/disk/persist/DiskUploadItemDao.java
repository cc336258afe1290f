/*
 * Wraps a CustomDBHelper bound to either the finish table or the wait table, chosen by the
 * constructor flag. All queries on it use SQL-style where clauses with bound arguments. Writes are
 * synchronized on the dao instance, and reads are not.
 */
package com.lenovo.leos.cloud.sync.disk.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.List;

public class DiskUploadItemDao {
	private CustomDBHelper<DiskUploadItem> customDBHelper ;
	
	public DiskUploadItemDao(Context ctx, boolean finish) {
		// The ctx argument is not used; only finish picks the table.
		if(finish){
			customDBHelper = new CustomDBHelper<DiskUploadItem>(DiskUploadFinishItem.class) ;
		}else{
			customDBHelper = new CustomDBHelper<DiskUploadItem>(DiskUploadWaitItem.class) ;
		}
	}

	public DiskUploadItem querySingleBy(DiskUploadItem item) {
		// Matches a row on both path and name.
		return customDBHelper.querySingleBy("path = ? AND name = ?", new Object [] {item.path, item.name}, false) ;
	}
	/**
	 * 删除
	 * 
	 * @param item
	 */
	public synchronized void delete(DiskUploadItem item) {
		customDBHelper.deleteBy("path = ? AND name = ?", new Object [] {item.path, item.name});
	}
	
	public synchronized void delete(long id){
		customDBHelper.deleteBy("Id = ?", new Object [] {id});
	}
	
	public synchronized void updateState(long id, int state){
		customDBHelper.update("state=?", new Object[]{state}, "Id = ?", new Object [] {id});
	}
	
	/**
	 * Returns the id read from the item after save, or -1 for a null item.
	 */
	public synchronized long insert(DiskUploadItem item) {
		if(item != null){
			customDBHelper.save(item);
			return item.getId() ;
		}
		return -1 ;
	}
	
	public synchronized void insert(List<DiskUploadItem> list) {
		if(list != null && list.size() > 0){
			customDBHelper.save(list) ;
		}
	}
	
	/**
	 * @return 队列是否有数据
	 */
	public boolean hasItems() {
		// True when a first row exists.
		return customDBHelper.queryByFirst(false) != null ;
	}

	public  List<DiskUploadItem> queryAllBy(int state) {
		return customDBHelper.queryBy("state = ?", new Object [] {state});
	}
	
	public List<DiskUploadItem> queryAllNotBy(int state) {
		return customDBHelper.queryBy("state != ?", new Object [] {state});
	}

	/**
	 * @return 返回全部
	 */
	public List<DiskUploadItem> queryAll() {
		return customDBHelper.queryAll() ;
	}

	/**
	 * 清除上传队列
	 */
	public synchronized void deleteAll() {
		customDBHelper.deleteAll();
	}
	
	/**
	 * Removes only the rows with state -100, the same value queryAllBy(-100) returns.
	 */
	public synchronized void deleteSuccess() {
		customDBHelper.deleteBy("state == ?", new Object []{-100});
	}
}
